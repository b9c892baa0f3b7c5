package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.job.CalendarListenerAsJobService;
import com.garvidex.garvidex.job.EventsTableListenerAsJobService;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.service.ServiceEventsCheck;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * With job services off, this receiver is enabled or disabled as a component to follow calendar
 * provider changes. It also owns the screen-on receiver's registration.
 */
public class BroadcastProviderChanged extends BroadcastReceiver {

    /**
     * The registered PowerKeyReceiver. unregisterScreenReceiver acts on this reference.
     */
    private static BroadcastReceiver screenReceiver;

    /**
     * Checks if any events are scheduled and if so, registers the screen-on
     * receiver.
     * <p/>
     * If no events are scheduled, it unregisters the screen-on receiver.
     *
     * @param context the context to run in
     * @return <code>true</code> if any events are scheduled
     */
    public static boolean startListeningIfEnabled(Context context) {
        if (EventTrigger.hasAnyScheduled(context)) {
            // Events exist so register the screen-on receiver
            registerScreenReceiver(context);
            return true;
        } else {
            // No events - unregister the screen-on receiver
            unregisterScreenReceiver(context);
            return false;
        }
    }

    /**
     * Registers the receiver to get informed when the screen turns on
     */
    private static void registerScreenReceiver(Context context) {
        // Registered on the application context so the registration is not tied to the caller's
        // lifetime; the one registered before goes, so only one is ever registered.
        unregisterScreenReceiver(context);
        IntentFilter powerFilter = new IntentFilter();
        powerFilter.addAction(Intent.ACTION_SCREEN_ON);

        screenReceiver = new PowerKeyReceiver();
        context.getApplicationContext().registerReceiver(screenReceiver, powerFilter);
    }

    /**
     * Enables or disables the broadcast receiver that listens for calendars changing.
     *
     * @param context the context to run in
     */
    public static void notifyStateChanged(Context context) {
        if (!AppUtils.useJobServices()) {
            ComponentName calendarProviderChanged = new ComponentName(context, BroadcastProviderChanged.class);
            // Enables the component only from DISABLED. A component in the DEFAULT state is left
            // as it is here, while updateListeners treats DEFAULT as needing to be enabled.
            if ((EventTrigger.hasAnyScheduled(context) || (AppPreferences.isCalendarEnabled(context))) && (context.getPackageManager().getComponentEnabledSetting(calendarProviderChanged) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) {
                context.getPackageManager().setComponentEnabledSetting(calendarProviderChanged, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                AppLogger.logInfo(context, "BroadcastProviderChanged", "Listener abilitato");
            } else if ((EventTrigger.hasAnyScheduled(context) || (AppPreferences.isCalendarEnabled(context))) == false && (context.getPackageManager().getComponentEnabledSetting(calendarProviderChanged) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
                context.getPackageManager().setComponentEnabledSetting(calendarProviderChanged, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                AppLogger.logInfo(context, "BroadcastProviderChanged", "Listener disabilitato");
            }
        } else {
            // With job services, the calendar job depends only on the calendar preference, not on
            // scheduled events.
            if (AppPreferences.isCalendarEnabled(context)) {
                if (!CalendarListenerAsJobService.isScheduled(context)) {
                    CalendarListenerAsJobService.schedule(context);
                }
            } else {
                if (CalendarListenerAsJobService.isScheduled(context)) {
                    CalendarListenerAsJobService.cancel(context);
                }
            }

        }
    }

    /**
     * enables/disables the Broadcastreceivers
     *
     * @param context the context to run in
     */
    public static void updateListeners(Context context) {
        if (!AppUtils.useJobServices()) {
            ComponentName calendarProviderChanged = new ComponentName(context, BroadcastProviderChanged.class);
            // The component state survives a restart, the registration does not: with the
            // component already enabled, the screen receiver is registered again (the one
            // registered before goes). DONT_KILL_APP keeps the process alive while the app
            // toggles its own component.
            boolean needed = EventTrigger.hasAnyScheduled(context) || AppPreferences.isCalendarEnabled(context);
            if (needed &&
                    ((context.getPackageManager().getComponentEnabledSetting(calendarProviderChanged) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                            || (context.getPackageManager().getComponentEnabledSetting(calendarProviderChanged) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT))
                    ) {
                context.getPackageManager().setComponentEnabledSetting(calendarProviderChanged, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                // Register the screen-on receiver
                registerScreenReceiver(context);
                AppLogger.logInfo(context, "BroadcastProviderChanged", "Listener abilitato");
            } else if (!needed && (context.getPackageManager().getComponentEnabledSetting(calendarProviderChanged) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
                context.getPackageManager().setComponentEnabledSetting(calendarProviderChanged, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                // Unregister the screen-on receiver
                unregisterScreenReceiver(context);
                AppLogger.logInfo(context, "BroadcastProviderChanged", "Listener disabilitato");
            } else if (needed) {
                registerScreenReceiver(context);
            }
        } else {
            // Here the screen receiver follows the events-table job. It is registered whenever
            // events are scheduled, also when the job survived a restart that the registration
            // did not, and unregistered only when the job is cancelled.
            if (EventTrigger.hasAnyScheduled(context)) {
                registerScreenReceiver(context);
                if (!EventsTableListenerAsJobService.isJobScheduled(context)) {
                    EventsTableListenerAsJobService.scheduleJob(context);
                }
            } else {
                if (EventsTableListenerAsJobService.isJobScheduled(context)) {
                    unregisterScreenReceiver(context);
                    EventsTableListenerAsJobService.cancelJob(context);
                }
            }
        }
    }

    private static void unregisterScreenReceiver(Context context) {
        // On API 7 and later, unregistering a receiver that is not registered throws
        // IllegalArgumentException. The catch clears the stored reference in that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                context.getApplicationContext().unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {
                screenReceiver = null;
            }
        } else {
            context.getApplicationContext().unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * MY_PROVIDER_CHANGED re-checks scheduled events. Every other action is forwarded to the
     * calendar handler, and only when the calendar is enabled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // any supported event?
        if ("android.intent.action.MY_PROVIDER_CHANGED".equals(intent.getAction())) {
            startListeningIfEnabled(context);
        } else {
            if (AppPreferences.isCalendarEnabled(context)) {
                ServiceCalendarEventsHandler.enqueueSync(context,
                        ServiceCalendarEventsHandler.createIntent(context));
            }
        }
    }

    /**
     * Reacts to screen-on at most once per 60 seconds by queuing both the events check and the
     * calendar check.
     */
    public static class PowerKeyReceiver extends android.content.BroadcastReceiver {
        /**
         * Static, so the 60-second suppression applies across all instances.
         */
        private static boolean screenOnHandled = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Start to handle broadcast only after isInitialStickyBroadcast() handles
            if (isInitialStickyBroadcast()) {
                return;
            }

            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && !screenOnHandled) {
                AppLogger.logInfo(context, "PowerKeyReceiver", "SCREEN ON");
                // Events check
                Intent intent2Service = new Intent(context, ServiceEventsCheck.class);
                ServiceEventsCheck.enqueue(context, intent2Service);

                // Calendar check
                ServiceCalendarEventsHandler.enqueueSync(context,
                        ServiceCalendarEventsHandler.createUpdateAlarmsIntent(context));

                // The Timer clears the flag after 60,000 ms. If scheduling fails, the flag is
                // cleared at once so later screen-on events are not suppressed for good.
                screenOnHandled = true;
                try {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            screenOnHandled = false;
                        }
                    }, 60000);
                } catch (Exception e) {
                    screenOnHandled = false;
                }

            }
        }
    }
}
