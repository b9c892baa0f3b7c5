/*
 * Logs app events to logcat, to a text file in the app's private data directory and, for errors,
 * to Crashlytics. logInfo and logError build a tagged line; appendToLogFile writes it on a
 * background thread after trimLogFile has deleted the file once it passes 1,000,000 bytes, so the
 * file starts over instead of growing without bound. Failures in the file steps are caught and
 * dropped, so they never reach callers.
 */
package com.garvidex.garvidex.utility;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class AppLogger {


    private static void trimLogFile(Context context) {
        try {
            File file = new File(context.getApplicationInfo().dataDir + "/Garvidex_Log.txt");
            if (file.exists() && file.length() > 1_000_000) { // Cancella se maggiore di 1MB
                boolean res = file.delete();
            }
        } catch (Exception ignore) {
        }
    }

    public static void logError(Context context, String epValueDescr, String errorDescr,
                                Throwable ex, boolean writeLog) {

        // Crashlytics needs a Throwable to record, so a missing one is replaced by a placeholder
        // exception.
        if (ex == null)
            ex = new Exception("Error without exception");

        Log.i("Garvidex", "GARVIDEX=> ERROR: " + epValueDescr + ": " + errorDescr + " -> " + ex.getMessage());

        // With writeLog false the entry skips the file but still goes to logcat and Crashlytics.
        if (writeLog)
            appendToLogFile(context, "ERROR: " + epValueDescr + ": " + errorDescr + " -> " + ex.getMessage());

        // The description is sent as a Crashlytics log line before the exception is recorded, so
        // it is attached to that report.
        FirebaseCrashlytics.getInstance().log(epValueDescr + ": " + errorDescr);

        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    public static void logInfo(Context context, String epValueDescr, String infoDescr) {
        Log.i("Garvidex", "GARVIDEX=> INFO: " + epValueDescr + ": " + infoDescr);

        appendToLogFile(context, "INFO: " + epValueDescr + ": " + infoDescr);

    }

    /**
     * Each call starts a new thread for the file work, so the caller never waits on disk I/O; on
     * that thread the file is trimmed, created if absent and appended to, each line prefixed by
     * AppUtils.getTimestamp().
     */
    private static synchronized void appendToLogFile(Context context, String logEntry) {
        new Thread(() -> {
            try {
                trimLogFile(context);
                File file = new File(context.getApplicationInfo().dataDir + "/Garvidex_Log.txt");
                if (!file.exists()) {
                    Log.i("Garvidex", "File created ");
                    boolean res = file.createNewFile();
                }
                //BufferedWriter for performance, true to set append to file flag
                BufferedWriter buffWriter = new BufferedWriter(new FileWriter(file, true));
                buffWriter.write(AppUtils.getTimestamp() + logEntry);
                buffWriter.newLine();
                buffWriter.flush();
                buffWriter.close();
            } catch (Exception ignore) {

            }
        }).start();
    }

}
