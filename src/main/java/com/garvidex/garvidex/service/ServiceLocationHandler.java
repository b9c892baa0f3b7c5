/*
 * Runs a foreground service that watches the device's position against the stored places of
 * profile and calendar events and reacts when the device enters or leaves one. The static entry
 * points start the service with an intent that carries an event's type, id, coordinates and
 * radius. onStartCommand turns that intent into an entry in the shared static eventLocations list
 * and registers one geofence per entry again. Entering and leaving are detected in two ways:
 * geofence broadcasts, handled on a worker thread by GeofenceTransitionTask, and distance checks
 * in checkPlaceInside on each location fix. Both compare against each entry's inside/outside flag,
 * so only a change of side runs the enter or exit handling. Location updates start only after a
 * last-known-location lookup and a location settings check succeed. The service stops itself once
 * no listed event is still active, and it schedules a restart when it is destroyed without an
 * explicit stop.
 */
package com.garvidex.garvidex.service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.customException.AndroidPermissionLocationNotAllowedException;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.calendar.EventLocation;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.LocationData;
import com.garvidex.garvidex.calendar.CalendarEventLocation;
import com.garvidex.garvidex.calendar.LocationStore;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

public class ServiceLocationHandler extends Service {
    /**
     * First segment of the action string "CATEGORY_START_SERVICE@TYPE@ID". onStartCommand reads
     * the second and third segments when the intent's extras are incomplete.
     */
    private static final String CATEGORY_START_SERVICE = "CATEGORY_START_SERVICE";
    private static final String BROADCAST_LOCATION_ACTION = "BROADCAST_LOCATION_ACTION";

    /**
     * Keys of the start intent's extras. createStartIntent writes them, and onStartCommand and the
     * addXFromIntent methods read them back with the same types: a LatLng parcelable, a float
     * radius, a long id and a serializable TriggerType.
     */
    private static final String LATLNG_INTENT_EXTRA_KEY = "LtdLngKey";
    private static final String EVENT_INTENT_EXTRA_KEY = "ProfiloKey";
    private static final String RADIUS_INTENT_EXTRA_KEY = "RadiusKey";
    private static final String EVENT_TYPE = "eventType";

    /**
     * Set in onCreate and cleared in onDestroy. The static methods reach the running service
     * through it, and async callbacks compare it with this so they can skip work once the service
     * has been torn down.
     */
    private static ServiceLocationHandler sInstance;

    /**
     * This list is static, so it is shared by the service instance, the static stopLocationTracking, and
     * the GeofenceTransitionTask threads started by BroadcastLocation. Entries are matched by id
     * through contains, indexOf and remove. Every add is guarded by contains, so an event is
     * listed at most once.
     */
    private static final LinkedList<EventLocation> eventLocations = new LinkedList<>();

    private FusedLocationProviderClient locationProvider;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    /**
     * Latest fix, from either the last-known lookup or a periodic update. Both of those paths set
     * it before they call checkPlaceInside, which reads it.
     */
    private Location location;
    /**
     * Set to true only through stopLocationService. onDestroy uses it to choose between scheduling
     * a restart and clearing the events' alert flags.
     */
    private boolean stopped = false;
    private boolean locationAvailable;

    /**
     * Scratch list that refreshGeofences rebuilds from eventLocations on every call. It is never
     * edited incrementally.
     */
    private final LinkedList<Geofence> geofences = new LinkedList<>();
    /**
     * Holds the resolvable settings failure. It is assigned before ActivityMain is launched with
     * the action "connectionResult", and it is public static so that code outside the service can
     * reach it.
     */
    public static ResolvableApiException pendingResolution;
    /**
     * Main-looper handler that posts only the delayed settingsRecheck. onDestroy and each new
     * resolution failure remove any pending post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable settingsRecheck = this::checkLocationSettings;

    /**
     * Receives the periodic updates requested in onLocationSettingsSatisfied. stopLocationUpdates
     * removes the request by passing this same object, so it must stay one instance for the
     * service's lifetime.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            locationAvailable = locationAvailability.isLocationAvailable();
        }

        @Override
        @SuppressWarnings("MissingPermission")
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            AppLogger.logInfo(ServiceLocationHandler.this, "ServiceLocationHandler", "Location Changed: [" + locationResult + "]");

            // A result can hold several fixes. getLastLocation returns the newest one, and only
            // that fix is checked against the listed places.
            location = locationResult.getLastLocation();
            checkPlaceInside();
        }
    };

    public ServiceLocationHandler() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Called before anything else in onCreate. A service started through
        // startForegroundService must call startForeground promptly, or the system stops it. The
        // notification id is 2000.
        startForeground(2000, NotificationHelper.buildLocationServiceNotification(this));

        // Assigned before initLocationClients runs. A permission failure leads to
        // stopLocationService, which finds the instance through getInstance.
        sInstance = this;
        AppLogger.logInfo(this, "ServiceLocationHandler", "onCreate()");

        // Without location permission, handlePermissionDenied disables profiles, shows a
        // notification and stops the service.
        try {
            initLocationClients();
        } catch (AndroidPermissionLocationNotAllowedException e) {
            handlePermissionDenied();
        }
    }

    // region Helpers

    private static ServiceLocationHandler getInstance() throws Exception {
        if (sInstance == null) {
            throw new Exception("ServiceLocationHandler -> sInstance == null");
        }
        return sInstance;
    }

    /**
     * The action repeats the event's type and id so that onStartCommand can still recover the
     * event from the action alone when the extras are missing or incomplete. The radius is
     * narrowed to float here and read back with getFloatExtra.
     */
    private static Intent createStartIntent(Context context, EventTrigger.TriggerType eventType, long eventId, LocationData locationData) {

        return new Intent(context, ServiceLocationHandler.class)
                .setAction(buildActionString(eventType, eventId))
                .putExtra(LATLNG_INTENT_EXTRA_KEY, new LatLng(locationData.getLatitude(), locationData.getLongitude()))
                .putExtra(RADIUS_INTENT_EXTRA_KEY, (float) locationData.getRadius())
                .putExtra(EVENT_INTENT_EXTRA_KEY, eventId)
                .putExtra(EVENT_TYPE, eventType);
    }

    private static String buildActionString(EventTrigger.TriggerType eventType, long eventId) {
        // Example: CALENDAR_EVENT with id 42 gives "CATEGORY_START_SERVICE@CALENDAR_EVENT@42".
        // onStartCommand and GeofenceTransitionTask compare the middle segment with the constant
        // names, so TriggerType's string form must equal its name.
        return CATEGORY_START_SERVICE + "@" + eventType + "@" + eventId;
    }

    /**
     * Setting stopped first makes onDestroy clear the alert flags instead of scheduling a restart.
     * When no instance exists, getInstance throws, and the service is stopped through
     * Context.stopService instead.
     */
    public static void stopLocationService(Context context) {
        try {
            getInstance().stopped = true;
            getInstance().stopSelf();
        } catch (Exception e) {
            AppLogger.logInfo(context, "ServiceLocationHandler", "stopService() " + e.getMessage());
            context.stopService(new Intent(context, ServiceLocationHandler.class));
        }
    }

    /**
     * A null place is ignored, so no service starts for an event without a stored place. Each call
     * delivers one intent to onStartCommand, whether or not the service is already running.
     */
    public static void startLocationTracking(Context context, EventTrigger.TriggerType eventType, long eventId, LocationData placeData) {
        if (placeData != null) {
            Intent intent = createStartIntent(context, eventType, eventId, placeData);

            // From Android 8.0 (API 26), startForegroundService is used; onCreate then meets its
            // startForeground requirement.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Sends the calendar event's stored place to the service; for an event already listed its
     * geofences are registered again.
     */
    public static void addCalendarEventLocation(Context context, CalendarEvent2 event) {
        // The event's start time is passed as its id, as throughout this service, and its place
        // comes from the content resolver.
        startLocationTracking(context, EventTrigger.TriggerType.CALENDAR_EVENT, event.getStartTime(), event.loadPlace(context.getContentResolver()));
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse location is enough to pass this check.
        return ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    // endregion

    // region LocationClients and GeofencesCallbacks

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Three paths: complete extras add the event from the intent itself, incomplete extras
        // with an action load the place from the database, and a missing intent or action stops
        // the service. Afterwards the listed events decide whether the service keeps running.
        // Every return is START_REDELIVER_INTENT, so the system redelivers the last intent if it
        // kills the service.
        AppLogger.logInfo(this, "ServiceLocationHandler", "onStartCommand()");

        if (intent != null) {
            EventTrigger.TriggerType eventType = (EventTrigger.TriggerType) intent.getSerializableExtra(EVENT_TYPE);

            AppLogger.logInfo(this, "ServiceLocationHandler", "onStartCommand() => INTENT =>  ACTION: " + intent.getAction() +
                    " EVENT_INTENT_EXTRA_KEY: " + intent.getLongExtra(EVENT_INTENT_EXTRA_KEY, -1) +
                    " LATLNG_INTENT_EXTRA_KEY: " + intent.getParcelableExtra(LATLNG_INTENT_EXTRA_KEY) +
                    " RADIUS_INTENT_EXTRA_KEY: " + intent.getFloatExtra(RADIUS_INTENT_EXTRA_KEY, 0));

            // An id of -1, a null LatLng or a radius of exactly 0 counts as missing. For example,
            // a radius of 0 sends the intent down the action path even when the other extras are
            // present.
            if (intent.getExtras() == null || intent.getLongExtra(EVENT_INTENT_EXTRA_KEY, -1) == -1 ||
                    intent.getParcelableExtra(LATLNG_INTENT_EXTRA_KEY) == null ||
                    intent.getFloatExtra(RADIUS_INTENT_EXTRA_KEY, 0) == 0) {

                if (intent.getAction() == null) {
                    AppLogger.logInfo(this, "ServiceLocationHandler", "onStartCommand() -> intent senza Extra e senza Action -> stopSelf()");
                    stopLocationService(this);
                    return START_REDELIVER_INTENT;
                } else {
                    // Expects the three-segment form built by buildActionString. For
                    // "CATEGORY_START_SERVICE@INTERNAL_PROFILE_SCHEDULER@7", the type is
                    // INTERNAL_PROFILE_SCHEDULER and the id is 7.
                    String[] actionItems = intent.getAction().split("@");
                    long eventId = Long.parseLong(actionItems[2]);
                    String action = actionItems[1];

                    switch (action) {
                        case "CALENDAR_EVENT":
                            // Returns early only when the event was not found, because that path
                            // has already asked the service to stop. Otherwise control falls
                            // through to the check of active events.
                            if (addCalendarEventFromAction(eventId))
                                return START_REDELIVER_INTENT;
                            break;

                        case "INTERNAL_PROFILE_SCHEDULER":
                            if (addProfileLocationFromAction(eventId))
                                return START_REDELIVER_INTENT;
                            break;
                    }
                }
            } else {
                // The place comes straight from the intent's extras, without a database lookup of
                // the stored place.
                switch (eventType) {
                    case INTERNAL_PROFILE_SCHEDULER:
                        addProfileEventFromIntent(intent);
                        break;

                    case CALENDAR_EVENT:
                        addCalendarEventFromIntent(intent);
                        break;
                }
            }

            // The service keeps running while at least one listed profile reports isPending, or
            // one listed calendar event reports isValid as false. An empty list, or entries whose
            // events no longer exist, stops it.
            boolean stopService = true;

            for (EventLocation e : eventLocations) {
                switch (e.getTriggerType()) {
                    case INTERNAL_PROFILE_SCHEDULER:
                        ProfileEvent profile = ProfileEvent.findById(getContentResolver(), e.getId());
                        if (profile != null && profile.isPending()) {
                            stopService = false;
                        }
                        break;

                    case CALENDAR_EVENT:
                        CalendarEvent2 calendarEvent = CalendarEvent2.findById(getContentResolver(), e.getId());
                        if (calendarEvent != null && !calendarEvent.isValid()) {
                            stopService = false;
                        }
                        break;
                }
            }

            if (stopService) {
                AppLogger.logInfo(this, "ServiceLocationHandler", "onStartCommand() -> Non Esiste nessun evento attivo, per cui, il servizio viene arrestato -> stopSelf()");
                stopLocationService(this);
                return START_REDELIVER_INTENT;
            }

        } else {
            AppLogger.logInfo(this, "ServiceLocationHandler", "onStartCommand() -> Intent nullo, richiama stopSelf()");
            // A null intent always leads to an explicit stop, so the stopped flag is set and no
            // restart is scheduled.
            stopLocationService(this);
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.logInfo(this, "ServiceLocationHandler", "onTaskRemoved()");
        // Runs when the app's task is removed. A restart is scheduled through
        // ServiceEventsHandler, and this service is not stopped here.
        ServiceEventsHandler.scheduleRestart(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        AppLogger.logInfo(this, "ServiceLocationHandler", "onDestroy()");

        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        // Cleared before tracking stops, so that late callbacks that check sInstance against this
        // cannot request location updates again on a destroyed instance.
        sInstance = null;

        stopTracking();
        // Drops a pending settings recheck; otherwise it would run checkLocationSettings on this
        // destroyed instance.
        handler.removeCallbacks(settingsRecheck);

        // An unplanned destruction schedules a restart and keeps the static list. An explicit stop
        // empties the list and clears each event's alert flag, so the out-of-position notice can
        // appear again after a later start. Any exception during that clearing is ignored.
        if (!stopped)
            ServiceEventsHandler.scheduleRestart(this);
        else
            try {
                while (!eventLocations.isEmpty()) {
                    EventLocation event = eventLocations.pop();
                    EventLocation.clearAlertShown(this, event.getId());
                }
            } catch (Exception ignored) {
            }
    }

    /**
     * Builds the clients and the request first, then checks permission, and builds the settings
     * request only after that check passes. It ends with the last-known-location lookup, which in
     * turn leads to the settings check that starts periodic updates.
     */
    private void initLocationClients() throws AndroidPermissionLocationNotAllowedException {

        AppLogger.logInfo(this, "ServiceLocationHandler", "Initialize api location request!!");

        locationProvider = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);

        // The interval preference is stored as a string of minutes. For example, "5" gives 5 × 60
        // × 1000 = 300000 ms, and the fastest interval is 100000 ms.
        int interval = Integer.parseInt(AppPreferences.getInterval(this)) * 60 * 1000;

        // The priority preference is parsed and passed unchanged to setPriority, so the stored
        // value must be one of LocationRequest's priority constants.
        locationRequest = LocationRequest.create()
                .setPriority(Integer.parseInt(AppPreferences.getPriority(getApplicationContext())))
                .setInterval(interval)
                .setFastestInterval(interval / 3);

        if (!hasLocationPermission()) {
            throw new AndroidPermissionLocationNotAllowedException();
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();

        checkLastKnownLocation();
    }

    /**
     * Both calls are asynchronous, and their results are only logged.
     */
    private void stopTracking() {
        removeGeofences();
        stopLocationUpdates();
    }

    @SuppressWarnings("MissingPermission")
    private void addGeofence(GeofencingRequest geofenceRequest) throws AndroidPermissionLocationNotAllowedException {

        AppLogger.logInfo(this, "ServiceLocationHandler", "Add Geofence");

        // The PendingIntent comes from createGeofencePendingIntent, the same one removeGeofences
        // uses, so later removals can find these geofences.
        PendingIntent pendingIntent = createGeofencePendingIntent();

        if (!hasLocationPermission()) {
            throw new AndroidPermissionLocationNotAllowedException();
        }

        // Transitions for these geofences are delivered as broadcasts to BroadcastLocation.
        // Success and failure here are only logged.
        LocationServices.getGeofencingClient(this)
                .addGeofences(geofenceRequest, pendingIntent)
                .addOnSuccessListener(this::onGeofencesAdded)
                .addOnFailureListener(this::onAddGeofencesFailed);
    }

    @SuppressWarnings("MissingPermission")
    private void removeGeofences() {
        // Removing by PendingIntent unregisters every geofence that was added with it, whatever
        // its request id.
        PendingIntent pendingIntent = createGeofencePendingIntent();

        LocationServices.getGeofencingClient(this)
                .removeGeofences(pendingIntent)
                .addOnSuccessListener(this::onGeofencesRemoved)
                .addOnFailureListener(this::onRemoveGeofencesFailed);
    }

    private void onRemoveGeofencesFailed(Exception e) {
        AppLogger.logInfo(this, "ServiceLocationHandler", "Remove Geofences error: " + e.getMessage());
    }

    private void onGeofencesRemoved(Void aVoid) {
        AppLogger.logInfo(this, "ServiceLocationHandler", "Remove Geofences Result OK");
    }

    @SuppressWarnings("MissingPermission")
    private void retrieveLastLocation() throws AndroidPermissionLocationNotAllowedException {
        AppLogger.logInfo(this, "ServiceLocationHandler", "Retrieve Last Known Location");

        if (!hasLocationPermission()) {
            throw new AndroidPermissionLocationNotAllowedException();
        }

        // The cached fix delivered to onLastLocation may be null, for example when the provider
        // has no fix yet.
        locationProvider.getLastLocation()
                .addOnSuccessListener(this::onLastLocation);
    }

    /**
     * A fix is used only while the service is reported as running. The settings check at the end
     * still runs for a live instance even when no fix was usable.
     */
    private void onLastLocation(Location location) {
        if (location != null && isServiceRunning(this)) {

            this.location = location;

            AppLogger.logInfo(this, "ServiceLocationHandler", "Location returned.");
            AppLogger.logInfo(this, "ServiceLocationHandler", "Last Known Location: " + this.location.toString());

            Date locationDate = new Date(this.location.getTime());
            AppLogger.logInfo(this, "ServiceLocationHandler", "Last Known Location time: " + AppUtils.formatDate(locationDate));

            // Example: a fix stamped at time T is checked while the current time is at most T +
            // 300000 ms; after that it is only logged as too old.
            final long ONE_MINUTE = 1000 * 60;
            final long FIVE_MINUTES = ONE_MINUTE * 5;

            // Usa l'ultima posizione nota solo se risale agli ultimi cinque minuti
            if (this.location.getTime() + FIVE_MINUTES >= System.currentTimeMillis()) {
                checkPlaceInside();
            } else {
                AppLogger.logInfo(this, "ServiceLocationHandler", "Last Known Location getTime troppo vecchio");
            }
        } else {
            AppLogger.logInfo(this, "ServiceLocationHandler", "No location retrieved yet");
        }

        // Runs whether or not a usable fix was found, because only the settings check starts
        // periodic updates; not once the service is destroyed, which could not remove them.
        if (sInstance == this) checkLocationSettings();
    }

    /**
     * Also runs ten minutes after a resolution failure, through settingsRecheck on the main
     * handler.
     */
    private void checkLocationSettings() {
        settingsClient
                .checkLocationSettings(settingsRequest)
                .addOnSuccessListener(this::onLocationSettingsSatisfied)
                .addOnFailureListener(this::onLocationSettingsFailed);
    }

    @SuppressWarnings("MissingPermission")
    private void onLocationSettingsSatisfied(LocationSettingsResponse locationSettingsResponse) {
        AppLogger.logInfo(this, "ServiceLocationHandler", "All location settings are satisfied.");
        // The callback can arrive after onDestroy. Updates requested then could not be removed, so
        // the method returns at once.
        if (sInstance != this) return;

        // Permission can be revoked after onCreate's check. The throw and immediate catch only
        // route to handlePermissionDenied, which stops the service.
        if (!hasLocationPermission()) {
            try {
                throw new AndroidPermissionLocationNotAllowedException();
            } catch (AndroidPermissionLocationNotAllowedException ex) {
                handlePermissionDenied();
                return;
            }
        }

        AppLogger.logInfo(this, "ServiceLocationHandler", "Start Location Updates request");
        // Task listeners added without an executor run on the main thread, so myLooper is the main
        // looper and location results arrive there.
        locationProvider.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    private void onLocationSettingsFailed(Exception e) {
        // The failure is cast straight to ApiException, which is the type the settings client
        // reports its failures with.
        int statusCode = ((ApiException) e).getStatusCode();

        switch (statusCode) {
            case CommonStatusCodes.RESOLUTION_REQUIRED:
                AppLogger.logInfo(this, "ServiceLocationHandler",
                        "Location settings are not satisfied. Attempting to upgrade location settings ");

                pendingResolution = (ResolvableApiException) e;

                Intent intent = new Intent(this, ActivityMain.class);
                intent.setAction("connectionResult");
                // NEW_TASK is required to start an activity from a service context. CLEAR_TASK
                // replaces whatever task the activity already had.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                try {
                    // Passes the id of the last listed event. getLast throws on an empty list, and
                    // -1 is sent instead.
                    intent.putExtra("idProfile", eventLocations.getLast().getId());
                } catch (NoSuchElementException exception) {
                    intent.putExtra("idProfile", -1L);
                }

                startActivity(intent);

                // Rechecks after 10 minutes (600000 ms). A new resolution failure replaces the
                // recheck still pending, and onDestroy removes it.
                handler.removeCallbacks(settingsRecheck);
                handler.postDelayed(settingsRecheck, TimeUnit.MINUTES.toMillis(10));

                break;
            // This case is only logged, and no recheck is scheduled. Status codes other than these
            // two are ignored.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                AppLogger.logError(this, "ServiceLocationHandler", "startLocationUpdates()",
                        new Exception("Location settings are inadequate, and cannot be " +
                                "fixed here. Fix in Settings."), true);
                break;
        }
    }

    private void stopLocationUpdates() {
        // The same locationCallback instance identifies the update request to remove. Completion
        // is only logged.
        LocationServices.getFusedLocationProviderClient(this)
                .removeLocationUpdates(locationCallback)
                .addOnCompleteListener(this::onLocationUpdatesStopped);
    }

    private void onLocationUpdatesStopped(Task<Void> task) {
        AppLogger.logInfo(this, "ServiceLocationHandler", "Stop location Updates!!!!!!!!!");
    }

    /**
     * Registered as the target of the geofence PendingIntent. The work moves to a new thread so
     * that onReceive returns quickly.
     */
    public static class BroadcastLocation extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            new Thread(new GeofenceTransitionTask(context, intent)).start();
        }
    }

    // endregion

    // region EventLocations Methods

    private static synchronized void onEnterRadius(EventTrigger event, Context context) {
        // Synchronized on the class, so enter and exit handling started from geofence threads and
        // from checkPlaceInside on the main thread run one at a time. Any event that is not a
        // ProfileEvent is cast to CalendarEvent2.
        if (event instanceof ProfileEvent)
            enterProfileRadius(context, (ProfileEvent) event);
        else
            enterCalendarEventRadius(context, (CalendarEvent2) event);
    }

    /**
     * The profile is rescheduled if it is enabled, started through ServiceEventsHandler if it is
     * pending, scheduled with the alarm in every case, and its notice and alert flag are cleared.
     */
    private static void enterProfileRadius(Context context, ProfileEvent place_profilo) {

        if (place_profilo.isEnabled()) {
            AppLogger.logInfo(context, "ServiceLocationHandler", "Riabilita servizi ...");
            place_profilo.reschedule(context, false);
        }

        AppLogger.logInfo(context, "ServiceLocationHandler", "Avvia servizio perchè siamo nel raggio della posizione scelta");

        // The short-circuit means handleProfileEvent runs only for a pending profile. The events
        // service starts only when that handler returns true.
        if (place_profilo.isPending() &&
                ServiceEventsHandler.handleProfileEvent(context, true, place_profilo,true, true))
            ServiceEventsHandler.startEventsServiceForAction(
                    context, "com.garvidex.garvidex.intent.action.start.from.profile.event", place_profilo);

        // The alarm is scheduled whether or not the events service was started.
        AlarmScheduler.schedule(context, EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER, place_profilo);

        NotificationHelper.cancelProfileNotification(context, place_profilo.getStartTime());
        // Alert flags and profile notifications are keyed by the event's row id, which
        // getStartTime returns.
        EventLocation.clearAlertShown(context, place_profilo.getStartTime());
    }

    /**
     * Follows the same order as enterProfileRadius, except that isValid being false takes the
     * place of isPending.
     */
    private static void enterCalendarEventRadius(Context context, CalendarEvent2 event_calend) {

        if (event_calend.isEnabled()) {
            AppLogger.logInfo(context, "ServiceLocationHandler", "Riabilita servizi ...");
            event_calend.reschedule(context, false);
        }

        AppLogger.logInfo(context, "ServiceLocationHandler", "Avvia servizio perchè siamo nel raggio della posizione scelta");

        if (!event_calend.isValid() &&
                ServiceEventsHandler.handleCalendarEvent(context, event_calend, true,true))
            ServiceEventsHandler.startEventsServiceForAction(
                    context, "com.garvidex.garvidex.intent.action.start.from.calendar.event", event_calend);

        AlarmScheduler.schedule(context, EventTrigger.TriggerType.CALENDAR_EVENT, event_calend);

        NotificationHelper.cancelProfileNotification(context, event_calend.getStartTime());
        EventLocation.clearAlertShown(context, event_calend.getStartTime());
    }

    /**
     * Synchronized like onEnterRadius, so an exit cannot interleave with an enter for any event.
     */
    private static synchronized void onExitRadius(EventTrigger event, Context context) {
        if (event instanceof ProfileEvent)
            exitProfileRadius((ProfileEvent) event, context);
        else
            exitCalendarEventRadius((CalendarEvent2) event, context);
    }
    
    /**
     * The events service is stopped only when the profile is enabled and handleProfileEvent
     * returns true. The out-of-position notice is then shown at most once per id.
     */
    private static void exitProfileRadius(ProfileEvent place_profilo, Context context) {

        if (place_profilo.isEnabled() &&
                ServiceEventsHandler.handleProfileEvent(context, false, place_profilo, true,true))
            ServiceEventsHandler.stopEventsService(context);

        try {
            // The out-of-position notice is shown at most once per event id. The flag is cleared
            // again on entering the radius, in stopLocationTracking, and when the service is stopped
            // explicitly.
            if (!EventLocation.wasAlertShown(context, place_profilo.getStartTime())) {
                NotificationHelper.showOutOfPositionNotification(context, place_profilo);
                EventLocation.setAlertShown(context, place_profilo.getStartTime(), true);
            }
        } catch (Exception e) {
            // Any exception from the alert step is swallowed here, so the exit handling that
            // already ran is not undone.
            e.getStackTrace();
        }
    }

    /**
     * Mirrors exitProfileRadius for calendar events. The alert flag here is cleared again on
     * entering the radius.
     */
    private static void exitCalendarEventRadius(CalendarEvent2 event_calend, Context context) {

        if (event_calend.isEnabled() &&
                ServiceEventsHandler.handleCalendarEvent(context, event_calend, false,true))
            ServiceEventsHandler.stopEventsService(context);

        try {
            if (!EventLocation.wasAlertShown(context, event_calend.getStartTime())) {
                NotificationHelper.showOutOfPositionNotification(context, event_calend);
                EventLocation.setAlertShown(context, event_calend.getStartTime(), true);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Turns a permission failure into disabling profiles, showing a notification and stopping the
     * service, so callers need no catch.
     */
    private void checkLastKnownLocation() {
        try {
            retrieveLastLocation();
        } catch (AndroidPermissionLocationNotAllowedException e) {
            handlePermissionDenied();
        }
    }

    /**
     * Matches running services by class name through ActivityManager. Any exception is logged, and
     * the method reports false.
     */
    public static boolean isServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ServiceLocationHandler.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            AppLogger.logError(context, "ServiceLocationHandler", "isServiceRunning()", e, true);
        }
        return false;
    }

    public static boolean isEventLocationListed(EventTrigger event) {
        boolean listed = false;

        try {
            // A probe built from the event id alone, so matching depends on EventLocation
            // comparing ids. Any exception yields false.
            listed = eventLocations.contains(new EventLocation(event.getStartTime()));
        } catch (Exception e) {
            return false;
        }

        return listed;
    }

    /**
     * There are three outcomes: a new entry for an active event is added and the geofences are
     * registered again; an entry already listed only has its geofences registered again; anything
     * else is logged. Unlike addCalendarLocation, this path does not fetch the last known
     * location.
     */
    private void addCalendarEventFromIntent(Intent intent) {
        long eventId = intent.getLongExtra(EVENT_INTENT_EXTRA_KEY, -1);
        LatLng latLng = intent.getParcelableExtra(LATLNG_INTENT_EXTRA_KEY);
        float radius = intent.getFloatExtra(RADIUS_INTENT_EXTRA_KEY, 0);

        CalendarEvent2 calendEvent = CalendarEvent2.findById(getContentResolver(), eventId);

        EventLocation currentEventLocation =
                new EventLocation(eventId, radius, latLng, EventTrigger.TriggerType.CALENDAR_EVENT);

        try {
            // The contains check comes first, so an entry that is already listed is never added a
            // second time, even when start would succeed.
            if (!eventLocations.contains(currentEventLocation) && calendEvent != null && calendEvent.start(this, true)) {
                eventLocations.add(currentEventLocation);
                AppLogger.logInfo(this, "ServiceLocationHandler", "sEventLocationList.size() -> " + eventLocations.size());
                refreshGeofences();
            } else if (eventLocations.contains(currentEventLocation)) {
                AppLogger.logInfo(this, "ServiceLocationHandler",
                        "addCalendarEventLocation() -> Evento calendario già presente nella lista!!");
                refreshGeofences();
            } else if (calendEvent == null || !calendEvent.start(this, true)) {
                AppLogger.logInfo(this, "ServiceLocationHandler",
                        "addCalendarEventLocation() -> Evento calendario nullo o non corrente!!");
            }

        } catch (Exception e) {
            AppLogger.logInfo(this, "ServiceLocationHandler", "addCalendarEventLocation() => ERROR: =>" + e.getMessage());
        }
    }

    /**
     * Returns true only when the event is missing and a stop has been requested; onStartCommand
     * then returns without its active-event check.
     */
    private boolean addCalendarEventFromAction(long eventId) {
        CalendarEvent2 calendEvent = CalendarEvent2.findById(getContentResolver(), eventId);

        if (calendEvent != null) {
            addCalendarLocation(calendEvent);
        } else {
            AppLogger.logInfo(this, "ServiceLocationHandler", "addCalendarEventLocationFromAction() -> Evento calendario = null -> stopSelf()");
            stopLocationService(this);
            return true;
        }
        return false;
    }

    /**
     * Same contract as addCalendarEventFromAction, but for profiles: true means the profile was
     * missing and the service is stopping.
     */
    private boolean addProfileLocationFromAction(long profileId) {
        ProfileEvent profile = ProfileEvent.findById(getContentResolver(), profileId);
        if (profile != null) {
            addProfileLocation(profile);
        } else {
            AppLogger.logInfo(this, "ServiceLocationHandler", "addProfileLocationFromAction() -> Profilo = null -> stopSelf()");
            stopLocationService(this);
            return true;
        }

        return false;
    }

    /**
     * The place is looked up by the profile's database id, while the list entry is keyed by its
     * start time, like every entry in eventLocations.
     */
    private void addProfileLocation(ProfileEvent profile) {
        LocationStore placeProfile = LocationStore.findById(getContentResolver(), profile.getDbId());

        if (placeProfile != null) {
            EventLocation currentEventLocation =
                    new EventLocation(placeProfile, profile.getStartTime(), EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER);

            try {
                if (!eventLocations.contains(currentEventLocation) && profile.start(this, true)) {
                    eventLocations.add(currentEventLocation);
                    AppLogger.logInfo(this, "ServiceLocationHandler", "mEventLocationsList.size() -> " + eventLocations.size());
                    refreshGeofences();
                    // Fetches a recent fix so that the new place can be checked at once instead of
                    // waiting for the next periodic update.
                    checkLastKnownLocation();

                } else if (eventLocations.contains(currentEventLocation)) {
                    AppLogger.logInfo(this, "ServiceLocationHandler", "addProfileEventLocation() -> Location già presente nella lista!!");
                    refreshGeofences();
                    checkLastKnownLocation();

                } else if (!profile.start(this, true)) {
                    AppLogger.logInfo(this, "ServiceLocationHandler", "addProfileEventLocation() -> Profilo non corrente!!");
                }
            } catch (Exception e) {
                AppLogger.logInfo(this, "ServiceLocationHandler", "addProfileEventLocation() => ERROR: =>" + e.getMessage());
            }
        } else {
            // A profile without a stored place stops the whole service, not just this event.
            AppLogger.logInfo(this, "ServiceLocationHandler", "addProfileEventLocation() -> placeProfile == null -> stopSelf()");
            stopLocationService(this);
        }
    }

    /**
     * Calendar counterpart of addProfileLocation; the place is looked up through
     * CalendarEventLocation by the event's database id.
     */
    private void addCalendarLocation(CalendarEvent2 event) {
        CalendarEventLocation locationStore = CalendarEventLocation.findById(getContentResolver(), event.getDbId());

        if (locationStore != null) {
            EventLocation currentEventLocation =
                    new EventLocation(locationStore, event.getStartTime(), EventTrigger.TriggerType.CALENDAR_EVENT);
            try {
                if (!eventLocations.contains(currentEventLocation) && event.start(this, true)) {
                    eventLocations.add(currentEventLocation);
                    AppLogger.logInfo(this, "ServiceLocationHandler", "mEventLocationsList.size() -> " + eventLocations.size());
                    refreshGeofences();
                    checkLastKnownLocation();

                } else if (eventLocations.contains(currentEventLocation)) {
                    AppLogger.logInfo(this, "ServiceLocationHandler", "addCalendarEventLocation() -> Location già presente nella lista!!");
                    refreshGeofences();
                    checkLastKnownLocation();

                } else if (!event.start(this, true)) {
                    AppLogger.logInfo(this, "ServiceLocationHandler", "addCalendarEventLocation() -> Profilo non corrente!!");
                }
            } catch (Exception e) {
                AppLogger.logInfo(this, "ServiceLocationHandler", "addCalendarEventLocation() => ERROR: =>" + e.getMessage());
            }
        } else {
            AppLogger.logInfo(this, "ServiceLocationHandler", "addCalendarEventLocation() -> PlaceCalendEvent == null -> stopSelf()");
            stopLocationService(this);
        }
    }

    /**
     * Profile counterpart of addCalendarEventFromIntent: the id, coordinates and radius come from
     * the extras, and the profile must exist and start for a new entry to be added.
     */
    private void addProfileEventFromIntent(Intent intent) {
        long eventId = intent.getLongExtra(EVENT_INTENT_EXTRA_KEY, -1);
        LatLng latLng = intent.getParcelableExtra(LATLNG_INTENT_EXTRA_KEY);
        float radius = intent.getFloatExtra(RADIUS_INTENT_EXTRA_KEY, 0);

        ProfileEvent profile = ProfileEvent.findById(getContentResolver(), eventId);

        EventLocation newEventLocation =
                new EventLocation(eventId, radius, latLng, EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER);

        try {
            if (!eventLocations.contains(newEventLocation) && profile != null && profile.start(this, true)) {
                eventLocations.add(newEventLocation);
                AppLogger.logInfo(this, "ServiceLocationHandler", "sEventLocationList.size() -> " + eventLocations.size());
                refreshGeofences();

            } else if (eventLocations.contains(newEventLocation)) {
                AppLogger.logInfo(this, "ServiceLocationHandler", "addProfileEventLocation() -> Profilo già presente nella lista!!");
                refreshGeofences();

            } else if (profile == null || !profile.start(this, true)) {
                AppLogger.logInfo(this, "ServiceLocationHandler", "addProfileEventLocation() -> Profilo nullo o non corrente!!");
            }
        } catch (Exception e) {
            AppLogger.logInfo(this, "ServiceLocationHandler", "addProfileEventLocation() => ERROR: =>" + e.getMessage());
        }
    }

    /**
     * The request id has the form TYPE@ID, for example "CALENDAR_EVENT@42", and
     * GeofenceTransitionTask splits it back apart. Casting the radius to long drops its fraction,
     * so 150.7 m becomes a 150 m circle.
     */
    private static Geofence buildGeofence(EventLocation eventLocation) {

        String id = eventLocation.getTriggerType() + "@" + eventLocation.getId();

        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(
                        eventLocation.getLatitude(),
                        eventLocation.getLongitude(),
                        (long) eventLocation.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * With INITIAL_TRIGGER_ENTER, a device that is already inside a circle when it is registered
     * receives an ENTER transition straight away.
     */
    private static GeofencingRequest buildGeofencingRequest(LinkedList<Geofence> geofences) {
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
    }

    /**
     * Removes all geofences registered through this service's PendingIntent, then registers one
     * per listed entry. An empty list stops the service instead.
     */
    private void refreshGeofences() {

        if (!eventLocations.isEmpty()) {
            geofences.clear();
            removeGeofences();

            for (EventLocation eventLocation : eventLocations) {
                Geofence g = buildGeofence(eventLocation);
                geofences.add(g);
            }

            GeofencingRequest geofencingRequest = buildGeofencingRequest(geofences);
            try {
                addGeofence(geofencingRequest);
            } catch (AndroidPermissionLocationNotAllowedException e) {
                AppLogger.logError(this, "ServiceLocationHandler", "onConnected()", e, true);
                // Losing permission at this point gets the same handling as
                // handlePermissionDenied: profiles are disabled, a notification is shown and the
                // service stops.
                ProfileEvent.disableProfiles(this);

                NotificationHelper.showLocationPermissionNotification(this, R.string.string_msg_notif_location_permission_not_allowed);

                stopLocationService(this);
            }

        } else {
            AppLogger.logInfo(this, "ServiceLocationHandler", "refreshGeofence() -> mEventLocationsList is Empty");
            stopLocationService(this);
        }
    }

    /**
     * For each listed entry, it loads the event, measures the distance from the latest fix to the
     * entry's centre, and runs enter or exit handling only when the entry's side changes.
     */
    private void checkPlaceInside() {
        AppLogger.logInfo(this, "ServiceLocationHandler", "checkPlaceInside() -> Controlla se il terminale si trova nel luogo abbinato all' evento");

        for (EventLocation el : eventLocations) {
            EventTrigger event = null;
            switch (el.getTriggerType()) {
                case INTERNAL_PROFILE_SCHEDULER:
                    event = ProfileEvent.findById(getContentResolver(), el.getId());
                    break;

                case CALENDAR_EVENT:
                    event = CalendarEvent2.findById(getContentResolver(), el.getId());
                    break;
            }

            // A missing event is skipped; the entries after it are still checked.
            if (event == null) {
                continue;
            }

            // Builds a Location with the fix's provider only so that distanceTo can measure from
            // the fix to the entry's centre.
            Location eventLocation = new Location(location.getProvider());
            eventLocation.setLatitude(el.getLatitude());
            eventLocation.setLongitude(el.getLongitude());

            // distanceTo returns metres, and the boundary counts as inside. For example, with a
            // radius of 100, a distance of 80 or 100 is inside and 100.5 is outside.
            if (location.distanceTo(eventLocation) <= (float) el.getRadius()) {
                AppLogger.logInfo(this, "ServiceLocationHandler", "checkPlaceInside() -> Event:(" +
                        event.getDescription() + ") Inside EventLocation");

                // The enter handler runs only on a change from outside, so repeated fixes inside
                // the place do not start the events service again.
                if (el.isOutside()) {
                    onEnterRadius(event, this);
                    el.setInside();
                }
            } else {
                AppLogger.logInfo(this, "ServiceLocationHandler", "checkPlaceInside() -> Event(" +
                        event.getDescription() + ") Outside EventLocation");

                if (el.isInside()) {
                    onExitRadius(event, this);
                    el.setOutside();
                } else {
                    // An event whose first check finds the device outside gets only the
                    // once-per-event alert, with no exit handling.
                    if (!EventLocation.wasAlertShown(this, event.getStartTime())) {
                        NotificationHelper.showOutOfPositionNotification(this, event);
                        EventLocation.setAlertShown(this, event.getStartTime(), true);
                    }
                }
            }
        }
    }

    public static void stopLocationTracking(Context context, EventTrigger event) {
        try {
            // The lookup is by event id only. When nothing is removed, the list is rebuilt from
            // the database, if a service instance exists.
            EventLocation location = EventLocation.withId(event.getStartTime());

            // remove matches on id only, so any listed entry with this event's id is dropped,
            // whatever its place or type.
            boolean removed = eventLocations.remove(location);
            AppLogger.logInfo(context, "ServiceLocationHandler", "deleteLocation() => mEventLocationsList.size() -> " + eventLocations.size());

            if (!removed) {
                if (sInstance != null) {
                    boolean notEmpty = sInstance.rebuildEventLocationList();
                    if (!notEmpty)
                        AppLogger.logInfo(context, "ServiceLocationHandler", "deleteLocation() - > mEventLocationsList vuota");
                } else
                    AppLogger.logInfo(context, "ServiceLocationHandler", "deleteLocation() - > mEventLocationsList vuota");
            }

            // The notification and the alert flag are both keyed by the event's id, which is its
            // start time.
            NotificationHelper.cancelProfileNotification(context, location.getId());
            EventLocation.clearAlertShown(context, event.getStartTime());

            // The geofences are registered again only while entries remain and an instance exists;
            // an empty list stops the service.
            if (eventLocations.isEmpty()) {
                AppLogger.logInfo(context, "ServiceLocationHandler", "Lista vuota -> stop service!!!");
                stopLocationService(context);
            } else {
                if (sInstance != null)
                    sInstance.refreshGeofences();
            }
        } catch (Exception e) {
            AppLogger.logInfo(context, "ServiceLocationHandler", "deleteLocation() - > Errore: -> " + e.getMessage());
        }
    }

    /**
     * Stops tracking the listed events that have been disabled (events of the other type keep
     * their places); the service stops with the last one.
     */
    public static void disableLocationEvents(Context context) {
        // Iterates over a copy, because stopLocationTracking removes entries from eventLocations
        // while the loop is running.
        for (EventLocation el : new LinkedList<>(eventLocations)) {
            EventTrigger event = el.getTriggerType() == EventTrigger.TriggerType.CALENDAR_EVENT
                    ? CalendarEvent2.findById(context.getContentResolver(), el.getId())
                    : ProfileEvent.findById(context.getContentResolver(), el.getId());
            if (event != null && event.isDisabled())
                stopLocationTracking(context, event);
        }
    }

    /**
     * A suspended event resumes: its entry is dropped and its stored place listed again, so that
     * entering the place is detected afresh.
     */
    public static void restoreLocationEvent(Context context, EventTrigger event) {
        // Removing the entry first forces a fresh one to be created from the stored place, with no
        // inside/outside state carried over.
        stopLocationTracking(context, event);
        startLocationTracking(context, event.getType(), event.getStartTime(), event.loadPlace(context.getContentResolver()));
    }

    /**
     * Disables the profiles, shows the permission notification and stops the service. The stop is
     * explicit, so no restart is scheduled.
     */
    private void handlePermissionDenied() {
        AppLogger.logInfo(this, "ServiceLocationHandler", "errorPermissionHandler()");
        ProfileEvent.disableProfiles(this);

        NotificationHelper.showLocationPermissionNotification(this, R.string.string_msg_notif_location_permission_not_allowed);

        stopLocationService(this);
    }

    /**
     * Replaces the whole list with events that have something running and report isValid as false.
     * The old entries' inside/outside state is lost. Returns whether any entry was added.
     */
    private boolean rebuildEventLocationList() {

        List<EventTrigger> eventoList = EventTrigger.getAll(this);
        eventLocations.clear();

        for (EventTrigger event : eventoList) {

            if (event.hasAnyRunning(this) && !event.isValid()) {
                LocationData locationStore;
                if (event instanceof ProfileEvent)
                    locationStore = LocationStore.findById(getContentResolver(), event.getDbId());
                else
                    locationStore = CalendarEventLocation.findById(getContentResolver(), event.getDbId());

                // An event without a stored place is not listed.
                if (locationStore == null)
                    continue;

                EventLocation p = EventLocation.fromProfile(event.getStartTime(), locationStore, event.getType());
                eventLocations.add(p);

            }
        }

        AppLogger.logInfo(this, "ServiceLocationHandler", "eventsLocationListRebuild() => mEventLocationsList.size() => " + eventLocations.size());
        return !eventLocations.isEmpty();
    }

    private PendingIntent createGeofencePendingIntent() {
        // An explicit component means the broadcast reaches only BroadcastLocation. The action is
        // the one fixed constant.
        Intent i = new Intent(this, BroadcastLocation.class);
        i.setAction(BROADCAST_LOCATION_ACTION);

        // Both addGeofence and removeGeofences build the intent here with the same request code
        // and action, so they name the same PendingIntent. removeGeofences(pendingIntent)
        // therefore drops every geofence registered through it.
        return PendingIntent.getBroadcast(this, 158930, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // endregion

    // region Geofence callbacks

    private void onGeofencesAdded(Void aVoid) {
        AppLogger.logInfo(this, "ServiceLocationHandler", "Add Geofences Result OK");
    }

    private void onAddGeofencesFailed(Exception e) {
        AppLogger.logInfo(this, "ServiceLocationHandler", "Add Geofences error: " + e.getMessage());
    }

    /**
     * Holds the broadcast's context and intent so that run can decode the geofence event off the
     * main thread.
     */
    private static class GeofenceTransitionTask implements Runnable {

        final Intent intent;
        final Context context;

        GeofenceTransitionTask(Context context, Intent intent) {
            this.intent = intent;
            this.context = context;
        }

        @Override
        public void run() {
            AppLogger.logInfo(context, "ServiceLocationHandler", "Start Routine Geofence Transition");
            // Decodes the transition type, the triggering geofences and any error code from the
            // broadcast intent.
            GeofencingEvent geoFenceEvent = GeofencingEvent.fromIntent(intent);

            List<Geofence> triggeringGeofences = geoFenceEvent.getTriggeringGeofences();

            if (geoFenceEvent.hasError()) {
                String errorMsg = getErrorMessage(geoFenceEvent.getErrorCode());
                AppLogger.logInfo(context, "ServiceLocationHandler", errorMsg);
                return;
            }

            String eventId = null;
            EventTrigger event = null;

            // Each triggering geofence is resolved to its listed entry and its event. The same
            // transition type then applies to every geofence in the batch.
            for (Geofence g : triggeringGeofences) {
                EventLocation location = null;
                String eventType = "";

                try {
                    // L'id della geofence ha il formato TIPO@ID
                    String[] id = g.getRequestId().split("@");
                    eventId = id[1];
                    eventType = id[0];
                    // Finds the entry through an id-only probe. An id that is not listed makes
                    // indexOf return -1 and get throw, which lands in the catch below.
                    location = eventLocations.get(eventLocations.indexOf(new EventLocation(Long.parseLong(id[1]))));
                } catch (Exception e) {
                    AppLogger.logInfo(context, "ServiceLocationHandler", "GeofenceTransition: Cannot retrieve event id: " + eventId);
                    // An unresolved geofence is skipped while other entries exist. With an empty
                    // list, the service is stopped and a restart is scheduled.
                    if (eventLocations.isEmpty()) {
                        ServiceLocationHandler.stopLocationService(context);
                        ServiceEventsHandler.scheduleRestart(context);
                        return;
                    }
                    continue;
                }

                switch (eventType) {
                    case "INTERNAL_PROFILE_SCHEDULER":
                        event = ProfileEvent.findById(context.getContentResolver(), Long.parseLong(eventId));
                        break;

                    case "CALENDAR_EVENT":
                        event = CalendarEvent2.findById(context.getContentResolver(), Long.parseLong(eventId));
                        break;
                }

                if (event == null) {
                    AppLogger.logError(context, "ServiceLocationHandler", "GeofenceTransition: -> run() -> event == null", null, true);
                    continue;
                }

                // A single geofencing event carries one transition type, shared by all of its
                // triggering geofences.
                int transition = geoFenceEvent.getGeofenceTransition();

                // Only ENTER and EXIT are registered in buildGeofence; any other value skips the
                // geofence.
                if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) continue;

                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    AppLogger.logInfo(context, "ServiceLocationHandler", "handlerGeofenceTrasition() -> GEOFENCE_TRANSITION_ENTER");

                    // The flag is updated before the handler runs. checkPlaceInside updates it
                    // after.
                    if (location.isOutside()) {
                        location.setInside();
                        ServiceLocationHandler.onEnterRadius(event, context);
                    }

                } else {
                    AppLogger.logInfo(context, "ServiceLocationHandler", "handlerGeofenceTrasition() -> GEOFENCE_TRANSITION_EXIT");

                    // The exit handler runs only when the entry was inside. Otherwise only the
                    // once-per-event out-of-position notice is shown.
                    if (location.isInside()) {
                        location.setOutside();
                        ServiceLocationHandler.onExitRadius(event, context);
                    } else {
                        if (!EventLocation.wasAlertShown(context, event.getStartTime())) {
                            NotificationHelper.showOutOfPositionNotification(context, event);
                            EventLocation.setAlertShown(context, event.getStartTime(), true);
                        }
                    }
                }

            }

        }

        /**
         * Maps the three geofence status codes handled here to log text; every other code gives
         * "Unknown error".
         */
        String getErrorMessage(int errorCode) {
            String errorMessage;

            switch (errorCode) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    errorMessage = "GeoFence not available";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    errorMessage = "Too many GeoFences";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    errorMessage = "Too many pending intents";
                    break;
                default:
                    errorMessage = "Unknown error";
            }

            return errorMessage;
        }
    }

    // endregion
}
