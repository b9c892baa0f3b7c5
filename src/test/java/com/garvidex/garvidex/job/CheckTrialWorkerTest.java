package com.garvidex.garvidex.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The daily backup: scheduled when the app starts, run by WorkManager on its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckTrialWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String today = "auto-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private final File backup = new File(app.getExternalFilesDir(null), "com.garvidex.garvidex.free/" + today);

    @Test
    public void dailyBackupIsScheduledAtStartAndMadeWhenItRuns() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        // A new process: nothing is scheduled by it yet when the app starts
        CheckTrialWorker.cancelWork(app);
        app.onCreate();
        WorkManager workManager = WorkManager.getInstance(app);
        List<WorkInfo> works = workManager.getWorkInfosForUniqueWork("CheckScheduledEventsJobTAG").get();
        assertEquals(1, works.size());
        UUID id = works.get(0).getId();

        // Its first run comes at once, at the first start: there is nothing to back up yet
        waitFor(() -> nextRun(workManager, id) > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(23));
        assertFalse(backup.exists());

        // The user has accepted the policy and made a profile; the next day's run copies both
        AppPreferences.setPrivacyAccepted(app, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().commit();
        ContentValues profile = new ContentValues();
        profile.put("nomeEvento", "Work");
        app.getContentResolver().insert(EventsContract.CONTENT_URI, profile);
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
        File settings = new File(backup, today + ".sp");
        waitFor(settings::exists);
        assertTrue(settings.length() > 0);
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("dbGarvidex").toPath()),
                Files.readAllBytes(new File(backup, today + ".db").toPath()));
    }

    /**
     * When the work is due next; once a run has ended, a day after it.
     */
    private static long nextRun(WorkManager workManager, UUID id) {
        try {
            WorkInfo work = workManager.getWorkInfoById(id).get();
            return work.getState() == WorkInfo.State.ENQUEUED ? work.getNextScheduleTimeMillis() : 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main thread, where the worker's copy is posted, until done holds (15 s at most).
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
