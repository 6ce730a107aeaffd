package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.List;

/** The monitored set changed: geofences that came within geofenceProximityRadius, identifiers that left it. */
public class GeofencesChangeEvent {
    private final List<TSGeofence> activated;
    private final List<String> deactivated;

    /**
     * The lists are kept as given, without copying, so later changes to them show through the
     * getters.
     */
    public GeofencesChangeEvent(List<TSGeofence> activated, List<String> deactivated) {
        this.activated = activated;
        this.deactivated = deactivated;
    }

    public List<TSGeofence> getActivatedGeofences() { return activated; }
    public List<String> getDeactivatedGeofences() { return deactivated; }
}
