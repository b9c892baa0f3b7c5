/*
 * Stand-in for Google Maps (com.google.android.gms.maps), whose renderer can't be had here.
 * The map of the plain map view: it keeps the markers, circles and camera that the view draws,
 * and passes long presses and my-location button clicks to the listeners.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        /**
         * @return true when the listener handled the click; false lets the map center on the
         * device's location
         */
        boolean onMyLocationButtonClick();
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final UiSettings uiSettings;
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    LatLng cameraTarget = new LatLng(0, 0);
    float cameraZoom = MIN_ZOOM;
    boolean myLocationEnabled;
    /** Last known device location shown by the my-location layer; null when unknown. */
    LatLng myLocation;
    OnMapLongClickListener longClickListener;
    private OnMyLocationButtonClickListener myLocationButtonListener;

    GoogleMap(MapView view) {
        this.view = view;
        this.uiSettings = new UiSettings(view);
        view.setMap(this);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        this.myLocationButtonListener = listener;
    }

    /**
     * Turns the my-location layer on or off: a dot at the device's last known location and a
     * button that centers the map on it. Needs a location permission, like LocationManager.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        myLocation = enabled ? lastKnownLocation(view.getContext()) : null;
        view.setMyLocationButtonShown(enabled);
        view.invalidate();
    }

    /**
     * Moves the camera at once; the plain view does not animate.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update.target, update.zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view::invalidate);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, view::invalidate, circles::remove);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    void moveCamera(LatLng target, Float zoom) {
        if (target != null) {
            cameraTarget = target;
        }
        if (zoom != null) {
            cameraZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        }
        view.invalidate();
    }

    /**
     * The my-location button: the listener first, then, unless it handled the click, the camera
     * goes to the device's location when one is known.
     */
    void onMyLocationButtonClick() {
        if (myLocationButtonListener != null && myLocationButtonListener.onMyLocationButtonClick()) {
            return;
        }
        myLocation = lastKnownLocation(view.getContext());
        if (myLocation != null) {
            moveCamera(myLocation, null);
        }
    }

    private static LatLng lastKnownLocation(Context context) {
        Location newest = FusedLocationProviderClient.newestLastKnown(
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        return newest == null ? null : new LatLng(newest.getLatitude(), newest.getLongitude());
    }
}
