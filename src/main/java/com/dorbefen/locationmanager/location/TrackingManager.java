/*
 * Drives the tracker between two states, stationary and moving, for one application context.
 * start() arms the stop-after-elapsed alarm, requests activity updates and then calls changePace
 * with the persisted isMoving flag. changePace takes a fresh fix and hands it to onMotionChange.
 * On moving, onMotionChange removes the stationary geofence and requests location updates. On
 * stationary, it removes those updates and adds an exit geofence. Tracking fixes, activity updates
 * and the stop-timeout alarm come back through onLocation, onActivity and onStopTimeout. These
 * share stopAnchor, lastLocation, distanceFilter and stopTimeoutAt, and stop() clears them.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.EventName;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.util.Util;

/**
 * Tracking mode without significant changes. Stationary: a geofence of stationaryRadius around
 * the last position, whose exit means moving. Moving: location updates as the geolocation config
 * asks (the distance filter stretched with speed unless disableElasticity); a stop is declared when
 * no fix moves beyond stationaryRadius for stopTimeout minutes (unless disableStopDetection).
 * Motion activity: a trigger activity starts motion after motionTriggerDelay ms; "still" while
 * moving starts the stop countdown unless one is running.
 */
public class TrackingManager {
    /**
     * TSScheduleManager sets the action string as the alarm intent's action, and a later oneShot
     * with the same action replaces the pending alarm.
     */
    public static final String ACTION_STOP_TIMEOUT = "STOP_TIMEOUT";
    public static final String ACTION_STOP_AFTER_ELAPSED = "STOP_AFTER_ELAPSED";
    public static final String STATIONARY_GEOFENCE_ID = "tslocationmanager:stationary";

    private static TrackingManager instance;

    /**
     * getApplicationContext can return null, so the given context is used in that case, and a
     * different application context builds a new instance.
     */
    public static synchronized TrackingManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new TrackingManager(app);
        return instance;
    }

    private final Context context;
    private Location stopAnchor;
    private Location lastLocation;
    /**
     * A value of -1 means no tracking updates are requested. onMotionChange uses it to tell
     * whether the current moving run already has updates, and requestUpdates compares against it.
     */
    private float distanceFilter = -1f;
    /**
     * Holds the elapsedRealtime at which the pending stop timeout fires. It is 0 until the first
     * schedule, so a STILL activity while moving schedules one.
     */
    private long stopTimeoutAt;
    /**
     * Volatile because onActivity writes it while the delayed UI-handler runnable and
     * getLastActivity read it.
     */
    private volatile ActivityChangeEvent lastActivity;

    private TrackingManager(Context context) {
        this.context = context;
    }

    /**
     * All three PendingIntents use request code 0, so only the data URI path ("tracking",
     * "stationary", "activity") keeps them apart. stop() and onMotionChange rebuild the same path
     * to remove what was registered.
     */
    public static PendingIntent getPendingIntent(Context context, String path) {
        Intent intent = new Intent(context, SlcLocationReceiver.class).setData(Uri.parse("tslocationmanager://location/" + path));
        return PendingIntent.getBroadcast(context, 0, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Resumes the persisted motion state with a fresh motionchange. */
    public void start() {
        // The value is in minutes; for example, 30 arms the alarm 1,800,000 ms from now, and 0 or
        // less arms none.
        long stopAfter = TSConfig.getInstance(context).geo().stopAfterElapsedMinutes;
        if (stopAfter > 0) TSScheduleManager.getInstance(context).oneShot(ACTION_STOP_AFTER_ELAPSED, stopAfter * 60_000L, true);
        ActivityState activity = TSConfig.getInstance(context).activity();
        if (!activity.disableMotionActivityUpdates) {
            ActivityRecognition.getClient(context).requestActivityUpdates((long) activity.activityRecognitionInterval, getPendingIntent(context, "activity"));
        }
        // The current state is re-entered rather than assumed, so the geofence or the updates are
        // registered again for this run.
        changePace(TSConfig.getInstance(context).getIsMoving());
    }

    public void stop() {
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(getPendingIntent(context, "tracking"));
        LocationServices.getGeofencingClient(context).removeGeofences(getPendingIntent(context, "stationary"));
        ActivityRecognition.getClient(context).removeActivityUpdates(getPendingIntent(context, "activity"));
        TSScheduleManager.getInstance(context).cancelOneShot(ACTION_STOP_TIMEOUT);
        TSScheduleManager.getInstance(context).cancelOneShot(ACTION_STOP_AFTER_ELAPSED);
        stopAnchor = null;
        lastLocation = null;
        // The reset to -1 makes the next moving run request updates again instead of returning
        // early in onMotionChange.
        distanceFilter = -1f;
    }

    /** Gets a fresh position and makes the motion change there (at the last good fix if none comes). */
    public void changePace(boolean isMoving) {
        // A max update age of 0 refuses a cached fix, and locationTimeout is in seconds, so 60
        // gives a 60,000 ms wait.
        CurrentLocationRequest request = new CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(0L)
                .setDurationMillis(TSConfig.getInstance(context).geo().locationTimeout * 1000L)
                .build();
        LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(request, new CancellationTokenSource().getToken())
                .addOnSuccessListener(location -> onMotionChange(location, isMoving))
                .addOnFailureListener(e -> {
                    // The last good location may be null, and onMotionChange still changes state
                    // in that case, only without recording a fix.
                    TSLog.logger.warn(TSLog.warn("changePace: " + e.getMessage() + "; using the last good location"));
                    onMotionChange(TSLocationManager.getInstance(context).getLastGoodLocationNow(), isMoving);
                });
    }

    public void onMotionChange(Location location, boolean isMoving) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.getEnabled()) return;
        // The old state is read before setIsMoving overwrites it, because the stationary branch
        // needs it for stopOnStationary.
        boolean wasMoving = config.getIsMoving();
        // Updates already requested in this run: already moving, so no second motionchange.
        if (isMoving && wasMoving && distanceFilter != -1f) return;
        config.setIsMoving(isMoving);
        if (location == null) {
            TSLog.logger.warn(TSLog.warn("motionchange without a location; isMoving=" + isMoving));
        } else {
            SlcLocationProcessor.process(context, location, TSLocation.TYPE_MOTIONCHANGE, true);
        }
        // The fix is kept even when it is null, so a later onStopTimeout or onLocation compares
        // against this motion change.
        lastLocation = location;
        if (isMoving) {
            LocationServices.getGeofencingClient(context).removeGeofences(getPendingIntent(context, "stationary"));
            // A null location leaves the anchor null, so the first tracking fix in onLocation
            // becomes the anchor and restarts the countdown.
            stopAnchor = location;
            scheduleStopTimeout();
            requestUpdates(location);
        } else {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(getPendingIntent(context, "tracking"));
            // Resetting the filter ensures the next move re-requests updates even if the elastic
            // filter would come out the same.
            distanceFilter = -1f;
            TSScheduleManager.getInstance(context).cancelOneShot(ACTION_STOP_TIMEOUT);
            // Without a location no geofence is added, so only an activity trigger or a changePace
            // call can start motion again.
            if (location != null) addStationaryGeofence(location);
            // The whole tracker stops only on a real moving-to-stationary transition, not when
            // start() resumes a stationary state.
            if (wasMoving && config.activity().stopOnStationary) BackgroundGeolocation.getInstance(context).stop(null);
        }
    }

    public ActivityChangeEvent getLastActivity() { return lastActivity; }

    /** A motion-activity update: fires activitychange, then may start motion or the stop countdown. */
    public void onActivity(DetectedActivity detected) {
        // The event is stored and posted before the enabled and confidence checks, so listeners
        // see every detected activity.
        ActivityChangeEvent event = new ActivityChangeEvent(ActivityChangeEvent.nameOf(detected.getType()), detected.getConfidence());
        lastActivity = event;
        EventManager.getInstance(context).post(EventName.ACTIVITYCHANGE, event);
        TSConfig config = TSConfig.getInstance(context);
        ActivityState activity = config.activity();
        if (!config.getEnabled() || event.confidence < activity.minimumActivityRecognitionConfidence) return;
        // Spaces are removed and then the name is tested as a substring; for example, "in_vehicle,
        // on_bicycle" matches "on_bicycle".
        boolean trigger = activity.triggerActivities.replace(" ", "").contains(event.activityName);
        if (!config.getIsMoving() && trigger) {
            // The runnable starts motion only if no newer activity arrived in the meantime
            // (checked by identity), tracking is still enabled and the device is still stationary.
            BackgroundGeolocation.getUiHandler().postDelayed(() -> {
                ActivityChangeEvent latest = lastActivity;
                if (latest == event && config.getEnabled() && !config.getIsMoving()) changePace(true);
            }, activity.motionTriggerDelay);
        } else if (config.getIsMoving() && detected.getType() == DetectedActivity.STILL && SystemClock.elapsedRealtime() >= stopTimeoutAt) {
            scheduleStopTimeout();
        }
    }

    /** A tracking fix, while moving. */
    public void onLocation(Location location) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.getEnabled() || !config.getIsMoving()) return;
        Location last = lastLocation;
        // Only an exact latitude and longitude match counts as identical, and a skipped fix
        // neither resets the countdown nor changes the filter.
        if (!config.geo().allowIdenticalLocations && last != null
                && last.getLatitude() == location.getLatitude() && last.getLongitude() == location.getLongitude()) {
            TSLog.logger.debug(TSLog.notice("Identical location ignored"));
            return;
        }
        lastLocation = location;
        SlcLocationProcessor.process(context, location, TSLocation.TYPE_TRACKING, true);
        // The countdown restarts only when a fix leaves the radius around the anchor. With a 25 m
        // radius, a fix 30 m away re-anchors, while one 10 m away lets the timer run on toward a
        // stop.
        if (stopAnchor == null || location.distanceTo(stopAnchor) > config.geo().stationaryRadius) {
            stopAnchor = location;
            scheduleStopTimeout();
        }
        // Each fix re-evaluates the elastic filter, because speed may have moved into another
        // band.
        requestUpdates(location);
    }

    /** No movement for stopTimeout: stationary at the last fix. */
    public void onStopTimeout() {
        // A late alarm after a stop is ignored, and the stop happens at the last accepted fix.
        if (TSConfig.getInstance(context).getIsMoving()) onMotionChange(lastLocation, false);
    }

    private void scheduleStopTimeout() {
        TSConfig config = TSConfig.getInstance(context);
        long stopTimeout = config.geo().stopTimeout;
        // The value is in minutes, so 5 gives a 300,000 ms alarm. When it is 0 or detection is
        // disabled, neither the alarm nor stopTimeoutAt changes.
        if (stopTimeout > 0 && !config.activity().disableStopDetection) {
            TSScheduleManager.getInstance(context).oneShot(ACTION_STOP_TIMEOUT, stopTimeout * 60_000L, true);
            stopTimeoutAt = SystemClock.elapsedRealtime() + stopTimeout * 60_000L;
        }
    }

    /** (Re)requests updates when the elastic distance filter for this fix's speed changes. */
    private void requestUpdates(Location location) {
        GeoState geo = TSConfig.getInstance(context).geo();
        float filter = geo.distanceFilter;
        // For example, with a 10 m filter and a multiplier of 1, a speed of 12 m/s rounds to 2
        // bands, giving 10 × 3 = 30 m, while a speed under 2.5 m/s keeps 10 m.
        if (!geo.disableElasticity && location != null && location.hasSpeed()) {
            // Each 5 m/s of speed adds a multiple of the distance filter.
            filter *= 1f + Math.round(location.getSpeed() / 5f) * geo.elasticityMultiplier;
        }
        // Skipping an unchanged filter avoids re-registering updates on every fix within the same
        // speed band.
        if (filter == distanceFilter) return;
        distanceFilter = filter;
        LocationRequest request = LocationRequest.create()
                .setPriority(geo.androidDesiredAccuracy())
                .setSmallestDisplacement(filter)
                .setInterval(geo.locationUpdateInterval)
                .setFastestInterval(geo.fastestLocationUpdateInterval)
                .setMaxWaitTime(geo.deferTime);
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, getPendingIntent(context, "tracking"));
    }

    private void addStationaryGeofence(Location location) {
        float radius = TSConfig.getInstance(context).geo().stationaryRadius;
        Geofence geofence = new Geofence.Builder()
                .setRequestId(STATIONARY_GEOFENCE_ID)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        // An initial trigger of 0 means the device, which starts inside the fence, fires nothing
        // on add. Only leaving the radius reports motion.
        GeofencingRequest request = new GeofencingRequest.Builder().addGeofence(geofence).setInitialTrigger(0).build();
        LocationServices.getGeofencingClient(context).addGeofences(request, getPendingIntent(context, "stationary"));
    }
}
