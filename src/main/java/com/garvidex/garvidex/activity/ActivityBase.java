/*
 * Lets screens check and request the telephony role the call blocking features depend on, and
 * gives each screen a window background colour. With the role API the call-screening role is
 * checked and requested; on older devices the app is compared with the default dialer package and
 * the change-dialer screen is used. Requests use code 957, which onActivityResult sends to
 * handleDialerResult; declining turns call blocking off. The background is one ColorDrawable,
 * created on first onResume, recoloured on each resume and saved into instance state.
 */
package com.garvidex.garvidex.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;

public abstract class ActivityBase extends AppCompatActivity {
    private ColorDrawable backgroundDrawable;

    /**
     * Returns true when isDefaultDialerOk passes; otherwise it shows a dialog and returns false so
     * the caller can stop. ActivityChiamatePerse and ActivityMain get the confirm dialog. Any
     * other caller is cast to ActivityBase for the default dialer dialog, so it must be one.
     */
    public static boolean ensureDefaultDialer(Activity activity) {
        if (!isDefaultDialerOk(activity)) {
            if (activity instanceof ActivityChiamatePerse || activity instanceof ActivityMain) {
                NotificationHelper.showConfirmDialog(activity);
            } else {
                NotificationHelper.showDefaultDialerDialog((ActivityBase) activity);
            }
            return false;
        }
        return true;
    }

    /**
     * When AppUtils reports the dialer API unavailable there is nothing to check, so the result is
     * true.
     */
    public static boolean isDefaultDialerOk(Context context) {
        if (AppUtils.isDialerApiAvailable()) {
            return isDefaultDialer(context);
        } else {
            return true;
        }
    }

    /**
     * With the role API the result is true only when the role manager exists and the
     * call-screening role is both available and held. Otherwise this package name must equal the
     * telecom default dialer package. Without a TelecomManager or the dialer API it returns true,
     * so such devices are treated as satisfied.
     */
    public static boolean isDefaultDialer(Context context) {
        if (AppUtils.isRoleApiAvailable()) {
            RoleManager roleManager = (RoleManager) context.getSystemService(ROLE_SERVICE);
            return roleManager != null &&
                    roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
                    roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        } else {
            TelecomManager telMgr = (TelecomManager) context.getSystemService(TELECOM_SERVICE);
            if (telMgr != null && AppUtils.isDialerApiAvailable()) {
                return telMgr.getDefaultDialerPackage() != null && context.getPackageName().equals(telMgr.getDefaultDialerPackage());
            } else {
                // fallback method
                return true;
            }
        }
    }

    /**
     * The drawable is made once and put on the window; later calls only change its colour. A
     * colour equal to the current one does nothing. With animate set, ObjectAnimator cross-fades
     * the drawable's "color" property through ArgbEvaluator over 3000 ms.
     */
    private void animateBackground(int color, boolean animate) {
        ArgbEvaluator argbEvaluator = new ArgbEvaluator();

        if (backgroundDrawable == null) {
            backgroundDrawable = new ColorDrawable(color);
            getWindow().setBackgroundDrawable(backgroundDrawable);
        }

        if (backgroundDrawable.getColor() != color) {
            if (animate) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofObject(backgroundDrawable, "color", argbEvaluator, color);
                objectAnimator.setDuration(3000);
                objectAnimator.start();
            } else {
                backgroundDrawable.setColor(color);
            }
        }
    }

    public void checkDefaultDialer() {
        // No request below Android P (API 28), or when isDefaultDialer already reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        if (isDefaultDialer(this)) {
            return;
        }

        requestDefaultDialer();
    }

    /**
     * RESULT_OK and RESULT_CANCELED each set a message. Any other code leaves text empty, and the
     * empty toast and log entry are still shown. Declining also runs disableCallBlocking.
     */
    void handleDialerResult(int resultCode) {
        String text = "";

        if (resultCode == Activity.RESULT_OK) {
            text = "User accepted request to become default dialer";
        } else if (resultCode == Activity.RESULT_CANCELED) {
            disableCallBlocking();

            text = "User declined request to become default dialer";
        }

        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        AppLogger.logInfo(this, "ActivityBase", text);
    }

    /**
     * Both branches use request code 957, which onActivityResult matches. The role branch returns
     * without a prompt when the manager is missing, the role is unavailable or it is already held.
     * With neither API nothing is started.
     */
    public void requestDefaultDialer() {
        if (AppUtils.isRoleApiAvailable()) {
            RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
            if (roleManager == null ||
                    !roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) ||
                    roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                return;
            }
            startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING),
                    957);
        } else if (AppUtils.isDialerApiAvailable()) {
            startActivityForResult(
                    new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                            .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName()),
                    957);
        }
    }

    /**
     * The call settings reset and the two call-screening flags are cleared only when the dialer
     * API exists; the call blocking flag is cleared in every case. The switch is looked up in the
     * current layout and can be absent, hence the null check.
     */
    public void disableCallBlocking() {
        if (AppUtils.isDialerApiAvailable()) {
            AppUtils.resetCallSettings(getContentResolver());
            AppPreferences.setCallScreeningEnabled(false, this);
            AppPreferences.setCallScreeningLogEnabled(false, this);
        }
        AppPreferences.setCallBlockingEnabled(false, this);
        CustomSwitchButton toggleBloccoChiamate = (CustomSwitchButton) findViewById(R.id.lyt_abilita_blocco_chiamate);

        if (toggleBloccoChiamate != null) {
            toggleBloccoChiamate.setChecked(false);
        }

        ProfileEvent.resetCallBlocking(getContentResolver());
    }

    // Receive result of request to become default dialer
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 957 reaches handleDialerResult; other results go only to the superclass.
        if (requestCode == 957) {
            handleDialerResult(resultCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied without animation, so the colour is set at once on every return to the screen;
        // the first resume creates the drawable.
        animateBackground(AppUtils.getBackgroundColor(this), false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under "background_color" only once onResume has created the drawable.
        if (backgroundDrawable != null) {
            outState.putInt("background_color", backgroundDrawable.getColor());
        }
    }
}
