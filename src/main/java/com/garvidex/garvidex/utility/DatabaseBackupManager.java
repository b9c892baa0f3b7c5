/*
 * Backs up and restores the app's database file "dbGarvidex" together with the default
 * shared-preferences XML, as plain byte copies under a folder in app-specific external storage.
 * showBackupDialog asks for a name and hands it to backupDatabase, which writes name/name.db and
 * name/name.sp; showRestoreDialog lists the entries found in that folder and importDatabase copies
 * the chosen pair back over the live files, then schedules a relaunch of ActivityMain and ends the
 * process. Both dialogs first check the storage permissions and show nothing on a call where
 * either is missing. Results reach the user as toasts.
 */
package com.garvidex.garvidex.utility;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.customView.BackupNameDialog;
import com.garvidex.garvidex.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Database import and backup handler
 */
public class DatabaseBackupManager {

    /**
     * Both permissions are requested together whenever either one is missing.
     */
    private static String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Used for dialogs, permission requests and as the Context for the file copies.
     */
    private final AppCompatActivity activity;

    public DatabaseBackupManager(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when both files were copied, false when the folder could not be made or a
     * copy failed. Example: name "trip" gives
     * externalFilesDir/com.garvidex.garvidex.free/trip/trip.db and trip/trip.sp.
     */
    public static boolean backupDatabase(Context context, String backupName) {
        String dbName = "dbGarvidex"; // Database name

        // Get the absolute database path in which the database file is stored.
        String dbPath = context.getDatabasePath(dbName).toString();
        // The prefs path is derived by cutting the database path at "/database". For example,
        // /data/data/pkg/databases/dbGarvidex becomes
        // /data/data/pkg/shared_prefs/pkg_preferences.xml.
        String prefPath = dbPath.substring(0, dbPath.indexOf("/database"))
                + "/shared_prefs/" + context.getPackageName() + "_preferences.xml";
        File backupDirectory = new File(context.getExternalFilesDir(null) + File.separator + "com.garvidex.garvidex.free" + File.separator + backupName);
        try {
            // mkdirs returns false when the folder already exists, so an existing name is refused
            // instead of overwritten.
            if (!backupDirectory.mkdirs()) {
                Toast.makeText(context, "Backup name already present", Toast.LENGTH_SHORT).show();
                return false;
            }

            //DATABASE
            // Database path where the backup of the database to be stored.
            String dbBackupPath = backupDirectory.getAbsolutePath() + File.separator + backupName + ".db";


            // Creating streams
            File f = new File(dbPath);
            InputStream myInput = new FileInputStream(f);
            OutputStream myOutput = new FileOutputStream(dbBackupPath);

            // Store the backup database file.
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();

            //SHARED PREFERENCE
            // Prefernce path where the backup to be stored.
            String prefBackupPath = backupDirectory.getAbsolutePath() + File.separator + backupName + ".sp";

            // Creating streams for shared preferences
            f = new File(prefPath);
            myInput = new FileInputStream(f);
            myOutput = new FileOutputStream(prefBackupPath);

            // Store the backup file.
            buffer = new byte[1024];
            while ((length = myInput.read(buffer)) > 0) {

                myOutput.write(buffer, 0, length);

            }

            myOutput.flush();
            myOutput.close();
            myInput.close();


            Toast.makeText(context, "Backup Completed", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            // The partial folder goes, so it is neither listed for restore nor blocks a retry
            // under the same name.
            File[] copied = backupDirectory.listFiles();
            for (int i = 0; copied != null && i < copied.length; i++) {
                copied[i].delete();
            }
            backupDirectory.delete();
            Toast.makeText(context, "Unable to backup database. Retry",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Expects a folder laid out by backupDatabase: for folder .../trip it reads .../trip/trip.db
     * and .../trip/trip.sp, and writes them to the live database and preferences paths derived the
     * same way as in backupDatabase.
     */
    private void importDatabase(Context context, File backupName) {

        String dbName = "dbGarvidex"; // Database name
        // Get the absolute database path in which the database file is stored.
        String dbPath = context.getDatabasePath(dbName).toString();
        String prefPath = dbPath.substring(0, dbPath.indexOf("/database")) + "/shared_prefs/"+ activity.getPackageName()+"_preferences.xml";

        String path = backupName.getPath() + File.separator + backupName.getName() + ".db";
        String prefpath = backupName.getPath() + File.separator + backupName.getName() + ".sp";

        try {
            //DATABASE
            File f = new File(path);
            InputStream myInput = new FileInputStream(f);
            // Opening the live database for output truncates it, so its contents become exactly
            // the backup's bytes.
            OutputStream myOutput = new FileOutputStream(dbPath);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();

            //SHARED PREFERENCE
            f = new File(prefpath);
            myInput = new FileInputStream(f);
            myOutput = new FileOutputStream(prefPath);

            buffer = new byte[1024];
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
            Toast.makeText(context, "Import Completed", Toast.LENGTH_SHORT).show();

            // Schedule a restart of the app, then exit.
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, 123456, new Intent(context, ActivityMain.class), PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr;
            mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm fires 100 ms later on the wall clock; ending the process drops the
            // database and preference state held in memory, so the relaunched app starts from the
            // copied files.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        } catch (Exception e) {
            Toast.makeText(context, "Unable to import database. Retry",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * The name dialog closes only on success, so a taken name or a failed copy leaves it open for
     * another try.
     */
    private void onBackupNameEntered(BackupNameDialog dialog, String backupName) {
        if (backupDatabase(activity, backupName))
            dialog.dismiss();
    }

    /**
     * which is the tapped list position; it indexes files directly because the adapter was filled
     * from the same array in the same order.
     */
    private void restoreBackup(File[] files, DialogInterface dialog, int which) {
        try {
            importDatabase(activity, files[which]);
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to restore. Retry", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when both permissions are granted; otherwise it starts the system request
     * with request code 2 and returns false.
     */
    private boolean checkStoragePermissions() {
        int readPermission, writePermission;

        writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED ||
                readPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, storagePermissions, 2);
            return false;
        } else {
            return true;
        }

    }

    public void showBackupDialog() {

        if (!checkStoragePermissions()) return;

        boolean success = true;
        File dir = new File(activity.getExternalFilesDir(null)
                + File.separator + "com.garvidex.garvidex.free");
        if (!dir.exists()) {
            // mkdirs also creates missing parent folders; if it fails, the error toast is shown
            // instead of the name dialog.
            success = dir.mkdirs();
        }

        if (success) {
            BackupNameDialog backupDialog = new BackupNameDialog((dialog, backupName) ->
                    onBackupNameEntered(dialog, backupName));
            BackupNameDialog.show(activity, backupDialog);
        } else {
            Toast.makeText(activity, "Unable to create directory. Retry",
                    Toast.LENGTH_SHORT).show();
        }

    }

    public void showRestoreDialog() {

        if (!checkStoragePermissions()) return;

        File dir = new File(activity.getExternalFilesDir(null)
                + File.separator + "com.garvidex.garvidex.free");

        if (dir.exists()) {
            // Every entry in the folder becomes a choice, labelled by its file name, in the order
            // listFiles returns them.
            File[] files = dir.listFiles();

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity,
                    R.layout.select_dialog_item_custom);
            for (File f : files) {
                arrayAdapter.add(f.getName());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Restore:");
            builder.setNegativeButton("cancel", (dialog, which) -> dialog.dismiss());
            builder.setAdapter(arrayAdapter, (dialog, which) -> restoreBackup(files, dialog, which));
            builder.create().show();
        } else {
            Toast.makeText(activity, "Backup folder not present.\n" +
                    "Do a backup before a restore!", Toast.LENGTH_SHORT).show();
        }
    }
}
