/*
 * Uses JobScheduler content-URI triggers to react to changes in the event tables and the app's own
 * provider on Android 7 and later. scheduleJob registers three triggers under a fixed job id. When
 * a change fires, onStartJob asks BroadcastProviderChanged to start listening and, only if that
 * succeeds, schedules the same job again. Both callbacks return false, so no work continues after
 * onStartJob and nothing is rescheduled when the system stops the job.
 */
package com.garvidex.garvidex.job;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import com.garvidex.garvidex.broadCast.BroadcastProviderChanged;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;

import java.util.List;

public class EventsTableListenerAsJobService extends JobService {

    /**
     * The same id is used by schedule, cancel and the pending-job lookup; scheduling again with
     * this id replaces the earlier job.
     */
    private static final int JOB_ID = 3479;

    /**
     * Registered with flag 0, so only changes notified for this exact URI fire the job, not
     * changes to its descendants.
     */
    private static final Uri providerUri = Uri.parse("content://com.garvidex.garvidex.free.ContentProviderGarvidex/");


    /**
     * Cancelling when no job with this id is pending changes nothing; the log line is written
     * either way.
     */
    public static void cancelJob(final Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID);

        AppLogger.logInfo(context, "EventsTableListenerAsJobService", "cancelJob() => Job cancelled!!!");
    }

    /**
     * Linear scan of the pending jobs; true only while a job with JOB_ID is pending.
     */
    public static boolean isJobScheduled(final Context context)
    {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();

        for (int i = 0; i < jobs.size(); i++) {

            if(jobs.get(i).getId()==JOB_ID)
                return true;
        }

        return false;

    }

    public static void scheduleJob(final Context context) {
        // Content URI triggers need API 24, so earlier versions schedule nothing.
        if( !AppUtils.isAtLeastNougat()) {
            return;
        }

        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, EventsTableListenerAsJobService.class));
        // FLAG_NOTIFY_FOR_DESCENDANTS makes changes to any URI below EVENTS_URI fire the job too.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(EventsContract.EVENTS_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(EventsContract.CALENDAR_EVENTS_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(providerUri, 0));

        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        int result = scheduler.schedule(builder.build());
        // A failed schedule is neither logged nor retried.
        if (result == JobScheduler.RESULT_SUCCESS)
        {
            AppLogger.logInfo(context, "EventsTableListenerAsJobService", "schedule() => Job scheduled!!!");
        }
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        // If listening is not started, the job is not rescheduled, so content changes go
        // unobserved until scheduleJob is called again.
        if(!BroadcastProviderChanged.startListeningIfEnabled(this)) {
            return false;
        }

        // Reschedule so that the next content change is observed too
        scheduleJob(this);

        // All work is done synchronously above, so the job is reported finished at once.
        return false;
    }

    @Override
    public synchronized boolean onStopJob(JobParameters params) {
        // false asks the system not to reschedule this run after a stop.
        return false;
    }
}
