/*
 * Stand-in for Google Maps (com.google.android.gms.maps), whose renderer can't be had here.
 * Builds the camera moves that the plain map view applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centers the camera on latLng at the zoom level (0 shows the whole world in 256 dp, each
     * level doubles the scale).
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
