/*
 * Drives the settings screen the way a user does, through helpers that start the activity, open a
 * category page and find rows. Tapped rows must write their preferences, and the ringtone picker's
 * result must be stored. Moving the volume slider must play a preview at that volume and restore
 * the alarm stream volume on pause. Premium switches in the free build must stay off behind a
 * dialog. Permission answers passed to `onRequestPermissionsResult` must switch off the options
 * whose permissions were denied, while the switch is on screen.
 */
package com.garvidex.garvidex.activity;

import static android.Manifest.permission.ANSWER_PHONE_CALLS;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.garvidex.garvidex.activity.SettingsScreen.find;
import static com.garvidex.garvidex.activity.SettingsScreen.idle;
import static com.garvidex.garvidex.activity.SettingsScreen.open;
import static com.garvidex.garvidex.activity.SettingsScreen.root;
import static com.garvidex.garvidex.activity.SettingsScreen.row;
import static com.garvidex.garvidex.activity.SettingsScreen.shows;
import static com.garvidex.garvidex.activity.SettingsScreen.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.garvidex.garvidex.fragment.SettingsFragment;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.RingtonePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * The settings screen as the user drives it: rows tapped in the preference lists, the pickers'
 * results and the permission answers delivered as Android delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resets the ringtone player's static state before each test so nothing leaks between tests.
     */
    @Before
    public void freshProcess() throws Exception {
        // The player is a process-wide singleton: each test is a new process with a new app
        Field player = RingtonePlayer.class.getDeclaredField("instance");
        // The private static `instance` is cleared by reflection so the next `getInstance` builds
        // a player on this test's application.
        player.setAccessible(true);
        player.set(null, null);
        // A `true` left over from the slider test would make its own preview assertion pass
        // without a new preview.
        RingtonePlayer.isPreviewPlaying = false;
    }

    @Test
    public void categoriesOpenTheirScreenAndBackReturnsToTheList() {
        ActivitySettings activity = start(null).get();
        SettingsFragment root = root(activity);
        // The SMS options category is hidden on the root list.
        assertFalse(root.findPreference("pref_key_category_opz_invio_sms").isVisible());

        // Each pair holds a category key and a preference key that appears only on that category's
        // page, which proves the right page opened.
        String[][] categories = {{"pref_key_category_generale", "Z01"}, {"pref_key_category_suoneria", "W763"},
                {"pref_key_category_notifiche", "A1278"}, {"pref_key_category_localizzazione", "location_notice"},
                {"pref_key_category_widget", "quick_start_vibrate"}, {"pref_key_category_backup", "BK01"}};
        for (String[] category : categories) {
            SettingsFragment page = open(activity, category[0]);
            assertNotNull(category[0], page.findPreference(category[1]));
            // Opening a category pushes exactly one back-stack entry; back pops it, and `idle`
            // lets the pop finish before the count is checked.
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
            activity.onBackPressed();
            idle();
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    @Test
    public void widgetActionOpensTheWidgetSettings() {
        // With the "settings_widget" action, the widget page is the root itself, so the category
        // rows are absent.
        ActivitySettings activity = start("settings_widget").get();
        SettingsFragment page = root(activity);
        assertNull(page.findPreference("pref_key_category_generale"));

        // One tap on the row flips the switch and stores it straight away.
        row(page, "quick_start_vibrate").performClick();
        assertTrue(AppPreferences.isQuickStartVibrateEnabled(app));
    }

    @Test
    public void pickedRingtoneIsStoredAndTheSliderPreviewsItsVolume() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Volume 2 is set before the screen opens; it is the value the preview must save and give
        // back.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        ActivityController<ActivitySettings> controller = start(null);
        ActivitySettings activity = controller.get();
        SettingsFragment page = open(activity, "pref_key_category_suoneria");

        // The custom-sound row starts the system ringtone picker for a result.
        row(page, "A20-BIS").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // With no sound chosen yet, the picker is offered the default ringtone as the current one.
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI,
                picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // Registers the picked URI with the media player shadow (5000 ms long, no preparation
        // delay) so the preview can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, picked), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Delivers the picker's answer as Android would, through the activity result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), AppPreferences.getCustomSoundUri(app));

        // The user moves the volume slider one step up from 50 %
        SeekBar bar = row(page, "W763").findViewById(R.id.stub_seekbar_bar);
        // One key step moves the slider from 50 to 55, so a step is 5 %; the stream goes to
        // round(0.55 × max), e.g. round(3.85) = 4 if max were 7.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(55, AppPreferences.getRingtoneVolume(app));
        assertTrue(RingtonePlayer.isPreviewPlaying);
        assertEquals(Math.round(0.55f * max), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The volume held before the preview changed the stream is saved; -1 is only the fallback.
        assertEquals(2, AppPreferences.getSavedVolume(-1, app));

        // Leaving the screen stops the preview and gives the alarm stream its volume back
        controller.pause();
        assertFalse(RingtonePlayer.getInstance(app).isPlaying());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void notificationOptionsFollowTheirSwitchesAndTheLedColourIsPicked() {
        ActivitySettings activity = start(null).get();
        SettingsFragment page = open(activity, "pref_key_category_notifiche");
        // A04 is enabled only while A03 is on, and A03 starts off.
        assertTrue(page.findPreference("A06").isEnabled());
        assertFalse(page.findPreference("A04").isEnabled());

        row(page, "A03").performClick();
        assertTrue(page.findPreference("A04").isEnabled());
        row(page, "A04").performClick();
        idle();
        // The colour picker is a dialog fragment found by its tag; the blue swatch is tapped in
        // its window.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("colorPickerDialog");
        find(picker.getDialog().getWindow().getDecorView(), "#0000FF", true).performClick();
        idle();
        assertEquals(Color.BLUE, AppPreferences.getLedColor(app));

        // Turning the service notification off warns; Cancel keeps it on
        row(page, "A1278").performClick();
        // Both dependent options are disabled as soon as the switch is tapped, before the warning
        // is answered.
        assertFalse(page.findPreference("A06").isEnabled());
        assertFalse(page.findPreference("A04").isEnabled());
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(warning, app.getString(R.string.string_avviso_notif_servizio)));
        // Cancel undoes the tap: the switch is checked again and the dependent options are enabled
        // again.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(((SwitchPreferenceCompat) page.findPreference("A1278")).isChecked());
        assertTrue(page.findPreference("A06").isEnabled());
        assertTrue(page.findPreference("A04").isEnabled());
    }

    @Test
    public void premiumSwitchesStayOffInTheFreeBuild() {
        ActivitySettings activity = start(null).get();
        SettingsFragment calls = open(activity, "pref_key_category_generale");
        // For each premium key, the title is marked "(PRO)", the tap leaves the switch off and the
        // free-version dialog opens; it is dismissed before the next key.
        for (String key : new String[]{"K010", "WE52", "A19", "Q01"}) {
            assertTrue(key, calls.findPreference(key).getTitle().toString().endsWith("(PRO)"));
            row(calls, key).performClick();
            assertFalse(key, ((SwitchPreferenceCompat) calls.findPreference(key)).isChecked());
            assertTrue(key, shows(ShadowDialog.getLatestDialog(), app.getString(R.string.string_dialog_freeVersion_summary)));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The stored Q01 value stays false, not only the switch on screen.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Q01", false));

        // Emergency calls: its switch and its row show the premium dialog, not its own settings
        View emergency = row(calls, "X50");
        // The switch inside the row and the row itself both lead to the free-version dialog, and
        // neither enables emergency calls.
        emergency.findViewById(R.id.custom_switch_preference_switch).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog(), app.getString(R.string.string_dialog_freeVersion_summary)));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(AppPreferences.isEmergencyCallsEnabled(app));
        emergency.performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog(), app.getString(R.string.string_dialog_freeVersion_summary)));

        // Back to the root list, then the sound page, whose A21 switch is premium too.
        activity.onBackPressed();
        idle();
        SettingsFragment sound = open(activity, "pref_key_category_suoneria");
        row(sound, "A21").performClick();
        assertFalse(((SwitchPreferenceCompat) sound.findPreference("A21")).isChecked());
    }

    @Test
    public void deniedPhonePermissionsTurnTheCallOptionsOff() {
        // Both options are on before the activity starts, which makes it request the four phone
        // permissions with code 1947 at start.
        AppPreferences.setCallContactsOptionEnabled(true, app);
        AppPreferences.setContactsOptionEnabled(app, true);
        ActivitySettings activity = start(null).get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1947, request.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE, ANSWER_PHONE_CALLS, CALL_PHONE, READ_CONTACTS},
                request.requestedPermissions);

        // The switch is on screen when the answer comes
        SettingsFragment calls = open(activity, "pref_key_category_generale");
        assertTrue(((SwitchPreferenceCompat) calls.findPreference("Z01")).isChecked());
        // Marks the phone-state permission as one Android would explain, as after a denial the
        // user can still revisit.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        // Phone state and contacts are denied; answering and placing calls are granted.
        activity.onRequestPermissionsResult(1947, request.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED});

        assertFalse(((SwitchPreferenceCompat) calls.findPreference("Z01")).isChecked());
        assertFalse(AppPreferences.isCallContactsOptionEnabled(app));
        // The fallback is true, so false proves Q01 was written off explicitly.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Q01", true));
    }

    @Test
    public void deniedStoragePermissionTurnsCallsFromContactsOff() {
        ActivitySettings activity = start(null).get();
        SettingsFragment calls = open(activity, "pref_key_category_generale");

        // Turning Z01 on first shows an explanation; its positive button requests storage access
        // with code 1957.
        row(calls, "Z01").performClick();
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(explanation, app.getString(R.string.string_autorizzazioni_external_data)));
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1957, request.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The option is already stored as on while the answer is pending.
        assertTrue(AppPreferences.isCallContactsOptionEnabled(app));

        // A denial of storage access turns both the switch and the stored option off.
        activity.onRequestPermissionsResult(1957, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertFalse(((SwitchPreferenceCompat) calls.findPreference("Z01")).isChecked());
        assertFalse(AppPreferences.isCallContactsOptionEnabled(app));
    }

    @Test
    public void aDeniedPermissionKeepsItsSwitchOffWhenAGrantFollows() {
        ActivitySettings activity = start(null).get();
        SettingsFragment calls = open(activity, "pref_key_category_generale");
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        String[] permissions = {READ_PHONE_STATE, CALL_PHONE};
        int[] results = {PERMISSION_DENIED, PERMISSION_GRANTED};

        // The first answer shows the snackbar; the second comes while it still shows
        activity.onRequestPermissionsResult(1951, permissions, results);
        activity.onRequestPermissionsResult(1951, permissions, results);
        assertFalse(((SwitchPreferenceCompat) calls.findPreference("Z01")).isChecked());
        // Code 1948 carries the same answers for the emergency-calls switch X50.
        activity.onRequestPermissionsResult(1948, permissions, results);
        assertFalse(((SwitchPreferenceCompat) calls.findPreference("X50")).isChecked());
    }
}
