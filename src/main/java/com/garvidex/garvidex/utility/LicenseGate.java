/*
 * Runs a license check for the activity and reacts to the verdict. startLicenseCheck must be
 * called first: it creates the handler, the callback and the LicenseChecker that every other
 * method here relies on, then asks for access. A denial posts the unlicensed dialog through the
 * handler. That dialog's retry button reruns the check with the same callback, its buy button
 * opens the store page and finishes, and quit finishes the activity. On denial or error while the
 * activity is already finishing, all profile and calendar events are disabled instead of showing
 * anything.
 */
package com.garvidex.garvidex.utility;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.free.R;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseGate {
    private final AppCompatActivity activity;
    private Handler handler;
    private LicenseChecker licenseChecker;
    private LicenseCallback callback;

    public LicenseGate(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Callbacks may arrive off the UI thread, so the dialog is posted to the handler made in
     * startLicenseCheck; the handler is null before that call.
     */
    private void postDialogResult(final boolean showRetry) {
        handler.post(() -> showDialogForResult(showRetry));
    }

    private void checkAccess() {
        licenseChecker.checkAccess(callback);
    }

    private void showDialogForResult(final boolean showRetry) {
        showLicenseDialog(showRetry ? 1 : 0);
    }

    private void onQuitClicked(DialogInterface dialog, int id) {
        activity.finish();
    }

    /**
     * Shows the unlicensed dialog.
     *
     * @param id - 1 to offer a retry, otherwise the dialog offers to buy the app
     */
    private Dialog showLicenseDialog(int id) {
        // Example: showDialogForResult(true) passes 1, so isRetry is true and the dialog shows the
        // retry body and button, whose click reruns checkAccess; any other id gives the buy body
        // and button.
        final boolean isRetry = id == 1;
        AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                .setTitle(StringUtils.toSpannable(activity.getString(R.string.unlicensed_dialog_title)))
                .setMessage(StringUtils.toSpannable(isRetry ?
                        activity.getString(R.string.unlicensed_dialog_retry_body)
                        : activity.getString(R.string.unlicensed_dialog_body)))
                .setCancelable(false);

        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
            final boolean retry;

            {
                this.retry = isRetry;
            }

            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (retry) {
                    checkAccess();
                } else {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://market.android.com/details?id=" + activity.getPackageName()));
                    activity.startActivity(marketIntent);
                    // The activity is finished right after the store intent starts, so the buy
                    // path always closes it.
                    activity.finish();
                }
            }
        };
        alert.setPositiveButton(
                isRetry ? R.string.retry_button : R.string.buy_button, positiveClick);
        alert.setNegativeButton(R.string.quit_button, (dialog, id1) -> onQuitClicked(dialog, id1));
        return alert.show();
    }

    private class LicenseCallback implements LicenseCheckerCallback {

        @Override public void allow() {
            if (activity.isFinishing()) {
                return;
            }
        }

        /**
         * Example: reason equal to Policy.RETRY posts the retry dialog, and any other reason posts
         * the buy dialog.
         */
        @Override public void dontAllow(int reason) {
            if (activity.isFinishing()) {
                // A finishing activity can no longer show a dialog, so the denial is enforced by
                // disabling the events instead.
                ProfileEvent.disableAll(activity);
                CalendarEvent2.disableAll(activity);
                return;
            }
            postDialogResult(reason == Policy.RETRY);
        }

        @Override public void applicationError(int errorCode) {
            // Logged before the finishing test, so the error code is recorded on both paths.
            AppLogger.logError(activity, "GestCheckLicenza", "Errore check licenza error code: " + errorCode, null, true);
            if (activity.isFinishing()) {
                ProfileEvent.disableAll(activity);
                CalendarEvent2.disableAll(activity);
                return;
            }
            String result = String.format(activity.getString(R.string.application_error), String.valueOf(errorCode));
            // The only button cancels the dialog and finishes the activity, so an application
            // error always ends it.
            new AlertDialog.Builder(activity)
                    .setTitle(StringUtils.toSpannable(activity.getString(R.string.string_attenzione)))
                    .setIcon(R.drawable.ic_attenzione)
                    .setMessage(StringUtils.toSpannable(result))
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialog, id) -> {
                        dialog.cancel();
                        activity.finish();
                    }).show();
        }
    }

    public void startLicenseCheck() {
        final byte[] AESSalt = {
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        // Built without an explicit looper, so the handler binds to the calling thread, and
        // startLicenseCheck must run on a thread that has a Looper.
        handler = new Handler();
        final String deviceId = android.provider.Settings.Secure.getString(
                activity.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        callback = new LicenseCallback();
        try {
            licenseChecker = new LicenseChecker(activity,
                    new ServerManagedPolicy(activity, new AESObfuscator(AESSalt, activity.getPackageName(), deviceId)),
                    // Base64-encoded licensing public key
                    "YOUR_BASE64_PUBLIC_KEY"
            );
        } catch (Exception e) {
            // If construction fails the error is logged and nothing else happens: no callback
            // fires and no dialog appears.
            AppLogger.logError(activity, "GestCheckLicenza", "Errore", e, true);
            return;
        }
        // Runs only once handler, callback and licenseChecker are all set, since the result paths
        // use each of them.
        checkAccess();
    }
}
