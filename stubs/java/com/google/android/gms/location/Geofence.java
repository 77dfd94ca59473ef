/*
 * Builder values are copied into public final fields.
 */
package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' Geofence: getRequestId() is the request ID. The Builder takes
 * setRequestId, setTransitionTypes, setCircularRegion(lat, lng, radius) and setExpirationDuration,
 * and builds with build().
 */
public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final long NEVER_EXPIRE = -1L;

    public final String requestId;
    public final int transitionTypes;
    public final double latitude;
    public final double longitude;
    public final float radius;

    Geofence(String requestId, int transitionTypes, double latitude, double longitude, float radius) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * The duration is dropped and build does no checks, whereas Play services' build throws
         * when the request ID, region or expiration is missing.
         */
        public Builder setExpirationDuration(long expirationMillis) {
            return this;
        }

        public Geofence build() {
            return new Geofence(requestId, transitionTypes, latitude, longitude, radius);
        }
    }
}
