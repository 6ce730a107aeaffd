/*
 * Stand-in for Google Play services' com.google.android.gms.location.GeofencingClient. Play
 * services watches geofences in its own app, which no machine here has; this stand-in keeps the
 * app's circular geofences for the process and tests each platform fix against them: ENTER and
 * EXIT on crossing, DWELL once inside past the loitering delay, and the request's initial trigger
 * on the first fix. Each transition is sent to the geofence's PendingIntent in an intent that
 * GeofencingEvent.fromIntent reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final int UNKNOWN = 0, INSIDE = 1, OUTSIDE = 2;

    private static final class Watched {
        final CircularGeofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        int state = UNKNOWN;
        long enteredAt;
        boolean dwelled;

        Watched(CircularGeofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    /**
     * Geofences live only in this static map and vanish with the process, while Play services
     * keeps them after the app's process dies.
     */
    private static final Map<String, Watched> watched = new LinkedHashMap<>();
    private static LocationListener listener;
    /** The platform service that the watch runs on; a new one (a new process under test) starts empty. */
    private static LocationManager owner;

    private final Context context;
    private final LocationManager locationManager;

    GeofencingClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (watched) {
            if (owner != locationManager) {
                watched.clear();
                listener = null;
                owner = locationManager;
            }
            List<Watched> added = new ArrayList<>();
            for (Geofence geofence : request.geofences) {
                Watched w = new Watched((CircularGeofence) geofence, pendingIntent, request.initialTrigger);
                watched.put(geofence.getRequestId(), w);
                added.add(w);
            }
            // As Play services does, the new geofences are judged at once against the newest known fix.
            Location last = FusedLocationProviderClient.newestKnown(locationManager);
            if (last != null) judge(last, added);
            if (listener == null && !watched.isEmpty()) {
                listener = this::onLocation;
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (locationManager.getAllProviders().contains(provider)) {
                        locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                    }
                }
            }
        }
        // Always succeeds here, while Play services can fail the task, for example with
        // GEOFENCE_NOT_AVAILABLE when the location service is off.
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (watched) {
            watched.values().removeIf(w -> w.pendingIntent.equals(pendingIntent));
            stopIfIdle();
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (watched) {
            watched.keySet().removeAll(requestIds);
            stopIfIdle();
        }
        return Tasks.forResult(null);
    }

    private void stopIfIdle() {
        if (watched.isEmpty() && listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }

    private void onLocation(Location location) {
        synchronized (watched) {
            judge(location, new ArrayList<>(watched.values()));
        }
    }

    private void judge(Location location, List<Watched> which) {
        // Transitions are grouped per PendingIntent and kind, one intent each.
        Map<PendingIntent, Map<Integer, List<String>>> fired = new LinkedHashMap<>();
        synchronized (watched) {
            for (Watched w : which) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        w.geofence.latitude, w.geofence.longitude, distance);
                int now = distance[0] <= w.geofence.radius ? INSIDE : OUTSIDE;
                List<Integer> transitions = new ArrayList<>();
                if (w.state == UNKNOWN) {
                    if (now == INSIDE && (w.initialTrigger & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) transitions.add(Geofence.GEOFENCE_TRANSITION_ENTER);
                    if (now == OUTSIDE && (w.initialTrigger & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) transitions.add(Geofence.GEOFENCE_TRANSITION_EXIT);
                    if (now == INSIDE && (w.initialTrigger & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) transitions.add(Geofence.GEOFENCE_TRANSITION_DWELL);
                    // Found inside without an initial ENTER, the device has not entered, so no DWELL follows.
                    w.dwelled = now != INSIDE || (w.initialTrigger & Geofence.GEOFENCE_TRANSITION_DWELL) != 0
                            || (w.initialTrigger & Geofence.GEOFENCE_TRANSITION_ENTER) == 0;
                    w.enteredAt = location.getTime();
                } else if (now != w.state) {
                    transitions.add(now == INSIDE ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
                    w.enteredAt = location.getTime();
                    w.dwelled = false;
                } else if (now == INSIDE && !w.dwelled && location.getTime() - w.enteredAt >= w.geofence.loiteringDelay) {
                    transitions.add(Geofence.GEOFENCE_TRANSITION_DWELL);
                    w.dwelled = true;
                }
                w.state = now;
                for (int transition : transitions) {
                    if ((w.geofence.transitionTypes & transition) == 0) continue;
                    fired.computeIfAbsent(w.pendingIntent, p -> new LinkedHashMap<>())
                            .computeIfAbsent(transition, t -> new ArrayList<>()).add(w.geofence.requestId);
                }
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, List<String>>> byIntent : fired.entrySet()) {
            for (Map.Entry<Integer, List<String>> byTransition : byIntent.getValue().entrySet()) {
                Intent intent = new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, byTransition.getKey())
                        .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, byTransition.getValue().toArray(new String[0]))
                        .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
                try {
                    byIntent.getKey().send(context, 0, intent);
                } catch (PendingIntent.CanceledException e) {
                    removeGeofences(byIntent.getKey());
                }
            }
        }
    }

}
