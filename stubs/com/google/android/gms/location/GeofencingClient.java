/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. This geofencing client accepts its requests and reports no
 * transitions: ServiceLocationHandler already decides enter and exit from each location update
 * (checkPlaceInside), so tracking works without geofence broadcasts.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

public class GeofencingClient {

    GeofencingClient() {
    }

    /**
     * Accepts the geofences of the request; the Task succeeds on the main thread.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        return LocationServices.succeedLater(null);
    }

    /**
     * Ends the geofences added with the PendingIntent, of which none is watched here; the Task
     * succeeds on the main thread.
     */
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        return LocationServices.succeedLater(null);
    }
}
