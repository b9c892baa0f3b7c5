/*
 * Drives the backup page of the settings activity: backups are made by typing a name in the dialog
 * and tapping Ok, and a restore is picked from the dialog's list. Between backups the database and
 * the preferences are changed, so the restored state can be told apart from the latest one. The
 * test then reads the database file and the shared preferences file from disk. Restoring calls
 * System.exit, which a SecurityManager subclass records and refuses, so the test can go on to
 * inspect the scheduled restart alarm.
 */
package com.garvidex.garvidex.utility;

import static com.garvidex.garvidex.activity.SettingsScreen.idle;
import static com.garvidex.garvidex.activity.SettingsScreen.open;
import static com.garvidex.garvidex.activity.SettingsScreen.row;
import static com.garvidex.garvidex.activity.SettingsScreen.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.activity.ActivitySettings;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.fragment.SettingsFragment;
import com.garvidex.garvidex.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup and restore from the settings' backup screen: the name typed in the backup dialog, the
 * backup picked in the restore list.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseBackupManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File backups;
    private File database;
    private File settings;

    @Before
    public void setUp() {
        // Grants both storage permissions; backups is the folder where each named backup is
        // expected, e.g. second/second.db for the name second.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backups = new File(app.getExternalFilesDir(null), "com.garvidex.garvidex.free");
        database = app.getDatabasePath("dbGarvidex");
        // The default preferences file sits in shared_prefs beside the databases folder, two
        // levels above the database file.
        settings = new File(database.getParentFile().getParentFile(), "shared_prefs/" + app.getPackageName() + "_preferences.xml");
    }

    @Test
    public void twoNamedBackupsAreListedAndTheFirstIsRestored() throws Exception {
        // start and open come from SettingsScreen; they launch the settings activity and show the
        // backup category page.
        ActivitySettings activity = start(null).get();
        SettingsFragment page = open(activity, "pref_key_category_backup");
        addProfile("Work");
        setLedColor(0xFFFF0000);
        // A successful backup closes the dialog, so the helper returns the empty string.
        assertTrue(backup(page, "first").isEmpty());
        assertEquals("Backup Completed", ShadowToast.getTextOfLatestToast());
        addProfile("Gym");
        setLedColor(0xFF0000FF);
        assertTrue(backup(page, "second").isEmpty());
        // The second backup copies the current database byte for byte into a folder named after
        // it.
        assertArrayEquals(Files.readAllBytes(database.toPath()),
                Files.readAllBytes(new File(backups, "second/second.db").toPath()));

        // An existing name and an empty one are refused: the dialog stays for another name
        assertEquals("first", backup(page, "first"));
        assertEquals("Backup name already present", ShadowToast.getTextOfLatestToast());
        // The empty name also leaves the dialog open and returns the empty text typed; dismissing
        // it makes the next latest dialog the restore list.
        assertEquals("", backup(page, ""));
        ShadowDialog.getLatestDialog().dismiss();

        // BK02 is the restore row; its dialog lists the backups by name.
        row(page, "BK02").performClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add((String) list.getItemAtPosition(i));
        }
        assertTrue(names.containsAll(List.of("first", "second")));
        List<Integer> exits = new ArrayList<>();
        // The current SecurityManager is kept and put back in finally, so the recorder only covers
        // the restore click.
        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new ExitRecorder(exits));
        try {
            list.performItemClick(null, names.indexOf("first"), 0);
        } finally {
            System.setSecurityManager(system);
        }

        // The files are back as they were at the first backup, and the app restarts on them
        assertEquals(List.of(0), exits);
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, restart.getType());
        assertEquals(ActivityMain.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(List.of("Work"), profilesIn(database));
        assertTrue(new String(Files.readAllBytes(settings.toPath())).contains("name=\"led_color\" value=\"-65536\""));
    }

    @Test
    public void aFailedBackupKeepsTheNameDialogOpen() {
        // No database exists before the app first stores something
        ActivitySettings activity = start(null).get();
        SettingsFragment page = open(activity, "pref_key_category_backup");
        // Nothing has been stored yet, so the database file does not exist and backing it up
        // fails.
        assertFalse(database.exists());

        // The failed backup leaves the dialog open with the name still typed.
        assertEquals("early", backup(page, "early"));
        assertEquals("Unable to backup database. Retry", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();

        // Once a profile is stored, the same name is taken
        addProfile("Work");
        setLedColor(0xFFFF0000);
        // The failed attempt did not use up the name early, so it is accepted now.
        assertTrue(backup(page, "early").isEmpty());
        assertEquals("Backup Completed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps "Backup", types the name and taps Ok. Returns the name field's text when the dialog is
     * still open (the name was refused), "" when it closed.
     */
    private static String backup(SettingsFragment page, String name) {
        // BK01 is the backup row; idle runs the main looper so the dialog is shown before it is
        // looked up.
        row(page, "BK01").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.backup_name_field);
        field.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog is held from before the tap, so isShowing tells whether Ok closed it.
        return dialog.isShowing() ? field.getText().toString() : "";
    }

    private void addProfile(String name) {
        ContentValues values = new ContentValues();
        values.put("nomeEvento", name);
        assertNotNull(app.getContentResolver().insert(EventsContract.CONTENT_URI, values));
    }

    private void setLedColor(int color) {
        // commit writes the preferences synchronously, so the next backup sees this colour.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("led_color", color).commit();
    }

    /**
     * The profiles a fresh connection reads, as the restarted app does.
     */
    private static List<String> profilesIn(File file) {
        List<String> names = new ArrayList<>();
        // A new read-only connection reads what is on disk, not what the app's open connection
        // holds.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT nomeEvento FROM tbEventi ORDER BY _id", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /**
     * Records System.exit and refuses it, so the test's process goes on where the app's would
     * restart.
     */
    private static final class ExitRecorder extends SecurityManager {
        private final List<Integer> exits;

        ExitRecorder(List<Integer> exits) {
            this.exits = exits;
        }

        /**
         * Permission checks are let through so the test's own code keeps working while this
         * manager is installed.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // The status is recorded, then the SecurityException makes System.exit throw instead
            // of ending the JVM.
            exits.add(status);
            throw new SecurityException("exit " + status);
        }
    }
}
