/*
 * Stand-in for Google Play services' com.google.android.gms.location.Geofence: a circular region
 * that GeofencingClient watches against platform fixes.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private int loiteringDelay;

        public Builder setRequestId(String requestId) { this.requestId = requestId; return this; }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** Geofences here never expire. */
        public Builder setExpirationDuration(long millis) { return this; }

        public Builder setTransitionTypes(int transitionTypes) { this.transitionTypes = transitionTypes; return this; }

        /** Milliseconds inside before DWELL. */
        public Builder setLoiteringDelay(int millis) { this.loiteringDelay = millis; return this; }

        /**
         * Unlike Play services, which also throws when no circular region or expiration was set,
         * only the ID and transitions are checked here.
         */
        public Geofence build() {
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (transitionTypes == 0) throw new IllegalArgumentException("Transitions types not set.");
            return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes, loiteringDelay);
        }
    }
}
