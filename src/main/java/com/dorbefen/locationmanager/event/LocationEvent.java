/*
 * Immutable record of one location event that carries the same data in three forms: typed fields,
 * a Map and a JSONObject. buildWithTSLocation derives everything from an existing TSLocation.
 * buildDummy fabricates an event stamped with the current UTC time and substitutes empty extras or
 * a blank Location for nulls. toMap hands readers the stored Map itself, but toJSONObject, toJson
 * and getJson each hand out a fresh copy of the JSON.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import com.dorbefen.locationmanager.location.TSLocation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationEvent {

    public final String timestamp;
    public final String recordedAt;
    public final JSONObject extras;
    public final double odometer;
    public final double odometerError;

    public final Map<String, Object> map;
    public final JSONObject json;
    public final Location location;
    public final String event;
    public final boolean moving;

    public LocationEvent(
            String timestamp,
            String recordedAt,
            JSONObject extras,
            double odometer,
            double odometerError,
            Map<String, Object> map,
            JSONObject json,
            Location location,
            String event,
            boolean moving
    ) {
        this.timestamp = timestamp;
        this.recordedAt = recordedAt;
        this.extras = extras;
        this.odometer = odometer;
        this.odometerError = odometerError;

        this.map = map;
        this.json = json;

        this.location = location;
        this.event = event;
        this.moving = moving;
    }

    public static LocationEvent buildDummy(
            Location location,
            JSONObject extras,
            double odometer,
            double odometerError,
            String event,
            boolean moving
    ) {
        // Null inputs are replaced so the returned event never holds null extras or location; a
        // blank Location reports latitude and longitude 0.0 and no accuracy, speed or bearing.
        if (extras == null) {
            extras = new JSONObject();
        }
        if (location == null) {
            location = new Location("dummy");
        }

        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The 'Z' is
        // a quoted literal, so the zone must be set to UTC for that suffix to be true.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One instant is reused for both timestamp and recordedAt, so the two are always equal in
        // a dummy event.
        String now = sdf.format(new Date());

        // Build map
        Map<String, Object> map = new HashMap<>();
        map.put("timestamp", now);
        map.put("odometer", odometer);
        map.put("odometerError", odometerError);
        map.put("event", event);
        map.put("isMoving", moving);

        // Build JSON
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", now);
            json.put("odometer", odometer);
            json.put("odometerError", odometerError);
            json.put("event", event);
            json.put("isMoving", moving);

            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            // Optional coordinates are added only when the Location reports them, so a blank
            // Location yields coords with just latitude and longitude.
            if (location.hasAccuracy()) {
                coords.put("accuracy", location.getAccuracy());
            }
            if (location.hasSpeed()) {
                coords.put("speed", location.getSpeed());
            }
            if (location.hasBearing()) {
                coords.put("heading", location.getBearing());
            }
            json.put("coords", coords);
        } catch (JSONException ignored) {
        }

        return new LocationEvent(
                /* timestamp */ now,
                /* recordedAt */ now,
                /* extras */ extras,
                /* odometer */ odometer,
                /* odometerError */ odometerError,
                /* map */ map,
                /* json */ json,
                /* location */ location,
                /* event */ event,
                /* moving */ moving
        );
    }

    public static LocationEvent buildWithTSLocation(TSLocation tsLocation) throws JSONException {
        // The JSON is built from the TSLocation's own map, so both forms start with the same keys;
        // any JSONException raised while building propagates to the caller.
        Map<String, Object> map = tsLocation.toMap();
        JSONObject json = new JSONObject(map);
        return new LocationEvent(
                /* timestamp */ tsLocation.getTimestamp(),
                /* recordedAt */ tsLocation.getRecordedAt(),
                /* extras */ tsLocation.getExtras(),
                /* odometer */ tsLocation.getOdometer(),
                /* odometerError */ tsLocation.getOdometerError(),
                /* map */ map,
                /* json */ json,
                /* location */ tsLocation.getLocation(),
                /* event */ tsLocation.getEvent(),
                /* moving */ tsLocation.getIsMoving()
        );
    }

    public String getEvent() {
        return event;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public JSONObject getJson() throws JSONException {
        return toJSONObject();
    }

    public Location getLocation() {
        return location;
    }

    public double getOdometer() {
        return odometer;
    }

    public double getOdometerError() {
        return odometerError;
    }

    public String getRecordedAt() {
        return recordedAt;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isMoving() {
        return moving;
    }

    /**
     * Serialising and reparsing yields a deep copy, so callers may edit the result without
     * changing the stored json; each call costs a full round trip.
     */
    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject(json.toString());
    }

    public JSONObject toJson() throws JSONException {
        return toJSONObject();
    }

    /**
     * Returns the stored map itself, not a copy, so changes made by the caller alter this event's
     * map.
     */
    public Map<String, Object> toMap() {
        return map;
    }
}
