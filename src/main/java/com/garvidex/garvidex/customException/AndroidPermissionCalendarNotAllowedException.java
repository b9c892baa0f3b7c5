/*
 * Checked exception for denied calendar permission whose constructor also reacts to the denial: it
 * turns calendar use off in AppPreferences, resets stored calendar events and shows a
 * notification. Every construction runs these effects, even if the exception is never thrown.
 */
package com.garvidex.garvidex.customException;

import android.content.Context;

import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.NotificationHelper;

public class AndroidPermissionCalendarNotAllowedException extends Exception {

    /**
     * The three side effects run in this order each time an instance is created, all with the
     * given context.
     */
    public AndroidPermissionCalendarNotAllowedException(Context context) {
        super("Calendar Permission denied!!");
        AppPreferences.setCalendarEnabled(false,context);
        CalendarEvent2.resetAll(context);
        NotificationHelper.showNotificationPermissionNotification(context);
    }
}
