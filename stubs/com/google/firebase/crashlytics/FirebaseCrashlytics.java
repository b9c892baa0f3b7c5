/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), a crash-report service
 * that can't be reached here. It keeps the members AppLogger calls and writes what would be
 * reported to the device log under the tag "Crashlytics".
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
