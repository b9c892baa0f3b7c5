/*
 * Shows one screen of settings per fragment instance, loaded in onCreate from the XML resource id
 * passed in the "category" argument, or from R.xml.settings when that argument is absent. Clicking
 * a category key in onPreferenceTreeClick creates a new instance for that sub-screen, swaps it
 * into content_frame on the back stack and records it in a static weak reference that getInstance
 * returns. Other clicks open the ringtone picker, keep the A06/A03/A04 switches in step with
 * A1278, check storage or SMS permissions, warn before the service notification is turned off, or
 * start backup and restore. In the free version six switch keys are unchecked and titled "(PRO)"
 * in onCreate, then get click listeners in onStart that show a premium dialog and uncheck them
 * again. The W763 seek bar plays a short preview of the chosen sound at the selected volume.
 */
package com.garvidex.garvidex.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garvidex.garvidex.activity.ActivitySettings;
import com.garvidex.garvidex.activity.ActivityWhiteListAvvioRapido;
import com.garvidex.garvidex.activity.ActivityBase;
import com.garvidex.garvidex.customView.CustomSwitchPreferEmergencyCalls;
import com.garvidex.garvidex.customView.PermissionDialog;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.RingtonePlayer;
import com.garvidex.garvidex.utility.StringUtils;
import com.garvidex.garvidex.utility.DatabaseBackupManager;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.pavelsikun.seekbarpreference.SeekBarPreferenceCompat;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "Garvidex: " + SettingsFragment.class.getSimpleName();

    /**
     * Set only when a category is opened, to the newly created sub-screen; being weak, it does not
     * keep that fragment from being garbage collected after it leaves the screen.
     */
    private static WeakReference<SettingsFragment> currentInstance = null;

    /**
     * Returns null before any category has been opened in this process, or once the referenced
     * fragment has been collected.
     */
    public static SettingsFragment getInstance() {
        if (currentInstance != null)
            return currentInstance.get();
        else
            return null;
    }

    /**
     * Assigned in onCreatePreferences and passed to DatabaseBackupManager for the backup and
     * restore clicks.
     */
    private ActivitySettings activity;

    /**
     * Uses the same six keys as disablePremiumSwitches; keys not present on the current screen are
     * skipped by attachFreeVersionListener.
     */
    private void attachFreeVersionListeners() {
        attachFreeVersionListener("X50");
        attachFreeVersionListener("K010");
        attachFreeVersionListener("Q01");
        attachFreeVersionListener("WE52");
        attachFreeVersionListener("A19");
        attachFreeVersionListener("A21");
    }

    /**
     * Each key has its own try block, so a key missing from this screen (null from findPreference)
     * or not a switch only skips that key and the rest are still processed.
     */
    private void disablePremiumSwitches() {
        try {
            SwitchPreferenceCompat preference = (SwitchPreferenceCompat) findPreference("X50");
            preference.setChecked(false);
            markAsPro("X50");
        } catch (Exception e) {
        }

        try {
            SwitchPreferenceCompat preference = (SwitchPreferenceCompat) findPreference("K010");
            preference.setChecked(false);
            markAsPro("K010");
        } catch (Exception e) {
        }

        try {
            SwitchPreferenceCompat preference = (SwitchPreferenceCompat) findPreference("Q01");
            preference.setChecked(false);
            markAsPro("Q01");
        } catch (Exception e) {
        }

        try {
            SwitchPreferenceCompat preference = (SwitchPreferenceCompat) findPreference("WE52");
            preference.setChecked(false);
            markAsPro("WE52");
        } catch (Exception e) {
        }

        try {
            SwitchPreferenceCompat preference = (SwitchPreferenceCompat) findPreference("A19");
            preference.setChecked(false);
            markAsPro("A19");
        } catch (Exception e) {
        }

        try {
            SwitchPreferenceCompat preference = (SwitchPreferenceCompat) findPreference("A21");
            preference.setChecked(false);
            markAsPro("A21");
        } catch (Exception e) {
        }
    }

    /**
     * After the system request is made, the stored flag is cleared, so the Z01 explanation dialog
     * appears again only when the system asks for a rationale.
     */
    private void requestStoragePermission() {
        PermissionUtils.requestStoragePermission(getActivity(), 1957);
        AppPreferences.setShowStoragePermissionDialog(getActivity(), false);
    }

    /**
     * By the time this listener runs the switch has already toggled itself, so setChecked(false)
     * undoes the toggle; returning false lets the click still reach onPreferenceTreeClick.
     */
    private boolean onFreeVersionPreferenceClick(SwitchPreferenceCompat preference, Preference clicked) {
        NotificationHelper.showPremiumInfoDialog(getContext(), getContext().getString(R.string.string_attenzione),
                getContext().getString(R.string.string_dialog_freeVersion_summary),
                AppUtils.getDrawable(R.drawable.ic_attenzione, getContext()));

        preference.setChecked(false);

        return false;
    }

    /**
     * The category is an XML resource id, for example R.xml.settings_suoneria, read back in
     * onCreate.
     */
    public static SettingsFragment newInstance(int category) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from onStart on every start, so the listener is set again each time the fragment
     * becomes visible.
     */
    private void attachFreeVersionListener(String key) {
        SwitchPreferenceCompat preference = (SwitchPreferenceCompat) findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceClickListener(clicked -> onFreeVersionPreferenceClick(preference, clicked));
        }
    }

    /**
     * For a title "Block SMS" the text becomes "Block SMS (PRO)"; "(" is at index 10 and ")" at
     * 14, so the span covers 10 to 15 and colours only "(PRO)". indexOf finds the first
     * parenthesis, so a title already holding one would be coloured from there.
     */
    private void markAsPro(String key) {
        String text = findPreference(key).getTitle() + " (PRO)";

        Spannable spn = new SpannableString(text);
        spn.setSpan(new ForegroundColorSpan(AppUtils.getColor(R.color.colore_floating_Button, getContext())), text.indexOf("("), text.indexOf(")") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        findPreference(key).setTitle(spn);
    }

    /**
     * Plays the chosen sound for three seconds, or changes the volume of the preview
     * that is already playing.
     *
     * @param volume The volume to be used as a percentage value in a range 0-100.
     */
    private synchronized void playPreviewSound(int volume) {
        // Converts the 0-100 slider value to the player's 0-1 scale, e.g. 40 becomes 0.4 and 0
        // stays 0.
        float vol = volume == 0 ? 0 : volume / 100f;

        final RingtonePlayer player = RingtonePlayer.getInstance(getContext());
        Uri uri;
        // If the stored URI cannot be read or parsed, nothing is played and the flag is left
        // untouched.
        try {
            uri = Uri.parse(AppPreferences.getCustomSoundUri(getContext()));
        } catch (Exception e) {
            return;
        }
        // The flag is static on RingtonePlayer, so the first slider change starts a 3-second
        // preview and any change within that window only adjusts the volume of the sound already
        // playing.
        if (!RingtonePlayer.isPreviewPlaying) {
            RingtonePlayer.isPreviewPlaying = true;
            // The current alarm stream volume is stored in AppPreferences before playback begins.
            final int alarmVolume = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM);
            AppPreferences.setSavedAlarmVolume(alarmVolume, getContext());
            player.play(uri, false, vol, false, false);

            // After 3000 ms the timer thread stops the player, clears the flag so the next change
            // starts a new preview, and cancels the timer so its thread ends.
            Timer playTimer = new Timer();
            playTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    player.stop();
                    RingtonePlayer.isPreviewPlaying = false;
                    playTimer.cancel();
                }
            }, 3000);
        } else {
            player.setVolume(vol);
        }
    }

    /**
     * Does nothing when Z01 is not on the screen this fragment shows.
     */
    public void setZ01Checked(boolean enabled) {
        SwitchPreferenceCompat immagini = (SwitchPreferenceCompat) findPreference("Z01");
        if (immagini != null)
            immagini.setChecked(enabled);
    }

    /**
     * Does nothing when Q01 is not on the screen this fragment shows.
     */
    public void setQ01Checked(boolean enabled) {
        SwitchPreferenceCompat blocca_sms = (SwitchPreferenceCompat) findPreference("Q01");
        if (blocca_sms != null)
            blocca_sms.setChecked(enabled);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Stays 0 unless the key names one of the six categories, so zero means no sub-screen is
        // opened.
        int settingsLayoutToLoad = 0;
        // The preference must have a key, otherwise it should be null and it will cause a crash.
        // An empty string has been placed for that case.
        String preferenceKey = preference.getKey() != null ? preference.getKey() : "";

        switch (preferenceKey) {
            case "pref_key_category_generale":
                settingsLayoutToLoad = R.xml.settings_ricezione_chiamate;
                break;
            case "pref_key_category_suoneria":
                settingsLayoutToLoad = R.xml.settings_suoneria;
                break;
            case "pref_key_category_notifiche":
                settingsLayoutToLoad = R.xml.settings_notifiche;
                break;
            case "pref_key_category_localizzazione":
                settingsLayoutToLoad = R.xml.settings_localizzazione;
                break;
            case "pref_key_category_widget":
                settingsLayoutToLoad = R.xml.settings_widget;
                break;
            case "pref_key_category_backup":
                settingsLayoutToLoad = R.xml.settings_backup;
                break;
        }

        if (settingsLayoutToLoad != 0) {
            Fragment newFragment = SettingsFragment.newInstance(settingsLayoutToLoad);
            // Recorded before the transaction so getInstance already returns the sub-screen while
            // it is being shown.
            currentInstance = new WeakReference(newFragment);

            if (!newFragment.isAdded()) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Placing the replacement on the back stack lets Back return to the screen that
                // was clicked.
                transaction.addToBackStack(null);
                transaction.replace(R.id.content_frame, newFragment, "settings_categ_fragm_tag");

                transaction.commit();
            }
        }
        // Opens the system ringtone picker preselected on the stored sound: an empty stored string
        // selects nothing, a null one selects the system default ringtone, anything else is parsed
        // as the URI; the result arrives in onActivityResult under request code 1.
        if (preferenceKey.equals("A20-BIS")) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_RINGTONE_URI);
            String existingUri = AppPreferences.getCustomSoundUri(getContext());
            if (existingUri != null) {
                if (existingUri.length() == 0) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));
                }
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_RINGTONE_URI);
            }

            startActivityForResult(intent, 1);
            return true;
        }

        // A06 and A03 follow A1278; A04 is enabled only when A1278 and A03 are both checked, the
        // same rule onCreate applies when the screen loads.
        if (preferenceKey.equals("A1278")) {
            if (((SwitchPreferenceCompat) preference).isChecked()) {
                findPreference("A06").setEnabled(true);
                findPreference("A03").setEnabled(true);
                findPreference("A04").setEnabled(((SwitchPreferenceCompat) findPreference("A03")).isChecked());
            } else {
                findPreference("A06").setEnabled(false);
                findPreference("A03").setEnabled(false);
                findPreference("A04").setEnabled(false);
            }
        }

        if (preferenceKey.equals("A03")) {
            findPreference("A04").setEnabled(((SwitchPreferenceCompat) preference).isChecked());
        }

        // When Z01 is turned on without storage permission the switch is forced back off and false
        // is returned before the default handling; with permission, an explanation dialog may
        // still be shown that leads to requestStoragePermission.
        if (preferenceKey.equals("Z01") && AppUtils.isMarshmallowOrLater()) {
            //noinspection SimplifiableIfStatement
            if (((SwitchPreferenceCompat) preference).isChecked()) {
                if (!PermissionUtils.checkStoragePermission((ActivityBase) getActivity())) {
                    ((SwitchPreferenceCompat) findPreference(preferenceKey)).setChecked(false);
                    return false;
                } else {
                    // Explain the storage permission before it is requested.
                    if (AppPreferences.shouldShowStoragePermissionDialog(getActivity()) || androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        new PermissionDialog(getActivity(),
                                R.string.string_autorizzazioni_external_data, "DIALOG_EX_STORAGE_PERMISSION",
                                null, this::requestStoragePermission, null).show();
                    }
                }
            }
        }

        if (preferenceKey.equals("A486") && AppUtils.isMarshmallowOrLater()) {
            if (((SwitchPreferenceCompat) preference).isChecked()) {
                if (!PermissionUtils.checkStoragePermission((ActivityBase) getActivity())) {
                    ((SwitchPreferenceCompat) findPreference(preferenceKey)).setChecked(false);
                    return false;
                }
            }
        }

        if (preferenceKey.equals("X86")) {
            startActivity(new Intent(getActivity(), ActivityWhiteListAvvioRapido.class));
        }

        // Returns false when SMS blocking is unavailable or SMS permission is missing; unlike Z01
        // and A486, the switch is not unchecked here.
        if (preferenceKey.equals("Q01")) {
            if (AppUtils.isSmsBlockingUnavailable()) {
                return false;
            } else if (AppUtils.isMarshmallowOrLater()) {
                //noinspection SimplifiableIfStatement
                if (((SwitchPreferenceCompat) preference).isChecked()) {
                    if (!PermissionUtils.checkSmsPermission(getActivity())) {
                        return false;
                    }
                }
            }
        }

        // Turning A1278 off shows a warning. Ok only closes the dialog; Cancel passes true back to
        // the same switch and handles it as a click, so A06, A03 and A04 follow it again.
        if (preferenceKey.equals("A1278")) {
            // The warning appears only when the click has just turned A1278 off.
            if (!((SwitchPreferenceCompat) preference).isChecked()) {
                TextView message = new TextView(getContext());
                message.setTextColor(AppUtils.getColor(R.color.bianco, getContext()));
                message.setPadding(20, 20, 20, 20);
                int fontSize = 17;
                message.setTextSize(fontSize);
                message.setText(StringUtils.toSpannable(getText(R.string.string_avviso_notif_servizio)));

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setTitle(StringUtils.toSpannable(getString(R.string.string_app_name)))
                        .setIcon(R.drawable.ic_attenzione)
                        .setView(message)
                        .setPositiveButton("Ok", (dialog, which) -> dialog.cancel())
                        .setNegativeButton(getString(R.string.string_btAnnulla), (dialog, which) -> {
                            ((SwitchPreferenceCompat) preference).setChecked(true);
                            // Running the handler again with the switch checked re-enables A06,
                            // A03 and A04, and the warning is skipped because the switch is now
                            // checked.
                            onPreferenceTreeClick(preference);
                        });
                builder.show();
            }
        }

        // Backup configuration
        if (preferenceKey.equals("BK01")) {
            // Both backup and restore use the activity stored in onCreatePreferences.
            new DatabaseBackupManager(activity).showBackupDialog();
        }
        // Restore configuration
        if (preferenceKey.equals("BK02")) {
            new DatabaseBackupManager(activity).showRestoreDialog();
        }

        // Any click that did not return earlier falls through to the default handling here.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Hide the SMS sending options category
        try {
            // Runs whenever an adapter is built for any screen; screens without this category
            // throw on the null and are left as they are.
            Preference blocca_sms_stato = preferenceScreen.findPreference("pref_key_category_opz_invio_sms");
            blocca_sms_stato.setVisible(false);
        } catch (Exception ignored) {
        }

        return super.onCreateAdapter(preferenceScreen);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A null picked URI (for example when the silent choice is returned) leaves the stored
        // sound unchanged; other request codes, or a null result intent, go to the default
        // handling.
        if ((requestCode == 1) && (data != null)) {
            Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (pickedUri != null) {
                AppPreferences.setCustomSoundUri(pickedUri.toString(), getContext());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        this.setHasOptionsMenu(true);

        // super.onCreate has already run onCreatePreferences, so activity is set before the rest
        // of this method.
        addPreferencesFromResource(args.getInt("category", R.xml.settings));

        // B02 is disabled and hidden before Lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SwitchPreferenceCompat b = (SwitchPreferenceCompat) findPreference("B02");
            if (b != null) {
                b.setEnabled(false);
                b.setVisible(false);
            }
        }
        // A06, A03 and A04 are only enabled while A1278 is checked

        SwitchPreferenceCompat notificationSwitch = (SwitchPreferenceCompat) findPreference("A1278");

        // Applies the same dependency rule as a click on A1278, so the enabled states are correct
        // as soon as the screen loads; screens without A1278 are left untouched.
        if ((notificationSwitch != null) && notificationSwitch.isChecked()) {
            findPreference("A06").setEnabled(true);
            findPreference("A03").setEnabled(true);
            findPreference("A04").setEnabled(((SwitchPreferenceCompat) findPreference("A03")).isChecked());
        } else if (notificationSwitch != null) {
            findPreference("A06").setEnabled(false);
            findPreference("A03").setEnabled(false);
            findPreference("A04").setEnabled(false);
        }

        // Hands this fragment to the custom emergency-calls switch when that switch is on the
        // current screen.
        CustomSwitchPreferEmergencyCalls permissionPreferenceChiamateEmergenza = (CustomSwitchPreferEmergencyCalls) findPreference("X50");
        if (permissionPreferenceChiamateEmergenza != null)
            permissionPreferenceChiamateEmergenza.setFragment(this);

        // Free builds uncheck and mark the premium switches; other builds hide J04, and a screen
        // without J04 throws a NullPointerException that is ignored.
        if (AppUtils.isFreeVersion(getContext())) {
            disablePremiumSwitches();
        } else {
            try {
                findPreference("J04").setVisible(false);
            } catch (NullPointerException ignored) {
            }
        }

        // Every value change of the volume slider goes to playPreviewSound with the new 0-100
        // value.
        SeekBarPreferenceCompat ring_vol = (SeekBarPreferenceCompat) findPreference("W763");
        if (ring_vol != null)
            ring_vol.setOnValueChangedListener(this::playPreviewSound);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This fragment is registered as a listener on the default shared preferences each time it
        // starts.
        SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
        sp.registerOnSharedPreferenceChangeListener(this);

        if (AppUtils.isFreeVersion(getContext()))
            attachFreeVersionListeners();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The host activity is cast to ActivitySettings, so this fragment must be hosted by that
        // activity.
        activity = (ActivitySettings) getActivity();
    }

    /**
     * Does nothing when X50 is not on the screen this fragment shows.
     */
    public void setX50Checked(boolean enabled) {
        CustomSwitchPreferEmergencyCalls emergenza = (CustomSwitchPreferEmergencyCalls) findPreference("X50");
        if (emergenza != null)
            emergenza.setChecked(enabled);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

}
