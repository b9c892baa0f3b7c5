/*
 * Runs as an Android service that decides which profile event, calendar event or quick start is in
 * force, and keeps the other events waiting. A profile or calendar event that starts while another
 * event is current goes into a static queue; when the active event stops, the head of the queue is
 * handed back to the event's own rescheduling 2 seconds later. Quick start is driven by
 * preferences, alarms and DeviceControl calls, and an event that starts takes over from it. A
 * static reference to the live service lets the static helpers reach its per-instance state. When
 * the service is destroyed without an explicit stop, it writes the queue to a file and schedules a
 * restart broadcast; a later start whose intent flags equal 4 reads the queue back.
 */
package com.garvidex.garvidex.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.broadCast.BroadcastEventiSistema;
import com.garvidex.garvidex.broadCast.RingerModeReceiver;
import com.garvidex.garvidex.broadCast.CallStateListener;
import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.DeviceControl;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.NotificationHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The same notification id 18189 is used for the foreground notification and for the quick start
 * notification, so posting or cancelling one replaces or removes the other.
 */
public class ServiceEventsHandler extends Service {
    /**
     * Set in onCreate and cleared at the start of onDestroy, so it is null whenever the service is
     * not alive; every static helper that needs the service checks it for null first.
     */
    private static ServiceEventsHandler instance;

    /**
     * Replaced with a new listener on each onCreate; disableCallListener hands this same object
     * back to TelephonyManager to stop listening.
     */
    private CallStateListener callStateListener;    // Receiver chiamate

    /**
     * Created in onCreate just before it is first registered; the static enable and disable
     * helpers only act on it while the service instance exists.
     */
    private RingerModeReceiver ringerModeReceiver = null;   // Receiver intent ACTION_RINGER_MODE_CHANGED

    /**
     * notificationFlag keeps the last value passed to the calendar or profile handler and is used
     * when the foreground notification is built; foregroundStarted records a start through
     * startForegroundService, so startForegroundNotification still calls startForeground if the
     * preference is turned off meanwhile. onDestroy resets both.
     */
    private static boolean notificationFlag, foregroundStarted ;

    //contiene la lista con gli eventi sospesi
    private static LinkedList<EventTrigger> events = new LinkedList<>();
    
    /**
     * Type and start time of the event this service was last started for, rebuilt by
     * onStartCommand for every intent with an action. The event handlers queue a new event only
     * while this is non-null and names a different event; it is null before the first such intent
     * and after onDestroy.
     */
    public CurrentEvent currentEvent;

    /**
     * Last toast shown by showQuickStartToast, kept so the next call can cancel it and toasts do
     * not pile up.
     */
    static Toast toast;
    /**
     * Set only by stopEventsService; when true, onDestroy neither saves the queue nor schedules a
     * restart.
     */
    private boolean stopRequested=false;

    /**
     * Returns the static list itself, so changes made by the caller change the queue; a later
     * deserializeEventList swaps in a new list and leaves older references detached.
     */
    public static LinkedList<EventTrigger> getEventList() {
        return events;
    }

    private static boolean hasEventQueue(){
        return events != null;
    }

    private static boolean isEventQueueEmpty(){
        return events.isEmpty();
    }

    //questa metodo controlla se il servizio è in esecuzione
    public static boolean isServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ServiceEventsHandler.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }catch (Exception e){
            AppLogger.logError(context, "ServiceHAndleEvents", "isServiceRunning()", e, true);
        }
        return false;
    }

    //permette di cancellare un evento dalla lista
    public static void removeEvent(EventTrigger event) {
        if (hasEventQueue())
            events.remove(event);
    }

    //permette di serializzare la lista in un file
    public static void serializeEventList(Context context) {
        ObjectOutputStream output;
        try {
            // Path of the serialized list file
            String outFileName = context.getApplicationInfo().dataDir + "/SerializedList.dat";
            output = new ObjectOutputStream(new FileOutputStream(outFileName));
        } catch (Exception ex) {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "Serialize list error => " + ex);
            return;
        }

        try {
            output.writeObject(events);
        } catch (Exception e) {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "Write serialize list error => " + e);
            return;
        }

        try {
            // Close the streams
            output.close();
        } catch (IOException e) {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "Close Serialize list error => " + e);
            return;
        }

        AppLogger.logInfo(context, "ServiceHAndleEvents", "Serializzazione lista completata.");
    }

    //permette di schedulare il riavvio del servizio tramite il broadcastReceiver ALARM
    public static void scheduleRestart(Context context) {
        PendingIntent i = PendingIntent.getBroadcast(context, 2569, new Intent(context, BroadcastRiavviaControlloEventi.class), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmScheduler.scheduleBroadcast(context, null, i);
    }

    //avvio rapido da widget
    public static boolean startQuickStart(Context context, int durata) {
        if (EventTrigger.hasAnyRunning(context)) {
            Toast.makeText(context, context.getString(R.string.string_toast_widg_serv_gia_in_esec),Toast.LENGTH_SHORT).show();
            AppLogger.logInfo(context, "ServiceHAndleEvents", "Widget => Service do not disturb already running!!");
            return false;
        }
        Intent i ;

        if (durata==0)
            i = new Intent(context, BroadcastAlarmsHandler.class).addCategory("CATEGORY_START_AVVIO_RAPIDO").putExtra("durata", 0);
        else
            i = new Intent(context, BroadcastAlarmsHandler.class).addCategory("CATEGORY_START_AVVIO_RAPIDO").putExtra("durata", durata);

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppLogger.logInfo(context, "ServiceHAndleEvents", "Widget => Quick start called!!!");
        context.sendBroadcast(i);
        return true;
    }

    /**
     * Does nothing when the service is not alive, because the receiver belongs to the instance.
     */
    public static void enableRingerModeMonitoring() {
        if (getInstance() != null)
            getInstance().registerRingerModeReceiver();
    }

    //ENABLE/START EVENT SERVICE
    public static void startEventsService(Context context) {
        if(AppUtils.isOreoOrLater() && AppPreferences.isForegroundServiceEnabled(context)) {
            foregroundStarted = true;
            context.startForegroundService(new Intent(context, ServiceEventsHandler.class));
        } else {
            context.startService(new Intent(context, ServiceEventsHandler.class));
        }
    }

    /**
     * The event's start time becomes the intent data as a content URI; onStartCommand turns that
     * URI back into an event and records it as the current event. A null object or any other type
     * leaves the data null, and the service then records only the event type for the matching
     * action.
     */
    public static void startEventsServiceForAction (Context context, String action, Object object){
        Uri uri=null;
        if(object!=null){
            // Semplice check per individuare un evento di profilo o calendario
            if(object instanceof ProfileEvent)
                uri = ProfileEvent.getContentUri(((ProfileEvent) object).getStartTime());
            else if(object instanceof CalendarEvent2)
                uri = CalendarEvent2.getContentUri(((CalendarEvent2) object).getStartTime());
        }

        if(AppUtils.isOreoOrLater() && AppPreferences.isForegroundServiceEnabled(context)){
            foregroundStarted = true;
            context.startForegroundService(new Intent(context, ServiceEventsHandler.class).setAction(action).setData(uri));
        } else {
            context.startService(new Intent(context, ServiceEventsHandler.class).setAction(action).setData(uri));
        }
    }

    /**
     * Does nothing when the service is not alive.
     */
    public static void disableRingerModeMonitoring() {
        if (getInstance() != null)
            getInstance().unregisterRingerModeReceiver();
    }

    //permette di stoppare il servizio
    public static void stopEventsService(Context context) {
        if (getInstance() != null) {
            getInstance().stopRequested=true;
            getInstance().stopForeground(true);
            getInstance().stopSelf();
        } else {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "stopService() => getInstance() == null!!!");
            context.stopService(new Intent(context, ServiceEventsHandler.class));
        }
    }

    //shows the events again after they were changed outside the service
    public static void refreshEvents(Context context) {
        ActivityMain.refreshActiveInstance();       // Refresh main activity view
    }

    //aggiunge un evento alla lista
    public static void addEvent(EventTrigger event) {
        events.add(event);
    }

    //calcola il tempo di fine dell'avvio rapido
    public static long computeEndTime(int durata_minuti, Context context) {
        //Se l'avvio rapido è in esecuzione la durata salvata si somma a quella richiesta
        AppPreferences.setQuickStartDuration(AppPreferences.isQuickStartRunning(context) ? AppPreferences.getQuickStartDuration(context) + durata_minuti : durata_minuti, context);

        // The end time counts from now on a fresh start and from the stored end time when time is
        // being added.
        final Calendar c = Calendar.getInstance();

        if(AppPreferences.isQuickStartRunning(context))
            c.setTimeInMillis(AppPreferences.getQuickStartEndTime(context));

        c.add(Calendar.MINUTE, durata_minuti);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND,0);
        AppPreferences.setQuickStartEndTime(c.getTimeInMillis(), context);
        return c.getTimeInMillis();
    }
    
    /**
     * Checks the runtime permissions needed by the source that started the service, chosen by the
     * intent action. Once one group finds a denied permission, the requestPermission == 0 guards
     * skip the later groups. A denied permission switches off that source and posts a
     * notification, but the service keeps running.
     */
    private void checkRequiredPermissions(Intent intent) {
        // The null action must return here, because a switch on a null String throws
        // NullPointerException.
        if (!AppUtils.isMarshmallowOrLater() || intent.getAction()==null) {
            return;
        }

        int requestPermission = 0;
        String intent_action = intent.getAction();

        switch (intent_action) {
            // For profile starts, four sets of phone permissions are checked, driven by two
            // profile conditions and two preferences. ANSWER_PHONE_CALLS is checked only on
            // Android 8 and later, the level where that permission first exists.
            case "com.garvidex.garvidex.intent.action.start.from.profile.event":
                // READ_PHONE_STATE * CALL_PHONE * ANSWER_PHONE_CALLS *
                if (ProfileEvent.hasCallRules(getContentResolver())) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (AppUtils.isOreoOrLater() && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                }

                // READ_PHONE_STATE * READ_CONTACTS * CALL_PHONE * ANSWER_PHONE_CALLS *
                if (requestPermission == 0 && AppUtils.profilesRequireContacts(getContentResolver())) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (AppUtils.isOreoOrLater() && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                }

                // READ_PHONE_STATE * CALL_PHONE * ANSWER_PHONE_CALLS *
                if (requestPermission == 0 && AppPreferences.requiresPhonePermissions(this)) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (AppUtils.isOreoOrLater() && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                }

                // READ_PHONE_STATE * READ_CONTACTS * CALL_PHONE * ANSWER_PHONE_CALLS *
                if (requestPermission == 0 && AppPreferences.requiresPhoneAndContactsPermissions(this)) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (AppUtils.isOreoOrLater() && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                }

                // Every profile event and every location event is disabled, so the features that
                // need these permissions stop firing until the user enables them again.
                if (requestPermission == 1) {
                    ProfileEvent.disableAll(this);
                    ServiceLocationHandler.disableLocationEvents(this);
                    AppLogger.logInfo(this, "ServiceHAndleEvents", "Permessi essenziali disabilitati, stop service!!!");
                    NotificationHelper.showNotificationPermissionNotification(this);
                }
                break;

            // For calendar starts, the permission checks are the same, but the first group depends
            // on the calendar service preference instead of profile call rules.
            case "com.garvidex.garvidex.intent.action.start.from.calendar.event":
                // READ_PHONE_STATE * CALL_PHONE * ANSWER_PHONE_CALLS *
                if (AppPreferences.isCalendarServiceEnabled(this)) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (AppUtils.isOreoOrLater() && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                }

                // READ_PHONE_STATE * READ_CONTACTS * CALL_PHONE * ANSWER_PHONE_CALLS *
                if (requestPermission == 0 && AppUtils.calendarRequiresContacts(getContentResolver())) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (AppUtils.isOreoOrLater() && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                }

                // READ_PHONE_STATE * CALL_PHONE * ANSWER_PHONE_CALLS *
                if (requestPermission == 0 && AppPreferences.requiresPhonePermissions(this)) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (AppUtils.isOreoOrLater() && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                }

                // READ_PHONE_STATE * READ_CONTACTS * CALL_PHONE * ANSWER_PHONE_CALLS *
                if (requestPermission == 0 && AppPreferences.requiresPhoneAndContactsPermissions(this)) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (AppUtils.isOreoOrLater() && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                }

                // Besides disabling every calendar event and every location event, the calendar
                // service preference is switched off, which also stops hasActiveEvent from
                // counting calendar events.
                if (requestPermission == 1) {
                    CalendarEvent2.disableAll(this);
                    AppPreferences.setCalendarServiceEnabled(false, this);
                    ServiceLocationHandler.disableLocationEvents(this);
                    AppLogger.logInfo(this, "ServiceHAndleEvents", "Permessi essenziali disabilitati, stop service!!!");
                    NotificationHelper.showNotificationPermissionNotification(this);
                }
                break;

            // Widget starts only check groups that include contacts or the phone preferences; on
            // failure only the quick start is cancelled.
            case "com.garvidex.garvidex.intent.action.start.from.widget":
                // READ_PHONE_STATE * READ_CONTACTS * CALL_PHONE * ANSWER_PHONE_CALLS *
                if (AppUtils.quickStartRequiresContacts(getContentResolver())){
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (AppUtils.isOreoOrLater() && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                }

                // READ_PHONE_STATE * CALL_PHONE * ANSWER_PHONE_CALLS *
                if (requestPermission == 0 && AppPreferences.requiresPhonePermissions(this)) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (AppUtils.isOreoOrLater() && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                }

                // READ_PHONE_STATE * READ_CONTACTS * CALL_PHONE * ANSWER_PHONE_CALLS *
                if (requestPermission == 0 && AppPreferences.requiresPhoneAndContactsPermissions(this)) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                    if (AppUtils.isOreoOrLater() && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_DENIED)
                        requestPermission = 1;
                }

                if (requestPermission == 1) {
                    cancelQuickStart(this);
                    AppLogger.logInfo(this, "ServiceHAndleEvents", "Permessi essenziali disabilitati, stop service!!!");
                    NotificationHelper.showNotificationPermissionNotification(this);
                }
                break;
            default:
                break;
        }
    }

    //delega il controllo dell'evento ad un broadcastReceiver ritardando di 2 secondi l'avvio
    private static void scheduleExecutedEventsCheck(Context context) {
        AppLogger.logInfo(context, "ServiceHAndleEvents", "checkingExecutedEvents()");

        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent(context, BroadcastEventiSistema.class).setAction("garvidex.intent.action.ACTION_CHECK_EVENTI"));
                t.cancel();
            }
        }, 2000);
    }

    //mostra un toast quando si prova a fare l'avvio rapido, ritorna true se l'avvio rapido infinito è già in esecuzione
    private static boolean showQuickStartToast(Context context, int durata_minuti) {
        try {
            // Exceptions from cancelling a stale toast are ignored, so a failed cancel does not
            // block the new toast.
            if(toast != null)
                toast.cancel();
        } catch (Exception e) {}

        NotificationHelper.NotificationTimes timeText = new NotificationHelper.NotificationTimes(context, AppPreferences.getQuickStartEndTime(context));
        timeText.formatTimes();
        String fine = timeText.getTimeText();
        String durata = timeText.getDurationText();

        //Se l'evento con durata infinita è già in esecuzione mostra il toast e chiudi,
        // altrimenti, se la durata è infinita, salva lo stato relativo
        if (!AppPreferences.isQuickStartRunning(context)) {
            if (durata_minuti == 0){
                toast = Toast.makeText(context, context.getString(R.string.string_notifica_avvio_rapido_infinito), Toast.LENGTH_SHORT);
                toast.show();
                // The unlimited state is recorded as a side effect of showing the toast;
                // cancelQuickStart is where it is cleared.
                AppPreferences.setQuickStartInfinite(true, context);
            } else {
                String content_text = String.format(context.getString(R.string.string_widget_content_text), durata) + " " + fine;
                toast = Toast.makeText(context, content_text, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            if (durata_minuti == 0) {
                toast = Toast.makeText(context, context.getString(R.string.string_toast_widg_serv_gia_in_esec),Toast.LENGTH_SHORT);
                toast.show();
                return true;
            } else {
                // When time is added, the toast names the minutes added and the new total end, for
                // example "15" followed by the 75-minute duration text and its end time.
                String message = String.format(context.getString(R.string.string_notifica_msg_aggiunti), String.valueOf(durata_minuti));
                String content_text = String.format(context.getString(R.string.string_widget_content_text), durata) + " " + fine;
                toast = Toast.makeText(context, message + ". " + content_text, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        return false;
    }

    //deserializza la lista di eventi da un file
    public static void deserializeEventList(Context context) {
        ObjectInputStream input;
        try {
            // Path of the serialized list file
            String inFileName = context.getApplicationInfo().dataDir + "/SerializedList.dat";
            input = new ObjectInputStream(new FileInputStream(inFileName));

        } catch (Exception ex) {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "deserializeList() => Error => " + ex);
            return;
        }

        try {
            // The cast is unchecked; the element types are not verified here, only the outer
            // LinkedList.
            events = (LinkedList) input.readObject();
        } catch (Exception e) {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "deserializeList() => Error => " + e);
            return;
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }

        AppLogger.logInfo(context, "ServiceHAndleEvents", "Deserializzazione lista completata.");
    }

    /**
     * Only acts while quick start is running. The finally block runs even when the ringer change
     * throws, so the service is stopped and the quick start alarm is cancelled in every case.
     */
    private static void stopQuickStartIfActive(Context context) {
        if (AppPreferences.isQuickStartRunning(context)) {
            try {
                toggleQuickStart(context, false, 0);
            } catch (Android7NotAllowedDNDException e) {
                AppLogger.logInfo(context, "ServiceHAndleEvents", "Stop avvio rapido " + e.getMessage());
            } finally {
                ServiceEventsHandler.stopEventsService(context);
                AlarmScheduler.cancelQuickStartAlarm(context);
            }
        }
    }

    // Used to quickly stop quick start timers.
    public static void cancelQuickStart(Context context) {
        AppLogger.logInfo(context, "ServiceHAndleEvents", "Active quick start cancelled!!!");

        Intent i = new Intent(context, BroadcastAlarmsHandler.class).addCategory("CATEGORY_STOP_AVVIO_RAPIDO");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(i);

        AppPreferences.setQuickStartRunning(false, context);
        AppPreferences.setQuickStartInfinite(false, context);

        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(18189);

        // Update main activity fragment
        ActivityMain mainActivity = ActivityMain.getInstance();
        if (mainActivity != null) {
            mainActivity.scheduleProfileRefresh();
        }

        AlarmScheduler.cancelQuickStartAlarm(context);
    }

    /**
     * Cancels the quick start only if one is running, and shows a toast either way.
     */
    public static void stopQuickStartFromShortcut(Context context){
        if(AppPreferences.isQuickStartRunning(context)) {
            ServiceEventsHandler.cancelQuickStart(context);
            Toast.makeText(context, context.getString(R.string.string_shortcut_stop_service_long), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(context, context.getString(R.string.string_info_servizio_non_eseguito), Toast.LENGTH_SHORT).show();
    }

    //questa metodo permette di disattivare il listener delle chiamate
    private void disableCallListener() {
        try {
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            AppLogger.logInfo(this, "ServiceHAndleEvents", "Disabilita Listener Chiamate");
        } catch (Exception e) {}
    }

    //disabilita l'ascolta del cambio modalita ringer
    private void unregisterRingerModeReceiver(){
        try {
            unregisterReceiver(ringerModeReceiver);
            AppLogger.logInfo(this, "ServiceHAndleEvents", "Disabilita Listener Ringer mode change");
        } catch (Exception e) {}
    }

    //ABILITA IL LISTENER DELLE CHIAMATE
    private void enableCallListener() {
        CallStateListener.resetCallFlags(this);
        callStateListener = new CallStateListener(this);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        AppLogger.logInfo(this, "ServiceHAndleEvents", "Abilita Listener Chiamate");
    }

    //abilita ascolto modalita ringer
    private void registerRingerModeReceiver() {
        if(AppUtils.isRingerModeReceiverDisabled())
            return;
        
        try {
            registerReceiver(ringerModeReceiver, RingerModeReceiver.createFilter());
        } catch (Exception e) {}
        AppLogger.logInfo(this, "ServiceHAndleEvents", "Abilita Listener Ringer mode change");
    }

    //avvio rapido
    public static long toggleQuickStart(Context context, Boolean enable, int durata) throws Android7NotAllowedDNDException{
        long endTime = -1;

        //quick start da attivare
        if (enable){
            //Se il servizio di avvio rapido non è in esecuzione, allora devi segnalare che l'attività è iniziata
            if (!AppPreferences.isQuickStartRunning(context)) {
                AppLogger.logInfo(context, "ServiceHAndleEvents", "Quick start: started ...");

                if(AppPreferences.isQuickStartVibrateEnabled(context))
                    DeviceControl.setRingerMode(context, true, true);
                else
                    DeviceControl.setRingerMode(context, false, true);

                if(AppPreferences.isQuickStartDeviceOptionEnabled(context))
                    DeviceControl.setDeviceOptionEnabled(context, false);

                if(AppPreferences.isQuickStartExtraOptionEnabled(context))
                    DeviceControl.setExtraOptionEnabled(context, false);

            } else { //ALTRIMENTI, se l'esecuzione è già avviata, allora aggiungere HH: MM per quick start
                // An unlimited request on top of a running quick start only shows a toast, because
                // there is no end time to extend.
                if(durata==0){
                    ServiceEventsHandler.showQuickStartToast(context, durata);
                    return -100;
                } else
                    AppLogger.logInfo(context, "ServiceHAndleEvents", "Quick start: added time!!!");
            }

            // computeEndTime runs before the running flag is set to true below, so on a first
            // start the requested minutes are not added to a stale stored duration.
            endTime = ServiceEventsHandler.computeEndTime(durata, context);

            // Display notification if enabled
            if (AppPreferences.isQuickStartRunning(context)) {
                final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(18189, NotificationHelper.buildQuickStartNotification(context));
            }

            AlarmScheduler.schedule(context, EventTrigger.TriggerType.FAST_RUN, null);

            final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(50);

            //se la durata (infinity) = 0 non impostare la durata
            if(durata!=0)
                AlarmScheduler.scheduleQuickStartEnd(endTime, context);

            ServiceEventsHandler.showQuickStartToast(context, durata);

            //Aggiorna lo stato dell'attività
            AppPreferences.setQuickStartRunning(true, context);

        } else { //quick start da disattivare
            // The device options are switched back on only if the matching preference says quick
            // start had switched them off.
            DeviceControl.restoreRingerMode(context);

            if(AppPreferences.isQuickStartDeviceOptionEnabled(context))
                DeviceControl.setDeviceOptionEnabled(context, true);

            if(AppPreferences.isQuickStartExtraOptionEnabled(context))
                DeviceControl.setExtraOptionEnabled(context, true);

            //cancella l'informazione che indica che il quick start è attivo
            AppPreferences.setQuickStartRunning(false, context);

            ActivityMain.refreshActiveInstance();       // Refresh main activity view

            AlarmScheduler.cancel();

            final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(150);

            // Once quick start ends, the head of the queue (if any) is given back 2 seconds later.
            restoreSuspendedEvent(context);
        }
        return endTime;
    }

    //gestione eventi del calendario
    public static synchronized boolean handleCalendarEvent(Context context, CalendarEvent2 event,boolean swStartStop, boolean notificationFlag) {
        ServiceEventsHandler.notificationFlag = notificationFlag;

        if (swStartStop) { // L'evento è del calendario e dobbiamo eseguirlo
            // Dont start an event if already running.
            if (event.isRunning()) {
                AppLogger.logInfo(context, "ServiceHAndleEvents", String.format("Evento calendario con id = %s gia in esecuzione!!! Return!", event.getStartTime()));
                return false;
            }

            AppLogger.logInfo(context, "ServiceHAndleEvents", "Start evento calendario: "+event.getDescription(context));

            // The suspended marker is cleared in the database and on the object before the queue
            // decision, so an event that is queued again is tracked only by the static list.
            event.saveSuspendedState(context, false);
            event.setSuspended(false);

            /*
             * L'evento che parte, o è "attivo" o "sospeso" quindi:
             * controlla se la lista degli eventi sospesi è disponibile e poi controlla che l'evento che parte non sia "sospeso" e controlla che sia attivo un altro evento
             */
            if (hasEventQueue() && getInstance()!=null && getInstance().currentEvent != null && (getInstance().currentEvent.getEventId()!=event.getStartTime()) &&  (!isEventSuspended(event))){
                addEvent(event); //viene messo in stato sospeso L'AVVIO
                AppLogger.logInfo(context, "ServiceHAndleEvents", String.format("Evento calendario con id = %s sospeso", event.getStartTime()));
                return false;
            } else {
                //rimuovi l'evento dallo stato sospeso, se era in stato sospeso
                if(getInstance()!=null && getInstance().currentEvent==null || isEventSuspended(event))
                    removeEvent(event);
            }

            //Controlla che se il quick start è attivo, lo interrompe
            ServiceEventsHandler.stopQuickStartIfActive(context);

            event.setActive(context, true);
            ActivityMain.refreshActiveInstance();       // Refresh main activity view

            /* The event starts now! Update db */
            event.markStarted(context, true);

             // The alarm is scheduled only after the database marks the event as started.
             AlarmScheduler.schedule(context, EventTrigger.TriggerType.CALENDAR_EVENT, event);

        } else { // L'evento è del calendario e dobbiamo fermarlo
            AppLogger.logInfo(context, "ServiceHAndleEvents", "Stop evento calendario: "+event.getDescription(context));

            // Stopping an event that is only waiting in the queue just removes it from the queue
            // and reports false, without touching the database or alarms.
            if (hasEventQueue() && isEventSuspended(event) && !event.isRunning()) {
                AppLogger.logInfo(context, "ServiceHAndleEvents", "L'evento era in stato sospeso, return.");
                removeEvent(event);
                return false;
            }

            removeEvent(event);

            event.setActive(context, false);

            event.onStopped(context);

            ActivityMain.refreshActiveInstance();       // Refresh main activity view

            /* The event has stopped! Update db */
            event.markStopped(context);

            AlarmScheduler.cancel();

            // After this event ends, the next queued event, if any, is resumed 2 seconds later.
            restoreSuspendedEvent(context);
        }
        return true;
    }

    //gestione evento del profilo
    public static synchronized boolean handleProfileEvent (Context context, boolean swStartStop, ProfileEvent event, boolean db_update, boolean notificationFlag) {
        ServiceEventsHandler.notificationFlag = notificationFlag;

        if(swStartStop) { // L'evento è un profilo e dobbiamo eseguirlo
            // Dont start an event if already running.
            if (event.isRunning()) {
                AppLogger.logInfo(context, "ServiceHAndleEvents", String.format("Evento profilo con id = %s gia in esecuzione!!! Return!", event.getStartTime()));
                return false;
            }

            event.saveSuspendedState(context.getContentResolver(), false);
            event.setSuspended(false);

            /* L'evento che parte, o è "attivo" o "sospeso. controlla se la lista degli eventi sospesi è disponibile
             * e poi controlla che l'evento che parte non sia "sospeso" e controlla che sia attivo un altro evento */
            if (hasEventQueue() && getInstance()!=null && getInstance().currentEvent != null && (getInstance().currentEvent.getEventId()!=event.getStartTime()) &&  (!isEventSuspended(event))) {
                addEvent(event); //viene messo in stato sospeso L'AVVIO
                AppLogger.logInfo(context, "ServiceHAndleEvents", String.format("Evento profilo con id = %s sospeso", event.getStartTime()));
                return false;
            } else {
                //rimuovi l'evento dallo stato sospeso, se era in stato sospeso
                if(getInstance()!=null && getInstance().currentEvent==null || isEventSuspended(event))
                    removeEvent(event);
            }

            //Controlla che se il quick start è attivo, lo interrompe
            ServiceEventsHandler.stopQuickStartIfActive(context);

            AppLogger.logInfo(context, "ServiceHAndleEvents", "Start Profilo: "+event.toString());
            event.setActive(context.getContentResolver(), true);

            ActivityMain.refreshActiveInstance();       // Refresh main activity view

            /* The event is now active! Update db */
            event.markStarted(context, true);

            AlarmScheduler.schedule(context, EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER, event);

        } else { // L'evento è un profilo e dobbiamo fermarlo

            if (hasEventQueue() && isEventSuspended(event) && !event.isRunning()) {
                AppLogger.logInfo(context, "ServiceHAndleEvents", "L'evento era in stato sospeso, return.");
                removeEvent(event);
                return false;
            }
            removeEvent(event);

            AppLogger.logInfo(context, "ServiceHAndleEvents", "Stop profilo: " + event.toString());
            // Calls the static profile-stopped handling before the database is updated.
            ProfileEvent.onProfileStopped(context);

            if (db_update) {
                event.setActive(context.getContentResolver(), false);
            }
            ActivityMain.refreshActiveInstance();       // Refresh main activity view

            /* The event has stopped! Update db */
            event.markStopped(context);

            AlarmScheduler.cancel();

            restoreSuspendedEvent(context);
        }
        return true;
    }

    public static ServiceEventsHandler getInstance(){
        return instance;
    }

    //permette di ripristinare un evento dallo stato sospeso
    private static synchronized void restoreSuspendedEvent(final Context context) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                EventTrigger event;
                if ((hasEventQueue() && !isEventQueueEmpty())) {
                    event = events.pollFirst();
                    // pollFirst returns null if the queue became empty after the isEmpty check,
                    // and in that case nothing is done.
                    if(event==null)
                        return;

                    AppLogger.logInfo(context, "ServiceHAndleEvents", String.format("Evento con id = %s viene ripristinato e avviato dallo stato sospeso", event.getStartTime()));

                    if(ServiceLocationHandler.isEventLocationListed(event))
                        ServiceLocationHandler.restoreLocationEvent(context, event);

                    event.cancel(context);
                    event.computeNextRun(context);
                }
            }
        }, 2000);
    }

    /**
     * True when the active profile needs the service, when an active calendar event exists and the
     * calendar service is enabled, or when quick start is running and its service preference
     * requires the service.
     */
    public static boolean hasActiveEvent(Context context) {
        ProfileEvent profile = ProfileEvent.getActiveProfile(context.getContentResolver());
        CalendarEvent2 calendarEvent = CalendarEvent2.getActiveEvent(context.getContentResolver());
        return (profile!=null && profile.requiresService()) || (calendarEvent!=null && AppPreferences.isCalendarServiceEnabled(context)) || (AppPreferences.isQuickStartRunning(context) && AppPreferences.isQuickStartServiceRequired(context));
    }

    //Do Not Disturb is on: the current interruption filter lets less than everything through
    public static boolean isDndEnabled(Context context) {
        int filter = NotificationManager.INTERRUPTION_FILTER_ALL;
        try {
            // From M NotificationManager reports the filter; on Lollipop only the listener does.
            if (AppUtils.isMarshmallowOrLater())
                filter = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter();
            else
                filter = ServiceNotificationListener.getInstance().getCurrentInterruptionFilter();
        } catch (Exception e) {}
        return filter > NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    //questo metodo controlla se l'evento è sospeso
    public static boolean isEventSuspended (EventTrigger event){
        return events.contains(event);
    }

    // Checks if an event is actually running.
    public static boolean isEventRunning (Context context, EventTrigger event){
        try {
            return getInstance() != null && (getInstance().currentEvent.getEventType() == event.getType() && getInstance().currentEvent.getEventId() == event.getStartTime());
        } catch (Exception e) { // Exception will be launched when there is no active event, in that case the DB status is checked
            if(event.getType() == EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER)
                return ProfileEvent.findById(context.getContentResolver(), event.getStartTime()).isRunning();
            else
                return CalendarEvent2.findById(context.getContentResolver(), event.getStartTime()).isRunning();
        }
    }

    /**
     * Goes foreground only when the preference is on or the service was started through
     * startForegroundService. The notification comes from the first match in this order: active
     * profile, running calendar event, running quick start.
     */
    public void startForegroundNotification() {
        if(!AppPreferences.isForegroundServiceEnabled(getApplicationContext()) && !foregroundStarted)
            return;

        Notification notification = null;

        if(ProfileEvent.hasActiveProfile(getContentResolver()))
            notification = ProfileEvent.getActiveProfile(getContentResolver()).buildNotification(this, notificationFlag);
        else if(CalendarEvent2.hasRunning(getContentResolver()))
            notification = CalendarEvent2.getActiveEvent(getContentResolver()).buildNotification(this, notificationFlag);
        else if(AppPreferences.isQuickStartRunning(this))
            notification = NotificationHelper.buildQuickStartNotification(this);

        // With no active profile, calendar event or quick start, the service stops itself and a
        // check of executed events is scheduled instead; it still goes foreground first, as a
        // start through startForegroundService requires.
        if(notification != null){
            startForeground(18189, notification);
        } else {
            startForeground(18189, NotificationHelper.buildQuickStartNotification(this));
            stopForeground(true);
            stopSelf();
            AppLogger.logError(this, "ServiceHAndleEvents", "onCreate()",
                    new Exception("Service notification null!!!!"),true);
            scheduleExecutedEventsCheck(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Show foreground notification. Must be startForegroundService and this should be called within 5 secs
        startForegroundNotification();

        AppLogger.logInfo(this, "ServiceHAndleEvents", "Avvio Servizio(onCreate)");

        // set service thread priority to high.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        ringerModeReceiver = new RingerModeReceiver();
        // The instance is published before the receiver and call listener are registered, so the
        // static monitoring helpers can reach it from this point on.
        instance = this;
        //aggiunge il listener del cambio modalita ringer
        registerRingerModeReceiver();
        //aggiunge il listener delle chiamate
        enableCallListener();
    }

    @Override
    public void onDestroy() {
        AppLogger.logInfo(this, "ServiceHAndleEvents", "onDestroy()");
        // Cleared first so static helpers stop reaching a service that is being torn down.
        instance = null;

        //serializza la lista di eventi
        if(!stopRequested) //non serializzare se è stato stoppato il servizio
            serializeEventList(this);

        //disabilita il listener del cambio modalita ringer
        unregisterRingerModeReceiver();

        //disabilita il listener delle chiamate
        disableCallListener();

        // foregroundStarted is reset so the next start decides again whether to go foreground.
        stopForeground(true);
        notificationFlag = false;
        MainApplication.names = null;
        // The current event is dropped, so after a restart nothing is queued until onStartCommand
        // records a new one.
        currentEvent = null;
        foregroundStarted = false;

        if(!stopRequested) //non riavviare il servizio se è stato stoppato
            scheduleRestart(this); //configura il box per riavviare il servizio quando viene ucciso

        super.onDestroy();

    }

    /**
     * Handles each start request in order: check permissions, restore the queue when the intent
     * flags equal 4, then record the current event from the action and data.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Request prior to API level 23 are granted when the application is installed, and cannot be revoked.
        checkRequiredPermissions(intent);

        //se è settata la ripresa del servizio quindi (avvio da Broadcast fisso) bisogna prima deserializzare la lista di eventi
        if (intent.getFlags() == 4) {
            if(AppPreferences.isEventListRestoreEnabled(ServiceEventsHandler.this) || EventTrigger.hasAnyScheduled(this))
                deserializeEventList(ServiceEventsHandler.this);
        }

        //avvio da pressione icona eventi del profilo
        if(intent.getAction() != null) {
            // A new CurrentEvent is created for any non-null action, including actions matched by
            // neither branch; its id stays 0 when the data is missing or the event is not found.
            currentEvent = new CurrentEvent();

            if (intent.getAction().equals("com.garvidex.garvidex.intent.action.start.from.profile.event")) {
                EventTrigger event = null;
                if (intent.getData() != null)
                    event = ProfileEvent.getByUri(getContentResolver(), intent.getData());
                currentEvent.setEventType(EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER);
                if (event != null)
                    currentEvent.setEventId(event.getStartTime());
            }

            //avvio da pressione icona evento del calendario
            else if (intent.getAction().equals("com.garvidex.garvidex.intent.action.start.from.calendar.event")) {
                EventTrigger event = null;
                if (intent.getData() != null)
                    event = CalendarEvent2.findById(getContentResolver(), ContentUris.parseId(intent.getData()));
                currentEvent.setEventType(EventTrigger.TriggerType.CALENDAR_EVENT);
                if (event != null)
                    currentEvent.setEventId(event.getStartTime());
            }
        }

        // With START_REDELIVER_INTENT, if the process is killed the system restarts the service
        // and delivers the last intent again, so the same action and data are handled again.
        return Service.START_REDELIVER_INTENT;
    }

    // Assicura che il servizio APP non viene rimosso in memoria, lo fa partire quando elimini l'app da recenti
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.logInfo(this, "ServiceHAndleEvents", "onTaskRemoved");

        // Records that the task was removed and arms the same restart broadcast that onDestroy
        // uses.
        AppPreferences.setTaskRemoved(this, true);
        scheduleRestart(this); //configuro il box per riavviare il servizio quando viene ucciso

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Binding is not supported; the service is used only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {return null;}

    //broadcast receiver che avvia il controllo degli eventi dopo 2 secondi
    public static class BroadcastRiavviaControlloEventi extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent incomingIntent) {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "BroadcastRiavviaControlloEventi -> onReceive()");

            scheduleExecutedEventsCheck(context);
        }
    }

    /**
     * Inner class that records the type and start time of the event the service was started for.
     * setEventId unboxes its Long argument into the primitive field, so a null id throws
     * NullPointerException, and an id that is never set reads back as 0.
     */
    public class CurrentEvent {
        private EventTrigger.TriggerType eventType;
        private long eventId;

        public Long getEventId() {
            return eventId;
        }

        public EventTrigger.TriggerType getEventType(){
            return eventType;
        }

        void setEventId(Long id){
            eventId = id;
        }

        void setEventType(EventTrigger.TriggerType type) {
            eventType = type;
        }
    }

}
