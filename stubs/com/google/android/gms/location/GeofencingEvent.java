/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. Reads a geofence broadcast's extras. The GeofencingClient of
 * this stand-in sends no such broadcast, so an intent without them gives an event with no error,
 * no transition and no triggering geofences.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingEvent {

    /** int: a GeofenceStatusCodes error, absent when there is none. */
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    /** int: GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT. */
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    /** String[]: request ids of the geofences that triggered. */
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> geofences = new ArrayList<>();
        String[] requestIds = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (errorCode == -1 && requestIds != null) {
            for (String requestId : requestIds) {
                geofences.add(() -> requestId);
            }
        }
        return new GeofencingEvent(errorCode, transition, Collections.unmodifiableList(geofences));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT; -1 for an error or no transition.
     */
    public int getGeofenceTransition() {
        return transition;
    }

    /**
     * The geofences that triggered; empty for an error (never null).
     */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
