/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. SettingsClient checks the requests gathered here against
 * LocationManager's providers.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The location requests whose settings are to be checked.
 */
public final class LocationSettingsRequest {

    private final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = Collections.unmodifiableList(requests);
    }

    List<LocationRequest> getRequests() {
        return requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests));
        }
    }
}
