/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationResult: reads the fix
 * that FusedLocationProviderClient's platform request put in the PendingIntent's intent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public final class LocationResult {
    private final Location location;

    private LocationResult(Location location) {
        this.location = location;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
    }

    /** Null when the intent carries no fix. */
    public static LocationResult extractResult(Intent intent) {
        return hasResult(intent) ? new LocationResult(intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED, Location.class)) : null;
    }

    public Location getLastLocation() { return location; }
}
