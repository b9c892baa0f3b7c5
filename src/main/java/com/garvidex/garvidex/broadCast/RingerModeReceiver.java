/*
 * Treats ringer-mode and interruption-filter changes as changes made by the user. If a quick start
 * is running and set to stop on ringer change, it is cancelled. Otherwise the ringer mode of the
 * running calendar event and active profile is put back, and ActivityDisabilitaEventi is opened.
 * The initial sticky broadcast and changes flagged to be skipped are ignored. On devices that need
 * debouncing, an instance-level ready flag reset by a one-second timer drops the next broadcast
 * that arrives after a handled one.
 */
package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvidex.garvidex.activity.ActivityDisabilitaEventi;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

public class RingerModeReceiver extends BroadcastReceiver {
    /**
     * Kept per instance, so the debounce only spans broadcasts delivered to the same receiver
     * object.
     */
    private boolean ready = true;

    private static void handleRingerChange(Context context) {
        // Check and handle iif start alarm when ringer mode changed by user action
        if (AppPreferences.isQuickStartRunning(context) && AppPreferences.isStopQuickStartOnRingerChange(context)) {
            AppLogger.logInfo(context, "BroadcastRingerModeChanged", "Ringer mode changed, quick start is stopped!!!");
            // Stop alarm
            ServiceEventsHandler.cancelQuickStart(context);
        } else {
            boolean wasCalledHandled = false;
            // With job services, a set callHandled consumes this single change: the flag is
            // cleared and the method returns, so a ringer change following a call is not reverted.
            if (AppUtils.useJobServices()) {
                wasCalledHandled = CallStateListener.callHandled;
                if (wasCalledHandled) {
                    CallStateListener.callHandled = false;
                    return;
                }
            }
            // Ringer mode changed by user => Apply lock
            if (applyBlocking(context)) {
                // Show disable activity
                Intent intent = new Intent(context, ActivityDisabilitaEventi.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Returns false when DND access is refused on either step. That event is deactivated or
     * disabled first, and no activity is opened. The calendar mode is applied before the
     * profile's, so with both active the profile's mode is the one left set.
     */
    private static boolean applyBlocking(Context context) {
        AppLogger.logInfo(context, "BroadcastRingerModeChanged", "Ringer mode change blocked!!!");

        // Calendar
        if (CalendarEvent2.hasRunning(context.getContentResolver())) {
            try {
                DeviceControl.setRingerMode(context, AppPreferences.getCalendarRingerMode(context), false);
            } catch (Android7NotAllowedDNDException e) {
                AppLogger.logInfo(context, "BroadcastRingerModeChanged", e.getMessage());
                CalendarEvent2 event = CalendarEvent2.getActiveEvent(context.getContentResolver());
                if (null != event) {
                    event.deactivate(context, false);
                }

                return false;
            }
        }

        // Profile
        if (ProfileEvent.hasActiveProfile(context.getContentResolver())) {
            ProfileEvent profileEvent = ProfileEvent.getActiveProfile(context.getContentResolver());
            if (null != profileEvent) {
                try {
                    DeviceControl.setRingerMode(context, profileEvent.getRingerMode(), false);
                } catch (Android7NotAllowedDNDException e) {
                    AppLogger.logInfo(context, "BroadcastRingerModeChanged", e.getMessage());
                    profileEvent.disable(context);

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Listens to the system ringer-mode action and to the app's own interruption-filter action.
     */
    public static IntentFilter createFilter() {
        IntentFilter f = new IntentFilter();
        f.addAction("android.media.RINGER_MODE_CHANGED");
        f.addAction("com.garvidex.garvidex.INTERRUPTION_FILTER_CHANGED");
        return f;
    }

    /**
     * Each call starts its own timer, and overlapping resets all just set ready back to true.
     */
    private void scheduleReset() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ready = true;
                // The one task has run: its thread ends with the timer.
                timer.cancel();
            }
        }, 1000);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logInfo(context, "BroadcastRingerModeChanged", "onReceive: Ringer mode changed!!!");
        // Skip the initial sticky broadcast or a change flagged to be ignored
        if (isInitialStickyBroadcast() || AppPreferences.isSkipRingerChange(context)) {
            AppLogger.logInfo(context, "BroadcastRingerModeChanged", "onReceive: is Initial Sticky Broadcast");
            // The skip flag is one-shot: it is cleared here, even when the cause was the sticky
            // broadcast.
            AppPreferences.setSkipRingerChange(context, false);
            // Debouncing also after a skipped change drops the broadcast that may follow it within
            // a second.
            if (AppUtils.needsRingerDebounce()) {
                ready = false;
                scheduleReset();
            }
            return;
        }

        // Trace: the first change with ready true is handled and sets ready false. A second change
        // within a second finds ready false, sets it true and is dropped, and the timer later sets
        // it true as well.
        if (AppUtils.needsRingerDebounce()) {
            if (ready) {
                ready = false;
            } else {
                ready = true;
                return;
            }

            scheduleReset();

            handleRingerChange(context);
        } else {
            handleRingerChange(context);
        }
    }
}
