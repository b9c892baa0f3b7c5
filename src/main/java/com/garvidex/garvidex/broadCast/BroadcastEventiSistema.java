/*
 * Reacts to system broadcasts and to a custom check action by restoring profile and calendar
 * events under a timed wake lock. The broadcasts are boot, shutdown, time, timezone and locale
 * changes, and package replacement. A shutdown that is not userspace-only disables profile and
 * calendar events and returns at once. Boot and package replacement refresh the widgets first, and
 * package replacement also flags the update notification. If there are no profile events, and the
 * calendar is off or has no events, the lock is released and nothing else runs. Otherwise boot
 * restores profiles, boot or a clock change recreates calendar alarms, any other action enqueues
 * an events check, and the listeners are updated.
 */
package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.service.ServiceEventsCheck;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.WakeLockUtils;
import com.garvidex.garvidex.widget.WidgetProvider;

public class BroadcastEventiSistema extends BroadcastReceiver {

    /**
     * Only boot and a manual clock change get the calendar alarms recreated. Timezone, locale,
     * package-replaced and the custom action reach this method but do nothing here.
     */
    private void restoreCalendarEvents(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            ServiceCalendarEventsHandler.enqueueSync(context, ServiceCalendarEventsHandler.createRecreateAlarmsIntent(context));
        }
    }

    /**
     * Runs only after boot. The profile still marked active is deactivated first, passing true,
     * and then ProfileEvent restores the events that were disabled for shutdown.
     */
    private void handleBootCompleted(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Solo se ho un evento attivo
            ProfileEvent event = ProfileEvent.getActiveProfile(context.getContentResolver());
            if (event != null) {
                event.deactivate(context, true);
            }

            // Effettua ripristino eventi a seguito di spegnimento
            ProfileEvent.restoreAfterShutdown(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logInfo(context, "BroadcastEventiSistema", "Intent: " + intent.getAction());
        // Any action not listed here is only logged, and no wake lock is created.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_SHUTDOWN.equals(intent.getAction())
                || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                || "garvidex.intent.action.ACTION_CHECK_EVENTI".equals(intent.getAction())
                || Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            // The lock is created here but not acquired. Each path below acquires it with a
            // 10-second timeout, so it expires on its own if a release is never reached.
            PowerManager.WakeLock wl = WakeLockUtils.newWakeLock(context);

            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                // Abilita ripristino eventi solo se non è un "soft" reboot
                if (!intent.getBooleanExtra("android.intent.extra.SHUTDOWN_USERSPACE_ONLY", false)) {
                    AppLogger.logInfo(context, "BroadcastEventiSistema", "Avviato sequenza shutdown ...");
                    // Disabilito eventi
                    ProfileEvent.disableForShutdown(context);
                    // Disabilito eventi calendario
                    CalendarEvent2.disableForShutdown(context);
                }
                return;
            }

            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                // Acquired early on these two actions so that the widget refresh already runs
                // under the lock.
                wl.acquire(10 * 1000L /*10 seconds*/);
                AppLogger.logInfo(context, "BroadcastEventiSistema", "Avvio routine aggiornamento widgets");
                // Al riavvio del device ricarico i widget
                WidgetProvider.refreshWidgets(context);
            }

            // Viene eseguito dopo ogni aggiornamento di versione dell'apk
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                // Invia notiica Ad aggiornamento avvenutp
                AppPreferences.setShowUpdateNotification(true, context);
                AppLogger.logInfo(context, "BroadcastEventiSistema", "PackageName replaced => new version: 5.6.2");
            }

            // Example: with no profile events and the calendar disabled, the method stops here.
            // With the calendar enabled and holding events, it goes on even without profile
            // events.
            if ((!ProfileEvent.hasEvents(context.getContentResolver())) && (!AppPreferences.isCalendarEnabled(context) || (!CalendarEvent2.hasEvents(context.getContentResolver())))) {
                if (wl.isHeld()) {
                    wl.release();
                }
                return;
            }

            // Boot and package-replaced already hold the lock, so this guard avoids acquiring it a
            // second time.
            if (!wl.isHeld())
                // Lock acquisito per impedire lo spegnimento
                wl.acquire(10 * 1000L /*10 seconds*/);

            // Check if I've profile/calendar events
            if (ProfileEvent.hasEvents(context.getContentResolver()))
                handleBootCompleted(context, intent);

            if (AppPreferences.isCalendarEnabled(context) && CalendarEvent2.hasEvents(context.getContentResolver()))
                restoreCalendarEvents(context, intent);

            // Boot is the only action that skips the events check.
            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Intent intent2Service = new Intent(context, ServiceEventsCheck.class);
                ServiceEventsCheck.enqueue(context, intent2Service);
            }

            // Registro o cancello la receiver al cambiamento del provider
            BroadcastProviderChanged.notifyStateChanged(context);

            // Registro o cancello i listener degli eventi e il receiver dello schermo
            BroadcastProviderChanged.updateListeners(context);

            // Rilascio wakelock
            if (wl.isHeld())
                wl.release();
        }
    }
}
