/*
 * Tests how the app reacts to system broadcasts: shutdown, boot, time, zone and locale changes,
 * and package update. Each broadcast is sent through the application and delivered by idling the
 * main looper. Profiles and calendar events are written with EventRows helpers, and results are
 * read back as scheduled alarms, pending job ids, screen receivers and the rows' stored flags.
 * setUp resets the process state through EventRows.freshProcess, and the default time zone is put
 * back after every test because one test changes it.
 */
package com.garvidex.garvidex.broadCast;

import static com.garvidex.garvidex.broadCast.EventRows.alarm;
import static com.garvidex.garvidex.broadCast.EventRows.jobPending;
import static com.garvidex.garvidex.broadCast.EventRows.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsCheck;
import com.garvidex.garvidex.service.ServiceNotificationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The system's broadcasts as Android sends them to the manifest's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastEventiSistemaTest {

    private static final long MINUTE = 60 * 1000L;
    /**
     * Job ids the app schedules; the same values appear in BroadcastProviderChangedTest.
     */
    private static final int EVENTS_CHECK_JOB = 2;
    private static final int CALENDAR_SYNC_JOB = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        EventRows.freshProcess();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void shutdownSavesTheRunningProfileAndBootStartsItAgain() {
        long now = System.currentTimeMillis();
        // Office spans the present, from 30 minutes ago to 30 minutes ahead; Evening starts two
        // hours from now.
        long running = profile(app, "Office", now - 30 * MINUTE, now + 30 * MINUTE, true);
        long later = profile(app, "Evening", now + 120 * MINUTE, now + 180 * MINUTE, false);

        send(new Intent(Intent.ACTION_SHUTDOWN));
        // After shutdown, both "eseguito" and "attivo" of the running row are expected to be 0.
        assertEquals("0 0", state(running));

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // At boot, the running profile's start alarm is expected between the test's start and a
        // minute from now, so it runs again at once, while its stop alarm stays in the future.
        long start = alarm(ProfileEvent.NEXT_ALARM, running);
        assertTrue(start >= now && start < System.currentTimeMillis() + MINUTE);
        assertTrue(alarm(ProfileEvent.STOP_ALARM, running) > now);
        // Evening's start alarm is expected at its start time cut to the whole minute, so a start
        // at 10:07:42.500 gives 10:07:00.000.
        assertEquals(minuteOf(now + 120 * MINUTE), alarm(ProfileEvent.NEXT_ALARM, later));
        // The listeners of the events table and of the screen follow the scheduled profiles
        assertTrue(jobPending(app, 3479));
        assertEquals(1, BroadcastProviderChangedTest.screenReceivers(app));
    }

    @Test
    public void shutdownGivesBackTheRingerARunningCalendarEventSilenced() throws Exception {
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, ServiceNotificationListener.class), true);
        AppPreferences.setCalendarEnabled(true, app);
        CalendarEvent2 meeting = EventRows.calendarEvent(app, "Meeting", now - 30 * MINUTE, now + 30 * MINUTE, true);
        // Applying the running event silences the ringer, which the shutdown is then expected to
        // undo.
        meeting.apply(app, false);
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        send(new Intent(Intent.ACTION_SHUTDOWN));
        // Shutdown is expected to clear the event's running flag as well as restore the normal
        // ringer.
        assertFalse(CalendarEvent2.findById(app.getContentResolver(), meeting.getId()).isRunning());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // At boot the calendar's alarms are made again
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(jobPending(app, CALENDAR_SYNC_JOB));
    }

    @Test
    public void clockZoneLocaleAndUpdateHaveTheEventsChecked() throws Exception {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        send(new Intent(Intent.ACTION_TIME_CHANGED));
        // With no profiles or calendar events stored, a time change queues no check job.
        assertFalse("no events, nothing to check", jobPending(app, EVENTS_CHECK_JOB));

        long now = System.currentTimeMillis();
        long evening = profile(app, "Evening", now + 120 * MINUTE, now + 180 * MINUTE, false);
        AppPreferences.setCalendarEnabled(true, app);
        EventRows.calendarEvent(app, "Meeting", now + 240 * MINUTE, now + 300 * MINUTE, false);
        for (String action : new String[]{Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Cancelling every job before each broadcast lets each action be checked only for the
            // jobs it queues itself.
            jobs.cancelAll();
            // The update flag is still false before each broadcast, including before the package
            // replace that comes last. So only ACTION_MY_PACKAGE_REPLACED may set it, which is
            // checked after the loop.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_update_notification", false));
            send(new Intent(action));
            assertTrue(action, jobPending(app, EVENTS_CHECK_JOB));
            // Only a time change is expected to also queue the calendar sync job; the other three
            // actions queue just the events check.
            assertEquals(action, Intent.ACTION_TIME_CHANGED.equals(action), jobPending(app, CALENDAR_SYNC_JOB));
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_update_notification", false));

        // The check that the zone change queued sets the alarms at the profile's time in the new zone
        int offset = zone.getOffset(now);
        // Picks a zone that differs from the current one: Tokyo (+9 h) when the current offset is
        // between -4 h and 0, otherwise UTC. For example, a UTC+2 default gives UTC, a two-hour
        // shift.
        TimeZone.setDefault(TimeZone.getTimeZone(offset >= -4 * 60 * MINUTE && offset <= 0 ? "Asia/Tokyo" : "UTC"));
        // The check is run directly with null job parameters instead of waiting for the queued
        // job.
        Robolectric.buildService(ServiceEventsCheck.class).create().get().checkEnabledEvents(null);
        // The expected alarm keeps Evening's hour and minute as read in the old zone, set on today
        // in the new zone, and moves to tomorrow if that time has passed. For example, Evening at
        // 21:15 under UTC+2 with UTC as the new zone expects 21:15 UTC, not 19:15.
        Calendar expected = Calendar.getInstance();
        Calendar old = Calendar.getInstance(zone);
        old.setTimeInMillis(now + 120 * MINUTE);
        expected.set(Calendar.HOUR_OF_DAY, old.get(Calendar.HOUR_OF_DAY));
        expected.set(Calendar.MINUTE, old.get(Calendar.MINUTE));
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        if (expected.getTimeInMillis() < System.currentTimeMillis()) {
            expected.add(Calendar.DAY_OF_MONTH, 1);
        }
        assertEquals(expected.getTimeInMillis(), alarm(ProfileEvent.NEXT_ALARM, evening));
    }

    private void send(Intent intent) {
        // The broadcast is queued on the main looper, and idling it delivers the broadcast to the
        // receiver before the asserts run.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * "eseguito attivo" of the profile's row.
     */
    private String state(long id) {
        // Queries the single row by its content URI; the result of moveToFirst is not checked, so
        // a missing row makes getInt throw.
        try (Cursor c = app.getContentResolver().query(ProfileEvent.getContentUri(id),
                new String[]{"eseguito", "attivo"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0) + " " + c.getInt(1);
        }
    }

    private static long minuteOf(long millis) {
        // Integer division drops the part below a minute: 125,000 ms gives 120,000.
        return millis / MINUTE * MINUTE;
    }
}
