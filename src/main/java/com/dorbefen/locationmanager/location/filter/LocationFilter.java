/*
 * Turns each sample's LocationMetrics into an accept, adjusted or reject LocationFilterResult
 * carrying a corrected distance, and keeps a running sum of squared accuracies for the distances
 * it lets through. configure must run first: loadConfig fills the fields from TSConfig, and
 * observeConfig then copies later changes of the relevant keys into them. evaluate applies its
 * steps in a fixed order: the accuracy reject, stationary drift for the odometer, choice of base
 * distance, the anomaly cap, optional Kalman smoothing, policy caps, the implied-speed cap, then
 * accumulation. The KalmanFilter is created lazily and persists across samples, so its state ties
 * successive calls together.
 */
package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;

/**
 * Computes a corrected per-sample distance and accumulates the squared accuracy.
 *
 *  | Type          | `accuracyThreshold`         | `policy`       | `useKalman`    |
 *  |---------------|-----------------------------|----------------|----------------|
 *  | **tracking**  | `trackingAccuracyThreshold` | `policy`       | `useKalman`    |
 *  | **odometer**  | `odometerAccuracyThreshold` | `odometerPolicy` | `odometerUseKalmanFilter` |
 */
public final class LocationFilter {
    /**
     * Fixed at construction: Odometer reads the odometer* config keys and uses the raw distance,
     * while every other type, Geofence included, reads the tracking keys and uses the effective
     * distance.
     */
    public final Type type;

    public LocationFilterPolicy policy;
    public double accuracyThreshold;
    /**
     * Sum in m^2 of squared accuracies, each floored at 3 m; added to by accumulateAccuracy and
     * evaluate, replaced by seedAccumulatedAccuracySquared, and zeroed by reset.
     */
    public double accumulatedAccuracy;
    public boolean useKalman;
    public KalmanProfile kalmanProfile;
    public double maxBurstDistance;
    public double maxImpliedSpeed;
    public boolean filterDebug;
    public boolean kalmanDebug;

    /**
     * Null until evaluate first needs it with useKalman on; it takes kalmanProfile and kalmanDebug
     * as they are at that moment, and later changes to those fields don't reach an instance that
     * already exists.
     */
    public KalmanFilter kalmanFilter;

    /**
     * Guards configure so the config is loaded and the listener registered only once per instance.
     */
    public boolean configured;

    /**
     * accuracyThreshold and maxImpliedSpeed remain 0 until loadConfig runs, and 0 turns off both
     * of those checks in evaluate.
     */
    public LocationFilter(Type type) {
        this.type = type;

        // Configure defaults
        this.policy = LocationFilterPolicy.Adjust;
        this.useKalman = false;
        this.kalmanProfile = KalmanProfile.Default;
        this.filterDebug = false;
        this.kalmanDebug = false;
        this.accumulatedAccuracy = 0.0;
    }

    /**
     * Subscribe to State config changes.
     */
    public final void observeConfig(final TSConfig config) {
        // The outer condition lets only the shared filter keys, plus the keys for this filter's
        // type, trigger an update; every other change is ignored.
        config.addListener("", ConfigChangeEvent.class, dirtyKeys -> {
            if (
                dirtyKeys.isDirty("geolocation.filter.kalmanProfile")
                || dirtyKeys.isDirty("geolocation.filter.kalmanDebug")
                || dirtyKeys.isDirty("geolocation.filter.filterDebug")
                || (type == Type.Odometer
                        ? dirtyKeys.isDirty("geolocation.filter.odometerPolicy")
                        || dirtyKeys.isDirty("geolocation.filter.odometerAccuracyThreshold")
                        || dirtyKeys.isDirty("geolocation.filter.odometerUseKalmanFilter")
                        : dirtyKeys.isDirty("geolocation.filter.policy")
                        || dirtyKeys.isDirty("geolocation.filter.trackingAccuracyThreshold")
                        || dirtyKeys.isDirty("geolocation.filter.useKalman")
                )
            ) {
                // Only keys marked dirty are copied, so fields whose keys did not change keep
                // their current values.
                LocationFilterState filterState = config.geo().filter;
                if (type == Type.Odometer) {
                    if (dirtyKeys.isDirty("geolocation.filter.odometerPolicy")) {
                        setPolicy(LocationFilterPolicy.fromId(filterState.odometerPolicy));
                    }
                    if (dirtyKeys.isDirty("geolocation.filter.odometerAccuracyThreshold")) {
                        setAccuracyThreshold(filterState.odometerAccuracyThreshold);
                    }
                    if (dirtyKeys.isDirty("geolocation.filter.odometerUseKalmanFilter")) {
                        this.useKalman = filterState.odometerUseKalmanFilter;
                    }
                } else {
                    if (dirtyKeys.isDirty("geolocation.filter.policy")) {
                        setPolicy(LocationFilterPolicy.fromId(filterState.policy));
                    }
                    if (dirtyKeys.isDirty("geolocation.filter.trackingAccuracyThreshold")) {
                        setAccuracyThreshold(filterState.trackingAccuracyThreshold);
                    }
                    if (dirtyKeys.isDirty("geolocation.filter.useKalman")) {
                        this.useKalman = filterState.useKalman;
                    }
                }

                if (dirtyKeys.isDirty("geolocation.filter.kalmanProfile")) {
                    this.kalmanProfile = KalmanProfile.fromId(filterState.kalmanProfile);
                }
                if (dirtyKeys.isDirty("geolocation.filter.kalmanDebug")) {
                    this.kalmanDebug = filterState.kalmanDebug;
                }
                if (dirtyKeys.isDirty("geolocation.filter.filterDebug")) {
                    this.filterDebug = filterState.filterDebug;
                }
            }
        });
    }

    /**
     * Add the squared accuracy (at least 3 m) to the accumulated sum.
     */
    public synchronized void accumulateAccuracy(float accuracy) {
        // For example, accuracy 2 adds 9 (floored to 3 m) and accuracy 10 adds 100.
        double acc = Math.max(accuracy, 3.0F);
        accumulatedAccuracy += acc * acc;
    }

    /// Configure filter
    public void configure(TSConfig config) {
        // A second call returns here without registering another listener; loadConfig runs before
        // observeConfig so the fields are filled before any change event can arrive.
        if (configured) return;
        configured = true;

        loadConfig(config);
        observeConfig(config);
    }

    /**
     * Rejects return early without touching the Kalman state or the accumulated sum; every other
     * path falls through to the policy and cap steps.
     */
    public LocationFilterResult evaluate(LocationMetrics m) {
        // HARD REJECT low accuracy (do not alter kalman state)
        if (accuracyThreshold > 0.0 && m.accuracyCurrent > accuracyThreshold) {
            // A threshold of 0 disables this check; with threshold 20, a sample at accuracy 25 is
            // rejected.
            return LocationFilterResult.reject("low-accuracy", m);
        }

        // STATIONARY DRIFT for Odometer
        if (type == Type.Odometer && m.isStationary) {
            // A stationary odometer sample bypasses the policy, the caps and the Kalman filter,
            // and is reported as adjusted with its effective distance; accuracy is added only when
            // that distance is positive.
            double eff = m.effective;
            if (eff > 0.0) {
                double acc = Math.max(m.accuracyCurrent, 3.0F);
                accumulatedAccuracy += acc * acc;
            }
            return LocationFilterResult.adjusted(
                m.current, "stationary-drift", eff, m
            );
        }

        // BASIC FILTERING
        double distance = (type == Type.Odometer) ? m.raw : m.effective;
        // The negative clamp runs before any cap or Kalman step sees the value.
        if (distance < 0.0) distance = 0.0;

        // On an implied-speed anomaly, cap the delta at 3x the larger of the two accuracies
        if (m.impliedAnomaly) {
            // For example, current accuracy 8 and previous 12 give a cap of 36 m.
            double hardCap = Math.max(m.accuracyCurrent, m.accuracyPrev) * 3.0;
            if (distance > hardCap) distance = hardCap;
        }

        // An odometer with no distance filter and no anomaly bypasses the Kalman filter, so its
        // state is not advanced by those samples.
        boolean skipKalman = (type == Type.Odometer
                && m.distanceFilter <= 0.0
                && !m.impliedAnomaly);

        if (useKalman && !skipKalman) {
            if (kalmanFilter == null) {
                // On its first process call after creation or a reset, the filter seeds and
                // returns the input distance unchanged.
                kalmanFilter = new KalmanFilter(KalmanTuning.forProfile(kalmanProfile));
                kalmanFilter.setDebug(kalmanDebug);
            }
            // Raise small positive distance-filter values to 5 m before configuring the filter.
            double distanceFilter = m.distanceFilter;
            if (distanceFilter > 0.0 && distanceFilter < 5.0) {
                distanceFilter = 5.0;
            }
            // Q and R are recomputed from this sample's speed and accuracy before process, and the
            // filter then smooths the distance values themselves.
            kalmanFilter.configureForSpeed(m.speed, m.accuracyCurrent, distanceFilter);
            distance = kalmanFilter.process(distance, m.accuracyCurrent);
        }

        // Compared after Kalman smoothing, so the smoothed distance, not the raw one, decides
        // which caps apply.
        boolean capExceeded = (distance > m.capCandidate);

        boolean capped = false;
        String reason = "ok";

        // POLICY HANDLING
        switch (policy) {
            case Adjust:
                if (type == Type.Odometer) {
                    // Odometer: cap kinematic spikes on an implied-speed anomaly
                    if (m.impliedAnomaly) {
                        // For example, with accCap 15 and kinCap 40, a distance of 55 becomes 40
                        // with the reason kinematic-cap.
                        double policyCap = Math.max(m.accCap, m.kinCap);
                        if (distance > policyCap) {
                            distance = policyCap;
                            capped = true;
                            reason = "kinematic-cap";
                        }
                    }
                } else {
                    // Tracking... cap to configured distance
                    if (m.distanceFilter > 0.0) {
                        if (distance > m.distanceFilter) {
                            distance = m.distanceFilter;
                            capped = true;
                            reason = "distance-filter-cap";
                        }
                    } else if (capExceeded) {
                        distance = m.capCandidate;
                        capped = true;
                        reason = "kinematic-cap";
                    }
                }
                break;
            case Conservative:
                // Drop extreme kinematic outliers; cap mild spikes.
                if (m.impliedAnomaly || m.raw > m.capCandidate * 1.5) {
                    return LocationFilterResult.reject(
                        m.impliedAnomaly ? "implied-speed" : "outlier-capped",
                        m
                    );
                }
                if (capExceeded) {
                    distance = m.capCandidate;
                    capped = true;
                    reason = m.distanceFilter > 0.0
                            ? "distance-filter-cap"
                            : "kinematic-cap";
                }
                break;
            case PassThrough:
                // PassThrough leaves the distance as it is and only labels the anomaly.
                if (m.impliedAnomaly) reason = "implied-speed";
                break;
        }

        // Applies under every policy and is skipped when dt or maxImpliedSpeed is 0; with a limit
        // of 50 m/s, a dt of 2 s and a distance of 130 m, the distance becomes 100.
        if (m.dt > 0.0 && maxImpliedSpeed > 0.0) {
            double impliedSpeed = distance / m.dt;
            if (impliedSpeed > maxImpliedSpeed) {
                distance = maxImpliedSpeed * m.dt;
                capped = true;
                reason = "implied-speed";
            }
        }
        // An anomaly that no cap handled is still labelled, and the result is an accept.
        if (!capped && m.impliedAnomaly) reason = "implied-speed";

        if (distance < 0.0) distance = 0.0;

        LocationFilterResult result;
        // capped selects adjusted over accept; rejects have already returned by this point.
        if (capped) {
            result = LocationFilterResult.adjusted(m.current, reason, distance, m);
        } else {
            result = LocationFilterResult.accept(m.current, reason, distance, m);
        }

        // Only a positive distance adds accuracy to the sum, so zero-distance samples leave it
        // unchanged.
        if (distance > 0.0) {
            double acc = Math.max(m.accuracyCurrent, 3.0F);
            accumulatedAccuracy += acc * acc;
        }

        return result;
    }

    ///
    /// Return the accumulated sum of squared accuracies.
    ///
    public double getAccumulatedAccuracySquared() {
        // The read takes the same lock as the synchronized writers.
        synchronized (this) {
            return accumulatedAccuracy;
        }
    }

    /**
     * On STOP: reset kalman state so it re-seeds on the next sample.
     * Diagnostics and the accumulatedAccuracy sum are preserved.
     */
    public void onMotionChange(boolean isMoving) {
        // Only a stop resets the filter; the next sample then snaps the estimate to its own
        // distance, while the profile, the Q and R values and the diagnostics remain.
        if (!isMoving && kalmanFilter != null) {
            kalmanFilter.reset(0.0, false); // forces internal re-seeding on next sample
        }
    }

    /**
     * Full reset
     * <p>
     * Clears kalman + accumulated accuracy + diagnostics.
     */
    public void reset() {
        // The existing filter object is kept with its profile, and its diagnostics are cleared.
        if (kalmanFilter != null) {
            kalmanFilter.reset(0.0, true);
        }
        accumulatedAccuracy = 0.0;
    }

    public void onResumeFromStationary(Location stationaryLocation, Location moveLocation, double deltaMeters) {
        // no-op
    }

    public void seedAccumulatedAccuracySquared(double sum) {
        synchronized (this) {
            // A zero or negative sum is stored as 0.
            this.accumulatedAccuracy = sum > 0.0 ? sum : 0.0;
        }
    }

    /**
     * Overwrites every config-derived field from the current state, whether or not its key has
     * changed.
     */
    public final void loadConfig(TSConfig config) {
        LocationFilterState filterState = config.geo().filter;
        if (type == Type.Odometer) {
            this.accuracyThreshold = filterState.odometerAccuracyThreshold;
            this.policy = LocationFilterPolicy.fromId(filterState.odometerPolicy);
            this.useKalman = filterState.odometerUseKalmanFilter;
        } else {
            this.accuracyThreshold = filterState.trackingAccuracyThreshold;
            this.policy = LocationFilterPolicy.fromId(filterState.policy);
            this.useKalman = filterState.useKalman;
        }
        this.maxBurstDistance = filterState.maxBurstDistance;
        this.maxImpliedSpeed = filterState.maxImpliedSpeed;
        this.kalmanProfile = KalmanProfile.fromId(filterState.kalmanProfile);
        this.filterDebug = filterState.filterDebug;
        this.kalmanDebug = filterState.kalmanDebug;
    }

    public synchronized void setAccuracyThreshold(double accuracyThreshold) {
        this.accuracyThreshold = accuracyThreshold;
    }

    public synchronized void setPolicy(LocationFilterPolicy policy) {
        this.policy = policy;
    }

    // The specific Filter-type
    public enum Type {
        Tracking,
        Geofence,
        Odometer
    }
}
