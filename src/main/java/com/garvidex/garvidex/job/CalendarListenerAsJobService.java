package com.garvidex.garvidex.job;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.CalendarContract;

import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;

import java.util.List;

/**
 * Watches the phone's calendar provider while the calendar option is on: each change to its
 * calendars, events or instances enqueues a calendar sync. BroadcastProviderChanged schedules and
 * cancels it when job services replace its own provider-changed receiver.
 */
public class CalendarListenerAsJobService extends JobService {

    /**
     * The same id is used to schedule, cancel and look up the job. Scheduling again with this id
     * replaces the pending job.
     */
    private static final int JOB_ID = 3480;

    public static void cancel(final Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID);

        AppLogger.logInfo(context, "CalendarListenerAsJobService", "cancel() => Job cancelled!!!");
    }

    public static boolean isScheduled(final Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // JobScheduler returns only this app's pending jobs.
        List<JobInfo> jobs = scheduler.getAllPendingJobs();

        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i).getId() == JOB_ID)
                return true;
        }

        return false;
    }

    public static void schedule(final Context context) {
        // Content URI triggers need API 24. On older devices nothing is scheduled.
        if (!AppUtils.isAtLeastNougat()) {
            return;
        }

        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, CalendarListenerAsJobService.class));
        // The provider's root with its descendants: calendars, events, instances.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        int result = scheduler.schedule(builder.build());
        if (result == JobScheduler.RESULT_SUCCESS) {
            AppLogger.logInfo(context, "CalendarListenerAsJobService", "schedule() => Job scheduled!!!");
        }
    }

    /**
     * A content-triggered job fires once per schedule, so it schedules itself again while the
     * calendar option is on. With the option off it neither syncs nor comes back.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        if (!AppPreferences.isCalendarEnabled(this)) {
            return false;
        }

        ServiceCalendarEventsHandler.enqueueSync(this, ServiceCalendarEventsHandler.createIntent(this));

        // Reschedule so that the next content change is observed too
        schedule(this);

        // The sync runs in its own service, so this job is already done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not retried.
        return false;
    }
}
