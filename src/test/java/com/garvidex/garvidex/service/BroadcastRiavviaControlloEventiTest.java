/*
 * Destroys the events service while a profile is running. It checks that an alarm for
 * BroadcastRiavviaControlloEventi is set to go off within a minute, and that sending that alarm
 * queues the events-check job. Pending jobs are cancelled after the service is created, and no
 * events-check job is pending before the alarm is sent, so the job seen at the end follows the
 * alarm.
 */
package com.garvidex.garvidex.service;

import static com.garvidex.garvidex.broadCast.EventRows.jobPending;
import static com.garvidex.garvidex.broadCast.EventRows.profile;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;

import com.garvidex.garvidex.JobSupport;
import com.garvidex.garvidex.broadCast.EventRows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The events service killed by the system while a profile runs, and brought back in step.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastRiavviaControlloEventiTest {

    /**
     * This is the JobScheduler id looked up by jobPending. It has to equal the id the app uses for
     * the events check.
     */
    private static final int EVENTS_CHECK_JOB = 2;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        EventRows.freshProcess();
    }

    @Test
    public void killedEventsServiceHasTheEventsCheckedAgain() throws Exception {
        long now = System.currentTimeMillis();
        // The profile runs from 1,800,000 ms (30 minutes) before now to 30 minutes after, so it is
        // running when the service is created and destroyed.
        profile(app, "Office", now - 1800000L, now + 1800000L, true);
        ServiceController<ServiceEventsHandler> service = Robolectric.buildService(ServiceEventsHandler.class).create();
        // This clears any job queued while the service was created, so the check below starts from
        // no pending events-check job.
        app.getSystemService(JobScheduler.class).cancelAll();

        service.destroy();
        PendingIntent restart = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms set without a PendingIntent have a null operation and are skipped. An alarm
            // counts only if its saved intent targets the receiver class.
            if (alarm.operation != null && ServiceEventsHandler.BroadcastRiavviaControlloEventi.class.getName()
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                // The restart must come after now and within 60,000 ms (one minute).
                assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime < now + 60000L);
                restart = alarm.operation;
            }
        }
        assertNotNull(restart);
        // No events-check job is pending yet, so the one waited for below is queued by the alarm's
        // broadcast.
        assertFalse(jobPending(app, EVENTS_CHECK_JOB));

        // The alarm goes off; two seconds later the check is queued
        restart.send();
        // JobSupport.waitFor returns whether the condition came true in time, and that result is
        // what gets asserted.
        assertTrue(JobSupport.waitFor(() -> jobPending(app, EVENTS_CHECK_JOB)));
    }
}
