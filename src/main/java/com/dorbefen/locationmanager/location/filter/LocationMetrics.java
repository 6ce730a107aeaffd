package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

/** Distances (m), accuracies (m), time (s) and speeds (m/s) of one fix against the previous. */
public final class LocationMetrics {
    public Location current;
    public Location previous;
    /**
     * 0 when a fix has no accuracy. E.g. raw 15 m, accuracies 10 and 20 m: effective 5 m, accCap
     * 30 m, stationary since 15 ≤ 20.
     */
    public float accuracyCurrent;
    public float accuracyPrev;
    /** Straight-line distance between the two fixes. */
    public double raw;
    /** raw less the smaller accuracy radius: the part of the move that noise cannot explain. */
    public double effective;
    /** Seconds between the fixes; 0 without a previous fix. */
    public double dt;
    /** The fix's own speed, else the mean implied speed of the rolling window. */
    public double speed;
    /** raw / dt. */
    public double impliedSpeed;
    /** The move is within the accuracy radius: no real displacement. */
    public boolean isStationary;
    /** The move, less both accuracy radii, needs a speed above maxImpliedSpeed. */
    public boolean impliedAnomaly;
    /**
     * The distance filter (m) in force for this fix; a negative value counts as 0 in capCandidate.
     */
    public double distanceFilter;
    /** Both accuracy radii: the most that noise can move a fix. */
    public double accCap;
    /** The most that maxImpliedSpeed covers in dt. */
    public double kinCap;
    /** The largest plausible distance: the distance filter, or what noise and speed allow if more. */
    public double capCandidate;

    @Override
    public String toString() {
        return String.format("{raw=%.1f eff=%.1f acc=%.1f/%.1f dt=%.1f speed=%.1f implied=%.1f stationary=%b anomaly=%b cap=%.1f}",
                raw, effective, accuracyCurrent, accuracyPrev, dt, speed, impliedSpeed, isStationary, impliedAnomaly, capCandidate);
    }
}
