/*
 * Tests a profile's life from its alarms, through the broadcast receiver and the events service,
 * and back, using JobSupport's static helpers to add profiles, fire alarms by action and id, read
 * the ringer and build the service the app asked for. Each test adds profiles, resyncs their
 * alarms, fires START and STOP alarms and checks the ringer, wifi, the stored flags and the
 * foreground notification with its buttons. The events service keeps a static event list that
 * survives between tests, so setUp and tearDown clear it. setUp also first waits out the 2 s timer
 * an earlier test may have left running.
 */
package com.garvidex.garvidex.broadCast;

import static com.garvidex.garvidex.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.service.ServiceEventsHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * A profile runs from the alarms AlarmScheduler sets, through BroadcastAlarmsHandler, the events
 * service and its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastAlarmsHandlerTest {

    /**
     * The alarm actions come from ProfileEvent, so the fired alarms match those that resyncAlarms
     * sets.
     */
    private static final String START = ProfileEvent.NEXT_ALARM;
    private static final String STOP = ProfileEvent.STOP_ALARM;

    @Before
    public void setUp() throws InterruptedException {
        // After a stop the events service takes the first queued event back on a 2 s timer:
        // those of earlier tests must not take the queued events of this one.
        Thread.sleep(2100);
        // Lets queued work run before the shared list is cleared, so nothing an earlier test left
        // behind adds to it afterwards.
        idle();
        ServiceEventsHandler.getEventList().clear();
        // On recent Android versions, changing the ringer to silent or vibrate needs Do Not
        // Disturb access, so it is granted before any profile runs.
        grantDndAccess();
    }

    @After
    public void tearDown() {
        ServiceEventsHandler.getEventList().clear();
    }

    @Test
    public void profileSilencesFromItsStartAlarmToItsStopAlarmWhileASecondOneWaits() {
        ProfileEvent work = addProfile("Work", -5, 60, true);
        work.setVibrateOn(true);
        work.setWifiOff(true);
        // The vibrate and wifi flags are written back to the provider before the resync, so the
        // alarm handler sees them in the stored row.
        ProfileEvent.update(app().getContentResolver(), work);
        ProfileEvent unnamed = addProfile("", -2, 90, true);
        ProfileEvent.resyncAlarms(app());
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // Wifi starts on, so the profile switching it off and the stop alarm switching it back on
        // can both be seen.
        wifi.setWifiEnabled(true);

        // Work's start alarm is expected to set vibrate rather than silent, because vibrateOn was
        // set, and to turn wifi off.
        assertTrue(fireAlarm(START, work.getId()));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        assertFalse(wifi.isWifiEnabled());
        // Starting the profile asks for the events service; startRequestedService builds the
        // requested service so its foreground notification can be read.
        ServiceController<ServiceEventsHandler> service = startRequestedService();
        assertEquals(18189, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(title(notification).startsWith("Work - "));
        assertEquals("Turn off profile", notification.actions[0].title);
        assertEquals("Pause", notification.actions[1].title);
        // Once the profile runs, its stop alarm is expected to be set.
        assertTrue(hasAlarm(STOP, work.getId()));

        // the second profile waits while the first runs
        assertTrue(fireAlarm(START, unnamed.getId()));
        // Work is still running, so the second profile is expected to be held as suspended instead
        // of starting.
        assertTrue(ServiceEventsHandler.isEventSuspended(reload(unnamed)));
        assertFalse(reload(unnamed).isRunning());

        assertTrue(fireAlarm(STOP, work.getId()));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertTrue(wifi.isWifiEnabled());
        assertFalse(reload(work).isRunning());
        // Work has no rrule, so after its stop alarm it is expected to be neither running nor
        // enabled.
        assertFalse(reload(work).isEnabled());
        // With no profile running, the service is expected to have stopped itself, which
        // destroyIfStopped reports.
        assertTrue(destroyIfStopped(service));

        // then it is set to start at once, and runs
        assertTrue(waitFor(() -> hasAlarm(START, unnamed.getId())));
        assertTrue(fireAlarm(START, unnamed.getId()));
        // Without the vibrate flag, the unnamed profile silences the ringer.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        service = startRequestedService();
        // The unnamed profile's title is expected to show " - Untitled" where a name would be.
        assertTrue(title(shadowOf(service.get()).getLastForegroundNotification()).startsWith(" - Untitled"));
        assertTrue(fireAlarm(STOP, unnamed.getId()));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        destroyIfStopped(service);
    }

    @Test
    public void notificationButtonsPauseResumeAndTurnOffTheRunningProfile() throws Exception {
        ProfileEvent work = addProfile("Work", -5, 60, true);
        ProfileEvent.resyncAlarms(app());
        fireAlarm(START, work.getId());
        ServiceController<ServiceEventsHandler> service = startRequestedService();

        // While the profile runs, actions[1] is Pause; pausing is expected to restore the normal
        // ringer and let the service stop.
        shadowOf(service.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        // The paused state is read from the posted notification with the same id, since the
        // service itself is gone.
        Notification paused = notification(18189);
        assertTrue(destroyIfStopped(service));
        assertEquals("Resume", paused.actions[1].title);

        // The same button now reads Resume; it is expected to silence the ringer again and request
        // the service anew.
        paused.actions[1].actionIntent.send();
        idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        service = startRequestedService();
        assertTrue(reload(work).isRunning());

        // actions[0] turns the profile off: the ringer comes back, a toast confirms it, and no
        // start alarm is left.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertTrue(toastShown("Profile turned off"));
        assertFalse(reload(work).isRunning());
        assertFalse(hasAlarm(START, work.getId()));
        destroyIfStopped(service);
    }

    @Test
    public void staleStartAlarmKeepsARecurringProfileForItsNextDayAndDeletesAOneOff() {
        ProfileEvent once = addProfile("Once", -5, 60, true);
        ProfileEvent daily = addProfile("Daily", -5, 60, true);
        daily.setRrule("FREQ=DAILY");
        ProfileEvent.update(app().getContentResolver(), daily);
        ProfileEvent.resyncAlarms(app());
        // both are turned off for today's occurrence after their alarms were set
        reload(once).saveDisabledState(app().getContentResolver(), true);
        reload(daily).saveDisabledState(app().getContentResolver(), true);

        assertTrue(fireAlarm(START, once.getId()));
        assertTrue(fireAlarm(START, daily.getId()));

        // Neither stale alarm is expected to change the ringer.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        // The one-off row is deleted and no stop alarm is left for it, while the daily profile
        // stays. Its start alarm is moved more than 20 hours ahead (20 * 3600 * 1000 = 72,000,000
        // ms), which means the next day's occurrence.
        assertNull(reload(once));
        assertFalse(hasAlarm(STOP, once.getId()));
        assertNotNull(reload(daily));
        assertTrue(findAlarm(START, daily.getId()).triggerAtTime > System.currentTimeMillis() + 20 * 3600 * 1000L);
    }

    @Test
    public void queuedProfileWhoseStopAlarmComesFirstLeavesTheQueue() {
        ProfileEvent work = addProfile("Work", -5, 60, true);
        ProfileEvent call = addProfile("Call", -2, 30, true);
        ProfileEvent.resyncAlarms(app());
        fireAlarm(START, work.getId());
        ServiceController<ServiceEventsHandler> service = startRequestedService();
        fireAlarm(START, call.getId());
        // Call starts while Work runs, so it is queued as suspended.
        assertTrue(ServiceEventsHandler.isEventSuspended(reload(call)));

        // Call's stop alarm comes before Work ends, so Call leaves the queue while Work keeps
        // running and the ringer stays silent.
        assertTrue(fireAlarm(STOP, call.getId()));

        assertFalse(ServiceEventsHandler.isEventSuspended(reload(call)));
        assertTrue(reload(work).isRunning());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        // Work is stopped so the service can be torn down and no profile runs into the next test.
        fireAlarm(STOP, work.getId());
        destroyIfStopped(service);
    }
}
