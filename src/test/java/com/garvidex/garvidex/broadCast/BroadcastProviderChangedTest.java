/*
 * Tests the three listeners that follow the scheduled events: the events table job, the phone's
 * calendar job and the screen-on receiver. Boot is expected to set them up when a profile exists
 * and calendar mode is on. The jobs' onStartJob is run directly to check that they schedule again,
 * and turning calendar mode off and deleting the last profile is expected to cancel all of them.
 * The second test clears the static receiver by reflection, so the state matches a new process
 * where the job survived but the registration did not. screenReceivers counts the registered
 * PowerKeyReceiver instances and is also used by BroadcastEventiSistemaTest.
 */
package com.garvidex.garvidex.broadCast;

import static com.garvidex.garvidex.broadCast.EventRows.jobPending;
import static com.garvidex.garvidex.broadCast.EventRows.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.job.CalendarListenerAsJobService;
import com.garvidex.garvidex.job.EventsTableListenerAsJobService;
import com.garvidex.garvidex.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

/**
 * The listeners of the events table, of the phone's calendar and of the screen, as the app's
 * changes and the system's broadcasts drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastProviderChangedTest {

    /**
     * Job ids that are checked against JobScheduler's pending jobs through EventRows.jobPending.
     */
    private static final int EVENTS_TABLE_JOB = 3479;
    private static final int CALENDAR_JOB = 3480;
    private static final int EVENTS_CHECK_JOB = 2;
    private static final int CALENDAR_SYNC_JOB = 1000;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        EventRows.freshProcess();
    }

    @Test
    public void listenersFollowTheCalendarSettingAndTheScheduledEvents() {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        AppPreferences.setCalendarEnabled(true, app);
        long now = System.currentTimeMillis();
        // A profile starting two hours ahead and ending three hours ahead, so there is a scheduled
        // event to watch.
        long id = profile(app, "Evening", now + 7200000L, now + 10800000L, false);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(jobPending(app, EVENTS_TABLE_JOB));
        assertTrue(jobPending(app, CALENDAR_JOB));
        // Exactly one screen receiver is expected, so boot must not register a duplicate.
        assertEquals(1, screenReceivers(app));

        // A change of the events table and one of the phone's calendar: each job keeps listening
        Robolectric.buildService(EventsTableListenerAsJobService.class).create().get().onStartJob(null);
        Robolectric.buildService(CalendarListenerAsJobService.class).create().get().onStartJob(null);
        assertTrue(jobPending(app, EVENTS_TABLE_JOB));
        // After a calendar change, the calendar job is expected to queue the calendar sync job.
        assertTrue(jobPending(app, CALENDAR_SYNC_JOB));
        assertEquals(1, screenReceivers(app));

        // The screen turns on: the events are checked and the calendar's alarms updated
        jobs.cancelAll();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(jobPending(app, EVENTS_CHECK_JOB));
        assertTrue(jobPending(app, CALENDAR_SYNC_JOB));

        // Calendar mode off (calendar page) and the last profile deleted (profiles page)
        AppPreferences.setCalendarEnabled(false, app);
        // The steps the two pages would take are done here: notifyStateChanged after the setting
        // changes and updateProfiles after the row is deleted. Idling the looper lets both finish
        // before the checks.
        BroadcastProviderChanged.notifyStateChanged(app);
        app.getContentResolver().delete(ProfileEvent.getContentUri(id), null, null);
        ProfileEvent.updateProfiles(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(jobPending(app, EVENTS_TABLE_JOB));
        assertFalse(jobPending(app, CALENDAR_JOB));
        assertEquals(0, screenReceivers(app));
    }

    @Test
    public void afterARestartTheScreenIsWatchedAgainThoughTheJobOutlivedTheProcess() throws Exception {
        long now = System.currentTimeMillis();
        profile(app, "Evening", now + 7200000L, now + 10800000L, false);
        EventsTableListenerAsJobService.scheduleJob(app);
        shadowOf(Looper.getMainLooper()).idle();
        // A new process: the job is still scheduled, the screen receiver is gone
        Field registered = BroadcastProviderChanged.class.getDeclaredField("screenReceiver");
        registered.setAccessible(true);
        app.unregisterReceiver((BroadcastReceiver) registered.get(null));
        registered.set(null, null);

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot is expected to register the receiver again even though the events table job was
        // already pending.
        assertEquals(1, screenReceivers(app));
        // Only the check job is cancelled, so a pending check after screen-on can come only from
        // the re-registered receiver.
        app.getSystemService(JobScheduler.class).cancel(EVENTS_CHECK_JOB);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(jobPending(app, EVENTS_CHECK_JOB));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * How many screen-on receivers are registered.
     */
    static int screenReceivers(Context context) {
        // Counts over every receiver registered with the application, so a duplicate registration
        // would show as 2.
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context.getApplicationContext()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof BroadcastProviderChanged.PowerKeyReceiver) {
                count++;
            }
        }
        return count;
    }
}
