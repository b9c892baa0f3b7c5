/*
 * Stand-in for Google Maps (com.google.android.gms.maps), whose renderer can't be had here.
 * What GoogleMap.addMarker places.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
