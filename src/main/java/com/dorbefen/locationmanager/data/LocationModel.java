/*
 * Wraps one stored location row as its database id, its uuid and its parsed JSON;
 * LocationStore.all builds these.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/** One stored location record. */
public class LocationModel {
    private final long id;
    private final String uuid;
    /**
     * Kept as the parsed object, but getJson returns it typed as Object, so callers must cast it.
     */
    private final JSONObject json;

    public LocationModel(long id, String uuid, JSONObject json) {
        this.id = id;
        this.uuid = uuid;
        this.json = json;
    }

    public long getId() { return id; }

    public String getUuid() { return uuid; }

    /** The record as stored: its JSONObject. */
    public Object getJson() { return json; }
}
