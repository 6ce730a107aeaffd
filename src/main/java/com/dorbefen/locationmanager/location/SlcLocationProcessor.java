/*
 * Takes each tracking fix and motion change from SlcLocationReceiver and runs it through the
 * tracking filter, the odometer and storage before announcing it. A shared instance, rebuilt
 * whenever the application context differs, holds two metric engines and two filters. It also
 * holds the last accepted tracking and odometer fixes, which are the anchors each new fix is
 * measured from. handle is synchronized, so fixes are evaluated one at a time against those
 * anchors. A rejected tracking fix fires locationfilter and leaves every anchor and the odometer
 * as they were. An accepted fix or a motion change is recorded, optionally persisted, and posted
 * as location or motionchange.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.EventName;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationFilterEvent;
import com.dorbefen.locationmanager.location.filter.LocationFilter;
import com.dorbefen.locationmanager.location.filter.LocationFilterResult;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;

/**
 * What every accepted tracking fix and motion change goes through: the tracking filter (a
 * rejected fix fires {@code locationfilter}), the odometer through its own filter, the record,
 * and the {@code location} or {@code motionchange} event.
 */
public final class SlcLocationProcessor {
    private static SlcLocationProcessor instance;

    private static synchronized SlcLocationProcessor get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application context replaces the whole processor, which drops both anchors and
        // both filters' state.
        if (instance == null || instance.context != app) instance = new SlcLocationProcessor(app);
        return instance;
    }

    private final Context context;
    private final LocationMetricsEngine trackingEngine;
    private final LocationMetricsEngine odometerEngine;
    private final LocationFilter trackingFilter = new LocationFilter(LocationFilter.Type.Tracking);
    private final LocationFilter odometerFilter = new LocationFilter(LocationFilter.Type.Odometer);
    private Location lastTracked;
    private Location lastOdometer;

    private SlcLocationProcessor(Context context) {
        this.context = context;
        TSConfig config = TSConfig.getInstance(context);
        trackingEngine = new LocationMetricsEngine(config.geo().filter);
        odometerEngine = new LocationMetricsEngine(config.geo().filter);
        trackingFilter.configure(config);
        odometerFilter.configure(config);
        // Only the engines follow the maxImpliedSpeed and rollingWindow keys at runtime; the two
        // filters keep the configuration they were given here.
        config.addListener("", ConfigChangeEvent.class, dirtyKeys -> {
            if (dirtyKeys.isDirty("geolocation.filter.maxImpliedSpeed") || dirtyKeys.isDirty("geolocation.filter.rollingWindow")) {
                trackingEngine.configure(config.geo().filter);
                odometerEngine.configure(config.geo().filter);
            }
        });
    }

    /**
     * @param type TSLocation.TYPE_TRACKING for a tracking fix, TYPE_MOTIONCHANGE for a motion change.
     */
    public static void process(Context context, Location location, int type, boolean persist) {
        get(context).handle(location, type, persist);
    }

    private synchronized void handle(Location location, int type, boolean persist) {
        TSConfig config = TSConfig.getInstance(context);
        double distanceFilter = config.geo().distanceFilter;
        try {
            if (type == TSLocation.TYPE_TRACKING) {
                // The metrics are computed against the last accepted tracking fix, or against null
                // for the first fix after a start.
                LocationFilterResult result = trackingFilter.evaluate(trackingEngine.computeFor(location, lastTracked, distanceFilter));
                if (result.decision == LocationFilterResult.Decision.REJECTED) {
                    TSLog.logger.info(TSLog.warn("Location filtered: " + result));
                    LocationEvent rejected = LocationEvent.buildWithTSLocation(new TSLocation(context, type, location));
                    EventManager.getInstance(context).post(EventName.LOCATIONFILTER, new LocationFilterEvent(rejected, result.reason,
                            location.getAccuracy(), config.geo().filter.trackingAccuracyThreshold));
                    // Returning before lastTracked is set means the next fix is still measured
                    // from the last accepted one, not from this rejected fix.
                    return;
                }
                lastTracked = location;
                // The odometer is advanced before the TSLocation below is built, so the record
                // carries the odometer and error that already include this fix.
                advanceOdometer(config, location, distanceFilter);
            } else {
                // A motion change restarts both distance chains from its fix.
                trackingEngine.onMotionChange(config.getIsMoving());
                // Both anchors are set to this fix, so the next tracking fix and the next odometer
                // step measure from the motion-change point.
                odometerFilter.onMotionChange(config.getIsMoving());
                lastTracked = location;
                lastOdometer = location;
            }
            // The TSLocation snapshots the moving flag and odometer from config at this moment.
            TSLocation tsLocation = new TSLocation(context, type, location);
            TSLocationManager.getInstance(context).setLastGoodLocation(location);
            // persist is false for callers that record the fix themselves; the event is posted
            // either way.
            if (persist) LocationStore.getInstance(context).persist(tsLocation, true);
            EventManager.getInstance(context).post(type == TSLocation.TYPE_MOTIONCHANGE ? EventName.MOTIONCHANGE : EventName.LOCATION,
                    LocationEvent.buildWithTSLocation(tsLocation));
        } catch (JSONException e) {
            // A JSON failure while building the record is only logged; no event is posted for this
            // fix, but the anchors have already moved.
            TSLog.logger.error(TSLog.error("SlcLocationProcessor: " + e.getMessage()), e);
        }
    }

    /** Adds the odometer filter's distance; the error is the root of its accumulated squared accuracy. */
    private void advanceOdometer(TSConfig config, Location location, double distanceFilter) {
        // The first fix after a start or a rebuilt processor only becomes the anchor and adds no
        // distance.
        if (lastOdometer != null) {
            double error = config.getOdometerError();
            // Each step seeds the filter with the stored error squared, so the error grows from
            // its saved value. For example, a stored error of 5 m seeds 25.
            odometerFilter.seedAccumulatedAccuracySquared(error * error);
            LocationFilterResult result = odometerFilter.evaluate(odometerEngine.computeFor(location, lastOdometer, distanceFilter));
            // On rejection lastOdometer is kept, so the next step measures the whole way from the
            // older anchor and the distance is not lost.
            if (result.decision == LocationFilterResult.Decision.REJECTED) return;
            config.setOdometer(config.getOdometer() + result.distance);
            // The error is saved back as a root, so the next step's seed squares it to the same
            // accumulated value.
            config.setOdometerError(Math.sqrt(odometerFilter.getAccumulatedAccuracySquared()));
        }
        lastOdometer = location;
    }
}
