/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. A geofence is a circle with a request id and the transitions
 * it is watched for.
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
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expiration = NEVER_EXPIRE;

        public Builder() {
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * GEOFENCE_TRANSITION_ENTER and/or GEOFENCE_TRANSITION_EXIT, or-ed together.
         */
        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radiusMeters;
            return this;
        }

        /**
         * Milliseconds until the geofence is dropped, or NEVER_EXPIRE.
         */
        public Builder setExpirationDuration(long millis) {
            this.expiration = millis;
            return this;
        }

        public Geofence build() {
            return new CircleGeofence(requestId, transitionTypes, latitude, longitude, radius, expiration);
        }
    }
}

/**
 * The geofence that Geofence.Builder builds.
 */
final class CircleGeofence implements Geofence {
    private final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final long expiration;

    CircleGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius, long expiration) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiration = expiration;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}
