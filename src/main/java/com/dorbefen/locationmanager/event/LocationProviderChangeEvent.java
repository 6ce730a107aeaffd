/*
 * Takes a snapshot, at construction, of whether the GPS and network providers are on and which
 * location permissions the app holds, and reduces those permissions to a status and an accuracy
 * value. toMap returns the five fields, and equals and hashCode both compare through toMap, so two
 * snapshots of the same state are equal. A caller can therefore tell whether anything changed
 * between two snapshots.
 */
package com.dorbefen.locationmanager.event;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The state of the device's location providers and of the app's location permission. */
public class LocationProviderChangeEvent {
    // Permission status values.
    public static final int STATUS_DENIED = 2;
    public static final int STATUS_ALWAYS = 3;
    /**
     * Means foreground permission without background permission, which can arise only on Android
     * 10 (Q) and later, where background location is a separate permission.
     */
    public static final int STATUS_WHEN_IN_USE = 4;
    // Accuracy authorization values.
    public static final int ACCURACY_FULL = 0;
    public static final int ACCURACY_REDUCED = 1;

    public final boolean enabled;
    public final boolean gps;
    public final boolean network;
    public final int status;
    public final int accuracyAuthorization;

    public LocationProviderChangeEvent(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True when either provider is on; no other provider is checked.
        enabled = gps || network;
        boolean fine = granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean foreground = fine || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Before Q there is no separate background permission, so any foreground grant counts as
        // always.
        boolean background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // For example, on Q or later with coarse granted, fine not granted and background denied:
        // foreground is true and background false, giving STATUS_WHEN_IN_USE and ACCURACY_REDUCED.
        status = !foreground ? STATUS_DENIED : background ? STATUS_ALWAYS : STATUS_WHEN_IN_USE;
        accuracyAuthorization = fine ? ACCURACY_FULL : ACCURACY_REDUCED;
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("enabled", enabled);
        map.put("gps", gps);
        map.put("network", network);
        map.put("status", status);
        map.put("accuracyAuthorization", accuracyAuthorization);
        return map;
    }

    public JSONObject toJson() {
        return new JSONObject(toMap());
    }

    @Override
    public boolean equals(Object other) {
        // Compares field values through toMap, and hashCode uses the same map, so equal events
        // hash equally.
        return other instanceof LocationProviderChangeEvent && toMap().equals(((LocationProviderChangeEvent) other).toMap());
    }

    @Override
    public int hashCode() { return toMap().hashCode(); }
}
