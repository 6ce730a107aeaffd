package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.data.GeofenceStore;
import com.dorbefen.locationmanager.location.TSLocationManager;

/** Transitions found by TSGeofenceManager: a polygon's own edges inside its containing circle, and the EXIT of a geofence it stops monitoring. */
public final class PolygonGeofencingProcessor {
    private PolygonGeofencingProcessor() {}

    /** Dispatches the transition when the polygon notifies it; else only its entry state changes. */
    public static void fireGeofenceEvent(Context context, String polygonId, Location location, int transition) {
        GeofenceStore store = GeofenceStore.getInstance(context);
        TSGeofence polygon = store.find(polygonId);
        // An unknown identifier or a null location does nothing.
        if (polygon == null || location == null) return;
        // Any transition other than ENTER or EXIT is read as DWELL.
        boolean notify = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? polygon.getNotifyOnEntry()
                : transition == Geofence.GEOFENCE_TRANSITION_EXIT ? polygon.getNotifyOnExit() : polygon.getNotifyOnDwell();
        if (notify) {
            GeofencingProcessor.dispatchGeofenceTransition(context, polygon, transition, location,
                    TSLocationManager.getInstance(context).getLastGoodLocationNow());
        } else if (transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            polygon.setState(transition == Geofence.GEOFENCE_TRANSITION_ENTER ? TSGeofence.EntryState.INSIDE : TSGeofence.EntryState.OUTSIDE, false, store);
        }
    }
}
