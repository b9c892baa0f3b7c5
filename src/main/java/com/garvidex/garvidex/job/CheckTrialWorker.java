/*
 * Runs a WorkManager job once a day that performs a backup through BackupManager, logging the
 * start and any error. scheduleWork and cancelWork are guarded by a static flag, so repeated calls
 * in the same process enqueue or cancel at most once. The flag is not persisted and starts false
 * in every new process. KEEP leaves an existing unique periodic job untouched. doWork catches any
 * Throwable and reports failure instead of letting it propagate.
 */
package com.garvidex.garvidex.job;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garvidex.garvidex.backup.BackupManager;
import com.garvidex.garvidex.utility.AppLogger;

import java.util.concurrent.TimeUnit;

public class CheckTrialWorker extends Worker {

    private static final String TAG = "CheckTrialWorker";
    private static final String JOB_TAG = "CheckScheduledEventsJobTAG";

    /**
     * Process-local and unsynchronized; it reflects only calls made in the current process.
     */
    private static boolean scheduled = false;

    public CheckTrialWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void cancelWork(final Context context) {
        // Returns without cancelling when this process has not scheduled the work, so a unique job
        // enqueued by an earlier process stays queued.
        if (!scheduled)
            return;


        AppLogger.logInfo(context, TAG, "cancelScheduledWorker() => Job cancelled!!!");

        WorkManager.getInstance(context).cancelUniqueWork(JOB_TAG);

        scheduled = false;

    }


    public static void scheduleWork(final Context ctx){
        if(scheduled){
            return;
        }

        // Set before enqueueing, so a second call returns early even if the enqueue below throws.
        scheduled=true;

        AppLogger.logInfo(ctx, TAG, "scheduleWorker() => Job schedule!!!");

        // One-day repeat interval with no constraints set.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckTrialWorker.class, 1, TimeUnit.DAYS).build();

        // With KEEP, if work named JOB_TAG already exists, this request is dropped and the
        // existing schedule is kept.
        WorkManager
                .getInstance(ctx)
                .enqueueUniquePeriodicWork(JOB_TAG, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override
    public Result doWork() {
        AppLogger.logInfo(getApplicationContext(), TAG, "doWork() -> Start work execution!!");

        try {

            AppLogger.logInfo(getApplicationContext(), TAG, "DO WORKS....");

            BackupManager.performBackup(getApplicationContext(), null);

            // Indicate whether the work finished successfully with the Result
            return Result.success();
        } catch (Throwable t) {
            AppLogger.logInfo(getApplicationContext(), TAG, "Error: => "+t.getMessage());
            // Reports failure rather than retry, so no backoff retry is requested for this run.
            return Result.failure();
        }
    }
}
