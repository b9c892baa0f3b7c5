package com.garvidex.garvidex.customView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.StringUtils;

/**
 * Explains why a permission is needed before it is requested. OK runs onConfirm (which requests
 * it), Cancel runs onCancel when given. With "do not show again" ticked, either button stores
 * false under preferenceKey in the default preferences: the flag the callers read before showing
 * the dialog.
 */
public class PermissionDialog {

    private final Activity activity;
    private final int messageRes;
    private final String preferenceKey;
    private final String title;
    private final Runnable onConfirm;
    private final Runnable onCancel;

    /**
     * @param title the dialog's title; null for the default one
     */
    public PermissionDialog(Activity activity, int messageRes, String preferenceKey, String title,
                            Runnable onConfirm, Runnable onCancel) {
        this.activity = activity;
        this.messageRes = messageRes;
        this.preferenceKey = preferenceKey;
        this.title = title;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @SuppressLint("InflateParams")
    public void show() {
        View view = activity.getLayoutInflater().inflate(R.layout.inflate_alertdialog_con_checkbox, null, false);
        ((TextView) view.findViewById(R.id.dialog_messaggio)).setText(StringUtils.toSpannable(activity.getText(messageRes)));
        CheckBox dontShowAgain = view.findViewById(R.id.dialog_checkBox);

        new AlertDialog.Builder(activity, R.style.AlertDialog)
                .setView(view)
                .setCancelable(true)
                .setTitle(StringUtils.toSpannable(title != null ? title : activity.getString(R.string.string_importante)))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    saveDontShowAgain(dontShowAgain);
                    onConfirm.run();
                })
                .setNegativeButton(R.string.string_btAnnulla, (dialog, which) -> {
                    saveDontShowAgain(dontShowAgain);
                    if (onCancel != null) {
                        onCancel.run();
                    }
                })
                .show();
    }

    private void saveDontShowAgain(CheckBox dontShowAgain) {
        if (dontShowAgain.isChecked()) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(preferenceKey, false).apply();
        }
    }
}
