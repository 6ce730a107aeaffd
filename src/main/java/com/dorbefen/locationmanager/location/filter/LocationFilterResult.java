/*
 * Holds one filter verdict: the decision, the location to use, a reason, the distance to count and
 * the metrics behind it. The three factories are the only way to build one, and they fix the
 * decision for each case.
 */
package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

/** The verdict on one sample: accepted, adjusted (distance capped) or rejected, with why. */
public final class LocationFilterResult {
    public enum Decision { ACCEPTED, ADJUSTED, REJECTED }

    public final Decision decision;
    public final Location location;
    public final String reason;
    /** The distance (m) to count for this sample; 0 when rejected. */
    public final double distance;
    public final LocationMetrics metrics;

    private LocationFilterResult(Decision decision, Location location, String reason, double distance, LocationMetrics metrics) {
        this.decision = decision;
        this.location = location;
        this.reason = reason;
        this.distance = distance;
        this.metrics = metrics;
    }

    public static LocationFilterResult reject(String reason, LocationMetrics metrics) {
        // A rejected sample keeps the raw current fix from its metrics and counts no distance.
        return new LocationFilterResult(Decision.REJECTED, metrics.current, reason, 0.0, metrics);
    }

    public static LocationFilterResult adjusted(Location location, String reason, double distance, LocationMetrics metrics) {
        return new LocationFilterResult(Decision.ADJUSTED, location, reason, distance, metrics);
    }

    public static LocationFilterResult accept(Location location, String reason, double distance, LocationMetrics metrics) {
        return new LocationFilterResult(Decision.ACCEPTED, location, reason, distance, metrics);
    }

    @Override
    public String toString() {
        // For example, this prints "ADJUSTED(cap, 12.3m)", with the distance given to one decimal
        // place.
        return decision + "(" + reason + ", " + String.format("%.1f", distance) + "m)";
    }
}
