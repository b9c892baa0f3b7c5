/*
 * Hosts the settings screen. It installs a SettingsFragment built from one of two preference XMLs,
 * chosen by the launching intent's action. At startup it asks for the phone and contacts
 * permissions that the enabled call options need. It reacts to each permission result by turning
 * options and fragment switches off or on. The request codes passed to PermissionUtils are matched
 * again in onRequestPermissionsResult, which reaches the fragment through
 * SettingsFragment.getInstance. Leaving the screen by back, home or pause stops a playing
 * RingtonePlayer and restores the saved alarm volume, and a weak static reference, live only
 * between onStart and onStop, lets other code reach the started activity.
 */
package com.garvidex.garvidex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.SwitchPreferenceCompat;

import com.garvidex.garvidex.fragment.SettingsFragment;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.ui.SnackbarHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.RingtonePlayer;
import com.garvidex.garvidex.utility.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ANSWER_PHONE_CALLS;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class ActivitySettings extends ActivityBase {
    private SettingsFragment settingsFragment;

    private SwitchPreferenceCompat permissionSwitch;
    /**
     * Static, so the snackbar reference outlives a single activity instance; every permission
     * handler checks isShown on it so a second rationale snackbar is not stacked on one already
     * visible.
     */
    private static SnackbarHelper snackbarHelper;
    /**
     * Set in onStart and cleared in onStop, so getInstance returns null whenever no instance is
     * started; being a WeakReference, it does not by itself keep the activity in memory.
     */
    private static WeakReference<ActivitySettings> instance = null;

    /**
     * Returns null both when no instance is started and when the referenced activity has already
     * been collected.
     */
    public static ActivitySettings getInstance() {
        if (instance!=null)
            return instance.get();
        return null;
    }

    /**
     * Acts only while the RingtonePlayer singleton is playing: it clears the static silenced flag,
     * stops playback, then sets STREAM_ALARM back to the value AppPreferences returns, passing the
     * stream's maximum volume as its first argument. Flag 0 applies the change without showing the
     * system volume UI or playing a sound.
     */
    private void restoreRingerVolume() {
        RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance(this);

        if(ringtonePlayer.isPlaying()){
            RingtonePlayer.silenced = false;
            ringtonePlayer.stop();

            // Ripristina il volume iniziale dello stream della sveglia
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int savedRingerVolume = AppPreferences.getSavedVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), this);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedRingerVolume, 0);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 957 together with RESULT_OK touches permissionSwitch, and only when
        // that field has been set; any other result leaves it as it is.
        if(requestCode==957 & resultCode==Activity.RESULT_OK){
            if(permissionSwitch!=null)
                permissionSwitch.setChecked(true);
        }
    }

    @Override
    public void onBackPressed(){
        // Ripristina il volume della suoneria iniziale
        try {
            // Fragments on the back stack are popped one at a time; only with an empty stack does
            // back fall through to the default handling that finishes the activity.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            } else {
                super.onBackPressed();
            }
            // The volume is restored on every back press, whether it popped a fragment or left the
            // screen.
            restoreRingerVolume();
        }
        catch (IllegalStateException E){
            // popBackStackImmediate throws IllegalStateException once the activity state has been
            // saved; in that case the activity just finishes and restoreRingerVolume is not
            // reached on this path.
            this.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pref_with_actionbar);
        // Set up the custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(AppUtils.getActionBarTitle(this, R.string.string_action_settings));

            Drawable backButton = AppUtils.getDrawable(R.drawable.ic_back, this);
            getSupportActionBar().setHomeAsUpIndicator(backButton);
        }

        // Display the fragment as the main content.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking the fragment up by tag first reuses the instance the FragmentManager restored
        // after a recreation instead of building a second one.
        settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag(SettingsFragment.TAG);
        if (settingsFragment == null) {

            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals("settings_invio_sms")) {
                }
            }

            // The settings_widget action selects the widget preference XML; any other action, or
            // none, gets the full settings XML.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("settings_widget")) {
                settingsFragment = SettingsFragment.newInstance(R.xml.settings_widget);
            } else {
                settingsFragment = SettingsFragment.newInstance(R.xml.settings);
            }
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace runs even for a restored fragment, and the tag it sets is what the lookup above
        // finds on the next recreation.
        transaction.replace(R.id.content_frame, settingsFragment, SettingsFragment.TAG);
        transaction.commit();

        // Richiede tutti i permessi che non ha
        if (AppUtils.isMarshmallowOrLater())
            requestRequiredPermissions();
    }


    /**
     * Collects only the permissions not yet granted that the enabled options need, using contains
     * to avoid duplicates because both options share the phone permissions. Example on Oreo or
     * later with both options on and nothing granted: the list becomes READ_PHONE_STATE,
     * ANSWER_PHONE_CALLS, CALL_PHONE, READ_CONTACTS. With only the call option on and
     * READ_PHONE_STATE already granted, it is ANSWER_PHONE_CALLS, CALL_PHONE.
     */
    private void requestRequiredPermissions() {
        List<String> permissionList = new ArrayList<>();

        if(AppPreferences.isCallOptionEnabled(this)) {
            if (checkSelfPermission(READ_PHONE_STATE) != PERMISSION_GRANTED)
                permissionList.add(READ_PHONE_STATE);

            // ANSWER_PHONE_CALLS exists only from API 26, hence the Oreo check before asking for
            // it.
            if(AppUtils.isOreoOrLater() && checkSelfPermission(ANSWER_PHONE_CALLS)!= PackageManager.PERMISSION_GRANTED) {
                if(!permissionList.contains(ANSWER_PHONE_CALLS))
                    permissionList.add(ANSWER_PHONE_CALLS);
            }

            if (checkSelfPermission(CALL_PHONE) != PERMISSION_GRANTED)
                permissionList.add(CALL_PHONE);
        }

        if(AppPreferences.isCallContactsOptionEnabled(this)) {
            if (checkSelfPermission(READ_PHONE_STATE) != PERMISSION_GRANTED) {
                if (!permissionList.contains(READ_PHONE_STATE))
                    permissionList.add(READ_PHONE_STATE);
            }

            if(AppUtils.isOreoOrLater() && checkSelfPermission(ANSWER_PHONE_CALLS)!= PERMISSION_GRANTED) {
                if(!permissionList.contains(ANSWER_PHONE_CALLS))
                    permissionList.add(ANSWER_PHONE_CALLS);
            }

            if (checkSelfPermission(CALL_PHONE) != PERMISSION_GRANTED) {
                if (!permissionList.contains(CALL_PHONE))
                    permissionList.add(CALL_PHONE);
            }

            if (checkSelfPermission(READ_CONTACTS) != PERMISSION_GRANTED) {
                if (!permissionList.contains(READ_CONTACTS))
                    permissionList.add(READ_CONTACTS);
            }
        }

        // An empty list means everything needed is granted, so no dialog appears; otherwise the
        // answers come back under request code 1947.
        if (!permissionList.isEmpty()) {
            PermissionUtils.requestPermissions(this, permissionList.toArray(new String[0]),
                false, 1947);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like back, so it also pops fragments and
            // restores the volume.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause(){
        // Restoring here covers leaving the screen by any route, such as switching apps, not only
        // by back.
        restoreRingerVolume();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case walks grantResults with index i, relying on permissions[i] being the
        // permission that grantResults[i] answers.
        switch (requestCode) {

            case 1947:

                int i = 0;
                for (int result : grantResults) {

                    // A denied phone permission disables both the call option and the
                    // call-contacts option, since each of them asks for these permissions.
                    if (permissions[i].equals(READ_PHONE_STATE)
                            || permissions[i].equals(CALL_PHONE)
                            || (AppUtils.isOreoOrLater() && permissions[i].equals(ANSWER_PHONE_CALLS))) {

                        if (result == PackageManager.PERMISSION_DENIED) {
                            AppPreferences.setCallOptionEnabled(false, this);
                            AppPreferences.setCallContactsOptionEnabled(false, this);

                            // When no snackbar is showing, the rationale snackbar may appear. The
                            // remaining results are processed and the Z01 switch is unchecked.
                            if((snackbarHelper == null || !snackbarHelper.isShown())) {

                                // shouldShowRequestPermissionRationale returns false after a
                                // denial with do not ask again, so in that case no snackbar is
                                // shown.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_PHONE_STATE))
                                    snackbarHelper = PermissionUtils.showPermissionSnackbar(this);
                            }

                            try {
                                SettingsFragment.getInstance().setZ01Checked(false);
                            } catch (NullPointerException ignored) {}

                        }
                    }

                    // A READ_CONTACTS denial turns off only the contacts-based options; the plain
                    // call option keeps its value.
                    if (permissions[i].equals(READ_CONTACTS)
                            && result == PackageManager.PERMISSION_DENIED) {

                        AppPreferences.setCallContactsOptionEnabled(false, this);
                        AppPreferences.setContactsOptionEnabled(this, false);

                        if((snackbarHelper==null || !snackbarHelper.isShown())) {

                            if(ActivityCompat.shouldShowRequestPermissionRationale(this, READ_CONTACTS))
                                snackbarHelper = PermissionUtils.showPermissionSnackbar(this);
                        }

                        try {
                            SettingsFragment.getInstance().setZ01Checked(false);
                        } catch (NullPointerException ignored) {}

                    }
                    i++;
                }
                break;

            // 1948 sets the X50 switch both ways from the result; a denial ends it, so a later
            // grant cannot turn the switch on again (same in 1951). getInstance may return null,
            // so the exception is swallowed.
            case 1948:
                i = 0;
                for (int result : grantResults) {
                    if (permissions[i].equals(READ_PHONE_STATE)
                            || permissions[i].equals(CALL_PHONE)
                            || (AppUtils.isOreoOrLater() && permissions[i].equals(ANSWER_PHONE_CALLS))) {

                        if (result == PackageManager.PERMISSION_DENIED) {
                            try {
                                SettingsFragment.getInstance().setX50Checked(false);
                            } catch (NullPointerException ignored) {}

                            try {
                                if ((snackbarHelper == null||!snackbarHelper.isShown())) {
                                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, READ_PHONE_STATE))
                                        snackbarHelper = PermissionUtils.showPermissionSnackbar(this);
                                }
                                return;
                            }
                            catch(Exception e){}

                        } else if (result == PackageManager.PERMISSION_GRANTED) {
                            try {
                                SettingsFragment.getInstance().setX50Checked(true);
                            } catch (NullPointerException ignored) {}
                        }
                    }
                 i++;
                }
                break;

            case 1951:
                i = 0;
                for (int result : grantResults) {
                    // Unlike 1948, READ_CONTACTS also counts here; each grant sets Z01 checked
                    // until a denial unchecks it.
                    if (permissions[i].equals(READ_PHONE_STATE)
                            || permissions[i].equals(CALL_PHONE)
                            || permissions[i].equals(READ_CONTACTS)
                            || (AppUtils.isOreoOrLater() && permissions[i].equals(ANSWER_PHONE_CALLS))) {
                        // The catch also covers getInstance returning null, in which case the rest
                        // of this result is skipped and the loop moves on to the next one.
                        try {
                            if (result == PackageManager.PERMISSION_DENIED) {
                                SettingsFragment.getInstance().setZ01Checked(false);

                                if ((snackbarHelper == null || !snackbarHelper.isShown())) {
                                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, READ_PHONE_STATE))
                                        snackbarHelper = PermissionUtils.showPermissionSnackbar(this);
                                }
                                return;
                            } else if (result == PackageManager.PERMISSION_GRANTED) {
                                SettingsFragment.getInstance().setZ01Checked(true);
                            }
                        } catch (NullPointerException ignored) {}
                    }
                    i++;
                }
                break;

            case 1952:
                 i = 0;
                for(int result : grantResults) {
                    // Only READ_CONTACTS results drive the Q01 switch; other permissions in the
                    // request are ignored.
                    if (permissions[i].equals(READ_CONTACTS)) {
                        try {
                            if (result == PackageManager.PERMISSION_DENIED) {
                                SettingsFragment.getInstance().setQ01Checked(false);

                                // The return sits inside this check, so when a snackbar is already
                                // visible the loop keeps going after unchecking Q01.
                                if ((snackbarHelper == null || !snackbarHelper.isShown())) {
                                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, READ_CONTACTS))
                                        snackbarHelper =(PermissionUtils.showPermissionSnackbar(this));
                                    return;
                                }
                            } else if (result == PackageManager.PERMISSION_GRANTED) {
                                SettingsFragment.getInstance().setQ01Checked(true);
                            }
                        } catch (NullPointerException ignored) {}
                    }
                    i++;
                }
                break;

            // 1957 is the storage permission that Z01 and X50 ask for: a denial turns both off.
            case 1957:
                // Only the first result is read, and an empty array, as delivered for an
                // interrupted request, changes nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    try {
                        SettingsFragment.getInstance().setZ01Checked(false);
                        SettingsFragment.getInstance().setX50Checked(false);
                    } catch (NullPointerException ignored) {}
                }
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The activity is published only while started, pairing with the clearing in onStop.
        instance = new WeakReference<>(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        instance = null;
    }
}
