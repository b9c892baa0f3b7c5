/*
 * Stand-in for Google Maps (com.google.android.gms.maps), whose renderer can't be had here.
 * A camera move for GoogleMap.animateCamera: a new center and/or zoom level.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** New center, or null to keep the current one. */
    final LatLng target;
    /** New zoom level, or null to keep the current one. */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
