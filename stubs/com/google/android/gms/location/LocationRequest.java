/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (its legacy
 * chained setters): a plain value that FusedLocationProviderClient turns into a platform request.
 */
package com.google.android.gms.location;

public class LocationRequest {
    int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    float smallestDisplacement;
    /**
     * Play services defaults to one hour, not one minute.
     */
    long interval = 60_000L;
    long fastestInterval = -1L;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }

    public LocationRequest setSmallestDisplacement(float meters) { this.smallestDisplacement = meters; return this; }

    public LocationRequest setInterval(long millis) { this.interval = millis; return this; }

    public LocationRequest setFastestInterval(long millis) { this.fastestInterval = millis; return this; }

    /** Batching is not simulated: each fix is delivered as it comes. */
    public LocationRequest setMaxWaitTime(long millis) { return this; }
}
