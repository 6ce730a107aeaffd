package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.location.filter.LocationFilter;
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy;
import com.dorbefen.locationmanager.location.filter.LocationFilterResult;
import com.dorbefen.locationmanager.location.filter.LocationMetrics;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.stationary.StationaryMonitor;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.dorbefen.locationmanager.util.Util;
import com.dorbefen.locationmanager.workers.SingleLocationJob;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Low-Power Location Provider (Significant Location Change).
 *
 * <h3>Location updates</h3>
 * Uses {@link FusedLocationProviderClient#requestLocationUpdates} with a PendingIntent
 * delivered to {@link SlcLocationReceiver}. While moving the distance filter is zero;
 * while stationary the configured distanceFilter is used.
 *
 * <h3>Geofences</h3>
 * While moving, a moving geofence (radius = distanceFilter) is kept around the last
 * position and a stationary check is scheduled after {@code stopTimeout}. On a stationary
 * transition a stationary geofence (radius from {@code stationaryRadius}) is created
 * around the anchor location.
 */
public class SlcLocationProvider {

    public static final String ACTION_STATIONARY_CHECK = "SLC_STATIONARY_CHECK";

    public static final long   LOCATION_INTERVAL_MS       = 30_000L;
    public static final long   FASTEST_INTERVAL_MS        = 10_000L;
    public static final long   MAX_WAIT_MS                = 60_000L;
    public static final long   MIN_STOP_TIMEOUT_MIN       = 20L;

    // PendingIntent request codes
    public static final int    PENDING_INTENT_REQUEST_CODE    = 0;
    public static final int    STATIONARY_REQUEST_CODE        = 1;
    public static final int    MOVING_REQUEST_CODE            = 2;

    public static final String MOVING_GEOFENCE_ID     = "tslocationmanager:slc:moving";
    public static final String STATIONARY_GEOFENCE_ID = "tslocationmanager:slc:stationary";

    public static final int    DEFAULT_PRIORITY        = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    public static final float  DEFAULT_DISTANCE_FILTER = 250.0f;
    public static final float  DEFAULT_STATIONARY_RADIUS = 150.0f;
    /** getLastLocation fixes older than this are not used for a motion change. */
    public static final long STALE_LAST_LOCATION_MS = 60_000L; // 1 minute

    /** Reject single-location stationary check results older than this (300s = 5 min). */
    public static final long STALE_FIX_MS = 300_000L;

    // Ghost delay: duration to wait for a fresh GPS fix after a ghost motion-change.
    public static final long PENDING_STATIONARY_TIMEOUT_MS = 30_000L;

    // Ghost filter: fixes with an accuracy circle larger than this are ghost candidates.
    public static final float GHOST_ACCURACY_THRESHOLD = 150f;

    // Ghost filter: max recent-coordinate history.
    public static final int MAX_GHOST_HISTORY = 20;

    // Data extras for the single-location stationary check
    public static final String EXTRA_IS_MOVING = "isMoving";
    public static final String EXTRA_PERSIST   = "persist";

    public static volatile SlcLocationProvider INSTANCE;

    public final Context context;
    public final AtomicBoolean running = new AtomicBoolean(false);

    /** Anchor position while moving; cleared on the stationary transition. */
    public volatile Location anchorLocation;
    /** Current geofence center points. */
    public volatile Location movingGeofenceLocation;
    public volatile Location stationaryGeofenceLocation;

    public int   priority       = DEFAULT_PRIORITY;
    public float distanceFilter = DEFAULT_DISTANCE_FILTER;

    /** Subscription IDs for cleanup on stop(). */
    public String locationUpdateSubscription;
    public String singleLocationSubscription;

    /** Ring buffer of recently-seen ghost coordinate keys ("lat,lng"). */
    public final ArrayDeque<String> recentGhostKeys =
            new ArrayDeque<>(MAX_GHOST_HISTORY);

    /** Accuracy-noise filter state. */
    public LocationMetricsEngine metricsEngine;
    public LocationFilter filter;
    /** Most accurate accepted fix of this session. */
    @Nullable
    public volatile Location bestLocation;

    /** True while SLC is waiting for a fresh GPS fix before committing a stationary transition. */
    public volatile boolean pendingStationary = false;
    /** Runnable that fires the stationary commit if no fresh fix arrives within {@link #PENDING_STATIONARY_TIMEOUT_MS}. */
    public @Nullable Runnable pendingStationaryTimeout;
    /** True while that timeout commits, so its fallback is committed even if it is a ghost. */
    public volatile boolean pendingStationaryExpired = false;
    public final Handler handler = new Handler(Looper.getMainLooper());

    // -------------------------------------------------------------------------
    // Singleton
    // -------------------------------------------------------------------------

    public static synchronized SlcLocationProvider getInstance(Context context) {
        // Synchronized so two callers cannot each create an instance; the stored Context is the
        // application context.
        if (INSTANCE == null) {
            INSTANCE = new SlcLocationProvider(context);
        }
        return INSTANCE;
    }

    public SlcLocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    // -------------------------------------------------------------------------
    // SlcLocationProvider Configuration
    // -------------------------------------------------------------------------

    public final float effectiveDistanceFilter() {
        // When moving, pass zero — the moving geofence handles movement detection.
        // When stationary, use configured distanceFilter to conserve battery.
        return TSConfig.getInstance(context).getIsMoving() ? 0f : distanceFilter;
    }

    /**
     * Reconfigure the provider from a {@link GeoState} snapshot.
     *
     * <ul>
     *   <li>priority — {@code androidDesiredAccuracy()}</li>
     *   <li>distanceFilter — 250 m floor</li>
     * </ul>
     *
     * <p>The provider rebuilds its live {@link com.google.android.gms.location.LocationRequest}
     * when a value changes while {@link #isRunning()} is true.</p>
     */
    public void configureFromGeoState(@NonNull GeoState geoState) {
        int resolvedPriority = geoState.androidDesiredAccuracy();
        // The 250 m floor overrides any smaller configured distanceFilter, so an input of 50 m
        // still yields 250 m and a moving-geofence radius of 250 m.
        float resolvedDistanceFilter = Math.max(geoState.distanceFilter, DEFAULT_DISTANCE_FILTER);

        setPriority(resolvedPriority);
        setDistanceFilter(resolvedDistanceFilter);
    }

    public void setPriority(int priority) {
        // Unchanged values do not restart updates, avoiding a remove-and-request cycle on each
        // configure.
        if (this.priority != priority) {
            this.priority = priority;
            if (running.get()) startLocationUpdates();
        }
    }

    public void setDistanceFilter(float meters) {
        if (this.distanceFilter != meters) {
            this.distanceFilter = meters;
            if (running.get()) startLocationUpdates();
        }
    }

    public boolean isRunning()         { return running.get(); }
    public int    getPriority()        { return priority; }
    public float  getDistanceFilter()  { return distanceFilter; }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    public void start() {
        if (!running.compareAndSet(false, true)) {
            TSLog.logger.debug(TSLog.warn("SlcLocationProvider already running"));
            return;
        }
        TSLog.logger.info(TSLog.on("SlcLocationProvider "
                + priorityToString(priority) + " df=" + distanceFilter + "m"));

        // Seed the accuracy-noise filter from the current persisted config:
        // tracking filter with the Conservative policy and no accuracy threshold.
        TSConfig tsConfig = TSConfig.getInstance(context);
        metricsEngine = new LocationMetricsEngine(tsConfig.geo().filter);
        filter = new LocationFilter(LocationFilter.Type.Tracking);
        filter.configure(tsConfig);
        filter.setPolicy(LocationFilterPolicy.Conservative);
        // An accuracy threshold of 0 leaves accuracy rejection to the noise and ghost checks in
        // evaluateLocation.
        filter.setAccuracyThreshold(0.0);

        // The filter objects are created before the request so a failed start still leaves them
        // non-null; running is rolled back to let start() retry.
        if (!startLocationUpdates()) {
            // requestLocationUpdates threw a SecurityException.
            // Roll back so a future start() call can try again.
            running.set(false);
            return;
        }

        locationUpdateSubscription = TSEventBus.get().on("locationUpdate", event -> {
            if (!(event instanceof LocationUpdate)) return;
            onLocationUpdate(((LocationUpdate) event).location);
        });

        singleLocationSubscription = TSEventBus.get().on("singleLocation", event -> {
            if (!(event instanceof SingleLocationResult)) return;
            SingleLocationResult result = (SingleLocationResult) event;
            // Action 1: the SLC stationary check enqueued by onStationaryCheck()
            if (!running.get() || result.action != 1) return;

            // The defaults treat a result missing extras as a non-persisted moving change, which
            // never triggers the stale-fix check.
            boolean isMoving = result.inputData.getBoolean(EXTRA_IS_MOVING, true);
            boolean persist  = result.inputData.getBoolean(EXTRA_PERSIST,   false);

            if (!isMoving && result.location != null) {
                // Only stationary results are age-checked; a fix older than 300 s reschedules the
                // check instead of committing stationary at an old position.
                long ageMs = System.currentTimeMillis() - result.location.getTime();
                if (ageMs > STALE_FIX_MS) {
                    TSLog.logger.warn(TSLog.warn("SLC stationary check: rejecting stale fix (age="
                            + (ageMs / 1000) + "s > " + (STALE_FIX_MS / 1000) + "s) — rescheduling"));
                    scheduleStationaryCheck();
                    return;
                }
            }

            handleMotionChange(result.location, isMoving, persist);
        });
    }

    public void stop() {
        // Only a running provider is torn down, so repeated stop() calls do nothing.
        if (!running.compareAndSet(true, false)) return;
        TSLog.logger.info(TSLog.off("SlcLocationProvider"));

        if (locationUpdateSubscription != null) {
            TSEventBus.get().off("locationUpdate", locationUpdateSubscription);
            locationUpdateSubscription = null;
        }
        if (singleLocationSubscription != null) {
            TSEventBus.get().off("singleLocation", singleLocationSubscription);
            singleLocationSubscription = null;
        }

        stopLocationUpdates();
        removeStationaryGeofence();
        removeMovingGeofence();
        // The stop-timer alarm lives outside this object, so it must be cancelled explicitly or it
        // would fire after stop().
        cancelStationaryCheck();

        StationaryMonitor.stop(context);

        // Clear accuracy-noise + ghost filter state so the next start() begins fresh.
        if (metricsEngine != null) metricsEngine.reset();
        if (filter != null) filter.reset();
        cancelPendingStationary();
        bestLocation = null;

        movingGeofenceLocation = null;
        recentGhostKeys.clear();
    }

    // -------------------------------------------------------------------------
    // Location update handling
    // -------------------------------------------------------------------------

    public final void onLocationUpdate(@Nullable Location location) {
        if (location == null) return;
        boolean isMoving = TSConfig.getInstance(context).getIsMoving();

        if (isMoving) {
            // Ghost resolution: resolve the pending-stationary wait when a fix with
            // hAcc < GHOST_ACCURACY_THRESHOLD arrives, or cancel it when the device
            // moved beyond stationaryRadius from the anchor.
            if (pendingStationary) {
                // Only a fix under 150 m resolves the wait; poorer fixes can only cancel it
                // through movement away from the anchor.
                if (location.hasAccuracy() && location.getAccuracy() < GHOST_ACCURACY_THRESHOLD) {
                    cancelPendingStationary();
                    TSLog.logger.debug(TSLog.notice(
                            "SlcLocationProvider.onLocationUpdate: pending-stationary resolved hAcc="
                            + String.format("%.1f", location.getAccuracy())
                            + "m @ " + location.getLatitude() + "," + location.getLongitude()));
                    // Confirm stationary at the fresh position.
                    handleMotionChange(location, false, true);
                    return;
                } else {
                    // Still waiting -- check for movement from the anchor.
                    float stationaryRadius = TSConfig.getInstance(context).geo().stationaryRadius;
                    if (stationaryRadius <= 0) stationaryRadius = DEFAULT_STATIONARY_RADIUS;
                    // When anchorLocation is null the wait cannot be cancelled by movement and
                    // ends only by a good fix, motion-start or the timeout.
                    if (anchorLocation != null && location.distanceTo(anchorLocation) > stationaryRadius) {
                        // Device moved -- cancel the commit.
                        cancelPendingStationary();
                        TSLog.logger.debug(TSLog.notice(
                                "SlcLocationProvider.onLocationUpdate: pending-stationary cancelled"
                                + " — movement detected (" + String.format("%.0f", location.distanceTo(anchorLocation)) + "m)"));
                        return;
                    }
                }
                // While waiting, neither the anchor nor the stationary countdown is touched, so a
                // ghost-driven wait cannot restart the stop timer.
                return; // still waiting for a fresh fix; suppress anchor updates and stationary checks
            }

            if (anchorLocation == null) {
                // First fix after motion start — set anchor, start stationary countdown.
                anchorLocation = location;
                scheduleStationaryCheck();
                return;
            }

            // Moving: reset the stationary countdown when the device moved beyond
            // stationaryRadius from the anchor.
            float stationaryRadius = TSConfig.getInstance(context).geo().stationaryRadius;
            if (stationaryRadius <= 0) stationaryRadius = DEFAULT_STATIONARY_RADIUS;

            // Small moves inside stationaryRadius keep the original anchor, so slow drift still
            // lets the stop timer expire.
            if (location.distanceTo(anchorLocation) > stationaryRadius) {
                anchorLocation = location; // update anchor to current position
                scheduleStationaryCheck(); // reset countdown
            }
            // Within stationaryRadius of anchor — do not reset the timer.

        } else {
            // Stationary: when a more accurate fix arrives, recenter the stationary geofence
            // around it and update the best location.
            Location curStationaryGeofenceLocation = stationaryGeofenceLocation;
            if (curStationaryGeofenceLocation != null
                    && location.hasAccuracy()
                    && location.getAccuracy() < GHOST_ACCURACY_THRESHOLD
                    && location.getAccuracy() < curStationaryGeofenceLocation.getAccuracy() - 1f) {
                TSLog.logger.debug(TSLog.notice(
                        "SlcLocationProvider.onLocationUpdate: stationary geofence re-anchored hAcc "
                        + String.format("%.1f", curStationaryGeofenceLocation.getAccuracy()) + "m → "
                        + String.format("%.1f", location.getAccuracy()) + "m @ "
                        + location.getLatitude() + "," + location.getLongitude()));
                removeStationaryGeofence();
                startStationaryGeofence(location);
                if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = location;
                }
            }
        }
    }

    /**
     * Runs a location through the accuracy-noise and ghost filters.
     *
     * @return {@code false} when the location is rejected as noise.
     */
    public boolean evaluateLocation(Location location) {
        if (location == null) {
            return false;
        }
        LocationMetricsEngine engine = this.metricsEngine;
        LocationFilter locationFilter = this.filter;
        if (engine != null && locationFilter != null) {
            LocationMetrics metrics = engine.computeFor(location, bestLocation, distanceFilter);
            // The overlap tests need both accuracies positive, because the ratio below divides by
            // the smaller one.
            if (bestLocation != null && metrics.accuracyCurrent > 0f && metrics.accuracyPrev > 0f) {
                if (metrics.raw == 0.0) {
                    TSLog.logger.debug(TSLog.warn("SLC NOISE (exact duplicate, raw=0): hAcc="
                            + String.format("%.1f", metrics.accuracyCurrent) + "m"));
                    return false;
                }
                // Similar accuracies whose circles overlap: treat the displacement as noise.
                double accuracyRatio = Math.max(metrics.accuracyCurrent, metrics.accuracyPrev)
                        / Math.min(metrics.accuracyCurrent, metrics.accuracyPrev);
                double sumRadii = metrics.accuracyCurrent + metrics.accuracyPrev;
                // Example: accuracies 40 m and 60 m give ratio 1.5 and sumRadii 100 m, so a 90 m
                // displacement is noise; with 5 m and 60 m the ratio 12 skips this test.
                if (accuracyRatio < 10.0 && metrics.raw < sumRadii) {
                    TSLog.logger.debug(TSLog.warn("SLC NOISE (overlapping accuracy circles): raw="
                            + String.format("%.1f", metrics.raw) + "m < sumRadii="
                            + String.format("%.1f", sumRadii) + "m (hAccs "
                            + String.format("%.1f/%.1f", metrics.accuracyCurrent, metrics.accuracyPrev) + ")"));
                    return false;
                }
            }
            String key = coordKey(location);
            // A poor fix at a coordinate already seen this session is rejected before the policy
            // filter, so ghost re-deliveries never reach bestLocation.
            if (location.getAccuracy() > GHOST_ACCURACY_THRESHOLD && recentGhostKeys.contains(key)) {
                TSLog.logger.warn(TSLog.warn("SLC NOISE (ghost coordinate, seen before): " + key + ", hAcc="
                        + String.format("%.1f", location.getAccuracy()) + "m"));
                return false;
            }
            LocationFilterResult result = locationFilter.evaluate(metrics);
            if (result.decision == LocationFilterResult.Decision.REJECTED) {
                TSLog.logger.warn(TSLog.warn("SLC REJECTED: " + location + " metrics=" + metrics + " → " + result));
                return false;
            }
            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
            // Record poor-accuracy coordinates so a later re-delivery is caught as a ghost.
            if (location.getAccuracy() > GHOST_ACCURACY_THRESHOLD) {
                if (recentGhostKeys.size() >= MAX_GHOST_HISTORY) {
                    recentGhostKeys.pollFirst();
                }
                recentGhostKeys.addLast(key);
                TSLog.logger.debug(TSLog.notice("SLC ghost candidate recorded: " + key + ", hAcc="
                        + String.format("%.1f", location.getAccuracy()) + "m"));
            }
        }
        return true;
    }

    /**
     * Passive moving-geofence re-center: while moving, restarts the moving geofence at
     * {@code loc} once it is at least half the geofence radius away from the current center.
     * No-op while stationary or when no moving geofence exists.
     */
    public void maybeRecenterMovingGeofence(@Nullable Location loc) {
        if (loc == null) return;
        boolean isMoving = TSConfig.getInstance(context).getIsMoving();
        if (!isMoving) return;
        Location existing = this.movingGeofenceLocation;
        // No geofence exists before the first motion-start or after a stationary transition, and
        // this method never creates one.
        if (existing != null) {
            // Debounce: suppress re-center while the current fix is within half the
            // geofence radius of the last center.
            float recenterThresholdM = distanceFilter / 2f;
            float distM = loc.distanceTo(existing);
            if (distM < recenterThresholdM) {
                return; // still well within geofence center — noise-suppress
            }
            TSLog.logger.debug(TSLog.notice(
                    "SLC passive re-center: d=" + String.format("%.1f", distM) + "m" +
                            " > " + String.format("%.0f", recenterThresholdM) + "m threshold"));
            startMovingGeofence(loc);
        }
    }

    /**
     * If still moving, enqueue a single-location request that commits the
     * stationary transition.
     */
    public void onStationaryCheck() {
        if (!TSConfig.getInstance(context).getIsMoving()) return;
        TSLog.logger.info(TSLog.notice("SLC stationary check — transitioning to stationary"));
        SingleLocationJob.enqueue(context, 1,
                new Data.Builder().putBoolean(EXTRA_IS_MOVING, false).putBoolean(EXTRA_PERSIST, true).build());
    }

    // -------------------------------------------------------------------------
    // Motion change handling
    // -------------------------------------------------------------------------

    /**
     * Request a motion-state change, acquiring a current location first.
     *
     * @param isMoving  True → moving state; false → stationary state.
     * @param callback  Invoked on the UI thread when the request completes (may be null).
     */
    public void requestMotionChange(boolean isMoving, @Nullable TSCallback callback) {
        requestMotionChange(isMoving, true, callback);
    }

    /**
     * Re-apply the current persisted moving state without changing it.
     */
    public void resumeMotionState(boolean persist) {
        requestMotionChange(TSConfig.getInstance(context).getIsMoving(), persist, null);
    }

    /**
     * The callback fires exactly once: from the success branch with a fix, or from
     * fallbackToLastLocation on every other outcome.
     */
    public void requestMotionChange(boolean isMoving, boolean persist, @Nullable TSCallback callback) {
        // Obtain a current location before the motion-state machinery runs, using
        // getCurrentLocation() (not the cached getLastLocation()) with a max update age of 0.
        //
        // If getCurrentLocation() fails or returns null, fall back to getLastLocation().
        //
        // The callback is invoked once by whichever branch completes.
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        CancellationTokenSource cts = new CancellationTokenSource();
        CurrentLocationRequest req = new CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setGranularity(Granularity.GRANULARITY_FINE)
                .setMaxUpdateAgeMillis(0L)
                .setDurationMillis(30_000L)
                .build();
        try {
            client.getCurrentLocation(req, cts.getToken())
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            handleMotionChange(location, isMoving, persist);
                            invokeCallback(callback);
                        } else {
                            TSLog.logger.warn(TSLog.warn("SlcLocationProvider.requestMotionChange: getCurrentLocation returned null; falling back to getLastLocation"));
                            fallbackToLastLocation(client, isMoving, persist, callback);
                        }
                    })
                    .addOnFailureListener(e -> {
                        TSLog.logger.warn(TSLog.warn("SlcLocationProvider.requestMotionChange: getCurrentLocation failure: " + e.getMessage() + "; falling back to getLastLocation"));
                        fallbackToLastLocation(client, isMoving, persist, callback);
                    });
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SlcLocationProvider.requestMotionChange SecurityException: " + e.getMessage()));
            // Fall back to the cached path.
            fallbackToLastLocation(client, isMoving, persist, callback);
        }
    }

    /**
     * Fallback location acquisition path: reads the cached {@code getLastLocation()},
     * ignores fixes older than {@link #STALE_LAST_LOCATION_MS}, then routes through
     * {@link #handleMotionChange}.
     *
     * <p>Without a usable fix, or on failure or {@link SecurityException}, only the
     * isMoving state is updated.
     */
    public final void fallbackToLastLocation(
            FusedLocationProviderClient client,
            boolean isMoving,
            boolean persist,
            @Nullable TSCallback callback) {
        try {
            client.getLastLocation()
                    .addOnSuccessListener(location -> {
                        // Stale or null fixes skip handleMotionChange; only the
                        // isMoving state is updated.
                        if (location == null) {
                            TSLog.logger.warn(TSLog.warn("SlcLocationProvider.requestMotionChange: no location available; isMoving state updated without event"));
                            TSConfig.getInstance(context).setIsMoving(isMoving);
                        } else {
                            long ageMs = System.currentTimeMillis() - location.getTime();
                            // Fixes older than 60 s, or a missing fix, update only the persisted
                            // flag: geofences, anchor and the stationary check stay as they were.
                            if (ageMs > STALE_LAST_LOCATION_MS) {
                                TSLog.logger.warn(TSLog.warn("SlcLocationProvider.requestMotionChange: getLastLocation stale (age=" + (ageMs / 1000) + "s); isMoving state updated without event"));
                                TSConfig.getInstance(context).setIsMoving(isMoving);
                            } else {
                                handleMotionChange(location, isMoving, persist);
                            }
                        }
                        invokeCallback(callback);
                    })
                    .addOnFailureListener(e -> {
                        TSLog.logger.error(TSLog.error("SlcLocationProvider.requestMotionChange: getLastLocation failure: " + e.getMessage()));
                        TSConfig.getInstance(context).setIsMoving(isMoving);
                        invokeCallback(callback);
                    });
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SlcLocationProvider.requestMotionChange: getLastLocation SecurityException: " + e.getMessage()));
            TSConfig.getInstance(context).setIsMoving(isMoving);
            invokeCallback(callback);
        }
    }

    public static void invokeCallback(@Nullable TSCallback callback) {
        if (callback == null) return;
        // Callbacks are posted to the UI handler so they run on the main thread whatever thread
        // the task listener used.
        BackgroundGeolocation.getUiHandler().post(callback::onSuccess);
    }

    public final void handleMotionChange(@Nullable Location location, boolean isMoving, boolean persist) {
        // Motion-start cancels a pending-stationary wait.
        if (isMoving && pendingStationary) {
            cancelPendingStationary();
            TSLog.logger.debug(TSLog.notice("SlcLocationProvider.handleMotionChange: pending-stationary cancelled — motion-start"));
        }

        if (location == null) {
            if (!isMoving) {
                // Stationary transition with a null fix — fall back in priority order:
                //   1. bestLocation
                //   2. movingGeofenceLocation
                Location fallback = (bestLocation != null) ? bestLocation : movingGeofenceLocation;
                if (fallback != null) {
                    TSLog.logger.debug(TSLog.notice(
                            "SlcLocationProvider.handleMotionChange: no fresh fix; using last"
                                    + " known position (age=" + ((System.currentTimeMillis() - fallback.getTime()) / 1000) + "s)"
                                    + " for stationary transition"));
                }
                location = fallback;
            }
            if (location == null) {
                TSLog.logger.warn(TSLog.warn("SlcLocationProvider.handleMotionChange: no location; transition deferred"));
                return;
            }
        }

        // Ghost anchor guard: when committing to stationary, do not anchor on a known
        // ghost position; wait for a fresh fix instead, until the wait times out.
        if (!isMoving && !pendingStationaryExpired && isGhostLocation(location)) {
            // Only enter pending-stationary once.
            if (!pendingStationary) {
                pendingStationary = true;
                beginPendingStationary(persist);
                TSLog.logger.debug(TSLog.notice(
                        "SlcLocationProvider.handleMotionChange: ghost anchor detected"
                        + " hAcc=" + String.format("%.1f", location.getAccuracy()) + "m"
                        + " — entering pending-stationary (awaiting GPS fix)"));
            }
            return;
        }

        // State is persisted before startLocationUpdates so effectiveDistanceFilter() reads the
        // new moving flag: 0 m when moving, distanceFilter when stationary.
        TSConfig.getInstance(context).setIsMoving(isMoving);
        if (running.get()) {
            startLocationUpdates(); // update distanceFilter: 0 when moving, configured value when stationary
        }

        if (metricsEngine != null) metricsEngine.onMotionChange(isMoving);
        if (filter != null) filter.onMotionChange(isMoving);

        // Processing happens before the geofence swap, so the event carries the position the new
        // geofence will be centred on.
        SlcLocationProcessor.process(context, location, TSLocation.TYPE_MOTIONCHANGE, persist);

        // Ghost coordinates never become the best location.
        if (!isGhostLocation(location)) {
            bestLocation = location;
        }

        if (isMoving) {
            removeStationaryGeofence();
            startMovingGeofence(location);
            anchorLocation = location;
            scheduleStationaryCheck();
            StationaryMonitor.stop(context);
        } else {
            startStationaryGeofence(location);
            // anchorLocation and movingGeofenceLocation are cleared together so a later
            // motion-start always takes the "first fix" path in onLocationUpdate.
            removeMovingGeofence();
            anchorLocation = null;
            movingGeofenceLocation = null;
            cancelStationaryCheck();
            StationaryMonitor.start(context);
        }
    }

    // -------------------------------------------------------------------------
    // Ghost filter: pending-stationary commit (single-shot Runnable)
    // -------------------------------------------------------------------------

    /**
     * Schedule a commit of stationary after {@link #PENDING_STATIONARY_TIMEOUT_MS}
     * if no fresh GPS fix arrives first. Only one is ever active at a time.
     */
    public final void beginPendingStationary(boolean persist) {
        cancelPendingStationary();
        pendingStationary = true;

        pendingStationaryTimeout = () -> {
            // The Runnable can still run after a fresh fix resolved the wait if removeCallbacks
            // lost the race, so the flag is rechecked before committing.
            if (!pendingStationary) return; // raced with a fix resolution
            pendingStationary = false;
            pendingStationaryTimeout = null;
            // Commit stationary with the best available fallback location
            Location fallback = (bestLocation != null) ? bestLocation : movingGeofenceLocation;
            TSLog.logger.warn(TSLog.warn(
                    "SlcLocationProvider: pending-stationary timeout — committing with "
                            + (fallback != null
                            ? "fallback hAcc=" + String.format("%.1f", fallback.getAccuracy())
                            + "m (age=" + ((System.currentTimeMillis() - fallback.getTime()) / 1000) + "s)"
                            : "no location (null-guard will handle)")));
            // With a null fallback, handleMotionChange logs and returns, so the transition is
            // dropped rather than committed without a position.
            pendingStationaryExpired = true;
            try {
                handleMotionChange(fallback, false, persist);
            } finally {
                pendingStationaryExpired = false;
            }
        };
        handler.postDelayed(pendingStationaryTimeout, PENDING_STATIONARY_TIMEOUT_MS);
    }

    /**
     * Returns true if {@code location} is a known ghost position: its accuracy is worse
     * than {@link #GHOST_ACCURACY_THRESHOLD} and its exact coordinate was recorded
     * earlier in this session as a ghost candidate.
     */
    public final boolean isGhostLocation(@NonNull Location location) {
        // A fix without accuracy, or with accuracy at or under 150 m, is never a ghost even if its
        // coordinates repeat.
        if (!location.hasAccuracy() || location.getAccuracy() <= GHOST_ACCURACY_THRESHOLD) {
            return false; // good accuracy — cannot be a ghost
        }
        // Exact cached-coordinate collision with a previously-seen ghost this session.
        return recentGhostKeys.contains(coordKey(location));
    }

    /** Cancel a pending-stationary timeout (e.g. because a fresh GPS fix arrived). */
    public final void cancelPendingStationary() {
        pendingStationary = false;
        Runnable timeout = pendingStationaryTimeout;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            pendingStationaryTimeout = null;
        }
    }

    private static String coordKey(@NonNull Location location) {
        // The key compares the full double values, so only an exact re-delivery of the same
        // coordinates matches; a shift in the last digit is a new key.
        return location.getLatitude() + "," + location.getLongitude();
    }

    // -------------------------------------------------------------------------
    // Stationary check scheduling
    // -------------------------------------------------------------------------

    public final void scheduleStationaryCheck() {
        TSScheduleManager manager = TSScheduleManager.getInstance(context);
        // Cancelling first makes every call a restart of the countdown rather than a second alarm,
        // which is how movement beyond stationaryRadius resets the timer.
        manager.cancelOneShot(ACTION_STATIONARY_CHECK);
        TSConfig tsConfig = TSConfig.getInstance(context);
        // stopTimeout is read in minutes; zero or negative disables the check entirely (after
        // cancelling any pending one), and any positive value below 20 minutes is raised to 20, so
        // a setting of 5 schedules at 1,200,000 ms.
        long timeoutMs = tsConfig.geo().stopTimeout * 60_000L;
        if (timeoutMs <= 0L) return;
        timeoutMs = Math.max(timeoutMs, MIN_STOP_TIMEOUT_MIN * 60_000L);
        manager.oneShot(ACTION_STATIONARY_CHECK, timeoutMs, /* allowWhileIdle= */ true);
    }

    public final void cancelStationaryCheck() {
        TSScheduleManager.getInstance(context).cancelOneShot(ACTION_STATIONARY_CHECK);
    }

    // -------------------------------------------------------------------------
    // FusedLocationProviderClient
    // -------------------------------------------------------------------------

    /**
     * @return {@code true} when updates were requested, {@code false} if
     * {@link SecurityException} was thrown. Callers must handle the false case.
     */
    public final boolean startLocationUpdates() {
        // Removing first with the same PendingIntent replaces the old request, so only one request
        // is ever active.
        stopLocationUpdates();

        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        LocationRequest request = LocationRequest.create()
                .setPriority(priority)
                .setSmallestDisplacement(effectiveDistanceFilter())
                .setInterval(LOCATION_INTERVAL_MS)
                .setFastestInterval(FASTEST_INTERVAL_MS)
                .setMaxWaitTime(MAX_WAIT_MS);

        try {
            TSLog.logger.info(TSLog.on("SlcLocationProvider "
                    + priorityToString(priority) + " df=" + effectiveDistanceFilter() + "m"));
            client.requestLocationUpdates(request, getPendingIntent(context));
            return true;
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SlcLocationProvider.requestLocationUpdates SecurityException: " + e.getMessage()));
            return false;
        }
    }

    public final void stopLocationUpdates() {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        client.removeLocationUpdates(getPendingIntent(context));
    }

    // -------------------------------------------------------------------------
    // Stationary geofence
    // -------------------------------------------------------------------------

    public final void startStationaryGeofence(Location location) {
        float radius = TSConfig.getInstance(context).geo().stationaryRadius;
        if (radius <= 0) radius = DEFAULT_STATIONARY_RADIUS;
        TSLog.logger.debug(TSLog.on("SLC stationary geofence @ "
                + location.getLatitude() + "," + location.getLongitude() + " radius=" + radius + "m"));

        Geofence geofence = new Geofence.Builder()
                .setRequestId(STATIONARY_GEOFENCE_ID)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .addGeofence(geofence)
                .setInitialTrigger(0)
                .build();

        GeofencingClient client = LocationServices.getGeofencingClient(context.getApplicationContext());
        try {
            // Remove before re-add.
            client.removeGeofences(getStationaryGeofencePendingIntent(context));
            client.addGeofences(geofencingRequest, getStationaryGeofencePendingIntent(context));
            // The centre is recorded only after addGeofences is issued without a
            // SecurityException, so re-anchoring compares against a registered geofence.
            stationaryGeofenceLocation = location;
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SlcLocationProvider.startStationaryGeofence SecurityException: " + e.getMessage()));
        }
    }

    public final void removeStationaryGeofence() {
        TSLog.logger.debug(TSLog.off("SLC stationary geofence"));
        GeofencingClient client = LocationServices.getGeofencingClient(context.getApplicationContext());
        client.removeGeofences(getStationaryGeofencePendingIntent(context));
        stationaryGeofenceLocation = null;
    }

    // -------------------------------------------------------------------------
    // Moving geofence
    // -------------------------------------------------------------------------

    public void startMovingGeofence(Location location) {
        if (location == null) return;
        // The centre is recorded before registration, so it is set even when addGeofences throws a
        // SecurityException.
        movingGeofenceLocation = location;
        TSLog.logger.debug(TSLog.on("SLC moving geofence @ "
                + location.getLatitude() + "," + location.getLongitude() + " radius=" + distanceFilter + "m"));

        Geofence geofence = new Geofence.Builder()
                .setRequestId(MOVING_GEOFENCE_ID)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), distanceFilter)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .addGeofence(geofence)
                .setInitialTrigger(0)
                .build();

        GeofencingClient client = LocationServices.getGeofencingClient(context.getApplicationContext());
        try {
            client.removeGeofences(getMovingGeofencePendingIntent(context));
            client.addGeofences(geofencingRequest, getMovingGeofencePendingIntent(context));
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SlcLocationProvider.startMovingGeofence SecurityException: " + e.getMessage()));
        }
    }

    public void removeMovingGeofence() {
        TSLog.logger.debug(TSLog.off("SLC moving geofence"));
        GeofencingClient client = LocationServices.getGeofencingClient(context.getApplicationContext());
        client.removeGeofences(getMovingGeofencePendingIntent(context));
    }

    // -------------------------------------------------------------------------
    // PendingIntents
    // -------------------------------------------------------------------------

    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, SlcLocationReceiver.class);
        // The distinct data URIs keep the three PendingIntents apart, so removing one geofence
        // does not remove location updates or the other geofence.
        intent.setData(Uri.parse("tslocationmanager://location/slc"));
        return PendingIntent.getBroadcast(context, PENDING_INTENT_REQUEST_CODE, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static PendingIntent getStationaryGeofencePendingIntent(Context context) {
        Intent intent = new Intent(context, SlcLocationReceiver.class);
        intent.setData(Uri.parse("tslocationmanager://location/slc-stationary"));
        return PendingIntent.getBroadcast(context, STATIONARY_REQUEST_CODE, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static PendingIntent getMovingGeofencePendingIntent(Context context) {
        Intent intent = new Intent(context, SlcLocationReceiver.class);
        intent.setData(Uri.parse("tslocationmanager://location/slc-moving"));
        return PendingIntent.getBroadcast(context, MOVING_REQUEST_CODE, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }


    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    public static String priorityToString(int priority) {
        switch (priority) {
            case Priority.PRIORITY_HIGH_ACCURACY:           return "HIGH_ACCURACY";
            case Priority.PRIORITY_BALANCED_POWER_ACCURACY: return "BALANCED";
            case Priority.PRIORITY_LOW_POWER:               return "LOW_POWER";
            case Priority.PRIORITY_PASSIVE:                 return "NO_POWER";
            default:                                   return "UNKNOWN(" + priority + ")";
        }
    }
}
