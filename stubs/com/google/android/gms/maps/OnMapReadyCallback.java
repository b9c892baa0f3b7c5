/*
 * Stand-in for Google Maps (com.google.android.gms.maps), whose renderer can't be had here.
 * SupportMapFragment.getMapAsync calls it on the main thread once the plain map view exists.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
