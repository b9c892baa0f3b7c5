/*
 * Handles alarm broadcasts for profiles, calendar events and quick start, under a wake lock of at
 * most one minute. An intent with no categories gets one from its action text before "@"; the
 * target is found from the data URI or from the action text after "@". Inside one synchronized
 * block a profile section, a calendar section and a quick-start section run in that order, the
 * first two each inside their own catch. The fields profile and calendarEvent carry the resolved
 * target from each section into its error handler.
 */
package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.CalendarEventLocation;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.service.ServiceLocationHandler;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.DeviceControl;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.WakeLockUtils;
import com.garvidex.garvidex.widget.WidgetRoundProvider;

import java.util.ArrayList;
import java.util.List;

public class BroadcastAlarmsHandler extends BroadcastReceiver {
    /**
     * Set by the calendar section; its catch block uses it to decide between deactivating the
     * event and storing it disabled.
     */
    private CalendarEvent2 calendarEvent;
    /**
     * Set by the profile section; its catch block deactivates it if recurring or deletes it
     * otherwise.
     */
    private ProfileEvent profile;

    /**
     * Used when a stop alarm finds no target: it stops the events service, turns Wi-Fi on and
     * restores the ringer mode. An Android7NotAllowedDNDException from the restore is ignored, so
     * the caller still goes on to throw its own error.
     */
    private void handleStopError(Context context)
    {
        ServiceEventsHandler.stopEventsService(context);
        DeviceControl.setWifiEnabled(context, true);
        try {
            DeviceControl.restoreRingerMode(context);
        } catch (Android7NotAllowedDNDException e) {
        }
    }

    /**
     * The data URI takes precedence. Otherwise the id is the action text after the first "@":
     * "START_ALLARME_CALENDARIO@42" gives 42. With no "@", indexOf gives -1, the whole action is
     * parsed, the NumberFormatException is logged and null is returned.
     */
    private CalendarEvent2 retrieveCalendarEvent(Context context, Intent intent)
    {
        CalendarEvent2 calendarEvent = null;

        if (intent.getData() != null) {
            calendarEvent = CalendarEvent2.findById(context.getContentResolver(), CalendarEvent2.getIdFromUri(intent.getData()));
        } else if (intent.getAction() != null) {

            String eventIdString = null;
            try {
                eventIdString = intent.getAction().substring(intent.getAction().indexOf("@") + 1);
            } catch (Exception e) {
                AppLogger.logError(context, "BroadcastAlarmsHandler", "retrieveEventoCalendario()", e, true);
            }
            if (eventIdString != null) {
                try {
                    calendarEvent = CalendarEvent2.findById(context.getContentResolver(), Long.parseLong(eventIdString));
                } catch (NumberFormatException e) {
                    AppLogger.logError(context, "BroadcastAlarmsHandler", "retrieveEventoCalendario()", e, true);
                }
            }
        }
        return calendarEvent;
    }

    /**
     * Same lookup as for calendar events, but the data URI goes to ProfileEvent.getByUri. A
     * NumberFormatException from the id is not caught here; it reaches the profile section's catch
     * in onReceive.
     */
    private ProfileEvent retrieveProfile(Context context, Intent intent) {
        ProfileEvent profile = null;

        if (intent.getData() != null) {
            profile = ProfileEvent.getByUri(context.getContentResolver(), intent.getData());
        } else if (intent.getAction() != null) {

            String profileIdString = null;
            try {
                profileIdString = intent.getAction().substring(intent.getAction().indexOf("@") + 1);
            } catch (Exception e) {
                AppLogger.logError(context, "BroadcastAlarmsHandler", "retrieveProfilo()", e, true);
            }
            if (profileIdString != null) {
                profile = ProfileEvent.findById(context.getContentResolver(), Long.parseLong(profileIdString));
            }
        }
        return profile;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logInfo(context, "BroadcastAlarmsHandler", "onReceive()");

        // The 60 s timeout ends the wake lock in any case; each early return below releases it
        // explicitly.
        PowerManager.WakeLock wakeLock = WakeLockUtils.newWakeLock(context);
        wakeLock.acquire(60 * 1000L /*1 minute*/);

        // An action-only intent takes its category from the action prefix:
        // "STOP_ALLARME_PROFILO@7" gets category "STOP_ALLARME_PROFILO". With neither categories
        // nor action the intent cannot be routed, so profile alarms are resynced and calendar
        // alarms recreated instead.
        if (intent.getCategories() == null) {
            if (intent.getAction() == null) {
                AppLogger.logError(context, "BroadcastAlarmsHandler", "gestioneOnReceive() - > Error: -> Empty Intent!!!", null, true);

                // Try to sync somethings
                ProfileEvent.resyncAlarms(context);
                ServiceCalendarEventsHandler.enqueueSync(context, ServiceCalendarEventsHandler.createRecreateAlarmsIntent(context));
                wakeLock.release();
                return;
            } else {
                intent.addCategory(intent.getAction().substring(0, intent.getAction().indexOf("@")));
            }

        }

        // Locking this receiver instance keeps the two shared fields from being changed by another
        // onReceive on the same instance while one is handled.
        synchronized (this) {
            try {
                // Start and next alarms share one path. When no profile can be resolved, every
                // enabled current profile from the database is handled; otherwise only the
                // resolved one.
                if ((intent.getCategories().contains("START_ALLARME_PROFILO")
                        || intent.getCategories().contains("NEXT_ALLARME_PROFILO"))) {
                    profile = retrieveProfile(context, intent);

                    List<EventTrigger> alarmsSet = new ArrayList<>();
                    int maxCount = 0;

                    if (profile == null) {
                        alarmsSet = ProfileEvent.getEnabledCurrent(context, true);
                        maxCount = alarmsSet.size();

                        AppLogger.logInfo(context, "BroadcastAlarmsHandler", "Profile null, retrieve profiles from db, enabled and current => list size => "+maxCount);
                    } else {
                        alarmsSet.add(profile);
                        maxCount = 1;
                    }

                    // With nothing to handle, alarms are resynced and the method returns, so the
                    // calendar and quick-start sections do not run for this broadcast.
                    if(profile == null && maxCount == 0) {
                        AppLogger.logError(context, "BroadcastAlarmsHandler", "onReceive Start Profile error: mProfilo == null", null, true);
                        ProfileEvent.resyncAlarms(context);
                        wakeLock.release();
                        return;
                    }

                    // A failing entry is deactivated if it recurs, otherwise deleted.
                    // The loop then moves on to the next entry.
                    for (int i = 0; i<maxCount; i++) {
                        try {
                            // An entry that is not pending, or for which stop(context, true)
                            // returns true, is treated as failing; the second case also shows the
                            // alarms error notification. A failure in validateDtEnd takes the same
                            // catch.
                            if (!alarmsSet.get(i).isPending()) {
                                throw new Exception("profilo disattivato!!! => set next alarm!!");
                            }

                            if(alarmsSet.get(i).stop(context, true))
                            {
                                NotificationHelper.showAlarmsErrorNotification(context);
                                throw new Exception("profilo non corrente!!! => set next alarm!!");
                            }

                            alarmsSet.get(i).validateDtEnd(context);
                        } catch (Exception e) {
                            AppLogger.logError(context, "BroadcastAlarmsHandler", "Start/Next Profile error: ", e, true);
                            if (alarmsSet.get(i).isRecurring()) {
                                alarmsSet.get(i).deactivate(context, false);
                            } else {
                                alarmsSet.get(i).delete(context);
                            }

                            continue;
                        }

                        // An entry with a saved place waits for location: it is stored as not
                        // disabled, marked inactive, and tracking starts with the place read from
                        // the database. Without a place, handleProfileEvent applies it, and the
                        // events service starts only when that returns true.
                        if (alarmsSet.get(i).isSaved()) {
                            AppLogger.logInfo(context, "BroadcastAlarmsHandler", "Profile with place!!!");

                            ((ProfileEvent) alarmsSet.get(i)).saveDisabledState(context.getContentResolver(), false);
                            alarmsSet.get(i).setActive(false);

                            ServiceLocationHandler.startLocationTracking(context, EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER, alarmsSet.get(i).getStartTime(), alarmsSet.get(i).loadPlace(context.getContentResolver()));
                        } else {
                            AppLogger.logInfo(context, "BroadcastAlarmsHandler", "Profile without place!!!");

                            if (ServiceEventsHandler.handleProfileEvent(context, true, (ProfileEvent) alarmsSet.get(i), true, true)) {
                                ServiceEventsHandler.startEventsServiceForAction(context, "com.garvidex.garvidex.intent.action.start.from.profile.event", alarmsSet.get(i));
                            }

                        }
                    }
                } else if (intent.getCategories().contains("STOP_ALLARME_PROFILO")) {

                    // Falls back to the active profile. If there is still none, handleStopError
                    // runs and the throw goes to the catch below, where the null profile means
                    // nothing more is changed.
                    profile = retrieveProfile(context, intent);

                    if(profile == null) {
                        profile = ProfileEvent.getActiveProfile(context.getContentResolver());
                    }

                    if (profile == null) {
                        handleStopError(context);
                        throw new Exception("onReceive Stop Profile error: mProfilo == null");
                    }

                    if (ServiceEventsHandler.handleProfileEvent(context, false, profile, true, true)) {
                        ServiceEventsHandler.stopEventsService(context);
                    }

                    if (profile.isSaved()) {
                        ServiceLocationHandler.stopLocationTracking(context, profile);
                    }

                    // The profile is deactivated only after the events service and location
                    // tracking have been handled.
                    profile.deactivate(context, false);
                }

            } catch (Exception e) {
                // Covers only the last resolved profile. Entries taken from the database list
                // leave this field null and are cleaned up by the loop's own catch.
                AppLogger.logError(context, "BroadcastAlarmsHandler", "onReceive profil generic Exception", e, true);

                if (profile != null) {
                    if (profile.isRecurring()) {
                        profile.deactivate(context, false);
                    } else {
                        profile.delete(context);
                    }
                }
            }

            // Runs after the profile section on the same intent, even if that section failed.
            try {
                if ((intent.getCategories().contains("START_ALLARME_CALENDARIO")
                        || intent.getCategories().contains("NEXT_ALLARME_CALENDARIO"))) {

                    calendarEvent = retrieveCalendarEvent(context, intent);

                    // With no event the calendar alarms are recreated and the method returns,
                    // skipping the quick-start section.
                    if(calendarEvent == null) {
                        AppLogger.logError(context, "BroadcastAlarmsHandler", "onReceive => Start calendar evet error: mEventoCalendario == null", null, true);

                        // Try to sync somethings
                        ServiceCalendarEventsHandler.enqueueSync(context, ServiceCalendarEventsHandler.createRecreateAlarmsIntent(context));
                        wakeLock.release();
                        return;
                    }

                    // An event absent from the instances table is removed from storage and
                    // handling stops.
                    if (!CalendarEvent2.isInInstances(context, calendarEvent))
                    {
                        AppLogger.logInfo(context, "BroadcastAlarmsHandler", "Start/Next calendar event info: " +
                                "current calendar event id, is not present on instances table!!! => return und delete current calendar event record and relative alarms!!!!");

                        // Event not present on instances table!!! => remove from event table
                        CalendarEvent2.deleteById(context, calendarEvent.getStartTime());
                        wakeLock.release();
                        return;
                    }

                    // A recurring event whose current instance is missing is deactivated with true
                    // and handling stops.
                    if (calendarEvent.isRecurring() && !CalendarEvent2.hasInstance(context, calendarEvent)) {
                        AppLogger.logInfo(context, "BroadcastAlarmsHandler", "Start/Next calendar event info: instance is not present on the instances table => set next alarm!!!");
                        calendarEvent.deactivate(context, true);
                        wakeLock.release();
                        return;
                    }

                    // Same failure test as for profiles. On failure a non-persistent event is
                    // deactivated, while a persistent one is stored disabled and marked inactive,
                    // then the method returns.
                    try {
                        if(calendarEvent.stop(context, true))
                        {
                            NotificationHelper.showAlarmsErrorNotification(context);
                            throw new Exception("System time: "+DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)+". Evento calendario non corrente!!! => set next alarm!! Evento: "+calendarEvent.getDescription(context));
                        }

                        calendarEvent.validateDtEnd(context);
                    } catch (Exception e) {
                        AppLogger.logError(context, "BroadcastAlarmsHandler", "Start/Next calendar event error: ", e, true);

                        if (!calendarEvent.isPersistent())
                        {
                            calendarEvent.deactivate(context, false);
                        } else {
                            calendarEvent.storeDisabled(context, true);
                            calendarEvent.setActive(false);
                        }

                        wakeLock.release();
                        return;
                    }

                    // An event with a place starts location tracking with the location found by
                    // its database id; otherwise handleCalendarEvent applies it, and the service
                    // starts only when that returns true.
                    if (calendarEvent.hasPlace(context)) {
                        AppLogger.logInfo(context, "BroadcastAlarmsHandler", "Calendar event has place");

                        calendarEvent.storeDisabled(context, false);
                        calendarEvent.setActive(false);

                        ServiceLocationHandler.startLocationTracking(context, EventTrigger.TriggerType.CALENDAR_EVENT, calendarEvent.getStartTime(), CalendarEventLocation.findById(context.getContentResolver(), calendarEvent.getDbId()));
                    } else if (ServiceEventsHandler.handleCalendarEvent(context, calendarEvent, true, true)) {
                        ServiceEventsHandler.startEventsServiceForAction(context, "com.garvidex.garvidex.intent.action.start.from.calendar.event", calendarEvent);
                    }
                } else if (intent.getCategories().contains("STOP_ALLARME_CALENDARIO")) {
                    // Falls back to the active event; with none, handleStopError runs and the
                    // exception goes to the catch below.
                    calendarEvent = retrieveCalendarEvent(context, intent);
                    if (calendarEvent == null) {
                        calendarEvent = CalendarEvent2.getActiveEvent(context.getContentResolver());
                    }

                    if (calendarEvent == null) {
                        handleStopError(context);
                        throw new Exception("onReceive => Stop calendar evet error: mEventoCalendario == null");
                    }

                    if (ServiceEventsHandler.handleCalendarEvent(context, calendarEvent, false, true)) {
                        ServiceEventsHandler.stopEventsService(context);
                    }

                    if (ServiceLocationHandler.isEventLocationListed(calendarEvent)) {
                        ServiceLocationHandler.stopLocationTracking(context, calendarEvent);
                    }

                    // Persistent events are left as they are after stopping.
                    if (!calendarEvent.isPersistent()) {
                        calendarEvent.deactivate(context, false);
                    }
                }

            } catch (Exception e) {
                // Same split as the start path: non-persistent events are deactivated, persistent
                // ones stored disabled and marked inactive.
                AppLogger.logError(context, "BroadcastAlarmsHandler", "onReceive calendar event generic Exception", e, true);

                if (calendarEvent != null) {
                    if (!calendarEvent.isPersistent()) {
                        calendarEvent.deactivate(context, false);
                    } else {
                        calendarEvent.storeDisabled(context, true);
                        calendarEvent.setActive(false);
                    }
                }
            }

            // The duration comes from the "durata" extra, 0 when absent. On
            // Android7NotAllowedDNDException only a log entry is written, so the service is not
            // started and the widget is not updated.
            if (intent.getCategories().contains("CATEGORY_START_AVVIO_RAPIDO")) {
                try {
                    int durata = intent.getIntExtra("durata", 0);
                    long instanceId = ServiceEventsHandler.toggleQuickStart(context, Boolean.TRUE, durata);

                    ServiceEventsHandler.startEventsServiceForAction(context, "com.garvidex.garvidex.intent.action.start.from.widget", null);

                    // -100 means no round widget instance exists
                    if (instanceId != -100L) {
                        WidgetRoundProvider.requestSetStatus(context, instanceId, durata);
                    }

                } catch (Android7NotAllowedDNDException e) {
                    AppLogger.logInfo(context, "BroadcastAlarmsHandler", "Quick start: start error: " + e.getMessage());
                }

            } else if (intent.getCategories().contains("CATEGORY_STOP_AVVIO_RAPIDO")) {
                // The finally block stops the events service and updates the alarms even when
                // toggling off fails; the widget is reset afterwards.
                AppLogger.logInfo(context, "BroadcastAlarmsHandler", "Quick start: stopped!!!");
                try {
                    ServiceEventsHandler.toggleQuickStart(context, Boolean.FALSE, 0);
                } catch (Android7NotAllowedDNDException e) {
                    AppLogger.logInfo(context, "BroadcastAlarmsHandler", "Quick start: stop error: " + e.getMessage());
                } finally {
                    ServiceEventsHandler.stopEventsService(context);
                    AlarmScheduler.updateAlarms(context);
                }

                WidgetRoundProvider.requestReset(context);
            }

            // Release for the path that reaches the end of the handlers.
            wakeLock.release();
        }
    }
}
