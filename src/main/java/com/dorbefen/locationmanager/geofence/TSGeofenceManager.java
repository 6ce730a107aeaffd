/*
 * Keeps the platform's geofence registrations in step with the device's position. start asks for
 * location updates delivered to a pending intent, and each fix passed to onLocation runs evaluate,
 * which registers stored geofences that came within range and removes those that left it. The
 * monitored set mirrors what was registered, so reset and onGeofencesChanged clear ids from it to
 * force a fresh registration on the next evaluate. Polygons added through startMonitoringPolygon
 * are then tested on every fix, and polygonStates keeps the last answer so an event fires only on
 * a change.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.data.GeofenceStore;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.EventName;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.TrackingManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Monitors the stored geofences that lie within geofenceProximityRadius of the device, through
 * GeofencingClient; a polygon is monitored by its containing circle, and while inside that circle
 * each fix is tested against its vertices.
 */
public class TSGeofenceManager {
    private static TSGeofenceManager instance;

    public static synchronized TSGeofenceManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // One instance per application context: passing a different application context replaces
        // it, and the old instance's monitored and polygon state goes with it.
        if (instance == null || instance.context != app) instance = new TSGeofenceManager(app);
        return instance;
    }

    private final Context context;
    /**
     * Ids handed to the GeofencingClient by evaluate; an id missing here is treated as new and
     * registered again.
     */
    private final Set<String> monitored = new HashSet<>();
    private final Map<String, TSGeofence> polygons = new LinkedHashMap<>();
    private final Map<String, Boolean> polygonStates = new LinkedHashMap<>();
    private boolean started;

    private TSGeofenceManager(Context context) {
        this.context = context;
    }

    /** Monitors the near geofences, re-judging proximity at each fix. */
    public synchronized void start() {
        started = true;
        GeoState geo = TSConfig.getInstance(context).geo();
        // Balanced mode asks for a fix only every tenth of the proximity radius, e.g. a 1000 m
        // radius gives 100 m between updates; high-accuracy mode uses distanceFilter instead.
        LocationRequest request = LocationRequest.create()
                .setPriority(geo.geofenceModeHighAccuracy ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                .setSmallestDisplacement(geo.geofenceModeHighAccuracy ? geo.distanceFilter : geo.geofenceProximityRadius / 10f)
                .setInterval(geo.locationUpdateInterval)
                .setFastestInterval(geo.fastestLocationUpdateInterval);
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, TrackingManager.getPendingIntent(context, "geofences"));
        // The last good fix may be null, and evaluate then treats every stored geofence as near.
        evaluate(TSLocationManager.getInstance(context).getLastGoodLocationNow());
    }

    public synchronized void stop() {
        started = false;
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(TrackingManager.getPendingIntent(context, "geofences"));
        // Clears every geofence registered through this receiver's pending intent, with no EXIT
        // events fired for them.
        LocationServices.getGeofencingClient(context).removeGeofences(GeofencingReceiver.getPendingIntent(context));
        monitored.clear();
        polygons.clear();
        polygonStates.clear();
    }

    /** The platform lost its geofences: register the near ones anew. */
    public synchronized void reset() {
        LocationServices.getGeofencingClient(context).removeGeofences(GeofencingReceiver.getPendingIntent(context));
        // With monitored empty, evaluate sees every near geofence as new, registers it again and
        // reports it as activated in GEOFENCESCHANGE; tracked polygons stay.
        monitored.clear();
        if (started) evaluate(TSLocationManager.getInstance(context).getLastGoodLocationNow());
    }

    /** The stored geofences changed; {@code changed} are re-registered. */
    public synchronized void onGeofencesChanged(List<String> changed) {
        // Dropping the changed ids makes evaluate register them again with their stored circle,
        // loitering delay and dwell setting.
        monitored.removeAll(changed);
        if (started) evaluate(TSLocationManager.getInstance(context).getLastGoodLocationNow());
    }

    public synchronized void onLocation(Location location) {
        if (!started) return;
        // Runs first, so a polygon that fell out of proximity range is dropped from polygons
        // before the vertex test below.
        evaluate(location);
        // Loops over a copy, so the polygons map can change from within the loop without breaking
        // the iteration.
        for (TSGeofence polygon : new ArrayList<>(polygons.values())) {
            boolean inside = polygon.containsPoint(location.getLatitude(), location.getLongitude());
            // A missing state counts as outside, so the first fix inside fires ENTER while a first
            // fix outside fires nothing.
            if (inside != getPolygonState(polygon.getIdentifier())) {
                setPolygonState(polygon.getIdentifier(), inside);
                PolygonGeofencingProcessor.fireGeofenceEvent(context, polygon.getIdentifier(), location,
                        inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
            }
        }
    }

    private void evaluate(Location location) {
        long proximity = TSConfig.getInstance(context).geo().geofenceProximityRadius;
        List<TSGeofence> activated = new ArrayList<>();
        Set<String> near = new HashSet<>();
        for (TSGeofence geofence : GeofenceStore.getInstance(context).all()) {
            // The distance is measured to the circle's edge: with a 200 m radius and a 1000 m
            // proximity radius, a center 1100 m away leaves 900 m and is near, while one 1300 m
            // away leaves 1100 m and is skipped. A null location skips this test.
            if (location != null && location.distanceTo(geofence.getCenter()) - geofence.getRadius() > proximity) continue;
            near.add(geofence.getIdentifier());
            if (!monitored.contains(geofence.getIdentifier())) activated.add(geofence);
        }
        List<String> deactivated = new ArrayList<>();
        // Any monitored id not near this time is removed, including one no longer in the store.
        for (String id : monitored) {
            if (!near.contains(id)) deactivated.add(id);
        }
        if (!deactivated.isEmpty()) {
            LocationServices.getGeofencingClient(context).removeGeofences(deactivated);
            monitored.removeAll(deactivated);
            for (String id : deactivated) {
                stopMonitoringPolygon(id);
                // Dropped only when far outside it: a stored INSIDE or PENDING_EXIT is settled by its EXIT.
                TSGeofence geofence = GeofenceStore.getInstance(context).find(id);
                if (geofence != null && geofence.getEntryState() != TSGeofence.EntryState.OUTSIDE.value()) {
                    PolygonGeofencingProcessor.fireGeofenceEvent(context, id, location, Geofence.GEOFENCE_TRANSITION_EXIT);
                }
            }
        }
        if (!activated.isEmpty()) {
            GeofencingRequest.Builder request = new GeofencingRequest.Builder()
                    .setInitialTrigger(TSConfig.getInstance(context).geo().geofenceInitialTriggerEntry ? GeofencingRequest.INITIAL_TRIGGER_ENTER : 0);
            for (TSGeofence geofence : activated) {
                request.addGeofence(new Geofence.Builder()
                        .setRequestId(geofence.getIdentifier())
                        .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setLoiteringDelay(geofence.getLoiteringDelay())
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                                | (geofence.getNotifyOnDwell() ? Geofence.GEOFENCE_TRANSITION_DWELL : 0))
                        .build());
                // Recorded before addGeofences answers; the returned task is not awaited.
                monitored.add(geofence.getIdentifier());
            }
            LocationServices.getGeofencingClient(context).addGeofences(request.build(), GeofencingReceiver.getPendingIntent(context));
        }
        if (!activated.isEmpty() || !deactivated.isEmpty()) {
            // Posted only when this pass added or removed something; activated carries geofence
            // objects, deactivated carries ids.
            EventManager.getInstance(context).post(EventName.GEOFENCESCHANGE, new GeofencesChangeEvent(activated, deactivated));
        }
    }

    // ── Polygons ────────────────────────────────────────────────────────────

    /** Inside the containing circle: each fix is now tested against the vertices. */
    public synchronized void startMonitoringPolygon(TSGeofence polygon) {
        // Re-adding an identifier replaces its polygon but keeps its inside/outside state.
        polygons.put(polygon.getIdentifier(), polygon);
        Location last = TSLocationManager.getInstance(context).getLastGoodLocationNow();
        // Tests the polygon at once with the last fix, so a device already inside gets ENTER
        // without waiting for the next update; onLocation does nothing unless started.
        if (last != null) onLocation(last);
    }

    public synchronized void stopMonitoringPolygon(String identifier) {
        polygons.remove(identifier);
        // With the state gone, a later startMonitoringPolygon starts the polygon as outside.
        polygonStates.remove(identifier);
    }

    /** Whether the device was last found inside the polygon. */
    public synchronized boolean getPolygonState(String identifier) {
        Boolean inside = polygonStates.get(identifier);
        return inside != null && inside;
    }

    public synchronized void setPolygonState(String identifier, boolean inside) {
        polygonStates.put(identifier, inside);
    }
}
