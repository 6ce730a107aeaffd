/*
 * Wraps a LocationEvent with the reason it was filtered out, its accuracy and the tracking
 * accuracy threshold. It renders them as JSON or as a Map, with the event nested under the key
 * "location".
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "locationfilter" event: a location that was filtered out,
 * with the reason, its accuracy and the tracking accuracy threshold.
 */
public class LocationFilterEvent {

    public final LocationEvent locationEvent;
    public final String reason;
    public final double accuracy;
    public final double trackingAccuracyThreshold;

    public LocationFilterEvent(LocationEvent locationEvent, String reason, double accuracy, double trackingAccuracyThreshold) {
        this.locationEvent = locationEvent;
        this.reason = reason;
        this.accuracy = accuracy;
        this.trackingAccuracyThreshold = trackingAccuracyThreshold;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public LocationEvent getLocationEvent() {
        return locationEvent;
    }

    public String getReason() {
        return reason;
    }

    public double getTrackingAccuracyThreshold() {
        return trackingAccuracyThreshold;
    }

    /**
     * A JSONException is logged and swallowed, and keys put before the failure remain; a NaN
     * accuracy, for example, returns an object holding only location and reason.
     */
    public JSONObject toJson() {
        JSONObject response = new JSONObject();
        try {
            response.put("location", locationEvent.toJSONObject());
            response.put("reason", reason);
            response.put("accuracy", accuracy);
            response.put("trackingAccuracyThreshold", trackingAccuracyThreshold);
        } catch (JSONException e) {
            TSLog.logger.debug(TSLog.error(e.getMessage()));
        }
        return response;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // Nests the LocationEvent's own map, not a copy, so edits made through this map reach the
        // wrapped event.
        map.put("location", locationEvent.toMap());
        map.put("reason", reason);
        map.put("accuracy", accuracy);
        map.put("trackingAccuracyThreshold", trackingAccuracyThreshold);
        return map;
    }
}
