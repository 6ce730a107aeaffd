/*
 * Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent: reads back
 * the transition that GeofencingClient put in the intent it sent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION";

    private final int transition;
    private final List<Geofence> geofences;
    private final Location location;

    private GeofencingEvent(int transition, List<Geofence> geofences, Location location) {
        this.transition = transition;
        this.geofences = geofences;
        this.location = location;
    }

    /** Null for an intent that no geofencing transition sent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) return null;
        List<Geofence> geofences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) geofences.add(new CircularGeofence(id, 0, 0, 0, 0, 0));
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences, intent.getParcelableExtra(EXTRA_LOCATION, Location.class));
    }

    /** The stand-in's geofencing never fails. */
    public boolean hasError() { return false; }

    public int getErrorCode() { return -1; }

    public int getGeofenceTransition() { return transition; }

    /** A list that the caller may change. */
    public List<Geofence> getTriggeringGeofences() { return geofences; }

    public Location getTriggeringLocation() { return location; }
}
