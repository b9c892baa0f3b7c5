package com.garvidex.garvidex.calendar;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;

import com.garvidex.garvidex.customException.DtEndNotValidException;
import com.garvidex.garvidex.preferences.AppPreferences;

import java.io.Serializable;
import java.util.List;

/**
 * Base for every scheduled trigger. The static methods merge results from ProfileEvent and
 * CalendarEvent2.
 */
public abstract class EventTrigger implements Serializable {

    public enum TriggerType {
        INTERNAL_PROFILE_SCHEDULER, CALENDAR_EVENT, FAST_RUN
    }

    //id del trigger sul DB. Se uguale a 0, l'evento non esiste nel database
    long dbId;
    //Data di inizio dell'evento in millisecondi
    long startTime;
    boolean enabled;
    //titolo del trigger
    String title;

    public String description;

    /**
     * Boxed and not initialized. isActive unboxes it, so setActive must run before isActive is
     * called.
     */
    Boolean active;
    public String extra;

    /**
     * Metodi statici che ritornano informazioni globali su tutti gli eventi
     * **********************************************************************************************************************
     */
    public static boolean hasAnyScheduled(Context context) {
        // The || short-circuits, so the calendar table is not queried when a profile event is
        // already scheduled.
        return ProfileEvent.hasScheduled(context.getContentResolver()) ||
                CalendarEvent2.hasScheduled(context.getContentResolver());

    }

    public static boolean hasAnyRunning(Context context) {
        return ProfileEvent.hasRunning(context.getContentResolver()) ||
                CalendarEvent2.hasRunning(context.getContentResolver());
    }

    public static List<EventTrigger> getAll(Context context) {
        // Calendar events are appended to the list returned here, so that list must be mutable.
        // They are added only when the calendar feature is enabled in preferences and at least one
        // calendar event is scheduled.
        List<EventTrigger> eventTriggers = ProfileEvent.queryAll(context, true);

        if(AppPreferences.isCalendarEventsEnabled(context) && CalendarEvent2.hasScheduled(context.getContentResolver())) {
            eventTriggers.addAll(CalendarEvent2.queryAll(context, true));
        }

        return eventTriggers;
    }

    public static void resetAll(Context context) {
        ProfileEvent.resetAll(context);
        CalendarEvent2.resetAll(context);
    }
    /**
     * *************************************************************************************************************************
     * FINE METODI STATICI
     */

    public abstract void delete(Context context);

    public boolean isActive(){ return this.active; }

    public void setActive(boolean active) {this.active = active;}

    public long getStartTime() {
        return startTime;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Any dbId of 0 or below, not just 0, counts as unsaved.
     */
    public boolean isSaved() {
        return this.dbId > 0;
    }

    public boolean hasDescription() {
        // Both a null and an empty description give false.
        return this.description!=null && !this.getDescription().isEmpty();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public abstract void reschedule(Context context, boolean forceRecreate);

    public abstract void activate(Context context);

    protected abstract void setAlarm(boolean cancelAlarm);

    public abstract void updateEnabled(ContentResolver contentResolver, boolean enabled);

    public abstract void deactivate(Context context, boolean cancelAlarm);

    public abstract long computeNextRun(Context context);

    public abstract void validateDtEnd(Context context) throws DtEndNotValidException;

    public abstract void cancel(Context context);

    public abstract void apply(Context context, boolean showInStatusbar);

    public abstract Notification buildNotification(Context context, boolean enabled);

    public abstract void run(Context context);

    public abstract boolean canRun(Context context);
    public abstract boolean isPending();

    public abstract boolean start(Context context, boolean calConByFileButton) throws Exception;

    public abstract boolean stop(Context context, boolean calConByFileButton) throws Exception;

    public abstract boolean isValid();

    public abstract TriggerType getType(); //returns the type of the event

    public abstract LocationData loadProfile(ContentResolver contentResolver);
}
