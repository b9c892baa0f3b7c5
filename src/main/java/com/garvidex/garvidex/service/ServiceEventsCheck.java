/*
 * Reconciles the stored event triggers with the running events and location services. enqueue
 * queues work under JobIntentService job id 2, and onHandleWork runs checkEnabledEvents on a
 * background thread. checkEnabledEvents walks every EventTrigger; for an eligible event it picks a
 * branch from whether the events service runs, whether the ringer is normal, and the event's
 * running flag, then executes the event, restarts services or starts location tracking. After the
 * loop it stops the events service and restores the ringer when nothing runs and manual mode is
 * off, recomputes next runs for profile and calendar events, and calls the optional callback.
 * runEvent wraps execute and handles an invalid end date.
 */
package com.garvidex.garvidex.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.customException.DtEndNotValidException;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.DeviceControl;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Classe utilizzata per controllare gli eventi salvati nel database e riallineare
 * il loro stato con quello dei servizi.
 */
public class ServiceEventsCheck extends JobIntentService {

    public ServiceEventsCheck() {

    }

    /**
     * JobIntentService requires the same job id for every enqueue of the same class; this class
     * always uses 2.
     */
    public static void enqueue(Context context, Intent intent) {
        enqueueWork(context, ServiceEventsCheck.class, 2, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Queued work runs without a completion callback.
        checkEnabledEvents(null);
    }

    /**
     * Controlla tutti gli eventi di tipo calendario o interno e riallinea il loro stato
     * con quello dei servizi.
     */
    public void checkEnabledEvents(final ServiceEventsCheck.CheckCallback listener) {
        // A null list leads to the branch that only stops services when manual mode is off.
        List<EventTrigger> list = EventTrigger.getAll(this);

        if(list!=null)
        {
            for(final EventTrigger event : list)
            {
                // Calendar events must also be current per CalendarEvent2.isCurrent; profile
                // scheduler events only need to be enabled and not paused. Events of other types,
                // or failing these tests, go to the paused or deactivate branches.
                if( (event.getType() == EventTrigger.TriggerType.CALENDAR_EVENT &&
                        !event.isDisabled() &&
                        !event.isPaused() &&
                        CalendarEvent2.isCurrent(this, (CalendarEvent2) event)
                    ) || (event.getType() == EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER &&
                            !event.isDisabled() &&
                            !event.isPaused()
                        )
                ) {
                    // Let S be "events service running and ringer not normal". The else branch
                    // handles an event flagged running while S is false, meaning the service is
                    // down or the ringer is normal.
                    if((ServiceEventsHandler.isServiceRunning(this) && !DeviceControl.isRingerNormal(this)) || !event.isRunning()) {
                        // Reached when S is true or the event is not running; this test passes
                        // only when S is true, so its else covers a not-running event while S is
                        // false.
                        if((ServiceEventsHandler.isServiceRunning(this) && !DeviceControl.isRingerNormal(this)) || event.isRunning()) {
                            // S being true implies the service is running, so when this test fails
                            // the else-if below always holds.
                            if(ServiceEventsHandler.isServiceRunning(this) && event.isRunning()) {
                                AppLogger.logInfo(this, "ServiceEventsCheck", "checkEnabledEvents() => ID: " + event.getId() + " isAttivato: " + event.isActive() + " isEseguito: " + event.isRunning() + " hasPlace: " + event.isSaved() + " => Evento ESEGUITO, servizio UP!!");
                                runEvent(event);
                                if (event.isSaved()) {
                                    boolean hasPlace = ServiceLocationHandler.isEventLocationListed(event); //Ritorna vero se il servizio e' eseguito E la lista dei place contiene il place dell'evento in questione
                                    // The condition reduces to: the location service is down, or
                                    // the event's place is not listed.
                                    if ((!ServiceLocationHandler.isServiceRunning(this)) ||
                                            (ServiceLocationHandler.isServiceRunning(this) && !hasPlace)
                                            ) {
                                        ServiceLocationHandler.startLocationTracking(this, event.getType(), event.getId(), event.loadPlace(getContentResolver()));
                                    }
                                }
                            } else if(ServiceEventsHandler.isServiceRunning(this) && event.isRunning()==false) {
                                // The handler reports the event as running while its stored flag
                                // is false, so the flag is set to true and the event is removed
                                // from the handler's list.
                                if( ServiceEventsHandler.isEventRunning(this, event) ) {
                                    AppLogger.logInfo(this, "ServiceEventsCheck", "Evento attivato, corrente ed in esecuzione, ma con flag eseguito == FALSE!!!! Reimposta il flag a TRUE!!!!");
                                    event.setRunning(this.getContentResolver(), true);
                                    ServiceEventsHandler.removeEvent(event);
                                }
                                AppLogger.logInfo(this, "ServiceEventsCheck", "checkEnabledEvents() => ID: " + event.getId() + " isAttivato: " + event.isActive() + " isEseguito: " + event.isRunning() + " hasPlace: " + event.isSaved() + " => Evento NON ESEGUITO, servizio UP!!");
                                if(event.isSaved()) {
                                    boolean hasPlace = ServiceLocationHandler.isEventLocationListed(event); //Ritorna vero se il servizio e' eseguito E la lista dei place contiene il place dell'evento in questione
                                    if ((!ServiceLocationHandler.isServiceRunning(this)) ||
                                            (ServiceLocationHandler.isServiceRunning(this) && !hasPlace)
                                            ) {
                                        ServiceLocationHandler.startLocationTracking(this, event.getType(), event.getId(), event.loadPlace(getContentResolver()));
                                    }
                                }
                                else if( !ServiceEventsHandler.isEventRunning(this, event) && !ServiceEventsHandler.isEventSuspended(event) ) {
                                    // An event without a saved place is added to the handler
                                    // unless it is already running or suspended there.
                                    ServiceEventsHandler.addEvent(event);
                                }

                                // Executed whether or not the event has a saved place.
                                runEvent(event);
                            }
                        } else {
                            AppLogger.logInfo(this, "ServiceEventsCheck", "checkEnabledEvents() => ID: " + event.getId() + " isAttivato: " + event.isActive() + " isEseguito: " + event.isRunning() + " hasPlace: " + event.isSaved() + " => Evento NON ESEGUITO, servizio DOWN!!");
                            if (event.isSaved()) {
                                boolean hasPlace = ServiceLocationHandler.isEventLocationListed(event);
                                // A && (!A || h) reduces to A && h: with the location service
                                // running and the place listed, the event is skipped entirely,
                                // including the alarm step at the end of the loop.
                                if (ServiceLocationHandler.isServiceRunning(this) && (!ServiceLocationHandler.isServiceRunning(this) || hasPlace)) {
                                    continue;
                                }
                                // Here hasPlace can be true only when the location service is not
                                // running.
                                if (hasPlace) {
                                    ServiceLocationHandler.stopLocationTracking(this, event);
                                }
                            }
                            // All triggers are stopped first, then this event is activated and its
                            // next run computed.
                            EventTrigger.stopAll(this);
                            event.activate(this);
                            event.computeNextRun(this);
                        }
                    } else {
                        AppLogger.logInfo(this, "ServiceEventsCheck", "checkEnabledEvents() => ID: " + event.getId() + " isAttivato: " + event.isActive() + " isEseguito: " + event.isRunning() + " hasPlace: " + event.isSaved() + " => Evento ESEGUITO, servizio DOWN!!");
                        // On failure, the rest of this event's handling, including the alarm step,
                        // is skipped.
                        if (!runEvent(event)) {
                            continue;
                        }
                        AppLogger.logInfo(this, "ServiceEventsCheck", "Evento attivato e corrente ma servizio non in esecuzione o modalita audio normale(RINGER_MODE_NORMAL)!!");
                        AppLogger.logInfo(this, "ServiceEventsCheck", "Riabilita servizi ...");
                        event.enableServices(this);
                        if (!event.isSaved()) {
                            if (!ServiceEventsHandler.isServiceRunning(this)) {
                                AppLogger.logInfo(this, "ServiceEventsCheck", "Riavvio servizio in corso ...");
                                // The start action is chosen by event type: the calendar action
                                // for CALENDAR_EVENT, otherwise the profile action.
                                ServiceEventsHandler.startEventsServiceForAction(this, event.getType() == EventTrigger.TriggerType.CALENDAR_EVENT
                                        ? "com.garvidex.garvidex.intent.action.start.from.calendar.event"
                                        : "com.garvidex.garvidex.intent.action.start.from.profile.event", event);
                            }
                            AppLogger.logInfo(this, "ServiceEventsCheck", "Disabila servizi ...");
                            // Disable the services after a short delay
                            final Timer timer = new Timer();
                            // Timer runs the task on its own thread 4000 ms later; it captures the
                            // event and this service, so it can run after onHandleWork has
                            // returned. cancel() inside run ends the timer thread after that
                            // single run.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    event.disableServices(ServiceEventsCheck.this, true);
                                    timer.cancel();
                                }
                            }, 4000L);
                            AlarmScheduler.schedule(this, event.getType(), event);
                        } else {
                            AppLogger.logInfo(this, "ServiceEventsCheck", "Evento con posizione attivato, eseguito e corrente(dovrebbe essere eseguito) ma servizio location non in esecuzione, oppure la posizione legata all'evento,non \u00e8 presente nella lista gestita dal service location -> Riavvio service location");
                            // Tracking is stopped before being started again for the event's
                            // place.
                            ServiceLocationHandler.stopLocationTracking(this, event);
                            ServiceLocationHandler.startLocationTracking(this, event.getType(), event.getId(), event.loadPlace(getContentResolver()));
                        }
                    }
                }
                else if(event.isPaused()) {
                    AppLogger.logInfo(this, "ServiceEventsCheck", "Evento: (" + event.getId() + ") \u00e8 corrente ed attivato, ma in pausa. Imposta stop allarme!");
                    // Reached for any event that failed the eligibility test but is paused.
                    runEvent(event);
                }
                else {
                    AppLogger.logInfo(this, "ServiceEventsCheck", "Evento: (" + event.getId() + ") \u00e8 corrente ed attivato, ma precedentemente disattivato/cancellato. Imposta next allarme!");
                    // Reached for disabled events, calendar events that are not current, and
                    // events of other types, when not paused.
                    event.deactivate(this, true);
                }

                //If event is running set up its alarm
                if(event.isRunning()){
                    // ProfileEvent is tested first, and continue skips the CalendarEvent2 test;
                    // the trigger type passed matches the class.
                    if(event instanceof ProfileEvent) {
                        AlarmScheduler.schedule(this, EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER, event);
                        continue;
                    }
                    if(event instanceof CalendarEvent2){
                        AlarmScheduler.schedule(this, EventTrigger.TriggerType.CALENDAR_EVENT, event);
                    }
                }
            }

            //Nessun evento attivo e corrente, ma servizio gli eventi eseguito!!!! Stop service gli eventi e restore audio mode
            if(ServiceEventsHandler.isServiceRunning(this) && EventTrigger.hasAnyRunning(this) == false && AppPreferences.isManualModeActive(this) == false) {
                AppLogger.logInfo(this, "ServiceEventsCheck", "Nessun evento attivo e corrente \u00e8 stato eseguito, ma servizio gestore eventi eseguito!!!! Stop service e restore audio mode!!!!!");
                // The handler's list is emptied before the service is stopped.
                ServiceEventsHandler.getEventList().clear();
                ServiceEventsHandler.stopEventsService(this);
                try {
                    // A DND restriction is only logged, so the refresh below still runs.
                    DeviceControl.restoreRingerMode(this);
                }catch (Android7NotAllowedDNDException e) {
                    AppLogger.logInfo(this, "ServiceEventsCheck", "checkEnabledEvents() => " + e.getMessage());
                }

                // Runs after stopEventsService, so the events are reloaded once the handler's list has
                // been cleared.
                ServiceEventsHandler.refreshEvents(this);
            }

        }
        else {
            //Nessun evento attivo e corrente è stato eseguito, ma servizio gestore eventi eseguito!!!! Restore audio mode!!!!!
            if(!AppPreferences.isManualModeActive(this)) {
                // With a null event list and manual mode off, both the events service and the
                // location service are stopped if running.
                if (ServiceEventsHandler.isServiceRunning(this)) {
                    AppLogger.logInfo(this, "ServiceEventsCheck", "Non esiste nessun evento attivo e corrente, ma servizio gestore eventi eseguito!!!! Stop service e restore audio mode!!!!!");
                    ServiceEventsHandler.stopEventsService(this);
                    try {
                        DeviceControl.restoreRingerMode(this);
                    } catch (Android7NotAllowedDNDException e) {
                        AppLogger.logInfo(this, "ServiceEventsCheck", "checkEnabledEvents() => " + e.getMessage());
                    }
                }
                if (ServiceLocationHandler.isServiceRunning(this)) {
                    ServiceLocationHandler.stopLocationService(this);
                }
            }
        }

        // This always runs after the checks above: stop(this, true) of a running profile event
        // only reports whether it is still current, and changes nothing; then its alarm is set
        // again, which keeps a running event's stop alarm.
        List<ProfileEvent> profile_list = ProfileEvent.getProfileEvents(this);
        for(final ProfileEvent profile_event : profile_list)
        {
            if(profile_event.isRunning()) {
                profile_event.stop(this, true);
            }
            // Called for every profile event, running or not.
            profile_event.computeNextRun(this);
        }

        // Calendar events are handled only when calendar support is enabled in preferences.
        if(AppPreferences.isCalendarEnabled(this))
        {
            List<CalendarEvent2> calendar_events_list = CalendarEvent2.queryAll(this, false);
            for(final CalendarEvent2 calendar_event : calendar_events_list)
            {
                if(calendar_event.isRunning()) {
                    calendar_event.stop(this, true);
                }
                calendar_event.computeNextRun(this);
            }
        }


        // Invoked on the calling thread once everything above has finished, except any pending 4 s
        // timer task.
        if(listener!=null)
            listener.onChecked();
    }

    /**
     * Runs the event. If its end date is not valid, the event is stopped and then
     * either rescheduled or disabled.
     *
     * @param event the event to run
     * @return false if the event could not be run
     */
    public boolean runEvent(final EventTrigger event){
        try {
            event.execute(this);
        } catch (DtEndNotValidException e) {
            AppLogger.logError(this,"ServiceEventsCheck","checkEnabledEvents()", e, true);
            // Only DtEndNotValidException is caught; other exceptions from execute propagate to
            // the caller. The event is stopped first, then recurring events are deactivated and
            // one-off events disabled.
            event.stop(this, true);
            if(event.isRecurring()) {
                event.deactivate(this, false);
            }
            else {
                event.disable(this);
            }
            return false;
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lets a caller of checkEnabledEvents learn when the whole pass has finished.
     */
    public interface CheckCallback {
        void onChecked();
    }

}
