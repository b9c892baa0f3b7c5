/*
 * Drives quick start end to end under Robolectric. requestQuickStart sends the start broadcast to
 * BroadcastAlarmsHandler. The service that the request starts is then run with
 * startRequestedService, and alarms are fired by category to reach the end. The JobSupport helpers
 * (app, idle, audio, fireAlarm, destroyIfStopped and the others) let each test read as a sequence
 * of user and system events, with ringer mode, preferences, notifications, Wi-Fi and alarms
 * checked between them. setUp calls grantDndAccess before every test.
 */
package com.garvidex.garvidex.service;

import static com.garvidex.garvidex.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import com.garvidex.garvidex.activity.SettingsScreen;
import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.fragment.SettingsFragment;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.TestPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Quick start as the app's buttons ask for it: the broadcast to BroadcastAlarmsHandler, the events
 * service with its notification, the end alarm, and the options switched on in its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsHandlerTest {

    /**
     * The category that the end alarm is matched by. Tests pass null as the second argument of
     * fireAlarm and hasAlarm with it.
     */
    private static final String QUICK_START_END = "CATEGORY_STOP_AVVIO_RAPIDO";

    @Before
    public void setUp() {
        grantDndAccess();
    }

    /**
     * The minutes travel in the "durata" extra; the tests use 0 for a request with no end. idle()
     * lets the receiver run before the assertions that follow.
     */
    private static void requestQuickStart(int minutes) {
        app().sendBroadcast(new Intent(app(), BroadcastAlarmsHandler.class)
                .addCategory("CATEGORY_START_AVVIO_RAPIDO").putExtra("durata", minutes));
        idle();
    }


    @Test
    public void timedQuickStartEndsByItselfAtItsEndAlarm() {
        // Read before the request, so minutesToQuickStartEnd measures the end alarm from this
        // moment: a 30-minute request gives 30.
        long since = quickStartRequestTime();
        requestQuickStart(30);

        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        // The foreground notification of the started service must carry id 18189.
        ServiceController<ServiceEventsHandler> service = startRequestedService();
        assertEquals(18189, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(30, minutesToQuickStartEnd(since));

        // The end alarm must be found and sent.
        assertTrue(fireAlarm(QUICK_START_END, null));

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertFalse(AppPreferences.isQuickStartRunning(app()));
        // The service must have stopped itself once quick start is over.
        assertTrue(destroyIfStopped(service));
    }

    @Test
    public void notificationStopEndsAnUnlimitedQuickStart() throws Exception {
        requestQuickStart(0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        // A request of 0 minutes schedules no end alarm, so only the notification can end it.
        assertFalse(hasAlarm(QUICK_START_END, null));
        ServiceController<ServiceEventsHandler> service = startRequestedService();

        // Sends the first action of the foreground notification as a tap would; idle() lets the
        // resulting stop run.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertFalse(AppPreferences.isQuickStartRunning(app()));
        // Ending quick start also removes its notification.
        assertNull(notification(18189));
        assertTrue(destroyIfStopped(service));
    }

    @Test
    public void quickStartOptionsSwitchedOnInSettingsTurnWifiOffAndLetOnlyTheWhitelistRing() throws Exception {
        // Sets up a phone with call permissions and one contact whose number is also written to
        // the widget whitelist.
        TestPhone phone = TestPhone.install();
        TestPhone.grantCallPermissions();
        phone.addContact("Anna", "+39 333 1111111");
        TestPhone.whitelistRow(EventsContract.WHITE_LIST_WIDGET_URI, "persona", "Anna", "numeroContatto", "+39 333 1111111");
        WifiManager wifi = app().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        SettingsFragment page = SettingsScreen.root(SettingsScreen.start("settings_widget").get());
        // Each of the three rows is clicked once, as a user would; the assertion after the loop
        // checks that the extra option ended up on.
        for (String key : new String[]{"quick_start_device_option", "quick_start_extra_option", "quick_start_service_required"})
            SettingsScreen.row(page, key).performClick();
        assertTrue(AppPreferences.isQuickStartExtraOptionEnabled(app()));

        requestQuickStart(15);
        // With the device option on, the request alone turns Wi-Fi off.
        assertFalse(wifi.isWifiEnabled());
        TestPhone.startEventsService();
        ServiceCallScreening screening = Robolectric.buildService(ServiceCallScreening.class).create().get();
        // An unknown caller is refused, while the whitelisted number, written without spaces,
        // still rings. So the match tolerates the spacing in the stored number.
        assertTrue(ServiceCallScreeningTest.screen(screening, ServiceCallScreeningTest.UNKNOWN).getDisallowCall());
        assertFalse(ServiceCallScreeningTest.screen(screening, "+393331111111").getDisallowCall());

        assertTrue(fireAlarm(QUICK_START_END, null));
        // The end alarm turns Wi-Fi back on.
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void aForegroundStartWithNothingActiveGoesForegroundBeforeItStops() {
        // A plain start with no quick start and no event: the service must still post notification
        // 18189 before it stops.
        ServiceEventsHandler.startEventsService(app());
        ServiceController<ServiceEventsHandler> service = startRequestedService();

        assertEquals(18189, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(destroyIfStopped(service));
    }

    @Test
    public void aSecondTimedRequestAddsItsMinutesAndAnUnlimitedOneIsRefused() {
        long since = quickStartRequestTime();
        // Requests of 15 and then 5 minutes add up: the end is 20 minutes after since.
        requestQuickStart(15);
        requestQuickStart(5);
        assertEquals(20, minutesToQuickStartEnd(since));

        // An unlimited request on top of a timed one changes nothing: the end stays at 20 minutes,
        // isServiceRunning stays false and the ringer stays silent.
        requestQuickStart(0);

        assertEquals(20, minutesToQuickStartEnd(since));
        assertFalse(AppPreferences.isServiceRunning(app()));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
    }
}
