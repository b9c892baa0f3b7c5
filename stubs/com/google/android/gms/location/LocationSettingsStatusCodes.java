/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. Status code of a failed settings check, beside
 * CommonStatusCodes.RESOLUTION_REQUIRED.
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    /**
     * The device has no provider that could serve the request, so no settings change helps.
     */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
