package com.garvidex.garvidex.utility;

import android.os.Build;

/**
 * Utility class to check sdk compatibility.
 */
public class SdkVersion {

    // The check is run when the class is loaded.
    private static final boolean lollipopOrNewer = getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;

    private static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns the value computed once when the class loaded; SDK_INT cannot change while the
     * process runs.
     */
    public static boolean isLollipopOrNewer() {
        return lollipopOrNewer;
    }

}
