/* Stand-in for Google Play services' com.google.android.gms.location.GeofencingRequest. */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> geofences;
    final int initialTrigger;

    GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        /**
         * This defaults to 0 here; Play services defaults to ENTER plus DWELL.
         */
        private int initialTrigger;

        public Builder addGeofence(Geofence geofence) { geofences.add(geofence); return this; }

        /** The transitions (ENTER 1, EXIT 2, DWELL 4) fired for the state found at the first fix; 0 none. */
        public Builder setInitialTrigger(int initialTrigger) { this.initialTrigger = initialTrigger; return this; }

        public GeofencingRequest build() { return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger); }
    }
}
