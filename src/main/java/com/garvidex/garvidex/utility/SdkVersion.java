package com.garvidex.garvidex.utility;

import android.os.Build;

import androidx.core.os.BuildCompat;

import java.util.Hashtable;

/**
 * Utility class to check sdk compatibility.
 */
public class SdkVersion {

    // The check is run when the class is loaded.
    private static final boolean lollipopOrNewer = getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;

    static {
        BuildCompat.isAtLeastQ();
        new Hashtable<>();
    }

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
