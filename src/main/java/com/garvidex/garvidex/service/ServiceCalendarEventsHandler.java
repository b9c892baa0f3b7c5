package com.garvidex.garvidex.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import androidx.core.app.JobIntentService;

import com.garvidex.garvidex.activity.ActivityNewCalendarEvent;
import com.garvidex.garvidex.calendar.CalendarEvent;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.CalendarEventLocation;
import com.garvidex.garvidex.calendar.CalendarToFollow;
import com.garvidex.garvidex.calendar.EventLocation;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.customException.AndroidPermissionCalendarNotAllowedException;
import com.garvidex.garvidex.customException.InsertNewPlaceException;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.graph.AuthManager;
import com.garvidex.garvidex.graph.GraphClient;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.iCalendar.ICalParser;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.DeviceControl;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.models.extensions.Calendar;
import com.microsoft.graph.models.extensions.EmailAddress;
import com.microsoft.graph.models.extensions.Event;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Work service that synchronizes the internal calendar event table with the events of the
 * followed system (Android) calendars and Office 365 calendars.<br>
 * The internal entries are inserted, updated or deleted depending on the case; the location of an
 * event, if any, is geocoded and stored with it.
 */
public class ServiceCalendarEventsHandler extends JobIntentService {

    /**
     * Static, so it outlives any single service instance. onDestroy sets it to null, dropping
     * every listener registered so far.
     */
    private static List<SyncListener> listeners;
    /**
     * Set only around runSync in onHandleWork; true while a sync is in progress.
     */
    public static boolean syncRunning;
    //auxiliary variables
    private Context context;
    private boolean recreateAlarmsRequested = false;
    private boolean updateAlarmsRequested = false;
    /**
     * Cached for the life of this instance. Within this class it is only assigned in
     * ensureAccessToken and is never cleared.
     */
    private String accessToken;

    /**
     * Interface used to notify when the synchronization service finishes
     */
    public interface SyncListener {
        void onSyncFinished(Context context);
    }

    /**
     * Status of an event
     */
    private enum EventStatus {
        /**
         * EQUAL: the server changeKey matches the stored one. NOT_EQUAL: it differs and the event
         * is still to notify. DELETED: the server reports the item missing, or the refreshed event
         * is no longer to notify. ERROR: no token or any other failure, and the caller leaves the
         * event alone.
         */
        EQUAL, NOT_EQUAL, DELETED, ERROR
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ServiceCalendarEventsHandler.class);
    }

    /**
     * Create intent to recreate all alarms
     */
    public static Intent createRecreateAlarmsIntent(Context context) {
        Intent intent = ServiceCalendarEventsHandler.createIntent(context);
        intent.setAction("RICREA_ALLARMI");
        return intent;
    }

    public static Intent createUpdateAlarmsIntent(Context context) {
        Intent intent = ServiceCalendarEventsHandler.createIntent(context);
        intent.setAction("UPDATE_ALARMS");
        return intent;
    }

    /**
     * Start the synchronization process.<br>
     */
    private void runSync() throws AndroidPermissionCalendarNotAllowedException {
        // Checked before any provider query. The exception propagates to onHandleWork, which logs
        // it and still notifies listeners.
        if ((AppUtils.isMarshmallowOrLater()) && (!PermissionUtils.hasPermission(context, Manifest.permission.READ_CALENDAR))) {
            throw new AndroidPermissionCalendarNotAllowedException(this);
        }
        syncEvents();
        //if requested, reschedule all alarms
        if (recreateAlarmsRequested) {
            CalendarEvent2 nextEvent = CalendarEvent2.findFirst(getContentResolver());
            if (nextEvent != null) nextEvent.disable(getApplicationContext(), false);
            CalendarEvent2.rescheduleAll(context);
        }
        if (updateAlarmsRequested) {
            rescheduleAlarms();
        }
    }

    /**
     * Add a {@link SyncListener} to be notified
     * when synchronization finishes. Listeners are removed when service is destroyed
     */
    public static void addListener(SyncListener listener) {
        // Not synchronized; the list is read from onHandleWork after each sync.
        if (listeners == null)
            listeners = new LinkedList<>();
        listeners.add(listener);
    }

    /**
     * Synchronizes the device calendars with the local database and returns a cursor over the visible ones
     */
    @SuppressLint("MissingPermission")
    private Cursor syncAndroidCalendars() {
        // Type is stored as the ordinal of CalendarToFollow.CalendarType, so reordering that enum
        // changes which rows match.
        List<CalendarToFollow> calendarList = CalendarToFollow.queryList(getContentResolver(), "type" + "=" + CalendarToFollow.CalendarType.ANDROID_CALENDAR.ordinal());
        //Check if the calendar still exists
        for (CalendarToFollow c : calendarList) {
            String selection = CalendarContract.Calendars._ID + "=" + c.calendarId;
            Cursor cur = context.getContentResolver().query(
                    CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID},
                    selection,
                    null, null);

            if (cur != null) {
                // A followed calendar whose id no longer exists in the provider is removed; a null
                // cursor leaves it in place.
                if (cur.getCount() == 0) CalendarToFollow.delete(getContentResolver(), c.id);
                cur.close();
            }
        }

        //Synchronizes calendars
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.ACCOUNT_NAME};

        Cursor cur = context.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                projection,
                null,
                null,
                null);

        if (cur != null) {
            while (cur.moveToNext()) {
                long calendarID = cur.getLong(cur.getColumnIndex(CalendarContract.Calendars._ID));
                String calName = cur.getString(cur.getColumnIndex(CalendarContract.Calendars.NAME));
                String accountName = cur.getString(cur.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));

                //gets the record from the database
                CalendarToFollow c;
                try {
                    c = CalendarToFollow.findByCalendarId(getContentResolver(), String.valueOf(calendarID));
                } catch (SQLException e) {
                    AppLogger.logInfo(context, "ServiceCalendarEventsHandler", "syncGoogleCalendars() -> Error: -> " + e.getCause());
                    // Returning null here stops registering the remaining calendars, and
                    // syncEvents then receives no calendar cursor.
                    cur.close();
                    return null;
                }

                //If it is not present, add it
                if (c == null) {
                    // New device calendars are followed and visible by default.
                    c = new CalendarToFollow();
                    c.name = calName;
                    c.visible = true;
                    c.calendarId = String.valueOf(calendarID);
                    c.type = CalendarToFollow.CalendarType.ANDROID_CALENDAR;
                    c.accountName = accountName;
                    CalendarToFollow.insert(getContentResolver(), c);
                }
            }
            cur.close();
        }

        //query the calendars view to retrieve only visible ones
        String where = "visibile" + "=1" +
                " AND " + "type" + "=" + CalendarToFollow.CalendarType.ANDROID_CALENDAR.ordinal();
        // The caller owns this cursor and must close it.
        cur = context.getContentResolver().query(
                EventsContract.CALENDARS_TO_FOLLOW_URI,
                null,
                where,
                null, null);
        return cur;
    }

    private void syncMicrosoftCalendars() {
        IBaseCollectionPage oCalendars;
        try {
            // No token means no calendar changes at all, and accessToken stays null for the rest
            // of the run.
            if (!ensureAccessToken(context)) return;
            oCalendars = GraphClient.getInstance().getCalendars(accessToken);
        } catch (Exception e) {
            AppLogger.logError(this, "ServiceCalendarEventsHandler", "syncMicrosoftAccountCalendars()", e, true);
            return;
        }

        List<CalendarToFollow> calendarList = CalendarToFollow.queryList(getContentResolver(), "type" + "=" + CalendarToFollow.CalendarType.OFFICE365_CALENDAR.ordinal());
        //Check if the calendar still exists
        for (CalendarToFollow c : calendarList) {
            boolean found = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The page holds every calendar (GraphClient joins Graph's pages), and a followed
                // calendar absent from it is deleted.
                found = ((List<Calendar>) oCalendars.getCurrentPage()).parallelStream().filter(item -> c.calendarId.equals(item.id)).findAny().orElse(null) != null;
            } else {
                for (Calendar o : (List<Calendar>) oCalendars.getCurrentPage())
                    if (o.id.equals(c.calendarId)) found = true;
            }
            if (!found) CalendarToFollow.delete(getContentResolver(), c.id);
        }

        //proceed to sync
        if (oCalendars.getCurrentPage().size() > 0) {
            for (Calendar o : (List<Calendar>) oCalendars.getCurrentPage()) {
                //gets the record from the database
                CalendarToFollow c;
                try {
                    c = CalendarToFollow.findByCalendarId(getContentResolver(), o.id);
                } catch (SQLException e) {
                    AppLogger.logInfo(context, "ServiceCalendarEventsHandler", "syncGoogleCalendars() -> Error: -> " + e.getCause());
                    // Returning here leaves the remaining Graph calendars unregistered.
                    return;
                }

                //If it is not present, add it
                if (c == null) {
                    c = new CalendarToFollow();
                    c.name = o.name;
                    c.visible = true;
                    c.calendarId = o.id;
                    c.type = CalendarToFollow.CalendarType.OFFICE365_CALENDAR;
                    c.accountName = o.owner.address;
                    CalendarToFollow.insert(getContentResolver(), c);
                }
            }
        }
    }

    /**
     * Ricreo tutti gli allarmi presenti nella tabella Garvidex
     */
    private void rescheduleAlarms() {
        final CalendarEvent2 nextCalendarEvent = CalendarEvent2.findFirst(context.getContentResolver());     //Ottiene il prossimo evento
        //Ricreo l'allarme per quello che verrà
        if (nextCalendarEvent != null && (!ServiceEventsHandler.isServiceRunning(context) || DeviceControl.isRingerNormal(context))) {
            try {
                nextCalendarEvent.reschedule(this, true);
            } catch (Exception e) {
                AppLogger.logError(this, "ServiceCalendarEventsHandler", "updateAlarms()", e, true);
                // On failure the event is disabled. One not yet finished is deactivated; one
                // already finished is marked alarm-enabled and not pending. The method then
                // returns without restarting inactive events.
                nextCalendarEvent.disable(this, false);
                //se l'evento non è già concluso lo disattivo
                if (!nextCalendarEvent.isFinished()) {
                    nextCalendarEvent.deactivate(context, false);
                } else //se è già concluso lo setto come abilitato
                {
                    nextCalendarEvent.updateEnabled(getContentResolver(), true);
                    nextCalendarEvent.setPending(false);
                }
                return;
            }
            if (!ServiceEventsHandler.isServiceRunning(context)) {
                ServiceEventsHandler.startEventsService(context);
            }

            // The existing alarms are cancelled now, and a separate Timer thread re-enables the
            // event 4000 ms (4 s) later. scheduleEvent below runs at once, so the timer can fire
            // after onHandleWork has returned.
            nextCalendarEvent.cancel(context);
            //re-enables the event after a delay
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    nextCalendarEvent.enable(context, true);
                    timer.cancel();
                }
            }, 4000);
            AlarmScheduler.schedule(context, EventTrigger.TriggerType.CALENDAR_EVENT, nextCalendarEvent);
        }
        //Riabilito eventuali eventi disabilitati al sync
        for (CalendarEvent2 e : CalendarEvent2.queryAll(context, false)) {
            if (!e.isActive()) {
                e.start(context);
            }
        }
    }

    /**
     * Update the internal event table of the data related to the event with the Google Calendar ID
     */
    private boolean updateInternalEvent(CalendarEvent2 eventoCalendario) throws Exception {

        EventLocation coordinate;
        String[] projection = CalendarEvent.EVENT_PROJECTION;
        String selection = Events._ID + "=" + eventoCalendario.eventId;

        Cursor cur = context.getContentResolver().query(
                Events.CONTENT_URI, projection, selection, null, null);

        if (cur == null) return false;

        if (cur.moveToFirst()) {
            CalendarEvent googleEvent = new CalendarEvent(cur);
            cur.close();
            //Update the internal event
            eventoCalendario.calendarId = String.valueOf(googleEvent.calendarId);
            eventoCalendario.setTitle(googleEvent.title);
            // UNTIL values in both rules are moved to the next midnight by convertRecurrenceUntil,
            // and a rule that fails to parse becomes null.
            eventoCalendario.recurrenceRule = convertRecurrenceUntil(googleEvent.recurrenceRule);
            eventoCalendario.duration = googleEvent.duration;
            eventoCalendario.rawDtStart = googleEvent.dtStart;
            eventoCalendario.rawDtEnd = googleEvent.dtEnd;
            eventoCalendario.rawLastDate = googleEvent.lastDate;
            eventoCalendario.allDay = googleEvent.allDay;
            eventoCalendario.deleted = googleEvent.deleted;
            eventoCalendario.eventTimezone = googleEvent.eventTimezone;
            eventoCalendario.exceptionRule = convertRecurrenceUntil(googleEvent.exceptionRule);
            eventoCalendario.exceptionDate = googleEvent.exceptionDate;
            eventoCalendario.recurrenceDate = googleEvent.recurrenceDate;
            eventoCalendario.setLocation(googleEvent.eventLocation);

            //getting the name of the account associated with the event
            String selection2 = CalendarContract.Calendars._ID + "=" + eventoCalendario.calendarId;

            Cursor cur2 = getContentResolver().query(
                    CalendarContract.Calendars.CONTENT_URI,
                    // projection array
                    new String[]{CalendarContract.Calendars.ACCOUNT_NAME},
                    // select clause without any column names
                    selection2,
                    //selectionArgs
                    null, null);

            if (cur2 != null) {
                if (cur2.getCount() > 0) {
                    cur2.moveToFirst();
                    try {
                        eventoCalendario.accountName = cur2.getString(0);
                    } catch (NullPointerException e) {
                    }
                }
                cur2.close();
            }

            //geocodes the location only if the location field has text
            if (eventoCalendario.getLocation() != null && !eventoCalendario.getLocation().isEmpty())
                coordinate = EventLocation.geocode(context, googleEvent.eventLocation);
            else coordinate = null;
            if (coordinate != null) {
                CalendarEventLocation prevPlace = null;
                // A dbId of -1 means no place row is linked.
                if (eventoCalendario.getDbId() != -1)
                    prevPlace = CalendarEventLocation.findById(getContentResolver(), eventoCalendario.getDbId());
                //if there is already a place associated with the event, modifies it
                if (prevPlace != null) {
                    prevPlace.latitude = coordinate.getLatitude();
                    prevPlace.longitude = coordinate.getLongitude();
                    prevPlace.radius = coordinate.getRadius();
                    prevPlace.address = googleEvent.eventLocation;
                    //Aggiorno la posizione
                    CalendarEventLocation.update(context.getContentResolver(), prevPlace);
                } else {
                    //creates a new place
                    CalendarEventLocation newPlace = new CalendarEventLocation();
                    newPlace.latitude = coordinate.getLatitude();
                    newPlace.longitude = coordinate.getLongitude();
                    newPlace.radius = coordinate.getRadius();
                    newPlace.address = googleEvent.eventLocation;
                    newPlace.calendarEventId = eventoCalendario.getId();
                    try {
                        CalendarEventLocation.insert(getContentResolver(), newPlace);
                        eventoCalendario.setDbId(newPlace.id);
                    } catch (SQLiteConstraintException e) {
                        // Rethrown as InsertNewPlaceException; syncEvents catches it and deletes
                        // the internal event.
                        throw new InsertNewPlaceException("updateCalInternoFromGoogleEvent -> add new place -> error message: " + e.getMessage());
                    }
                    eventoCalendario.place = newPlace;
                }
            } else if ((googleEvent.eventLocation == null || googleEvent.eventLocation.isEmpty()) && eventoCalendario.getDbId() != -1) {
                CalendarEventLocation.delete(getContentResolver(), eventoCalendario.getDbId());
                eventoCalendario.setDbId(-1);
                eventoCalendario.setLocation(null);
            } //google event has no related location, but there is one associated with this internal event! Remove

            //the event has at least the end date (dtend)
            if (googleEvent.dtEnd != 0) {
                if (googleEvent.allDay) {
                    eventoCalendario.dtStart = AppUtils.fromAllDayMillis(googleEvent.dtStart);
                    eventoCalendario.dtEnd = AppUtils.fromAllDayMillis(googleEvent.dtEnd);
                    if (googleEvent.lastDate != 0) //allday, last date present
                        eventoCalendario.lastDate = AppUtils.fromAllDayMillis(googleEvent.lastDate);
                    else eventoCalendario.lastDate = eventoCalendario.dtEnd;
                } else {
                    eventoCalendario.dtStart = googleEvent.dtStart;
                    eventoCalendario.dtEnd = googleEvent.dtEnd;
                    if (googleEvent.lastDate != 0) //last date present
                        eventoCalendario.lastDate = googleEvent.lastDate;
                    else eventoCalendario.lastDate = eventoCalendario.dtEnd;
                }
            } else {
                //NO end date
                if (googleEvent.allDay) {
                    if (googleEvent.lastDate != 0) //allday, last date present
                        eventoCalendario.lastDate = AppUtils.fromAllDayMillis(googleEvent.lastDate);
                    else eventoCalendario.lastDate = 0;
                } else {
                    if (googleEvent.lastDate != 0) //last date present
                        eventoCalendario.lastDate = googleEvent.lastDate;
                    else {
                        if (CalendarEvent2.isRecurring(this, googleEvent.recurrenceRule)) {
                            long dtStart = CalendarEvent2.resolveStart(eventoCalendario, true, false);
                            eventoCalendario.lastDate = CalendarEvent2.computeEnd(googleEvent.duration, dtStart);
                        } else eventoCalendario.lastDate = 0;
                    }
                }

                long actualStart = CalendarEvent2.resolveStart(eventoCalendario, false, false);
                // A start or end of 0 means it could not be resolved; the event is not updated and
                // false is returned.
                if (actualStart == 0) {
                    AppLogger.logInfo(context, "ServiceCalendarEventsHandler", "updateCalInternoFromGoogleEvent() -> Error: -> dtStart == 0");
                    return false;
                }
                eventoCalendario.dtStart = actualStart;

                long actualEnd = CalendarEvent2.computeEnd(eventoCalendario.duration, actualStart);
                if (actualEnd == 0) {
                    AppLogger.logInfo(context, "ServiceCalendarEventsHandler", "updateCalInternoFromGoogleEvent() -> Error: -> dtEnd == 0");
                    return false;
                }
                eventoCalendario.dtEnd = actualEnd;
            }

            //availability: 0 busy, 1 free, 2 tentative
            eventoCalendario.free = googleEvent.availability == Events.AVAILABILITY_BUSY;

            //update the calendar
            CalendarEvent2.updateInternal(context.getContentResolver(), eventoCalendario);

        }
        cur.close();
        return true;
    }

    private void deactivateWhiteList(long eventId) {
        //disables the white list
        AppLogger.logInfo(context, "ServiceCalendarEventsHandler", "updateTbWhiteList-> " + eventId);
        // Matches white list rows by the internal event id written as a quoted string. Those rows
        // are renamed to "tutti" and switched off rather than deleted.
        String where = "_idEventoCalendario" + "='" + eventId + "'";
        ContentValues cv = new ContentValues();
        cv.put("_idEventoCalendario", "tutti");//changes the new name
        cv.put("attivato", 0);//deactivates the entries
        context.getContentResolver().update(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, cv, where, null);
    }

    /**
     * Synchronizes the internal calendar with the system calendar
     */
    private void syncEvents() {
        AppLogger.logInfo(context, "ServiceCalendarEventsHandler", "Avvia sincronizzazione tabelle calendario");

        // Runs first because it also obtains accessToken. Without a token,
        // checkMicrosoftEventStatus returns ERROR and getEligibleMicrosoftEvents returns null, so
        // Microsoft events are neither updated nor deleted.
        syncMicrosoftCalendars();
        // The returned cursor stays open until queryEventRows has read it and is closed further
        // down. It is null when the calendar lookup failed.
        Cursor cursorCalendar = syncAndroidCalendars();     //cursor over the followed device calendars

        List<CalendarEvent2> eventoCalendariolist;
        List<CalendarEvent2> eventoOffice365list;

        //Synchronize events in the internal events table (application) with the system ones (Google)
        eventoCalendariolist = CalendarEvent2.findGoogleEvents(this);
        for (CalendarEvent2 e : eventoCalendariolist) {
            //check the validity of the internal events
            if (isGoogleEventValid(e)) {
                //add the place for the calendar event if it is listed
                if (ServiceLocationHandler.isEventLocationListed(e)) {
                    ServiceLocationHandler.addCalendarEventLocation(this, e);
                }
                try {
                    //update the event
                    if (updateInternalEvent(e)) {
                        e.removeTrigger(context);
                        //if it is eligible, programs it
                        if (!e.isValid()) {
                            if (isEventEligible(context, e)) {
                                e.start(context);
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.logError(context, "ServiceCalendarEventsHandler", "Sync()", ex, true);
                    e.removeTrigger(context);
                    // Any failure while updating drops the internal event, including
                    // InsertNewPlaceException from a place insert. The insertion loop below
                    // recreates the event if the provider query still returns it.
                    CalendarEvent2.deleteById(context, e.getId());
                }

            }
        }

        //Synchronize events in the internal events table (application) with the system ones (Office365)
        eventoOffice365list = CalendarEvent2.findMicrosoftEvents(this);
        for (CalendarEvent2 e : eventoOffice365list) {
            //check the validity of the internal events
            switch (checkMicrosoftEventStatus(e)) {
                case DELETED: //the event is deleted
                    e.removeTrigger(context);
                    CalendarEvent2.deleteById(context, e.getId());
                    deactivateWhiteList(e.getId());
                    break;
                case EQUAL: //events are the same
                    //se l'evento non è già concluso ne aggiorno la data
                    if (!e.isFinished())
                        GraphClient.getInstance().updateEvent(accessToken, e.eventId, e.dtStart, e.eventTimezone);
                    break;
                case NOT_EQUAL: //the event has changed
                    //add the place for the calendar event if it is listed
                    if (ServiceLocationHandler.isEventLocationListed(e)) {
                        ServiceLocationHandler.addCalendarEventLocation(this, e);
                    }
                    try {
                        //update the event
                        CalendarEvent2.updateInternal(getContentResolver(), e);
                        e.removeTrigger(context);
                        if (!e.isValid() && !e.isFinished()) {
                            // When the server update fails, continue applies to the enclosing for
                            // loop, so start is skipped and the next event is processed.
                            if (!GraphClient.getInstance().updateEvent(accessToken, e.eventId, e.dtStart, e.eventTimezone))
                                continue;
                        }
                        e.start(context);
                    } catch (Exception ex) {
                        AppLogger.logError(context, "ServiceCalendarEventsHandler", "Sync()", ex, true);
                        CalendarEvent2.deleteById(context, e.getId());
                    }
                    break;
                case ERROR:
                    break;
            }
        }

        //adds the events of the calendars that we want to follow (Google) to the internal calendar
        ArrayList<CalendarEvent> googleEventlist = queryEventRows(context, cursorCalendar);
        //eliminates the missing events in the system table and in the internal table (if already present)
        if (googleEventlist != null) {
            for (CalendarEvent2 e : eventoCalendariolist) {
                CalendarEvent eventoGoogle = new CalendarEvent();
                // Only the id is set on this probe, so contains depends on CalendarEvent equality
                // comparing ids.
                eventoGoogle.id = Long.parseLong(e.eventId);
                if (!googleEventlist.contains(eventoGoogle)) {
                    e.removeTrigger(context);
                    //cancella l'evento dalla tabella calendario interno
                    CalendarEvent2.deleteById(context, e.getId());
                }
            }
        }

        //chiude cursore sulla tabella di calendari
        if (cursorCalendar != null) cursorCalendar.close();

        if (googleEventlist != null) {
            for (CalendarEvent googleEvent : googleEventlist) {
                long eventId = googleEvent.id;
                //se nella tabella degli eventi di garvidex non c'è, lo inserisco
                if (!CalendarEvent2.exists(context.getContentResolver(), String.valueOf(eventId))) {
                    CalendarEvent2 nuovoEventoCalendario = null;
                    try {
                        //Insert the new event from the Google event
                        nuovoEventoCalendario = insertInternalEvent(googleEvent);
                    } catch (Exception e) {
                        AppLogger.logError(context, "ServiceCalendarEventsHandler", "Sync()", e, true);
                    }

                    //Programma l'allarme, a meno che non sia richiesta la ricreazione di tutti gli allarmi
                    if (nuovoEventoCalendario == null || (nuovoEventoCalendario.getId() == -1)) {
                        AppLogger.logError(context, "ServiceCalendarEventsHandler", "Sync()",
                                new Exception("Insert new calendar event into internally calendar table: Fatal Error!! Info: newEventoCalendario is null? => " + (nuovoEventoCalendario == null) + ", newEventoCalendario.id == " + (nuovoEventoCalendario == null ? "null" : nuovoEventoCalendario.getId()) + ", " + (nuovoEventoCalendario == null ? "" : nuovoEventoCalendario.getDescription(this))), true);
                        continue;
                    }
                    // When all alarms are to be recreated, runSync calls rescheduleAll after this
                    // method, so starting each event here is skipped.
                    if (!recreateAlarmsRequested) {
                        nuovoEventoCalendario.start(context);
                        // Popup of the new phone event, from which the user may disable it
                        context.startActivity(new Intent(context, ActivityNewCalendarEvent.class)
                                .putExtra("title", googleEvent.title).putExtra("id", eventId)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            }
        }

        //adds the events of the calendars that we want to follow (Office365) to the internal calendar
        LinkedList<CalendarEvent2> office365EventList = getEligibleMicrosoftEvents(context);
        //eliminates the missing events in the system table and in the internal table (if already present)
        if (office365EventList != null) {
            for (CalendarEvent2 e : eventoOffice365list) {
                // The lookup compares stored events with ones freshly built from Graph data, so it
                // depends on CalendarEvent2 equality.
                if (!office365EventList.contains(e)) {
                    e.removeTrigger(context);
                    //cancella l'evento dalla tabella calendario interno
                    CalendarEvent2.deleteById(context, e.getId());
                }
            }
        }
        //aggiunge gli eventi al DB calendario interno
        if (office365EventList != null) {
            for (CalendarEvent2 e : office365EventList) {
                if (!CalendarEvent2.exists(context.getContentResolver(), e.eventId)) {
                    try {
                        CalendarEvent2.insert(context.getContentResolver(), e);
                    } catch (Exception ex) {
                        AppLogger.logError(context, "ServiceCalendarEventsHandler", "Sync()", ex, true);
                        // InsertNewPlaceException is the one insert failure that still goes on to
                        // the id check and start; any other failure skips the event.
                        if (!(ex instanceof InsertNewPlaceException)) {
                            continue;
                        }
                    }
                    if (e.getId() == -1) {
                        AppLogger.logError(context, "ServiceCalendarEventsHandler", "Sync()", new Exception("Insert new calendar event into internally calendar table: Fatal Error!! " +
                                "Info: newEventoCalendario is null? => " + ", newEventoCalendario.id == " + e.getId() + ", " + e.getDescription(this)), true);
                        continue;
                    }
                    if (!recreateAlarmsRequested) {
                        e.start(context);
                    }

                }
            }
        }

        AppLogger.logInfo(context, "ServiceCalendarEventsHandler", "fine sincronizzazione");

    }

    /**
     * Checks whether the internal event still matches a valid event of the system calendar provider.<br>
     * The event is valid if it exists, is not excluded from sync, belongs to a visible followed calendar,
     * is not deleted and is not over; true is returned only if its provider row also differs from the internal one ({@link #findChangedEventId}).<br>
     * An event failing those checks has its trigger removed, is deleted from the internal table and its white list entries are deactivated.
     */
    private boolean isGoogleEventValid(CalendarEvent2 event) {
        boolean isValid = false;
        Cursor cur = null;
        long now = System.currentTimeMillis();
        long systemId = -1;
        String rrule = null;
        long lastDate = 0;
        long dtStart = 0;
        boolean allDay = false;
        boolean excluded = false;
        boolean inFollowedCalendar = false;
        boolean deleted = false;
        //some devices block access to calendars returning a security error
        try {
            String[] projection = CalendarEvent.EVENT_PROJECTION;

            String selection = Events._ID + "=" + event.eventId;

            cur = context.getContentResolver().query(Events.CONTENT_URI, projection, selection, null, null);

        } catch (SecurityException e) //in this case the event is not valid
        {
            AppLogger.logInfo(context, "ServiceCalendarEventsHandler", "checkGoogleCalendarEventValidity() -> Errore: -> " + e.getMessage());
        }

        // A SecurityException above leaves cur null, so found is false and the event is treated as
        // invalid and deleted below.
        boolean found = cur != null && cur.moveToFirst();
        if (found) {
            // These indices follow the order of CalendarEvent.EVENT_PROJECTION; reordering that
            // projection changes what is read here.
            systemId = cur.getLong(0);
            deleted = (cur.getInt(7)) != 0;
            rrule = cur.getString(8);
            excluded = !CalendarEvent2.isAllowedForSync(context, event);
            lastDate = cur.getLong(6);
            dtStart = cur.getLong(2);
            allDay = (cur.getLong(4)) == 1;

            //checks that the event calendar is also among those to follow
            String selection2 = "_id_cal_da_seguire" + "=" + cur.getLong(5);

            Cursor cur2 = context.getContentResolver().query(
                    EventsContract.CALENDARS_TO_FOLLOW_URI,
                    null,
                    selection2,
                    null,
                    null);

            if (cur2 != null) {
                if (cur2.getCount() > 0) {
                    cur2.moveToFirst();
                    inFollowedCalendar = cur2.getInt(cur2.getColumnIndex("visibile")) == 1;
                } else {
                    inFollowedCalendar = false;
                }
                cur2.close();
            }

            //for all-day events the dates are converted before comparing them with the current time
            if (allDay) {
                if (lastDate > 0) lastDate = AppUtils.fromAllDayMillis(lastDate);
                if (dtStart > 0) dtStart = AppUtils.fromAllDayMillis(dtStart);
            }
        }

        //the event exists, is not excluded, belongs to a visible followed calendar, is not deleted
        //and is not over
        if (found && !excluded && inFollowedCalendar
                && !deleted && (!(lastDate > 0 && lastDate < now) && !(lastDate == 0 && rrule == null && dtStart < now))) {
            //check if the event coincides with that in the system table
            long changedId = findChangedEventId(systemId);
            if (changedId == -1) isValid = false;
            else isValid = true;
        } else {
            // Every failing check, including a missing provider row, removes the trigger, the
            // internal row and the white list activation for this event.
            event.removeTrigger(context);
            //delete the event from the internal calendar table
            CalendarEvent2.deleteById(context, event.getId());
            //also disables the white list
            deactivateWhiteList(event.getId());
            isValid = false;
        }
        if (cur != null) cur.close();
        return isValid;
    }

    /**
     * Checks whether the event is eligible for scheduling an alarm for it.
     * A finished event is always eligible, otherwise {@code CalendarEvent2.checkAvailable} decides.
     *
     * @param context the context to use for the operation
     * @param e       the calendar event to check
     */
    public static boolean isEventEligible(Context context, CalendarEvent2 e) {
        if (e.isFinished()) return true;
        return CalendarEvent2.checkAvailable(context, e);
    }

    /**
     * Builds one selection for CalendarContract.Events and returns, ordered by _ID, the rows that
     * pass it and CalendarEvent2.isAllowedForSync. A null calendar cursor (the calendar lookup
     * failed) or one with no rows yields null, which callers read as nothing to compare against.
     */
    private static ArrayList<CalendarEvent> queryEventRows(Context context, Cursor curCalSet) {

        ArrayList<CalendarEvent> eventList = new ArrayList<>();
        ArrayList<String> allowedKeywords;
        ArrayList<String> blackListKeywords;
        String[] project = CalendarEvent.EVENT_PROJECTION; //projection

        long now = System.currentTimeMillis();
        StringBuilder selection = new StringBuilder();

        if (curCalSet != null) {
            if (curCalSet.getCount() > 0) {
                //FILTER ONLY THE CALENDARS THAT WE WANT TO FOLLOW AND ALSO THE EVENTS YET TO COME
                curCalSet.moveToFirst();
                // The calendar ids come from the "_id_cal_da_seguire" column of the calendars
                // view, OR-ed together inside one pair of parentheses.
                selection.append("(").append(Events.CALENDAR_ID).append("=").append(curCalSet.getLong(curCalSet.getColumnIndex("_id_cal_da_seguire")));
                while (curCalSet.moveToNext()) {
                    selection.append(" OR ").append(Events.CALENDAR_ID).append("=").append(curCalSet.getLong(curCalSet.getColumnIndex("_id_cal_da_seguire")));
                }
                selection.append(")");


                //ADD WHITELIST FILTER
                if (AppPreferences.isWhiteListEnabled(context)) {
                    allowedKeywords = new ArrayList<>(Arrays.asList(AppPreferences.getWhiteListKeywords(context).split(" ")));
                    // Empty entries come from repeated spaces in the keyword text. Left in, one
                    // would add LIKE '%%', which matches every title.
                    allowedKeywords.removeAll(new ArrayList<>(Collections.singletonList("")));     //remove any empty string
                    if (allowedKeywords.size() > 0) {
                        //++ filtro su parole chiave gestito nel for
                        selection.append(" AND (");
                        selection.append(Events.TITLE);
                        selection.append(" LIKE ");
                        selection.append("'%");
                        // Keywords go straight into the SQL text, so each single quote is doubled
                        // to keep the string literal closed. SQLite LIKE ignores ASCII case, so
                        // lowercasing does not narrow the match for ASCII titles.
                        selection.append(allowedKeywords.get(0).toLowerCase(Locale.ENGLISH).replace("'", "''"));
                        selection.append("%'");

                        //Add to the selection the other keywords
                        for (String allowedKeyword : allowedKeywords) {
                            selection.append(" OR ");
                            selection.append(Events.TITLE);
                            selection.append(" LIKE ");
                            selection.append("'%");
                            selection.append(allowedKeyword.toLowerCase(Locale.ENGLISH).replace("'", "''"));
                            selection.append("%'");
                        }

                        selection.append(")");
                    } else {
                        //-- only busy events
                        selection.append(" AND (");
                        selection.append(Events.AVAILABILITY);
                        selection.append(" IS 0");
                        selection.append(")"); //whiteList end
                    }
                } else {
                    //-- only busy events
                    selection.append(" AND (");
                    selection.append(Events.AVAILABILITY);
                    selection.append(" IS 0");
                    selection.append(")"); //whiteList end
                }

                //--Does not consider removed events
                selection.append(" AND (");
                selection.append(Events.DELETED);
                selection.append(" IS NOT 1");

                //NO PASSED EVENTS
                if (!AppPreferences.isRecurrenceSkipped(context)) {
                    // Keeps three kinds of row: those whose lastDate is after now, recurring rows
                    // without lastDate, and one-off rows without lastDate whose dtend is after
                    // now. All-day rows are compared with now passed through
                    // AppUtils.toAllDayMillis. The final five closing parentheses close this
                    // clause and the DELETED clause opened above.
                    selection.append(" AND (((allDay=0 AND lastDate > ").append(now)
                            .append(") OR (allDay=1 AND lastDate > ").append(AppUtils.toAllDayMillis(now))
                            .append(")) OR (lastDate IS NULL AND rrule IS NOT NULL) OR (lastDate IS NULL AND rrule IS NULL AND ((allDay=0 AND dtend > ")
                            .append(now).append(") OR (allDay=1 AND dtend > ").append(AppUtils.toAllDayMillis(now))
                            .append(")))))");
                } else //only non all-day events
                {
                    // With recurrence skipping on, the same rules apply to non all-day rows only,
                    // and all-day rows never match.
                    selection.append(" AND (((allDay=0 AND lastDate > ").append(now)
                            .append(")) OR (lastDate IS NULL AND rrule IS NOT NULL AND  allDay=0) OR (lastDate IS NULL AND rrule IS NULL AND ((allDay=0 AND dtend > ")
                            .append(now).append(")))))");
                }

                //PERSONALIZED BLACKLIST FILTER
                if (AppPreferences.isBlackListEnabled(context)) {
                    blackListKeywords = new ArrayList<>(Arrays.asList(AppPreferences.getBlackListKeywords(context).split(" ")));
                    // As with the white list, an empty entry would add NOT LIKE '%%', which
                    // excludes every title.
                    blackListKeywords.removeAll(new ArrayList<>(Collections.singletonList("")));        //remove any empty string
                    if (blackListKeywords.size() > 0) {
                        // Black list words are AND-ed, so a title is kept only if it contains none
                        // of them.
                        selection.append(" AND (");
                        selection.append(Events.TITLE);
                        selection.append(" NOT LIKE ");
                        selection.append("'%");
                        selection.append(blackListKeywords.get(0).toLowerCase(Locale.ENGLISH).replace("'", "''"));
                        selection.append("%'");
                        for (String blackListKeyword : blackListKeywords) {
                            selection.append(" AND ");
                            selection.append(Events.TITLE);
                            selection.append(" NOT LIKE ");
                            selection.append("'%");
                            selection.append(blackListKeyword.toLowerCase(Locale.ENGLISH).replace("'", "''"));
                            selection.append("%'");
                        }
                        selection.append(")");
                    }
                }

                //Go make the query
                Cursor cur = context.getContentResolver().query(Events.CONTENT_URI,
                        project, selection.toString(),
                        null, Events._ID);

                if (cur != null) {
                    while (cur.moveToNext()) {
                        //se la sincronizzazione è abilitata per l'evento lo aggiungo alla lista
                        CalendarEvent2 dummyEvent = new CalendarEvent2();
                        dummyEvent.eventId = String.valueOf(cur.getLong(0));
                        // Only the event id is set on the probe object, so isAllowedForSync must
                        // decide from the id alone.
                        if (CalendarEvent2.isAllowedForSync(context, dummyEvent))
                            eventList.add(new CalendarEvent(cur));

                    }
                    cur.close();
                }
            } else //no followed calendars
                return null;
        } else //calendar lookup failed
            return null;
        return eventList;
    }

    /**
     * Decides whether a Graph event should be kept: not deleted, in a visible followed calendar,
     * passing the keyword lists and not yet over. An event outside the followed calendars also has
     * its stored row removed, but only when a stored trigger with a row id is found.
     */
    private boolean isEventToNotify(CalendarEvent2 e) {
        if (e.deleted)
            return false;

        // Check if it belongs to the monitored calendars
        CalendarToFollow calendar = CalendarToFollow.findByCalendarId(getContentResolver(), e.calendarId);
        if (calendar == null || (!calendar.visible)) {
            EventTrigger t = CalendarEvent2.findTrigger(getContentResolver(), e.eventId);
            if (t != null && t.getStartTime() != -1) { // If it does not belong, eliminate it
                e.removeTrigger(context);
                //delete the event from the internal calendar table
                CalendarEvent2.deleteById(context, e.getId());
                deactivateWhiteList(e.getId());
            }
            return false;
        }

        long now = System.currentTimeMillis();
        //filtro su parole chiave
        boolean validKeywords = false;
        ArrayList<String> allowedKeywords;
        ArrayList<String> blackListKeywords;

        if (AppPreferences.isWhiteListEnabled(this)) {   //Ottiene la lista di parole della whitelist
            allowedKeywords = new ArrayList<>(Arrays.asList(AppPreferences.getWhiteListKeywords(this).split(" ")));
            allowedKeywords.removeAll(Collections.singletonList(""));     //remove any empty string
            if (allowedKeywords.size() > 0) {
                for (int i = 0; i < allowedKeywords.size(); i++) {
                    for (String s : allowedKeywords) {
                        if ((e.getTitle().toLowerCase().contains(s.toLowerCase()))) validKeywords = true;
                    }
                }
            } else validKeywords = e.free;  //no keyword: only busy events, as in queryEventRows
        } else if (e.free) {      //there is no white-list
            validKeywords = true;
        }
        //pertinenza
        boolean relevantToTime = false;
        // Same time rules as the date clause in queryEventRows, applied to the raw values.
        if (!AppPreferences.isRecurrenceSkipped(this)) {

            //if the last date is greater than the now
            if ((!e.allDay && e.rawLastDate > now) || ((e.allDay && e.rawLastDate > AppUtils.toAllDayMillis(now)))//now date formatted as allday
                    || ((e.rawLastDate == 0) && (e.recurrenceRule != null)))    //or recurring without last date
            {
                relevantToTime = true;
            } else //OR (events are not recurrent, then consider the end date)
            {
                if (e.rawLastDate != 0) relevantToTime = false;
                else relevantToTime = (!e.allDay && e.rawDtEnd > now) || (e.allDay && e.rawDtEnd > AppUtils.toAllDayMillis(now));
            }
        } //only non all-day events are considered
        else {
            if ((!e.allDay && e.rawLastDate > now)
                    || (!e.allDay && e.rawLastDate == 0 && e.recurrenceRule != null)
                    || (!e.allDay && e.rawLastDate == 0 && e.recurrenceRule == null && e.rawDtEnd > now)) {
                relevantToTime = true;
            }
        }
        //filtro sulle parole chiave della blacklist personalizzata
        boolean passesBlackList = true;
        if (AppPreferences.isBlackListEnabled(this)) {          //Se l'opzione della blacklist è abilitata
            //Ottiene la lista di parole per la blacklist
            blackListKeywords = new ArrayList<>(Arrays.asList(AppPreferences.getBlackListKeywords(this).split(" ")));
            if (blackListKeywords.size() > 0) {
                for (int i = 0; i < blackListKeywords.size(); i++) {
                    for (String s : blackListKeywords) {
                        // As for the white list, case is ignored; empty words are skipped.
                        if (!s.isEmpty() && e.getTitle().toLowerCase().contains(s.toLowerCase())) {
                            passesBlackList = false;
                        }
                    }
                }
            }
        }

        return (validKeywords && relevantToTime && passesBlackList);
    }

    private EventStatus checkMicrosoftEventStatus(CalendarEvent2 e) {
        if (accessToken == null) return EventStatus.ERROR;
        Event oEvent = null;
        try {
            oEvent = GraphClient.getInstance().getEvent(accessToken, e.eventId);
        } catch (GraphServiceException gse) {
            // ErrorItemNotFound is the only Graph error read as a deletion; any other error keeps
            // the local event.
            if (gse.getServiceError().code.equalsIgnoreCase("ErrorItemNotFound")) {
                AppLogger.logInfo(context, "ServiceCalendarEventsHandler", "checkMicrosoftAccountEventValidity() -> Event not found on server! Local event deletion");
                return EventStatus.DELETED;
            } else {
                AppLogger.logError(context, "ServiceCalendarEventsHandler", "checkMicrosoftAccountEventValidity()", gse, true);
                return EventStatus.ERROR;
            }
        } catch (Exception ex) {
            AppLogger.logError(this, "ServiceCalendarEventsHandler", "checkMicrosoftAccountEventValidity()", ex, true);
            return EventStatus.ERROR;
        }

        try {
            CalendarToFollow oCal = CalendarToFollow.findByCalendarId(getContentResolver(), e.calendarId);
            Calendar calendar = new Calendar();
            oEvent.calendar = calendar;
            if (oCal != null) calendar.id = oCal.calendarId;
            calendar.owner = new EmailAddress();
            // A null oCal throws here and is reported as ERROR by the catch below.
            calendar.owner.name = oEvent.calendar.owner.name = oCal.name;
            calendar.owner.address = oEvent.calendar.owner.address = oCal.accountName;
        } catch (GraphServiceException gse) {
            AppLogger.logError(context, "ServiceCalendarEventsHandler", "checkMicrosoftAccountEventValidity()", gse, true);
            return EventStatus.ERROR;
        } catch (Exception ex) {
            AppLogger.logError(this, "ServiceCalendarEventsHandler", "checkMicrosoftAccountEventValidity()", ex, true);
            return EventStatus.ERROR;
        }

        if (oEvent.changeKey.contentEquals(e.changeKey))
            return EventStatus.EQUAL;
        else {
            // A changed event is refilled in place from the Graph data, so the caller's object
            // already carries the new values when NOT_EQUAL is returned.
            CalendarEvent2.fillFromGraph(this, oEvent, e);
            if (!isEventToNotify(e)) return EventStatus.DELETED;
            return EventStatus.NOT_EQUAL;
        }
    }

    /**
     * Moves the UNTIL date of the rule to the start of the following day, in UTC format.
     */
    private String convertRecurrenceUntil(String rrule) {
        ICalParser p;
        try {
            p = new ICalParser();
            p.parse(rrule);
        } catch (Exception ex) {
            return null;
        }
        // A rule without UNTIL, or with a 16-character UTC value, is returned unchanged.
        if (p.until == null) return rrule;
        if (p.until.length() == 16) return rrule;
        // A 15-character local date-time gets a Z so the second pattern can parse it. The Z is
        // only a literal in that pattern, so the value is read in the default time zone; it is
        // written back in UTC, as the Z says.
        int untilLength = p.until.length();
        if (p.until.length() == 15) p.until = p.until + "Z";
        SimpleDateFormat sdf;
        if (p.until.length() == 8)
            sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        else sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.getDefault());
        Date d;
        GregorianCalendar c;
        try {
            d = sdf.parse(p.until);
            c = new GregorianCalendar();
            c.setTime(d);

            c.set(GregorianCalendar.HOUR_OF_DAY, 0);
            c.set(GregorianCalendar.MINUTE, 0);
            c.set(GregorianCalendar.SECOND, 0);

            // Clearing the time and adding one day moves UNTIL to the start of the following day.
            c.add(GregorianCalendar.DATE, 1);

        } catch (ParseException pex) {
            return null;
        }
        if (untilLength == 15) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String until = sdf.format(c.getTime());

        StringBuilder sb = new StringBuilder(rrule);
        if (p.until.length() == 8) {
            // 6 is the length of "UNTIL=" and 8 of a date-only value. A date-only value is
            // replaced by the next date and T000000Z is inserted after it, so the result is in the
            // 16-character UTC form.
            sb.replace(rrule.indexOf("UNTIL=") + 6, rrule.indexOf("UNTIL=") + 6 + 8, until);
            sb.insert(rrule.indexOf("UNTIL=") + 6 + 8, "T000000Z");
        } else sb.replace(rrule.indexOf("UNTIL=") + 6, rrule.indexOf("UNTIL=") + 6 + untilLength, until);

        return sb.toString();
    }

    /**
     * Convenience method to enqueue work to this service
     *
     * @param context app's context
     * @param work    the {@code Intent} to enqueue
     */
    public static void enqueueSync(Context context, Intent work) {
        // The job id 1000 must stay the same for every enqueue of this service class, as
        // JobIntentService requires.
        JobIntentService.enqueueWork(context, ServiceCalendarEventsHandler.class, 1000, work);
    }

    private LinkedList<CalendarEvent2> getEligibleMicrosoftEvents(Context context) {
        // Returns null without a token, which tells syncEvents to skip Office 365 removal and
        // insertion.
        if (accessToken == null) return null;
        List<CalendarToFollow> oCalendarList = CalendarToFollow.queryByType(context.getContentResolver(), CalendarToFollow.CalendarType.OFFICE365_CALENDAR);      //list of selected office calendar
        LinkedList<CalendarEvent2> eventList = new LinkedList<>();
        for (CalendarToFollow c : oCalendarList) {
            IBaseCollectionPage oEvents;
            try {
                oEvents = GraphClient.getInstance().getCalendarEvents(accessToken, c.calendarId);
            } catch (ClientException ex) {
                AppLogger.logError(this, "ServiceCalendarEventsHandler", "getEligibleListMicrosoftAccountEvents()", ex, true);
                // A client error on one calendar ends the loop. Events gathered from earlier
                // calendars are returned, and later calendars are not queried.
                return eventList;
            }
            if (oEvents != null) {
                for (Event e : (List<Event>) oEvents.getCurrentPage()) {
                    try {
                        // The Graph event gets a calendar carrying the followed row's id, name and
                        // account before it is passed to fillFromGraph.
                        Calendar calendar = new Calendar();
                        e.calendar = calendar;
                        calendar.id = c.calendarId;
                        calendar.owner = new EmailAddress();
                        calendar.owner.name = e.calendar.owner.name = c.name;
                        calendar.owner.address = e.calendar.owner.address = c.accountName;
                    } catch (GraphServiceException gse) {
                        AppLogger.logError(this.context, "ServiceCalendarEventsHandler", "checkMicrosoftAccountEventValidity()", gse, true);
                        continue;
                    } catch (Exception ex) {
                        AppLogger.logError(this, "ServiceCalendarEventsHandler", "checkMicrosoftAccountEventValidity()", ex, true);
                        continue;
                    }
                    CalendarEvent2 ceRemote = new CalendarEvent2();
                    CalendarEvent2.fillFromGraph(context, e, ceRemote);
                    // isEventToNotify may also delete a stored event whose calendar is no longer
                    // followed.
                    if (isEventToNotify(ceRemote)) {
                        eventList.add(ceRemote);
                    }
                }
            }
        }
        return eventList;
    }

    private long findChangedEventId(Long id) {
        long changedId;

        String[] projection = new String[]{
                Events._ID,           // 0
                Events.CALENDAR_ID,   // 1
                Events.DTSTART,       // 2
                Events.DTEND,         // 3
                Events.LAST_DATE,     // 4
                Events.TITLE,         // 5
                Events.ALL_DAY,       // 6
                Events.RRULE,         // 7
                Events.DURATION,      // 8
                Events.EVENT_LOCATION // 9
        };

        String selection = Events._ID + "=" + id;

        Cursor curSistema = context.getContentResolver().query(
                Events.CONTENT_URI,
                projection,
                selection,
                null,
                null);

        String[] projInterno = new String[]{
                "_idEventoCalSistema",  // 0
                "_idCalendario",        // 1
                "dataInizio",           // 2
                "NULLIF(dataFine,0)",   // 3: 0 is stored where the provider has null
                "NULLIF(utlimaData,0)", // 4
                "nomeEvento",           // 5
                "tuttoIlGiorno",        // 6
                "rrule",                // 7
                "duration",             // 8
                "nomeLuogo"             // 9
        };

        String selectionInterno = "_idEventoCalSistema='" + id + "'";

        Cursor curInterno = context.getContentResolver().query(
                EventsContract.CALENDAR_EVENTS_URI,
                projInterno,
                selectionInterno,
                null,
                null);

        //Comparing the query results
        changedId = -1;
        // CursorJoiner walks two cursors sorted on the given key columns and compares their values
        // as strings. Each cursor here is filtered to one event id, so the sort order holds
        // trivially. All ten columns form the key, so identical rows come back as BOTH, and this
        // switch ignores BOTH.
        CursorJoiner joiner = new CursorJoiner(curSistema, projection, curInterno, projInterno);
        for (CursorJoiner.Result joinerResult : joiner) {
            switch (joinerResult) {
                // LEFT or RIGHT means at least one of the ten columns differs between the provider
                // row and the internal row, or one side has no row. The result is -1 when the rows
                // match or both are absent, and the provider id when they differ.
                case LEFT: // handle case where a row in cursor1 is unique
                case RIGHT: // handle case where a row in cursor2 is unique
                    if (curSistema != null) {
                        try {
                            // On a RIGHT result the provider cursor can sit past its last row. The
                            // read then throws and the value already held is kept.
                            changedId = curSistema.getLong(0);
                        } catch (IndexOutOfBoundsException thrown) // invalid cursor position -> keeps the previous value
                        {
                        }
                    }
                    break;
            }
        }
        if (curInterno != null) curInterno.close();
        if (curSistema != null) curSistema.close();

        return changedId;
    }

    /**
     * Builds and stores a new internal event from a provider row, using the same date rules as
     * updateInternalEvent. Throws when the start or end cannot be resolved.
     */
    private CalendarEvent2 insertInternalEvent(CalendarEvent googleEvent) throws Exception {
        CalendarEvent2 event = new CalendarEvent2();
        event.eventId = String.valueOf(googleEvent.id);
        event.calendarId = String.valueOf(googleEvent.calendarId);
        event.setTitle(googleEvent.title);
        event.recurrenceRule = convertRecurrenceUntil(googleEvent.recurrenceRule);
        event.duration = googleEvent.duration;
        event.rawDtStart = googleEvent.dtStart;
        event.rawDtEnd = googleEvent.dtEnd;
        event.rawLastDate = googleEvent.lastDate;
        event.allDay = googleEvent.allDay;
        event.deleted = googleEvent.deleted;
        event.eventTimezone = googleEvent.eventTimezone;
        event.exceptionRule = convertRecurrenceUntil(googleEvent.exceptionRule);
        event.exceptionDate = googleEvent.exceptionDate;
        event.recurrenceDate = googleEvent.recurrenceDate;

        //getting the name of the account associated with the event
        String selection2 = CalendarContract.Calendars._ID + "=" + event.calendarId;

        Cursor cur2 = getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                // projection array
                new String[]{CalendarContract.Calendars.ACCOUNT_NAME},
                //selection clause without any column names
                selection2,
                //selectionArgs
                null,
                null);

        if (cur2 != null) {
            if (cur2.getCount() > 0) {
                cur2.moveToFirst();
                try {
                    event.accountName = cur2.getString(0);
                } catch (NullPointerException e) {
                }
            }
            cur2.close();
        }

        //get place coordinates
        event.setLocation(googleEvent.eventLocation);
        EventLocation coordinate;
        try {
            if (event.getLocation() != null && !event.getLocation().isEmpty())
                coordinate = EventLocation.geocode(context, googleEvent.eventLocation);
            else coordinate = null;
            if (coordinate != null) {
                CalendarEventLocation nPlace = new CalendarEventLocation();
                nPlace.latitude = coordinate.getLatitude();
                nPlace.longitude = coordinate.getLongitude();
                nPlace.radius = coordinate.getRadius();
                nPlace.address = googleEvent.eventLocation;
                event.place = nPlace;
            }
        } catch (Exception e) {
            AppLogger.logError(context, "ServiceCalendarEventsHandler", "insertIntoCalInternoFromGoogleEvent() => Add new place error!!", e, true);

        }

        //the event has at least the end date (dtend)
        if (googleEvent.dtEnd != 0) {
            if (googleEvent.allDay) {
                event.dtStart = AppUtils.fromAllDayMillis(googleEvent.dtStart);
                event.dtEnd = AppUtils.fromAllDayMillis(googleEvent.dtEnd);
                if (googleEvent.lastDate != 0) //allday, last date present
                    event.lastDate = AppUtils.fromAllDayMillis(googleEvent.lastDate);
                else event.lastDate = event.dtEnd;
            } else {
                event.dtStart = googleEvent.dtStart;
                event.dtEnd = googleEvent.dtEnd;
                if (googleEvent.lastDate != 0) //last date present
                    event.lastDate = googleEvent.lastDate;
                else event.lastDate = event.dtEnd;
            }
        } else {
            //NO end date
            if (googleEvent.allDay) {
                if (googleEvent.lastDate != 0) //allday, last date present
                    event.lastDate = AppUtils.fromAllDayMillis(googleEvent.lastDate);
                else event.lastDate = 0;
            } else {
                if (googleEvent.lastDate != 0) //last date present
                    event.lastDate = googleEvent.lastDate;
                else {
                    if (CalendarEvent2.isRecurring(this, googleEvent.recurrenceRule)) {
                        long dtStart = CalendarEvent2.resolveStart(event, true, false);
                        event.lastDate = CalendarEvent2.computeEnd(googleEvent.duration, dtStart);
                    } else event.lastDate = 0;
                }
            }

            long actualStart = CalendarEvent2.resolveStart(event, false, false);
            if (actualStart == 0)
                throw new Exception("insertIntoCalInternoFromGoogleEvent() -> Error: -> dtStart == 0");
            event.dtStart = actualStart;

            long actualEnd = CalendarEvent2.computeEnd(googleEvent.duration, actualStart);
            if (actualEnd == 0)
                throw new Exception("insertIntoCalInternoFromGoogleEvent() -> Error: -> dtEnd == 0");
            event.dtEnd = actualEnd;
        }
        CalendarEvent2.insert(context.getContentResolver(), event);
        return event;
    }

    /**
     * Runs the synchronization and then notifies the registered {@link ServiceCalendarEventsHandler.SyncListener}s
     */
    @Override
    protected synchronized void onHandleWork(Intent workIntent) {
        try {
            // These strings must match the actions set by createRecreateAlarmsIntent and
            // createUpdateAlarmsIntent; a plain sync clears both requests.
            recreateAlarmsRequested = "RICREA_ALLARMI".equals(workIntent.getAction());
            updateAlarmsRequested = "UPDATE_ALARMS".equals(workIntent.getAction());
        } catch (NullPointerException e) {
            AppLogger.logError(getApplicationContext(), "ServiceCalendarEventsHandler", "onHandleWork()", e, true);
        }

        context = getApplicationContext();
        try {
            if (AppPreferences.isSyncEnabled(this)) {
                syncRunning = true;
                runSync();
                syncRunning = false;
            }
        } catch (Exception e) {
            AppLogger.logError(context, "ServiceCalendarEventsHandler", "onHandleWork error", e, true);
            syncRunning = false;
        }
        //notifies listeners that the synchronization is finished
        if (listeners != null && listeners.size() > 0) {
            for (SyncListener l : listeners) {
                l.onSyncFinished(context);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //remove all listeners
        listeners = null;
    }

    public boolean ensureAccessToken(Context context) throws MsalException, InterruptedException {
        // Once set, the token is reused for every later call on this instance.
        if (accessToken != null) return true;
        AuthManager auth = AuthManager.getInstance(context);
        IAuthenticationResult authResult = auth.acquireToken();
        // Returns false when no token could be acquired; MsalException and InterruptedException
        // propagate to the caller.
        if (authResult == null) return false;
        accessToken = authResult.getAccessToken();
        return true;
    }

}
