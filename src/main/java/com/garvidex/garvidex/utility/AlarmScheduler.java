package com.garvidex.garvidex.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.widget.WidgetRoundProvider;

/**
 * The AlarmManager alarms that reach BroadcastAlarmsHandler. Each alarm carries its category
 * (e.g. START_ALLARME_PROFILO) and the action "CATEGORY@id", from which the handler reads the
 * event's id. Besides these, the alarms that are not an event's own: a delayed broadcast, the end
 * of a timed quick start and the round widget's refresh.
 */
public final class AlarmScheduler {

    /**
     * The running event whose alarms schedule set, and a context to cancel them with.
     */
    private static EventTrigger scheduledEvent;
    private static Context appContext;

    /** Delay of scheduleBroadcast when none is given. */
    private static final long DEFAULT_BROADCAST_DELAY = 5000L;

    /** The round widget's countdown is redrawn once a minute. */
    private static final long WIDGET_UPDATE_INTERVAL = 60 * 1000L;

    private AlarmScheduler() {
    }

    /**
     * Sets the alarms of the event that has just started (or of the active event of this type
     * when event is null): its stop alarm at the end of the occurrence under way. Quick start
     * (FAST_RUN) has no event: its end alarm is scheduleQuickStartEnd.
     */
    public static void schedule(Context context, EventTrigger.TriggerType type, EventTrigger event) {
        cancel();
        if (event == null) {
            if (type == EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER) {
                event = ProfileEvent.getActiveProfile(context.getContentResolver());
            } else if (type == EventTrigger.TriggerType.CALENDAR_EVENT) {
                event = CalendarEvent2.getActiveEvent(context.getContentResolver());
            }
        }
        if (event == null) {
            return;
        }
        appContext = context.getApplicationContext();
        scheduledEvent = event;
        event.computeNextRun(context);
    }

    /**
     * Cancels the alarms that the last schedule set, if any.
     */
    public static void cancel() {
        if (scheduledEvent != null && appContext != null) {
            scheduledEvent.cancel(appContext);
        }
        scheduledEvent = null;
    }

    /**
     * The broadcast of one event's alarm; null when flags hold FLAG_NO_CREATE and none is set.
     */
    private static PendingIntent getAlarmIntent(Context context, String category, long eventId, int flags) {
        Intent intent = new Intent(context, BroadcastAlarmsHandler.class)
                .setAction(category + "@" + eventId)
                .addCategory(category);
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Sets (or moves) the exact alarm of an event at the given time.
     */
    public static void setEventAlarm(Context context, String category, long eventId, long triggerAtMillis) {
        setExact(context, triggerAtMillis,
                getAlarmIntent(context, category, eventId, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Cancels the alarm of an event, if one is set.
     */
    public static void cancelEventAlarm(Context context, String category, long eventId) {
        cancelAlarm(context, getAlarmIntent(context, category, eventId, PendingIntent.FLAG_NO_CREATE));
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static void setExact(Context context, long triggerAtMillis, PendingIntent pendingIntent) {
        if (AppUtils.isMarshmallowOrLater()) {
            getAlarmManager(context).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            getAlarmManager(context).setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * Cancels the alarm of a broadcast looked up with FLAG_NO_CREATE, if one is set.
     */
    private static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            getAlarmManager(context).cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Sends the broadcast once, delayMillis from now (a few seconds when null).
     */
    public static void scheduleBroadcast(Context context, Long delayMillis, PendingIntent pendingIntent) {
        long delay = delayMillis != null ? delayMillis : DEFAULT_BROADCAST_DELAY;
        setExact(context, System.currentTimeMillis() + delay, pendingIntent);
    }

    private static PendingIntent getQuickStartEndIntent(Context context, int flags) {
        Intent intent = new Intent(context, BroadcastAlarmsHandler.class)
                .addCategory("CATEGORY_STOP_AVVIO_RAPIDO");
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Stops the quick start at endTimeMillis.
     */
    public static void scheduleQuickStartEnd(long endTimeMillis, Context context) {
        setExact(context, endTimeMillis, getQuickStartEndIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void cancelQuickStartAlarm(Context context) {
        cancelAlarm(context, getQuickStartEndIntent(context, PendingIntent.FLAG_NO_CREATE));
    }

    /**
     * Sets again the alarms of every profile and, with the calendar on, of every calendar
     * event; an event whose time has come starts at once.
     */
    public static void updateAlarms(Context context) {
        ProfileEvent.resyncAlarms(context);
        if (AppPreferences.isCalendarEnabled(context)) {
            CalendarEvent2.rescheduleAll(context);
        }
    }

    private static PendingIntent getWidgetUpdateIntent(Context context, int flags) {
        Intent intent = new Intent(context, WidgetRoundProvider.class)
                .setAction(WidgetRoundProvider.ACTION_CALCULATE_STATUS);
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Redraws the round widget every minute while its timer runs.
     */
    public static void scheduleWidgetUpdates(Context context) {
        getAlarmManager(context).setRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + WIDGET_UPDATE_INTERVAL,
                WIDGET_UPDATE_INTERVAL,
                getWidgetUpdateIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void cancelWidgetUpdates(Context context) {
        cancelAlarm(context, getWidgetUpdateIntent(context, PendingIntent.FLAG_NO_CREATE));
    }
}
