/*
 * Tests the call-state path used before Android 9. Each test drives the TelephonyManager shadow
 * through ringing, off-hook and idle with a number and checks what the app did. setUp installs a
 * fake phone with Anna as a contact and a running Work profile that has Anna in its exceptions. It
 * also grants notification listener and policy access, registers a default ringtone the media
 * player can load, starts the events service, and then forces the SDK level to 8.1, which tearDown
 * undoes. An unknown caller is expected to be ended and logged, a repeat within the emergency
 * setting to pass, and Anna to ring through Do Not Disturb.
 */
package com.garvidex.garvidex.broadCast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceNotificationListener;
import com.garvidex.garvidex.utility.RingtonePlayer;
import com.garvidex.garvidex.utility.TestPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Before Android 9 there is no call screening: the call state drives the whitelist, while a
 * silent profile with Do Not Disturb runs and Anna is whitelisted.
 */
@RunWith(RobolectricTestRunner.class)
public class CallStateListenerTest {

    /**
     * Not a contact, so not on Work's whitelist.
     */
    private static final String UNKNOWN = "+39 333 9999999";
    private static final String ANNA = "+39 333 1111111";

    private final Application app = TestPhone.app();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The real SDK level, kept so tearDown can restore the static field that setUp overwrites.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        TestPhone phone = TestPhone.install();
        TestPhone.grantCallPermissions();
        long anna = phone.addContact("Anna", ANNA);
        long work = TestPhone.profile("Work", true);
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", work, "_idContatto", anna, "numeroContatto", ANNA);
        shadowOf(notifications).setNotificationListenerAccessGranted(new ComponentName(app, ServiceNotificationListener.class), true);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // Gives the shadow media player a 30-second duration for the default ringtone, so the
        // app's player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        TestPhone.startEventsService();
        // O_MR1 is Android 8.1, below Android 9, so the code takes the branch without call
        // screening.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private void callState(int state, String number) {
        // Setting the shadow's call state notifies the registered call state listeners with the
        // state and number, which is how each step reaches the app.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
    }

    @Test
    public void blockedCallIsEndedAndLoggedAndAnAllowedOneRingsThroughDoNotDisturbUntilAnswered() {
        AppPreferences.setEmergencyCallsEnabled(true, app);
        // A second ring from the same number within this setting counts as an emergency.
        AppPreferences.setEmergencyCallsNumber(2, app);
        callState(TelephonyManager.CALL_STATE_RINGING, UNKNOWN);
        assertTrue(AppPreferences.isInCallEvent(app)); // ended for the event
        callState(TelephonyManager.CALL_STATE_IDLE, UNKNOWN);
        // Once the call goes idle, the ended call's number is expected in the missed calls table,
        // with notification 2426 posted.
        assertEquals(UNKNOWN, TestPhone.column(EventsContract.MISSED_CALLS_URI, "numero"));
        assertNotNull(shadowOf(notifications).getNotification(2426));

        // the same caller again within the minutes set: an emergency, not ended
        callState(TelephonyManager.CALL_STATE_RINGING, UNKNOWN);
        assertFalse(AppPreferences.isInCallEvent(app));
        callState(TelephonyManager.CALL_STATE_IDLE, UNKNOWN);

        // Do Not Disturb is set to alarms only and the app's dnd_enabled preference is turned on
        // before Anna calls.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dnd_enabled", true).apply();
        callState(TelephonyManager.CALL_STATE_RINGING, ANNA);
        // A whitelisted caller is expected to lift the filter to ALL and start the app's own
        // ringtone.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        assertTrue(RingtonePlayer.getInstance(app).isPlaying());
        callState(TelephonyManager.CALL_STATE_OFFHOOK, ANNA);
        // Answering stops the ringtone; once the call goes idle, the alarms-only filter is
        // expected back.
        assertFalse(RingtonePlayer.getInstance(app).isPlaying());
        callState(TelephonyManager.CALL_STATE_IDLE, ANNA);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notifications.getCurrentInterruptionFilter());
        // answered calls are not missed
        assertEquals(UNKNOWN + "|" + UNKNOWN, TestPhone.column(EventsContract.MISSED_CALLS_URI, "numero"));
    }
}
