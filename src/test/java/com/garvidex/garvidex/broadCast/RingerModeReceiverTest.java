/*
 * Robolectric tests of how the app reacts when the ringer or Do Not Disturb changes while a silent
 * profile runs. Each test starts from the state that setUp builds. It then changes the audio or
 * interruption state and drains pending work with TestPhone.idle. Last, it checks the ringer mode,
 * any activity that was started, and the profile's "attivo" column. Which outcome a test sees
 * depends on two things: whether notification listener access was granted, and whether the quick
 * start is running instead of a profile.
 */
package com.garvidex.garvidex.broadCast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.garvidex.garvidex.activity.ActivityDisabilitaEventi;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceNotificationListener;
import com.garvidex.garvidex.utility.TestPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The user changes the ringer while the silent profile "Work" runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RingerModeReceiverTest {

    private final Application app = TestPhone.app();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Every test begins with the "Work" profile running and the events service started, so a
     * ringer change meets an active profile.
     */
    @Before
    public void setUp() {
        TestPhone.install();
        TestPhone.profile("Work", true);
        TestPhone.startEventsService();
    }

    /**
     * Sets the ringer and then sends the change broadcast itself. It idles afterwards so the
     * receiver's work has finished before the caller asserts anything.
     */
    private void userSetsRinger(int mode) {
        audio.setRingerMode(mode);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        TestPhone.idle();
    }

    /**
     * Grants listener access to ServiceNotificationListener. The test without this call expects
     * the app to give up the profile instead of restoring it.
     */
    private void grantDoNotDisturbAccess() {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, ServiceNotificationListener.class), true);
    }

    @Test
    public void doNotDisturbIsPutBackAndThePromptDisablesTheProfile() {
        grantDoNotDisturbAccess();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Policy access is granted as well, because the assertions below expect the app to set the
        // interruption filter back.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dnd_enabled", true)
                // the quick start's preference does not concern a profile
                .putBoolean("quick_start_stop_on_ringer_change", true).apply();
        // the user turns Do Not Disturb off; the notification listener reports it
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // Calls the listener's callback directly on a created service instance, the way the system
        // reports the user's change.
        Robolectric.buildService(ServiceNotificationListener.class).create().get()
                .onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_ALL);
        TestPhone.idle();
        // The profile's settings are expected back: alarms-only filter and a silent ringer, even
        // though the user chose INTERRUPTION_FILTER_ALL.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notifications.getCurrentInterruptionFilter());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // After restoring, the app asks the user through ActivityDisabilitaEventi, which shows the
        // profile's name. Pressing its disable button must leave the profile's attivo at "0".
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityDisabilitaEventi.class.getName(), prompt.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(ActivityDisabilitaEventi.class, prompt).setup().get();
        assertEquals("Work", ((TextView) activity.findViewById(R.id.evento)).getText().toString());
        activity.findViewById(R.id.actDisEven_BtDisabilita).performClick();
        TestPhone.idle();
        assertEquals("0", TestPhone.column(EventsContract.EVENTS_URI, "attivo"));
    }

    @Test
    public void withQuickStartThePreferenceStopsIt() {
        grantDoNotDisturbAccess();
        AppPreferences.setQuickStartRunning(true, app);
        // Removing every event row leaves the quick start as the only thing running, so the ringer
        // change concerns it alone.
        app.getContentResolver().delete(EventsContract.EVENTS_URI, null, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("quick_start_stop_on_ringer_change", true).apply();
        userSetsRinger(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(AppPreferences.isQuickStartRunning(app));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // With the quick-start preference set, the quick start stops, the user's ringer is kept,
        // and no prompt is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutDoNotDisturbAccessTheProfileIsTurnedOffAndNothingAsked() {
        // No listener access was granted here. The user's normal ringer stays, no prompt appears,
        // and the profile is marked inactive (attivo "0").
        userSetsRinger(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("0", TestPhone.column(EventsContract.EVENTS_URI, "attivo"));
    }
}
