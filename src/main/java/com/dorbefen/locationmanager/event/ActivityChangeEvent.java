/*
 * Carries one motion-activity reading and turns it into a map or JSON object with the keys
 * "activity" and "confidence", while nameOf maps Play services DetectedActivity type codes to
 * lowercase names.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.DetectedActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** A motion-activity update: the activity's name and its confidence (0 to 100). */
public class ActivityChangeEvent {
    public final String activityName;
    public final int confidence;

    public ActivityChangeEvent(String activityName, int confidence) {
        this.activityName = activityName;
        this.confidence = confidence;
    }

    /**
     * Types without a case, such as WALKING or TILTING, fall to "unknown"; for example,
     * DetectedActivity.STILL gives "still".
     */
    public static String nameOf(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE: return "in_vehicle";
            case DetectedActivity.ON_BICYCLE: return "on_bicycle";
            case DetectedActivity.ON_FOOT:    return "on_foot";
            case DetectedActivity.RUNNING:    return "running";
            case DetectedActivity.STILL:      return "still";
            default:                          return "unknown";
        }
    }

    public String getActivityName() { return activityName; }

    /**
     * A new HashMap is built on each call, so a caller may change it without affecting the event;
     * the key order is not fixed.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("activity", activityName);
        map.put("confidence", confidence);
        return map;
    }

    public JSONObject toJson() { return new JSONObject(toMap()); }
}
