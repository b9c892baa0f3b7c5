package com.garvidex.garvidex;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.garvidex.garvidex.job.CheckTrialWorker;

import java.util.Map;

/**
 * The application. At start it schedules the daily work of CheckTrialWorker (the automatic
 * backup); the work is unique, so a second start leaves it as it is. WorkManager initializes
 * itself on demand from the configuration given here.
 */
public class MainApplication extends Application implements Configuration.Provider {

    /**
     * Contact names kept for the running process; ServiceEventsHandler clears them when it stops.
     */
    public static Map<String, String> names;

    @Override
    public void onCreate() {
        super.onCreate();
        CheckTrialWorker.scheduleWork(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
