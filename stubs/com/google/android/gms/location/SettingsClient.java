/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. The settings check looks at LocationManager's providers and
 * fails with the real ApiException / ResolvableApiException of play-services-basement.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class SettingsClient {

    private final Context context;
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Succeeds when every request has an enabled provider to serve it. Otherwise fails with a
     * ResolvableApiException (RESOLUTION_REQUIRED) whose resolution opens the system's location
     * settings, or with an ApiException (SETTINGS_CHANGE_UNAVAILABLE) when the device has no
     * provider for a request at all.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest settingsRequest) {
        boolean providerOff = false;
        for (LocationRequest request : settingsRequest.getRequests()) {
            boolean enabled = false;
            List<String> providers = request.providers(locationManager);
            if (providers.isEmpty()) {
                return LocationServices.failLater(new ApiException(new Status(
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE,
                        "No location provider on this device serves the request")));
            }
            for (String provider : providers) {
                enabled |= locationManager.isProviderEnabled(provider);
            }
            providerOff |= !enabled;
        }

        if (providerOff) {
            PendingIntent openSettings = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            return LocationServices.failLater(new ResolvableApiException(new Status(
                    CommonStatusCodes.RESOLUTION_REQUIRED, "Location is turned off", openSettings)));
        }
        return LocationServices.succeedLater(new LocationSettingsResponse());
    }
}
