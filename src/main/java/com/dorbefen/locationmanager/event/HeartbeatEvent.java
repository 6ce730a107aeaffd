/*
 * Wraps the last known location at heartbeat time and renders it as a map or JSON, with a
 * "location" key only when a location exists.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The periodic heartbeat, with the last known location (null when none is known). */
public class HeartbeatEvent {
    private final TSLocation location;

    public HeartbeatEvent(TSLocation location) {
        this.location = location;
    }

    public TSLocation getLocation() { return location; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        try {
            // With a null location the map stays empty. A JSONException from converting the
            // location is rethrown unchecked, so toMap needs no throws clause.
            if (location != null) map.put("location", location.toMap());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    public JSONObject toJson() { return new JSONObject(toMap()); }
}
