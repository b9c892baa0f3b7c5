package com.garvidex.garvidex.customView;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.free.R;

/**
 * Asks the name of a new backup. Ok hands the typed name to the listener and leaves the dialog
 * open: the listener dismisses it once the backup is made, so a refused name can be changed.
 */
public class BackupNameDialog {

    public interface Listener {
        void onName(BackupNameDialog dialog, String backupName);
    }

    private final Listener listener;
    private AlertDialog dialog;

    public BackupNameDialog(Listener listener) {
        this.listener = listener;
    }

    public static void show(AppCompatActivity activity, BackupNameDialog backupNameDialog) {
        backupNameDialog.show(activity);
    }

    private void show(AppCompatActivity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_backup_name, null, false);
        EditText nameField = view.findViewById(R.id.backup_name_field);

        dialog = new AlertDialog.Builder(activity, R.style.AlertDialog)
                .setTitle(R.string.backup_name_dialog_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.dismiss())
                .show();
        // Set after show, so that Ok does not close the dialog by itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                v -> listener.onName(this, nameField.getText().toString().trim()));
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
