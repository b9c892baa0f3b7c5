/*
 * Reacts to posted and removed notifications and applies Do Not Disturb modes requested by
 * broadcast. When a profile is running, a notification from one of its watched packages plays the
 * default notification sound, and a telecom missed-call notification is cancelled while a profile
 * or calendar event runs. sendInterruptionFilter stores a mode in a static field and broadcasts
 * it. The receiver registered in onBind then applies it through requestInterruptionFilter, but
 * only while the listener is connected. The static instance and the connected flag are set in
 * onListenerConnected and cleared in onListenerDisconnected.
 */
package com.garvidex.garvidex.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.garvidex.garvidex.database.DatabaseHelper;
import com.garvidex.garvidex.calendar.BaseEvent;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.PackageName;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.DeviceControl;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ServiceNotificationListener extends NotificationListenerService {
    /**
     * Set in onListenerConnected and cleared on disconnect, so getInstance returns null whenever
     * the listener is not connected.
     */
    private static ServiceNotificationListener instance;
    /**
     * Read by the inner receiver, which drops interruption requests while this is false.
     */
    private boolean connected;

    /**
     * Last mode passed to sendInterruptionFilter, used by the receiver when a broadcast arrives
     * without the mode extra.
     */
    private static int defaultInterruptionFilter;
    private InterruptionFilterReceiver interruptionFilterReceiver;

    /**
     * Id of the notification that last triggered the sound; -1 means none, and
     * onNotificationRemoved resets it to that.
     */
    private static int lastNotificationId = -1;

    public ServiceNotificationListener() {
    }

    /**
     * Compares the package exactly against each watched name and stops at the first match. The
     * sound plays only when the id differs from the last one, so a notification with id 5 posted
     * and then updated sounds once. Only the id is compared, not the package.
     */
    private void onWatchedPackageNotification(StatusBarNotification sbn, List<String> watchedPackageNames) {
        String packageName = sbn.getPackageName();

        for (String name : watchedPackageNames) {
            if (name.equals(packageName)) {
                // Play default notification sound on watched notification
                if (lastNotificationId != sbn.getId()) {
                    lastNotificationId = sbn.getId();
                    DeviceControl.playDefaultNotificationSound(this);
                }
                break;
            }
        }
    }

    public static ServiceNotificationListener getInstance() {
        return instance;
    }

    /**
     * Memorizza la modalità di interruzione e la invia tramite Broadcast al listener
     *
     * @param mode intero che rappresenta la modalità di interruzione da assegnare ai dispositivi
     */
    public static void sendInterruptionFilter(Context context, int mode) {
        // Stored before broadcasting so the receiver's fallback for a missing extra matches the
        // mode just sent.
        defaultInterruptionFilter = mode;
        Intent intent = new Intent("com.garvidex.garvidex.SET_INTERRUZIONI").putExtra("modalita_filtro", mode);
        // Limits delivery to this app, matching the receiver registered with
        // RECEIVER_NOT_EXPORTED.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Verifica se è in esecuzione un profilo o un evento di calendario.
     */
    private static boolean hasRunningEvent(Context context) {
        ProfileEvent profileEventGrezza = ProfileEvent.getRunningProfile(context.getContentResolver());
        CalendarEvent2 calendarEventGrezzo = CalendarEvent2.getActiveEvent(context.getContentResolver());
        // True if either a profile or a calendar event is active.
        return profileEventGrezza != null || calendarEventGrezzo != null;
    }

    public static boolean isListenerAccessGranted(Context context) {
        // From API 27 the system can be asked directly whether this exact component holds listener
        // access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            ComponentName cn = new ComponentName(context, ServiceNotificationListener.class);
            return notificationManager.isNotificationListenerAccessGranted(cn);
        }
        // Before API 27, check the list of enabled listener packages
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);
        // This older check matches only the package, so any enabled listener in this app counts.
        return packageNames.contains(context.getPackageName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.logInfo(this, "ServiceNotificationListener", "onBind");
        ServiceEventsHandler.scheduleRestart(this);
        if (AppUtils.isRebindSupported()) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            // Cancels this app's notification with that id, only when rebinding is supported.
            notificationManager.cancel(57879);
        }
        try {
            // Removes a receiver left from an earlier bind so repeated binds don't register it
            // twice. Any failure is logged and binding still goes ahead.
            if (interruptionFilterReceiver != null)
                unregisterReceiver(interruptionFilterReceiver);
            interruptionFilterReceiver = new InterruptionFilterReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.garvidex.garvidex.SET_INTERRUZIONI");
            intentFilter.setPriority(1000);
            ContextCompat.registerReceiver(this, interruptionFilterReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {

            AppLogger.logInfo(this, "ServiceNotificationListener", e.getMessage());
        }
        return super.onBind(intent);
    }

    /**
     * This will be called whenever the current interruption filter changes.
     *
     * @param interruptionFilter the new interruption filter
     */
    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        AppLogger.logInfo(this, "ServiceNotificationListener", "On Interruption Filter Changed: -> " + interruptionFilter);
        // The broadcast carries no extras, so receivers must read the new filter themselves.
        if (AppUtils.shouldNotifyFilterChange()) {
            Intent i_broadcast = new Intent("com.garvidex.garvidex.INTERRUPTION_FILTER_CHANGED");
            sendBroadcast(i_broadcast);
        }
    }

    @Override
    public void onListenerConnected() {
        instance = this;
        connected = true;
        super.onListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        instance = null;
        connected = false;
        AppLogger.logInfo(this, "ServiceNotificationListener", "onListenerDisconnected: requestRebind");
        // Asks the system to bind again, only where rebinding is supported.
        if (AppUtils.isRebindSupported())
            NotificationListenerService.requestRebind(new ComponentName(this, ServiceNotificationListener.class));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The superclass call happens only when the utility allows it, and the handling below runs
        // either way.
        if (AppUtils.shouldForwardNotificationEvents())
            super.onNotificationPosted(sbn);

        try {
            // The usual path reads through the content resolver. A SecurityException switches to
            // reading the same data straight from the database.
            BaseEvent savedProfile = ProfileEvent.getRunningProfile(getContentResolver());
            if (savedProfile != null) {
                List<String> savedWatchedPackageNames = PackageName.getPackageNames(getContentResolver(), savedProfile.getId());
                onWatchedPackageNotification(sbn, savedWatchedPackageNames);
            }
        } catch (SecurityException securityException) {
            // Fallback: read the running profile directly from the database
            DatabaseHelper db = new DatabaseHelper(this);
            SQLiteDatabase mDb = db.getReadableDatabase();
            // Rows with eseguito=1 mark the running profile, and only the first row is used.
            Cursor profileCursor = mDb.query("profiliJoinLuoghi",
                    null,
                    "eseguito=1",
                    null,
                    null, null, null);

            // Get user defined watched packages
            List<String> savedWatchedPackageNames = new ArrayList<>();
            // If no profile row is found, the list stays empty and no sound is played.
            if (profileCursor != null) {
                try {
                    if (profileCursor.getCount() > 0) {
                        profileCursor.moveToFirst();
                        ProfileEvent savedProfile = new ProfileEvent(profileCursor);

                        Cursor packageNameCursor = mDb.query("tbPackageName",
                                null,
                                "_id_profile="
                                        + savedProfile.getId(),
                                null,
                                null, null, null);
                        if (packageNameCursor != null) {
                            try {
                                if (packageNameCursor.moveToFirst()) {
                                    do {
                                        PackageName pkg = new PackageName(packageNameCursor);
                                        savedWatchedPackageNames.add(pkg.getPackageName());
                                    } while (packageNameCursor.moveToNext());
                                }
                            } finally {
                                // Each cursor is closed in finally, so a failure while building
                                // objects from rows still releases it.
                                packageNameCursor.close();
                            }
                        }
                    }
                } finally {
                    profileCursor.close();
                }
            }
            // Closed only after both cursors are closed.
            db.close();
            onWatchedPackageNotification(sbn, savedWatchedPackageNames);
        }

        try {
            if (AppPreferences.isMissedCallCancelEnabled(this)) {
                // Only telecom notifications tagged MissedCallNotifierImpl qualify. The null check
                // on the tag comes first, so a tagless notification is skipped rather than
                // throwing.
                if ((sbn.getPackageName().equals("com.android.server.telecom")) && (sbn.getTag() != null && sbn.getTag().equals("MissedCallNotifierImpl"))) {
                    if (hasRunningEvent(this)) {
                        // Cancella la notifica di chiamata persa
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // From API 21 the notification key identifies it. Before that, the
                            // package, tag and id triple is used.
                            this.cancelNotification(sbn.getKey());
                        } else {
                            this.cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                            AppLogger.logInfo(this, "ServiceNotificationListener", "Notification cancelled!!!");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged so an error here never escapes the listener callback.
            AppLogger.logError(this, "ServiceNotificationListener", "onNotificationPosted()", e, true);
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn.getId() == lastNotificationId) {
            // Clearing the id lets a later notification that reuses it play the sound again.
            lastNotificationId = -1;
        }
        // The package check is a substring match. Removing the app's own notification 18189 while
        // the events service runs is recorded in preferences.
        if (sbn.getPackageName().contains("com.garvidex.garvidex") && sbn.getId() == 18189 && ServiceEventsHandler.isServiceRunning(this)) {
            AppPreferences.setEventNotificationRemoved(true, this);
            AppLogger.logInfo(this, "ServiceNotificationListener", "Event notification in progress removed");
        }

        if (AppUtils.shouldForwardNotificationEvents())
            super.onNotificationRemoved(sbn);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logInfo(this, "ServiceNotificationListener", "onStartCommand()");
        // Asks the system to restart the service and deliver the last intent again if it is
        // killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLogger.logInfo(this, "ServiceNotificationListener", "onUnbind");
        if (AppUtils.isRebindSupported())
            NotificationHelper.showInterruptionsNotification(this.getApplicationContext());

        if (interruptionFilterReceiver != null) {
            unregisterReceiver(interruptionFilterReceiver);
            // Nulled so a later onBind does not unregister it a second time.
            interruptionFilterReceiver = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * Broadcast Receiver che applica l'interruption filter richiesto
     */
    class InterruptionFilterReceiver extends BroadcastReceiver {

        /**
         * Gets the mode from the broadcast, falls back when the extra is missing, and requests it
         * from the system.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Without listener access or a live connection, the request is logged and dropped, not
            // queued.
            if (!ServiceNotificationListener.isListenerAccessGranted(context) || !connected) {
                AppLogger.logInfo(context, "RequestInterruptionFilterBroadcast", "onReceive errore: servizio non connesso");
                return;
            }

            AppLogger.logInfo(context, "RequestInterruptionFilterBroadcast", "onReceive() -> value requested: -> " + intent.getIntExtra("modalita_filtro", -1));

            int mode = intent.getIntExtra("modalita_filtro", -1);

            if (mode == -1) {
                AppLogger.logInfo(context, "RequestInterruptionFilterBroadcast", "Errore interruzione == -1");
                // -1 is getIntExtra's default for a missing extra. In that case the last mode
                // stored by sendInterruptionFilter is used, for example 2 after
                // sendInterruptionFilter(context, 2).
                mode = defaultInterruptionFilter;
            }
            try {
                // Below API 21 nothing is requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    requestInterruptionFilter(mode);
                }
            } catch (Exception e) {
                AppLogger.logError(context, "RequestInterruptionFilterBroadcast", "onReceive: request interruption filter error", e, true);
            }
        }
    }

}
