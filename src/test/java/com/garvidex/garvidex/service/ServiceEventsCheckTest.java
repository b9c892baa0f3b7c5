/*
 * Runs the events check job straight through onHandleWork and asserts what it does with the stored
 * rows: which events service start it sends, with which action and data URI, which stop alarm it
 * schedules, which ended profile it switches off, and that it stops the events service when
 * nothing runs. Each test first calls EventRows.freshProcess(), then seeds rows timed from one
 * captured now, then calls check() once.
 */
package com.garvidex.garvidex.service;

import static com.garvidex.garvidex.broadCast.EventRows.alarm;
import static com.garvidex.garvidex.broadCast.EventRows.calendarEvent;
import static com.garvidex.garvidex.broadCast.EventRows.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.garvidex.garvidex.broadCast.EventRows;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The events check as its job runs it (after boot, clock changes, screen on and a restart of the
 * events service): the stored flags against the running service.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsCheckTest {

    /**
     * Long, so products such as 180 * MINUTE are computed in long milliseconds.
     */
    private static final long MINUTE = 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured once per test, so every window edge is measured from the same instant: Office runs
     * from now - 1,800,000 ms to now + 1,800,000 ms.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        EventRows.freshProcess();
    }

    @Test
    public void runningProfileGetsTheEventsServiceBackAndAnOverOneStops() {
        // Office's window contains now; Over ended two hours before now.
        long office = profile(app, "Office", now - 30 * MINUTE, now + 30 * MINUTE, true);
        long over = profile(app, "Over", now - 180 * MINUTE, now - 120 * MINUTE, true);

        check();

        // Exactly one service start is expected: the one for the running profile. The ended
        // profile adds none, which the assertNull below checks.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.garvidex.garvidex.intent.action.start.from.profile.event", started.getAction());
        assertEquals(ProfileEvent.getContentUri(office), started.getData());
        assertNull(shadowOf(app).getNextStartedService());
        // Office ends 30 minutes after now, so its stop alarm must be in the future.
        assertTrue(alarm(ProfileEvent.STOP_ALARM, office) > now);
        ProfileEvent stopped = ProfileEvent.findById(app.getContentResolver(), over);
        // The ended profile must be left neither running, active nor enabled.
        assertFalse(stopped.isRunning() || stopped.isActive() || stopped.isEnabled());
    }

    @Test
    public void runningCalendarEventGetsTheEventsServiceBackAsACalendarEvent() throws Exception {
        AppPreferences.setCalendarEnabled(true, app);
        CalendarEvent2 meeting = calendarEvent(app, "Meeting", now - 30 * MINUTE, now + 30 * MINUTE, true);

        check();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.garvidex.garvidex.intent.action.start.from.calendar.event", started.getAction());
        assertEquals(CalendarEvent2.getContentUri(meeting.getId()), started.getData());
    }

    @Test
    public void eventsServiceWithNothingRunningIsStopped() {
        // Evening starts two hours ahead, so nothing runs at now.
        profile(app, "Evening", now + 120 * MINUTE, now + 180 * MINUTE, false);
        // Lists ServiceEventsHandler among the running services, so the check finds a service to
        // stop.
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, ServiceEventsHandler.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(service));

        check();

        assertEquals(ServiceEventsHandler.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private void check() {
        // Builds and creates the job service through Robolectric, then calls onHandleWork
        // synchronously as the job would, so its effects can be read as soon as this returns.
        Robolectric.buildService(ServiceEventsCheck.class).create().get().onHandleWork(new Intent(app, ServiceEventsCheck.class));
    }
}
