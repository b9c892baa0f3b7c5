/*
 * Stand-in for Google Maps (com.google.android.gms.maps), whose renderer can't be had here.
 * Switches the controls of the plain map view.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private final MapView view;

    UiSettings(MapView view) {
        this.view = view;
    }

    /**
     * Shows or hides the zoom in / zoom out buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        view.setZoomControlsShown(enabled);
    }

    /**
     * The plain map never rotates, so a compass (shown only on a rotated map) never appears.
     */
    public void setCompassEnabled(boolean enabled) {
    }
}
