package com.garvidex.garvidex.utility;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work after the current event, on the main thread: the work the callers hand over shows
 * dialogs and starts activities.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void run(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
