/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. The fused provider here is android.location.LocationManager:
 * the last location is the newest last-known fix of the enabled providers, and updates come from
 * the providers that serve the request's priority.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    /**
     * Registrations by callback. Shared by every client, since a callback may be removed through
     * another client than the one that registered it.
     */
    private static final Map<LocationCallback, Registration> REGISTRATIONS = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last-known fix of the enabled providers the app may use; null when there is none.
     */
    public Task<Location> getLastLocation() {
        return LocationServices.succeedLater(newestLastKnown(locationManager));
    }

    /**
     * The newest last-known fix of the enabled providers, or null; also read at once by the map
     * stand-in's my-location button (not a member of the real client).
     */
    @SuppressWarnings("MissingPermission")
    public static Location newestLastKnown(LocationManager locationManager) {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null
                    || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Starts delivering fixes to the callback on the looper (the main looper when null). A callback
     * that is already registered has its earlier request replaced.
     */
    @SuppressWarnings("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeRegistration(callback);

        Looper target = looper != null ? looper : Looper.getMainLooper();
        List<String> permitted = locationManager.getProviders(false);
        List<String> providers = request.providers(locationManager);
        providers.retainAll(permitted);
        if (providers.isEmpty()) {
            return LocationServices.failLater(new SecurityException(
                    "No location provider serves this request with the permissions held"));
        }

        Registration registration = new Registration(locationManager, request, callback, providers, new Handler(target));
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.put(callback, registration);
        }
        registration.start(target);
        return LocationServices.succeedLater(null);
    }

    /**
     * Stops the fixes of the callback; succeeds also when it was not registered.
     */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeRegistration(callback);
        return LocationServices.succeedLater(null);
    }

    private static void removeRegistration(LocationCallback callback) {
        Registration old;
        synchronized (REGISTRATIONS) {
            old = REGISTRATIONS.remove(callback);
        }
        if (old != null) {
            old.stop();
        }
    }

    /**
     * One callback's listeners, one per provider, passing each fix on unless it comes sooner than
     * the request's fastest interval after the last one passed on.
     */
    private static final class Registration {
        private final LocationManager locationManager;
        private final LocationRequest request;
        private final LocationCallback callback;
        private final List<String> providers;
        private final Handler handler;
        private final List<LocationListener> listeners = new ArrayList<>();
        private long lastDelivered = -1;
        private Boolean lastAvailable;
        private volatile boolean stopped;

        Registration(LocationManager locationManager, LocationRequest request, LocationCallback callback,
                     List<String> providers, Handler handler) {
            this.locationManager = locationManager;
            this.request = request;
            this.callback = callback;
            this.providers = providers;
            this.handler = handler;
        }

        @SuppressWarnings("MissingPermission")
        void start(Looper looper) {
            for (String provider : providers) {
                LocationListener listener = new ProviderListener();
                listeners.add(listener);
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
            }
            handler.post(this::reportAvailability);
        }

        void stop() {
            stopped = true;
            for (LocationListener listener : listeners) {
                locationManager.removeUpdates(listener);
            }
        }

        private void deliver(Location location) {
            long now = SystemClock.elapsedRealtime();
            if (stopped || (lastDelivered >= 0 && now - lastDelivered < request.getFastestInterval())) {
                return;
            }
            lastDelivered = now;
            callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }

        /**
         * Tells the callback when availability changes: available while one of the providers is enabled.
         */
        private void reportAvailability() {
            boolean available = false;
            for (String provider : providers) {
                available |= locationManager.isProviderEnabled(provider);
            }
            if (stopped || (lastAvailable != null && lastAvailable == available)) {
                return;
            }
            lastAvailable = available;
            callback.onLocationAvailability(new LocationAvailability(available));
        }

        private final class ProviderListener implements LocationListener {
            @Override
            public void onLocationChanged(Location location) {
                deliver(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Abstract on older releases; the fused client has no status to pass on.
            }

            @Override
            public void onProviderEnabled(String provider) {
                reportAvailability();
            }

            @Override
            public void onProviderDisabled(String provider) {
                reportAvailability();
            }
        }
    }
}
