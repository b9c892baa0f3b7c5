/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. Wraps the android.location.Location fixes that
 * LocationManager delivered.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

/**
 * A batch of fixes, oldest first.
 */
public final class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(locations);
    }

    /**
     * The newest fix of the batch, or null for an empty batch.
     */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    @Override
    public String toString() {
        return "LocationResult" + locations;
    }
}
