/*
 * Carries out the actions from notification buttons on the event currently running. The "notifica"
 * extra selects quick-start cancel, or disable, pause or resume for a calendar event or a profile,
 * and the intent's data URI names the target. Disable marks the target disabled and tries to
 * schedule its next run. Pause keeps it active but stored not enabled, writes the event list out
 * and stops the service and location tracking. Resume stores it enabled, reads the event list
 * back, restarts it through location tracking or direct apply, and schedules its alarm again.
 */
package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.service.ServiceLocationHandler;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppLogger;

import java.util.List;

public class BroadcastDisabilitaEventi extends BroadcastReceiver {

    /**
     * Only the first row matching the quoted _id is used; no match does nothing. The event is run,
     * stored disabled and inactive, and its state updated. For a non-persistent event,
     * start(context, true) returning true deactivates it, otherwise its next run is computed;
     * errors are only logged. Persistent events stay disabled without a new run.
     */
    private void disableCalendarEvent(Context context, Uri eventUri) {
        String where = "_id" + "=" + "'"
                + CalendarEvent2.getIdFromUri(eventUri) + "'";
        final List<CalendarEvent2> calendarEvents = CalendarEvent2.query(context.getContentResolver(),
                where, null);
        if (calendarEvents != null && !calendarEvents.isEmpty()) {
            AppLogger.logInfo(context, "BroadcastDisabilitaEventi", "Active calendar event disabled!!!");

            CalendarEvent2 calendarEvent = calendarEvents.get(0);
            calendarEvent.run(context);

            calendarEvent.storeDisabled(context, true);
            calendarEvent.setActive(false);

            calendarEvent.updateState(context);

            //try to schedule next event
            if(!calendarEvent.isPersistent()) {
                try {
                    if (calendarEvent.start(context, true)) {
                        calendarEvent.deactivate(context, true);
                    } else {
                        calendarEvent.computeNextRun(context);
                    }
                } catch (Exception e) {
                    AppLogger.logInfo(context, "BroadcastDisabilitaEventi", "disabilitaEventoCalendario() => ERROR: => " + e.getMessage());
                }
            }
        }
    }

    /**
     * Unlike the calendar path, the profile is stored disabled before run, and the next run is
     * always attempted. Location tracking is stopped only if the profile is listed, then a toast
     * is shown and all profiles refreshed.
     */
    private static void disableProfile(Context context, Uri uri) {
        ProfileEvent profile = ProfileEvent.getByUri(context.getContentResolver(), uri);

        if(profile != null) {
            AppLogger.logInfo(context, "BroadcastDisabilitaEventi", "Active profile disabled!!");

            profile.saveDisabledState(context.getContentResolver(), true);
            profile.setActive(false);
            profile.run(context);

            //try to schedule next event
            try {
                if (profile.start(context, true)) {
                    profile.deactivate(context, true);
                } else {
                    profile.computeNextRun(context);
                }
            } catch (Exception e) {
                AppLogger.logInfo(context, "BroadcastDisabilitaEventi", "disabilitaProfilo() => ERROR: => " + e.getMessage());
            }

            if (ServiceLocationHandler.isEventLocationListed(profile)) {
                ServiceLocationHandler.stopLocationTracking(context, profile);
            }

            Toast.makeText(context, context.getString(R.string.string_4), Toast.LENGTH_LONG)
                    .show();
            ProfileEvent.updateProfiles(context);
        }
    }

    /**
     * The event stays active but is stored with enabled false. The event list is serialized before
     * the events service is stopped, and resumeCalendarEvent later calls deserializeEventList.
     * Location tracking stops only if the event is listed; rescheduling then precedes
     * handlePaused.
     */
    private void pauseCalendarEvent(Context context, Uri eventUri) {
        String where = "_id" + "=" + "'"
                + CalendarEvent2.getIdFromUri(eventUri) + "'";
        final List<CalendarEvent2> calendarEvents = CalendarEvent2.query(context.getContentResolver(),
                where, null);
        if (calendarEvents != null && !calendarEvents.isEmpty()) {
            AppLogger.logInfo(context, "BroadcastDisabilitaEventi", "Active calendar event paused!!!");

            CalendarEvent2 calendarEvent = calendarEvents.get(0);

            calendarEvent.setActive(true);
            calendarEvent.updateEnabled(context.getContentResolver(), false);
            ServiceEventsHandler.serializeEventList(context);

            ServiceEventsHandler.stopEventsService(context);

            if (ServiceLocationHandler.isEventLocationListed(calendarEvent)) {
                ServiceLocationHandler.stopLocationTracking(context, calendarEvent);
            }

            calendarEvent.reschedule(context, false);

            calendarEvent.handlePaused(context);
        }
    }

    /**
     * Same steps as for a paused calendar event, except that reschedule runs before the event list
     * is serialized.
     */
    private void pauseProfile(Context context, Uri uri) {
        ProfileEvent profile = ProfileEvent.getByUri(context.getContentResolver(), uri);

        if(profile != null) {
            AppLogger.logInfo(context, "BroadcastDisabilitaEventi", "Active profile paused!!!");

            profile.setActive(true);
            profile.updateEnabled(context.getContentResolver(), false);
            profile.reschedule(context, false);

            ServiceEventsHandler.serializeEventList(context);

            ServiceEventsHandler.stopEventsService(context);

            if (ServiceLocationHandler.isEventLocationListed(profile)) {
                ServiceLocationHandler.stopLocationTracking(context, profile);
            }

            profile.handleProfilePaused(context);
        }
    }

    private void resumeCalendarEvent(Context context, Uri eventUri) {
        // Here the id is compared without quotes, unlike the disable and pause lookups.
        String where = "_id" + "=" + CalendarEvent2.getIdFromUri(eventUri);
        final List<CalendarEvent2> calendarEvents = CalendarEvent2.query(context.getContentResolver(),
                where, null);
        if (calendarEvents != null && !calendarEvents.isEmpty()) {
            AppLogger.logInfo(context, "BroadcastDisabilitaEventi", "Active calendar event resumed!!!");

            CalendarEvent2 calendarEvent = calendarEvents.get(0);

            // Stored enabled and inactive before the list is read back; updateState then refreshes
            // it. An event with a place waits for location; otherwise it is applied at once and
            // the events service started. The alarm is scheduled in both cases.
            calendarEvent.setActive(false);
            calendarEvent.updateEnabled(context.getContentResolver(), true);

            ServiceEventsHandler.deserializeEventList(context);

            calendarEvent.updateState(context);

            if (calendarEvent.hasPlace(context)) {
                ServiceLocationHandler.startLocationTracking(context, EventTrigger.TriggerType.CALENDAR_EVENT, calendarEvent.getStartTime(), calendarEvent.loadPlace(context.getContentResolver()));
            } else {
                calendarEvent.apply(context, true);
                ServiceEventsHandler.startEventsServiceForAction(context, "com.garvidex.garvidex.intent.action.start.from.calendar.event", calendarEvent);
            }

            AlarmScheduler.schedule(context, EventTrigger.TriggerType.CALENDAR_EVENT, calendarEvent);
        }
    }

    private void resumeProfile(Context context, Uri uri) {
        ProfileEvent profile = ProfileEvent.getByUri(context.getContentResolver(), uri);

        if(profile != null) {
            AppLogger.logInfo(context, "BroadcastDisabilitaEventi", "Active profile resumed!!!");

            // Also clears the disabled flag and refreshes all profiles before the event list is
            // read back. isSaved chooses between location tracking and direct apply, and the alarm
            // is scheduled in both cases.
            profile.setDisabled(false);
            profile.setActive(false);
            profile.updateEnabled(context.getContentResolver(), true);

            ProfileEvent.updateProfiles(context);

            ServiceEventsHandler.deserializeEventList(context);

            if (profile.isSaved()) {
                ServiceLocationHandler.startLocationTracking(context, EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER, profile.getStartTime(), profile.loadPlace(context.getContentResolver()));
            } else {
                profile.apply(context, true);
                ServiceEventsHandler.startEventsServiceForAction(context, "com.garvidex.garvidex.intent.action.start.from.profile.event", profile);
            }

            AlarmScheduler.schedule(context, EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER, profile);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Each branch reads "notifica" only when the intent has extras. The first matching value
        // wins, and any other value does nothing. Quick-start cancel uses no URI; every other
        // branch passes the intent data.
        if (intent.getExtras() != null && intent.getStringExtra("notifica").equals("AVVIO_RAPIDO")) {
            ServiceEventsHandler.cancelQuickStart(context);
        } else if (intent.getExtras() != null
                && intent.getStringExtra("notifica").equals(
                "EVENTO_DISABILITA_CALENDARIO")) {
            disableCalendarEvent(context, intent.getData());
        } else if (intent.getExtras() != null
                && intent.getStringExtra("notifica").equals(
                "EVENTO_PAUSA_CALENDARIO")) {
            pauseCalendarEvent(context, intent.getData());
        } else if (intent.getExtras() != null
                && intent.getStringExtra("notifica").equals(
                "EVENTO_RESUME_CALENDARIO")) {
            resumeCalendarEvent(context, intent.getData());
        } else if (intent.getExtras() != null
                && intent.getStringExtra("notifica").equals(
                "EVENTO_DISABILITA_PROFILO")) {
            disableProfile(context, intent.getData());
        } else if (intent.getExtras() != null
                && intent.getStringExtra("notifica").equals(
                "EVENTO_PAUSA_PROFILO")) {
            pauseProfile(context, intent.getData());
        } else if (intent.getExtras() != null
                && intent.getStringExtra("notifica").equals(
                "EVENTO_RESUME_PROFILO")) {
            resumeProfile(context, intent.getData());
        }
    }

}
