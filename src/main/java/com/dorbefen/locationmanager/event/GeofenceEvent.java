/*
 * Pairs a geofence transition code with its geofence and the location record it produced. It
 * renders them as a map holding the identifier, the action name from actionOf, the nested location
 * map, and the geofence's extras when it has any.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.geofence.TSGeofence;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** A geofence transition, with the location record it made. */
public class GeofenceEvent {
    private final int transition;
    private final TSGeofence geofence;
    private final LocationEvent locationEvent;

    public GeofenceEvent(int transition, TSGeofence geofence, LocationEvent locationEvent) {
        this.transition = transition;
        this.geofence = geofence;
        this.locationEvent = locationEvent;
    }

    /**
     * Play services transition constants map to upper-case names; for example,
     * GEOFENCE_TRANSITION_DWELL gives "DWELL", and any other value gives "UNKNOWN".
     */
    public static String actionOf(int transition) {
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER: return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT:  return "EXIT";
            case Geofence.GEOFENCE_TRANSITION_DWELL: return "DWELL";
            default:                                 return "UNKNOWN";
        }
    }

    public TSGeofence getGeofence() { return geofence; }
    public String getAction() { return actionOf(transition); }
    public LocationEvent getLocationEvent() { return locationEvent; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("identifier", geofence.getIdentifier());
        map.put("action", getAction());
        // geofence and locationEvent must be non-null here, because the constructor does not check
        // them.
        map.put("location", locationEvent.toMap());
        // The extras come from the geofence's own toMap form, so they appear in the same converted
        // shape as in TSGeofence.toMap, not as the raw JSONObject.
        if (geofence.getExtras() != null) map.put("extras", geofence.toMap().get("extras"));
        return map;
    }

    public JSONObject toJson() { return new JSONObject(toMap()); }
}
