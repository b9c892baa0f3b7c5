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

    //id del luogo abbinato all'evento (tbLuoghi o tbPlaceCalEvent); 0 o meno: nessun luogo
    long dbId;
    //id dell'evento sul DB (la sua riga); 0 o meno: l'evento non è salvato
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
     * Clears the running flag of every trigger that has it, so each can be started again.
     */
    public static void stopAll(Context context) {
        for (EventTrigger trigger : getAll(context)) {
            if (trigger.isRunning()) {
                trigger.setRunning(context.getContentResolver(), false);
            }
        }
    }
    /**
     * *************************************************************************************************************************
     * FINE METODI STATICI
     */

    public abstract void delete(Context context);

    public boolean isActive(){ return this.active; }

    public void setActive(boolean active) {this.active = active;}

    /**
     * The event's row id (not a time).
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * The event's row id, the same value as getStartTime().
     */
    public long getId() {
        return startTime;
    }

    /**
     * The id of the event's place row; 0 or below when it has none.
     */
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
     * True when the event has a place: any dbId of 0 or below means none.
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

    public abstract void updateEnabled(ContentResolver contentResolver, boolean enabled);

    public abstract void deactivate(Context context, boolean cancelAlarm);

    public abstract long computeNextRun(Context context);

    public abstract void validateDtEnd(Context context) throws DtEndNotValidException;

    public abstract void cancel(Context context);

    public abstract void apply(Context context, boolean showInStatusbar);

    public abstract Notification buildNotification(Context context, boolean enabled);

    public abstract void run(Context context);

    public abstract boolean hasPlace(Context context);
    public abstract boolean isPending();

    /**
     * True when the event is current (now falls within its occurrence).
     */
    public abstract boolean start(Context context, boolean calConByFileButton);

    /**
     * True when the event is not current: the opposite of start.
     */
    public abstract boolean stop(Context context, boolean calConByFileButton);

    public abstract boolean isValid();

    public abstract TriggerType getType(); //returns the type of the event

    public abstract LocationData loadPlace(ContentResolver contentResolver);

    /**
     * True when the event must not run now: switched off, or turned off for its current
     * occurrence.
     */
    public abstract boolean isDisabled();

    /**
     * The stored running flag (eseguito): the event's device settings are applied.
     */
    public abstract boolean isRunning();

    /**
     * Stores the running flag (eseguito) and keeps it in the object.
     */
    public abstract void setRunning(ContentResolver contentResolver, boolean running);

    public abstract boolean isRecurring();

    /**
     * Gives the device back what the event switched off (ringer, Wi-Fi, Bluetooth, data).
     */
    public abstract void enableServices(Context context);

    /**
     * Applies the event's device settings (ringer, Wi-Fi, Bluetooth, data); saveState keeps the
     * device's current state for enableServices.
     */
    public abstract void disableServices(Context context, boolean saveState);

    /**
     * A short text for notifications: the event's time span.
     */
    public abstract String getSubText();

    /**
     * A paused event stays active but is no longer enabled.
     */
    public boolean isPaused() {
        return isActive() && !isEnabled();
    }

    /**
     * Checks that the event may still run, then sets its alarms (a current occurrence keeps its
     * stop alarm).
     */
    public void execute(Context context) throws DtEndNotValidException {
        validateDtEnd(context);
        computeNextRun(context);
    }

    /**
     * Switches the event off and ends its occurrence; no alarm is left set.
     */
    public void disable(Context context) {
        deactivate(context, true);
        updateEnabled(context.getContentResolver(), false);
        cancel(context);
    }

    /**
     * Two triggers are the same event when type and row id match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EventTrigger)) return false;
        EventTrigger that = (EventTrigger) o;
        return getType() == that.getType() && startTime == that.startTime;
    }

    @Override
    public int hashCode() {
        return 31 * getType().hashCode() + Long.hashCode(startTime);
    }
}
