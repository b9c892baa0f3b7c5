/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. Error codes a geofencing event can carry.
 */
package com.google.android.gms.location;

public final class GeofenceStatusCodes {

    /** Geofencing is not available, for example because location is off. */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    /** The app has registered more geofences than allowed. */
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    /** The app has given more PendingIntents than allowed. */
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    private GeofenceStatusCodes() {
    }
}
