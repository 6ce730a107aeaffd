/*
 * Decides whether a geofence transition reported by the OS should be trusted, deferred for a
 * location check, ignored, or turned into a synthesized transit. interrogate first ages out a
 * stale PENDING_EXIT, then discards duplicate ENTERs and EXITs from a geofence still marked
 * OUTSIDE. Only after that does it measure how far the fix lies beyond the circle and ask
 * LocationMetricsEngine for an implied anomaly against the previous fix. One metrics engine is
 * built from the GeoState filter at construction and reset before each comparison.
 */
package com.dorbefen.locationmanager.geofence;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;

public class GeofenceTriggerGate {

    /**
     * Outcomes of interrogate; the duplicate-ENTER result and the stationary spurious-EXIT result
     * carry a null Eval, all others carry one.
     */
    public enum Verdict {
        TRUST_TRIGGER,
        DEFER_CONFIRM_LOCATION,
        IGNORE_DUPLICATE_ENTER,
        IGNORE_SPURIOUS_EXIT_NEVER_ENTERED,
        SYNTHESIZE_MISSED_TRANSIT
    }

    /**
     * Thresholds in metres: minMarginM is the least slack added beyond the radius,
     * outlierOutsideByM the overshoot treated as wildly outside, maxAwfulAccuracyM the accuracy at
     * or above which a fix is untrusted.
     */
    public static final class Options {
        public float minMarginM = 50f;
        public float outlierOutsideByM = 300f;
        public float maxAwfulAccuracyM = 200f;

        public Options() {}
    }

    /**
     * outsideByM is distM - radiusM - max(minMarginM, accM); for example dist 500, radius 100,
     * accuracy 30 with default margin 50 gives 350, which reaches 300 and so is wildly outside.
     */
    public static final class Eval {
        public final String geofenceId;
        public final float distM;
        public final float radiusM;
        public final float accM;
        public final float outsideByM;
        public final boolean wildlyOutside;

        public Eval(String geofenceId, float distM, float radiusM, float accM, float outsideByM, boolean wildlyOutside) {
            this.geofenceId = geofenceId;
            this.distM = distM;
            this.radiusM = radiusM;
            this.accM = accM;
            this.outsideByM = outsideByM;
            this.wildlyOutside = wildlyOutside;
        }
    }

    public static final class Result {
        public final Verdict verdict;
        public final String reason;
        public final Eval eval;
        /** True when the metrics engine detected an implied anomaly. */
        public final boolean impliedAnomaly;

        public Result(Verdict verdict, String reason, Eval eval, boolean impliedAnomaly) {
            this.verdict = verdict;
            this.reason = reason;
            this.eval = eval;
            this.impliedAnomaly = impliedAnomaly;
        }
    }

    /** Time after which a PENDING_EXIT state is treated as OUTSIDE (seconds). */
    public static final long pendingExitTimeout = 600L;

    public final Options options;
    public final GeoState geoState;
    public final LocationMetricsEngine metricsEngine;

    public GeofenceTriggerGate(final Options options, final GeoState geoState) {
        this.options = options;
        this.geoState = geoState;
        this.metricsEngine = new LocationMetricsEngine(geoState.filter);
    }

    // 4-arg form without isMoving
    public Result interrogate(
            final int transition,
            final Location location,
            final Location previousLocation,
            final TSGeofence geofence
    ) {
        // Passing false means a spurious EXIT is always ignored here, never synthesized into a
        // transit.
        return interrogate(transition, location, previousLocation, geofence, false);
    }

    // Full form with isMoving
    public Result interrogate(
            final int transition,
            final Location location,
            final Location previousLocation,
            final TSGeofence geofence,
            final boolean isMoving
    ) {
        // Only this local copy is changed by the TTL check below; the geofence's stored state is
        // not written.
        TSGeofence.EntryState entryState = TSGeofence.EntryState.fromInt(geofence.getEntryState());

        // TTL check: expire stale PENDING_EXIT before evaluation
        if (entryState == TSGeofence.EntryState.PENDING_EXIT) {
            double stateUpdatedAt = geofence.getStateUpdatedAt();
            // A timestamp of zero or less skips expiry and leaves PENDING_EXIT as it is.
            if (stateUpdatedAt > 0) {
                long nowSeconds = System.currentTimeMillis() / 1000L;
                // Both sides are in seconds; a state updated 601 s ago exceeds 600, becomes
                // OUTSIDE, and an EXIT may then be treated as spurious in step 2.
                if (nowSeconds - (long) stateUpdatedAt > pendingExitTimeout) {
                    entryState = TSGeofence.EntryState.OUTSIDE;
                }
            }
        }

        // 1. Duplicate ENTER
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER && entryState == TSGeofence.EntryState.INSIDE) {
            // No Eval is built, since the distance is not needed to discard the trigger.
            return new Result(Verdict.IGNORE_DUPLICATE_ENTER, "duplicate ENTER while INSIDE", null, false);
        }

        // 2. Spurious EXIT (never entered)
        if (transition == Geofence.GEOFENCE_TRANSITION_EXIT
            && !geofence.isPolygon()
            && geofence.getNotifyOnEntry()
            && geoState.geofenceInitialTriggerEntry
            && entryState == TSGeofence.EntryState.OUTSIDE) {

            if (isMoving && location != null) {
                // During transit the OS may have missed the ENTER.
                // Verify the geometric plausibility of the synthesized ENTER before synthesizing it.
                final Location centerLoc = new Location("geofence-center");
                centerLoc.setLatitude(geofence.getLatitude());
                centerLoc.setLongitude(geofence.getLongitude());
                final float distM = location.distanceTo(centerLoc);
                final float radiusM = geofence.getRadius();
                final float accM = location.hasAccuracy() ? location.getAccuracy() : 0f;
                // For example dist 350, radius 100 and no accuracy give margin 50 and outsideBy
                // 200, which is within 300, so the transit is synthesized.
                final float outsideByM = distM - radiusM - Math.max(options.minMarginM, accM);
                // At exactly 300 this counts as plausible, while step 3 counts the same value as
                // wildly outside.
                if (outsideByM <= options.outlierOutsideByM) {
                    final Eval transitEval = new Eval(geofence.getIdentifier(), distM, radiusM, accM, outsideByM, false);
                    return new Result(Verdict.SYNTHESIZE_MISSED_TRANSIT, "missed ENTER during transit (isMoving=true)", transitEval, false);
                } else {
                    // Marks the Eval wildly outside and sets the result's impliedAnomaly without
                    // consulting the metrics engine.
                    final Eval outlierEval = new Eval(geofence.getIdentifier(), distM, radiusM, accM, outsideByM, true);
                    return new Result(
                        Verdict.IGNORE_SPURIOUS_EXIT_NEVER_ENTERED,
                        "spurious EXIT (implausible transit: outsideBy=" + outsideByM + "m > " + options.outlierOutsideByM + "m)",
                        outlierEval, true);
                }
            }

            // Reached when the device is not moving or the location is null.
            return new Result(Verdict.IGNORE_SPURIOUS_EXIT_NEVER_ENTERED, "spurious EXIT (never entered, stationary)", null, false);
        }

        // 3. Untrusted location
        float accM = 0f;
        // Without accuracy, accM stays 0 and the margin falls back to minMarginM.
        if (location != null && location.hasAccuracy()) {
            accM = location.getAccuracy();
        }
        final float margin = Math.max(options.minMarginM, accM);

        final Location centerLoc = new Location("geofence-center");
        centerLoc.setLatitude(geofence.getLatitude());
        centerLoc.setLongitude(geofence.getLongitude());

        // A null location gives Float.MAX_VALUE, so wildlyOutside is true; an EXIT is then
        // deferred, while an ENTER is still trusted.
        final float distM = location != null ? location.distanceTo(centerLoc) : Float.MAX_VALUE;
        final float radiusM = geofence.getRadius();
        final float outsideByM = distM - radiusM - margin;
        final boolean wildlyOutside = outsideByM >= options.outlierOutsideByM;
        final Eval eval = new Eval(geofence.getIdentifier(), distM, radiusM, accM, outsideByM, wildlyOutside);

        // Implied anomaly between the current and previous location.
        final boolean impliedAnomaly;
        if (location != null && previousLocation != null) {
            // The engine is a field kept across calls, so it is reset before computing for each
            // pair.
            metricsEngine.reset();
            impliedAnomaly = metricsEngine.computeFor(location, previousLocation, 0.0).impliedAnomaly;
        } else {
            impliedAnomaly = false;
        }

        final boolean awfulAccuracy = accM >= options.maxAwfulAccuracyM;
        // Any one condition suffices; for example accuracy 250 alone reaches the 200 threshold.
        final boolean untrusted = wildlyOutside || impliedAnomaly || awfulAccuracy;

        // Only EXITs are deferred; every other transition falls through to TRUST_TRIGGER even when
        // untrusted, still carrying the Eval and anomaly flag.
        if (transition == Geofence.GEOFENCE_TRANSITION_EXIT && untrusted) {
            return new Result(
                Verdict.DEFER_CONFIRM_LOCATION,
                "untrusted EXIT wildlyOutside=" + wildlyOutside + " impliedAnomaly=" + impliedAnomaly + " awfulAccuracy=" + awfulAccuracy,
                eval,
                impliedAnomaly
            );
        }

        return new Result(Verdict.TRUST_TRIGGER, "trusted", eval, impliedAnomaly);
    }
}
