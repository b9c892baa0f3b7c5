package com.garvidex.garvidex.utility;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.ProfileEvent;

/**
 * The AlarmManager alarms that reach BroadcastAlarmsHandler. Each alarm carries its category
 * (e.g. START_ALLARME_PROFILO) and the action "CATEGORY@id", from which the handler reads the
 * event's id.
 */
public final class AlarmScheduler {

    /**
     * The running event whose alarms schedule set, and a context to cancel them with.
     */
    private static EventTrigger scheduledEvent;
    private static Context appContext;

    private AlarmScheduler() {
    }

    /**
     * Sets the alarms of the event that has just started (or of the active event of this type
     * when event is null): its stop alarm at the end of the occurrence under way. Quick start
     * (FAST_RUN) has no event: its end alarm is AlarmScheduler2.scheduleQuickStartEnd.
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
        AlarmScheduler2.setExact(context, triggerAtMillis,
                getAlarmIntent(context, category, eventId, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Cancels the alarm of an event, if one is set.
     */
    public static void cancelEventAlarm(Context context, String category, long eventId) {
        AlarmScheduler2.cancelAlarm(context, getAlarmIntent(context, category, eventId, PendingIntent.FLAG_NO_CREATE));
    }
}
