/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. FusedLocationProviderClient calls these on the looper the
 * caller gave it.
 */
package com.google.android.gms.location;

/**
 * Receives the fixes and availability changes of requestLocationUpdates. Both methods do nothing
 * unless overridden.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
