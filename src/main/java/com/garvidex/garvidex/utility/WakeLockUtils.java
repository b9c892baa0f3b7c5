package com.garvidex.garvidex.utility;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wake locks that keep the CPU on while a receiver finishes its work.
 */
public final class WakeLockUtils {

    private WakeLockUtils() {
    }

    /**
     * A partial wake lock, not yet acquired: the caller acquires it (with a timeout) and releases
     * it.
     */
    public static PowerManager.WakeLock newWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garvidex:events");
    }
}
