/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. A geofence is known by its request id; this stand-in's
 * GeofencingClient reports no transitions, so the region and transitions set are not kept.
 */
package com.google.android.gms.location;

/**
 * A circular region watched for enter and exit.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * GEOFENCE_TRANSITION_ENTER and/or GEOFENCE_TRANSITION_EXIT, or-ed together.
         */
        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            return this;
        }

        /**
         * Milliseconds until the geofence is dropped, or NEVER_EXPIRE.
         */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Geofence build() {
            String id = requestId;
            return () -> id;
        }
    }
}
