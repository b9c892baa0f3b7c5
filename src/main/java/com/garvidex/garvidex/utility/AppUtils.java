package com.garvidex.garvidex.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the whole app.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The current date and time as the prefix of a log line, ending with a separator.
     */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " - ";
    }
}
