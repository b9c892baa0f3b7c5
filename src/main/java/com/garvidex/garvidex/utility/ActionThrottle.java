package com.garvidex.garvidex.utility;

import android.content.Context;

import com.garvidex.garvidex.calendar.IncomingCall;
import com.garvidex.garvidex.preferences.AppPreferences;

/**
 * Throttles repetitive actions triggered by the same key (e.g. a phone number).
 * When the same key reaches the configured count within the configured window (in minutes),
 * a notification is shown and the count starts again.
 */
public class ActionThrottle {

    private final Context context;
    private final String key;

    public ActionThrottle(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    /**
     * Emergency calls (X50): records a call of a number the running event blocks and returns true
     * when that number has now called often enough to get through. A call without a number is
     * not counted.
     */
    public static boolean isEmergencyCall(Context context, String number) {
        return AppPreferences.isEmergencyCallsEnabled(context) && number != null && !number.isEmpty()
                && new ActionThrottle(context, number).isRateLimited();
    }

    /**
     * Records one occurrence of the key and returns true if the threshold has been reached
     * within the time window.
     */
    public boolean isRateLimited() {
        // Every call records a call, so this is not a read-only query.
        final long now = System.currentTimeMillis();
        IncomingCall call = IncomingCall.findByNumber(context.getContentResolver(), key);

        if (call != null) {
            // The window is converted from minutes to milliseconds, so 3 minutes is 180000 ms.
            long windowEnd = call.time + AppPreferences.getRepeatedCallWindowMinutes(context) * 60 * 1000;
            // Both comparisons are strict. A call at exactly call.time, or a clock that is behind
            // the stored time, counts as outside and restarts the count.
            if (now > call.time && now < windowEnd) {
                // The +1 counts this call. With threshold 3, the first call stores 1, the second
                // stores 2 and the third triggers.
                if (call.callCount + 1 >= AppPreferences.getRepeatedCallThreshold(context)) {
                    // Threshold reached — reset and alert
                    call.callCount = 0;
                    call.time = now;
                    IncomingCall.update(context.getContentResolver(), call);
                    NotificationHelper.showEmergencyCallNotification(context, key);
                    return true;
                }
                call.callCount++;
                IncomingCall.update(context.getContentResolver(), call);
            } else {
                // Outside the window — restart count
                call.callCount = 1;
                call.time = now;
                IncomingCall.update(context.getContentResolver(), call);
            }
        } else {
            // The first call from a number is never limited, whatever the threshold.
            call = new IncomingCall();
            call.number = key;
            call.time = System.currentTimeMillis();
            call.callCount = 1;
            IncomingCall.insert(context.getContentResolver(), call);
        }
        return false;
    }
}
