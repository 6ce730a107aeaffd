/*
 * Models a geofence that is either a circle, given by latitude, longitude and radius, or a polygon
 * of three or more vertices whose monitored circle is derived in the constructor. Instances come
 * from Builder.build, which validates the identifier and shape, or from fromJson, which reads back
 * what toJson wrote. fromJson also restores entryState, stateUpdatedAt and hits, which the
 * Builder's setters do not expose. Shape fields are final; only the entry state, its timestamp and
 * hits change, through setState, which also saves the geofence to the given store. containsPoint
 * tests a point against the polygon's own edges.
 */
package com.dorbefen.locationmanager.geofence;

import android.location.Location;

import com.dorbefen.locationmanager.data.GeofenceStore;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stored geofence: a circle, or a polygon monitored through the circle that contains it, with
 * the entry state that its transitions leave.
 */
public class TSGeofence {

    /**
     * Because this class is named Exception, the bare name inside TSGeofence means this type, not
     * java.lang.Exception; build and fromJson throw it for invalid input.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) { super(message); }
    }

    public enum EntryState {
        /**
         * These ints are what entryState holds and toJson writes, so stored geofences depend on
         * them staying the same.
         */
        OUTSIDE(0), INSIDE(1), PENDING_EXIT(2);

        private final int value;

        EntryState(int value) { this.value = value; }

        public int value() { return value; }

        /** Unknown values give OUTSIDE. */
        public static EntryState fromInt(int value) {
            for (EntryState state : values()) {
                if (state.value == value) return state;
            }
            return OUTSIDE;
        }
    }

    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;
    /**
     * Empty for a circle; otherwise each element is a [latitude, longitude] pair.
     */
    private final List<List<Double>> vertices;
    /**
     * Held as the EntryState int value rather than the enum, matching what toJson stores and
     * fromJson reads.
     */
    private int entryState;
    private double stateUpdatedAt;
    private int hits;

    private TSGeofence(Builder b) {
        this.identifier = b.identifier;
        this.notifyOnEntry = b.notifyOnEntry;
        this.notifyOnExit = b.notifyOnExit;
        this.notifyOnDwell = b.notifyOnDwell;
        this.loiteringDelay = b.loiteringDelay;
        this.extras = b.extras;
        this.vertices = b.vertices;
        // A circle keeps the given center and radius; for a polygon, the builder's latitude,
        // longitude and radius are ignored and recomputed below.
        if (b.vertices.isEmpty()) {
            latitude = b.latitude;
            longitude = b.longitude;
            radius = b.radius;
        } else {
            // The containing circle: the vertices' mean, out to the farthest vertex.
            double lat = 0, lng = 0;
            for (List<Double> vertex : b.vertices) {
                lat += vertex.get(0);
                lng += vertex.get(1);
            }
            // The center is the mean of the vertex coordinates; for example, vertices (0,0), (0,2)
            // and (2,0) give a center of (0.667, 0.667).
            latitude = lat / b.vertices.size();
            longitude = lng / b.vertices.size();
            float farthest = 0f;
            float[] distance = new float[1];
            for (List<Double> vertex : b.vertices) {
                // distanceBetween writes meters into distance[0]. Taking the largest distance as
                // the radius puts every vertex inside the circle, although it is not always the
                // smallest such circle.
                Location.distanceBetween(latitude, longitude, vertex.get(0), vertex.get(1), distance);
                farthest = Math.max(farthest, distance[0]);
            }
            radius = farthest;
        }
        // Copied straight from the builder; only fromJson sets these, so a newly built geofence
        // starts at 0 for all three.
        this.entryState = b.entryState;
        this.stateUpdatedAt = b.stateUpdatedAt;
        this.hits = b.hits;
    }

    public static class Builder {
        private String identifier;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;
        /**
         * Defaults to an empty list, so a builder that never calls setVertices makes a circle.
         */
        private List<List<Double>> vertices = new ArrayList<>();
        /**
         * These three fields have no setters; fromJson writes them directly because it sits in the
         * same outer class.
         */
        private int entryState;
        private double stateUpdatedAt;
        private int hits;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean notify) { this.notifyOnEntry = notify; return this; }
        public Builder setNotifyOnExit(boolean notify) { this.notifyOnExit = notify; return this; }
        public Builder setNotifyOnDwell(boolean notify) { this.notifyOnDwell = notify; return this; }
        /** Milliseconds inside before DWELL. */
        public Builder setLoiteringDelay(int millis) { this.loiteringDelay = millis; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }
        /** [latitude, longitude] pairs; three or more make a polygon. */
        public Builder setVertices(List<List<Double>> vertices) { this.vertices = vertices == null ? new ArrayList<>() : vertices; return this; }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) throw new Exception("A geofence needs an identifier");
            // One or two vertices are rejected rather than treated as a circle.
            if (!vertices.isEmpty() && vertices.size() < 3) throw new Exception("A polygon needs at least 3 vertices: " + identifier);
            // !(radius > 0) also rejects a NaN radius, since NaN > 0 is false; polygons skip this
            // check because their radius is derived.
            if (vertices.isEmpty() && !(radius > 0)) throw new Exception("A circular geofence needs a positive radius: " + identifier);
            return new TSGeofence(this);
        }
    }

    /** A geofence as {@link #toJson()} wrote it, state included. */
    public static TSGeofence fromJson(JSONObject json) throws JSONException, Exception {
        List<List<Double>> vertices = new ArrayList<>();
        // A missing "vertices" key gives a circle; each entry must be an array whose first two
        // elements read as doubles, or a JSONException is thrown.
        JSONArray array = json.optJSONArray("vertices");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONArray vertex = array.getJSONArray(i);
            List<Double> pair = new ArrayList<>();
            pair.add(vertex.getDouble(0));
            pair.add(vertex.getDouble(1));
            vertices.add(pair);
        }
        // identifier, latitude, longitude and radius are required, because getString and getDouble
        // throw when they are absent, even for polygons whose center is recomputed. The notify
        // flags default to false, loiteringDelay to 0 and extras to null.
        Builder builder = new Builder()
                .setIdentifier(json.getString("identifier"))
                .setLatitude(json.getDouble("latitude"))
                .setLongitude(json.getDouble("longitude"))
                .setRadius((float) json.getDouble("radius"))
                .setNotifyOnEntry(json.optBoolean("notifyOnEntry"))
                .setNotifyOnExit(json.optBoolean("notifyOnExit"))
                .setNotifyOnDwell(json.optBoolean("notifyOnDwell"))
                .setLoiteringDelay(json.optInt("loiteringDelay"))
                .setExtras(json.optJSONObject("extras"))
                .setVertices(vertices);
        // An absent entryState reads as 0, which is OUTSIDE, and an absent stateUpdatedAt reads as
        // 0, meaning never set.
        builder.entryState = json.optInt("entryState");
        builder.stateUpdatedAt = json.optDouble("stateUpdatedAt", 0);
        builder.hits = json.optInt("hits");
        return builder.build();
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }
    public List<List<Double>> getVertices() { return vertices; }
    public boolean isPolygon() { return !vertices.isEmpty(); }
    public int getEntryState() { return entryState; }
    /** Epoch seconds of the last state change; 0 when never set. */
    public double getStateUpdatedAt() { return stateUpdatedAt; }
    /** How many notified ENTER transitions this geofence has had. */
    public int getHits() { return hits; }

    public Location getCenter() {
        // A new Location is made on each call with only latitude and longitude set; the provider
        // string only labels it.
        Location center = new Location("geofence-center");
        center.setLatitude(latitude);
        center.setLongitude(longitude);
        return center;
    }

    /** Whether the point lies inside the polygon (ray casting over the vertices). */
    public boolean containsPoint(double lat, double lng) {
        boolean inside = false;
        // j trails i by one and starts at the last vertex, so each pass tests the edge from j to
        // i, and the final pass closes the polygon. A circle has no vertices, so it returns false.
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            double latI = vertices.get(i).get(0), lngI = vertices.get(i).get(1);
            double latJ = vertices.get(j).get(0), lngJ = vertices.get(j).get(1);
            // An edge counts when it straddles the point's longitude and its crossing latitude
            // lies above the point, and the straddle test guarantees that lngJ differs from lngI
            // before dividing. For the square (0,0), (0,1), (1,1), (1,0) and the point (0.5, 0.5),
            // only the edge from (1,1) to (1,0) crosses above, at latitude 1, so one flip gives
            // inside.
            if ((lngI > lng) != (lngJ > lng) && lat < (latJ - latI) * (lng - lngI) / (lngJ - lngI) + latI) inside = !inside;
        }
        return inside;
    }

    /** Sets and stores the entry state; a notified ENTER counts a hit. */
    public synchronized void setState(EntryState state, boolean notifyOnEntryOverride, GeofenceStore store) {
        // synchronized, so concurrent callers cannot interleave the state, timestamp and hit
        // updates; the save also runs under the lock.
        entryState = state.value();
        // Seconds with a fraction: 1500 ms gives 1.5.
        stateUpdatedAt = System.currentTimeMillis() / 1000.0;
        // Only INSIDE with the flag true counts a hit; the flag has no other effect here.
        if (notifyOnEntryOverride && state == EntryState.INSIDE) hits++;
        store.save(this);
    }

    /** A PENDING_EXIT older than GeofenceTriggerGate.pendingExitTimeout becomes OUTSIDE. */
    public void normalizePendingExitIfStale(GeofenceStore store, String caller) {
        // A timestamp of 0 is never treated as stale. The age is measured in seconds, so
        // pendingExitTimeout is read as seconds; with a timeout of 60, a state set 61 s ago
        // becomes OUTSIDE.
        if (entryState == EntryState.PENDING_EXIT.value() && stateUpdatedAt > 0
                && System.currentTimeMillis() / 1000.0 - stateUpdatedAt > GeofenceTriggerGate.pendingExitTimeout) {
            TSLog.logger.debug(TSLog.notice(caller + ": stale PENDING_EXIT of " + identifier + " is now OUTSIDE"));
            // Passing false counts no hit, while the call still stamps a new time and saves.
            setState(EntryState.OUTSIDE, false, store);
        }
    }

    public Map<String, Object> toMap() {
        try {
            // Built through the JSON form, so the map and the JSON carry the same keys; a
            // JSONException is rethrown unchecked.
            return Util.toMap(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject toJson() {
        // Writes every field that fromJson reads, including latitude, longitude and radius for
        // polygons, so fromJson(toJson()) rebuilds the geofence with its state.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("identifier", identifier);
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        map.put("radius", radius);
        map.put("notifyOnEntry", notifyOnEntry);
        map.put("notifyOnExit", notifyOnExit);
        map.put("notifyOnDwell", notifyOnDwell);
        map.put("loiteringDelay", loiteringDelay);
        // A null extras is left out, and fromJson's optJSONObject reads the missing key back as
        // null.
        if (extras != null) map.put("extras", extras);
        map.put("vertices", vertices);
        map.put("entryState", entryState);
        map.put("stateUpdatedAt", stateUpdatedAt);
        map.put("hits", hits);
        return new JSONObject(map);
    }
}
