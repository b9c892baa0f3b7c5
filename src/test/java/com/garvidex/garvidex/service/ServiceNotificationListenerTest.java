/*
 * Tests ServiceNotificationListener, bound and connected by hand in the order the system uses,
 * with one running profile linked to a package through the package-names table. post() builds a
 * StatusBarNotification, adds it to the shadow's active list and then delivers it to
 * onNotificationPosted, so the listener sees it both as an event and in getActiveNotifications.
 * The tests cover the interruption filter asked for through DeviceControl, the sound played for
 * notifications of linked packages, and the hiding of the system missed-call notification.
 */
package com.garvidex.garvidex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.preference.PreferenceManager;

import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.utility.DeviceControl;
import com.garvidex.garvidex.utility.RingtonePlayer;
import com.garvidex.garvidex.utility.TestPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system binds the listener once the user grants notification access; the profile "Work",
 * linked to the app com.chat, runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationListenerTest {

    private final Application app = TestPhone.app();
    private ServiceNotificationListener listener;
    private long work;

    @Before
    public void setUp() {
        TestPhone.install();
        work = TestPhone.profile("Work", true);
        TestPhone.whitelistRow(EventsContract.PACKAGE_NAMES_URI, "_id_profile", work, "package_name", "com.chat");
        ComponentName component = new ComponentName(app, ServiceNotificationListener.class);
        // Access is granted to the NotificationManager shadow and the component is also written to
        // the secure setting that lists enabled listeners.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationListenerAccessGranted(component, true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", component.flattenToString());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Registers media info with a 1000 ms duration for the default notification sound, as
        // ShadowMediaPlayer needs for a data source it can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        listener = Robolectric.buildService(ServiceNotificationListener.class).create().get();
        // onBind before onListenerConnected, the order in which the system brings a listener up.
        listener.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE));
        listener.onListenerConnected();
    }

    private StatusBarNotification post(String packageName, int id, String tag) {
        // Package and op package are the same, uid and pid are 0, there is no group key override,
        // and the post time is now.
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, tag, 0, 0,
                new Notification(), Process.myUserHandle(), null, System.currentTimeMillis());
        // Added to the active list before it is delivered, so it shows in getActiveNotifications
        // while onNotificationPosted runs.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    @Test
    public void doNotDisturbFilterAskedByDeviceControlIsAppliedWhileConnected() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dnd_enabled", true).apply();
        int sdk = Build.VERSION.SDK_INT;
        // on Android 5 only the listener can set the filter
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            // With dnd_enabled on, this request must reach the listener as
            // INTERRUPTION_FILTER_NONE.
            DeviceControl.setRingerMode(app, false, false);
            TestPhone.idle();
            assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, listener.getCurrentInterruptionFilter());

            // After disconnecting, a request for INTERRUPTION_FILTER_ALL is not applied and the
            // filter stays NONE.
            listener.onListenerDisconnected();
            ServiceNotificationListener.sendInterruptionFilter(app, NotificationManager.INTERRUPTION_FILTER_ALL);
            TestPhone.idle();
            assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, listener.getCurrentInterruptionFilter());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void linkedAppsSoundOncePerNotificationWhileTheirProfileRuns() {
        // A package linked to no profile plays nothing.
        post("com.other", 1, null);
        assertFalse(RingtonePlayer.getInstance(app).isPlaying());
        StatusBarNotification chat = post("com.chat", 1, null);
        assertTrue(RingtonePlayer.getInstance(app).isPlaying());

        // Posting the same package and id 1 again after the sound is stopped stays silent. Only
        // after onNotificationRemoved does that notification play again, so each notification
        // sounds once.
        RingtonePlayer.getInstance(app).stop();
        post("com.chat", 1, null);
        assertFalse(RingtonePlayer.getInstance(app).isPlaying());
        listener.onNotificationRemoved(chat);
        post("com.chat", 1, null);
        assertTrue(RingtonePlayer.getInstance(app).isPlaying());

        RingtonePlayer.getInstance(app).stop();
        // Deleting every event row leaves no profile running, so even a new id stays silent.
        app.getContentResolver().delete(EventsContract.EVENTS_URI, null, null);
        post("com.chat", 2, null);
        assertFalse(RingtonePlayer.getInstance(app).isPlaying());
    }

    @Test
    public void systemMissedCallNotificationIsHiddenWhileAnEventRunsWhenSet() {
        // With the option off, the missed-call notification stays active.
        post("com.android.server.telecom", 1, "MissedCallNotifierImpl");
        assertEquals(1, listener.getActiveNotifications().length);

        // With missed_call_cancel on while the profile runs, the new one is removed and the active
        // count stays at 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("missed_call_cancel", true).apply();
        post("com.android.server.telecom", 2, "MissedCallNotifierImpl");
        assertEquals(1, listener.getActiveNotifications().length);

        // With no event left, the option no longer applies and the count rises to 2.
        app.getContentResolver().delete(EventsContract.EVENTS_URI, null, null);
        post("com.android.server.telecom", 3, "MissedCallNotifierImpl");
        assertEquals(2, listener.getActiveNotifications().length);
    }
}
