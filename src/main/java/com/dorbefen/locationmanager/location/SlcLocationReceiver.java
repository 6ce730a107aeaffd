/*
 * Dispatches every broadcast the location engine schedules. First it checks for an action, from
 * alarms, the heartbeat, the schedule or the boot. Then it checks for an activity-recognition
 * result. Last it goes by the path of the intent's data URI, which marks fused-location results
 * and geofence events. Each case hands off to the shared instance that owns it:
 * SlcLocationProvider, TrackingManager, BackgroundGeolocation, TSScheduleManager or
 * TSGeofenceManager. Significant-change fixes pass the provider's own check and then
 * SlcLocationProcessor before being published on the event bus.
 */
package com.dorbefen.locationmanager.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.util.TSEventBus;

/**
 * The library's location broadcasts: fused updates and geofence exits (by data URI
 * tslocationmanager://location/…), motion activity, the one-shot alarms of TSScheduleManager (by
 * action) and the boot.
 */
public class SlcLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any intent with an action ends in this branch, even an action the switch doesn't list,
        // which is then ignored.
        if (action != null) {
            switch (action) {
                case SlcLocationProvider.ACTION_STATIONARY_CHECK:
                    SlcLocationProvider.getInstance(context).onStationaryCheck();
                    break;
                case TrackingManager.ACTION_STOP_TIMEOUT:
                    TrackingManager.getInstance(context).onStopTimeout();
                    break;
                case TrackingManager.ACTION_STOP_AFTER_ELAPSED:
                    BackgroundGeolocation.getInstance(context).stop(null);
                    break;
                case BackgroundGeolocation.ACTION_HEARTBEAT:
                    BackgroundGeolocation.getInstance(context).onHeartbeat();
                    break;
                case TSScheduleManager.ACTION_SCHEDULE:
                    TSScheduleManager.getInstance(context).onScheduleAlarm();
                    break;
                case Intent.ACTION_BOOT_COMPLETED:
                    TSConfig config = TSConfig.getInstance(context);
                    // The reboot flag is set before ready, so the startup that ready begins can
                    // see that the device restarted.
                    config.setDidDeviceReboot(true);
                    if (config.app().startOnBoot) BackgroundGeolocation.getInstance(context).ready(null);
                    break;
            }
            return;
        }
        // Activity results come without an action or data URI, so they must be tested before the
        // URI path is read.
        if (ActivityRecognitionResult.hasResult(intent)) {
            TrackingManager.getInstance(context).onActivity(ActivityRecognitionResult.extractResult(intent).getMostProbableActivity());
            return;
        }
        // Location and geofence intents are told apart only by their data path; an intent without
        // data is dropped.
        if (intent.getData() == null) return;
        String path = intent.getData().getPath();
        GeofencingEvent geofencing = GeofencingEvent.fromIntent(intent);
        if (geofencing != null) {
            // Only exits count. An entry or dwell on any of these geofences is ignored.
            if (geofencing.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_EXIT) return;
            Location location = geofencing.getTriggeringLocation();
            if ("/slc-stationary".equals(path)) {
                // Leaving the stationary geofence is taken as the start of motion. The triggering
                // location is not passed on; the provider fetches its own fix.
                SlcLocationProvider.getInstance(context).requestMotionChange(true, null);
            } else if ("/slc-moving".equals(path)) {
                // Leaving the moving geofence is treated as a significant-change fix at the
                // triggering location.
                onSlcLocation(context, location);
            } else if ("/stationary".equals(path)) {
                TrackingManager.getInstance(context).onMotionChange(location, true);
            }
            return;
        }
        LocationResult result = LocationResult.extractResult(intent);
        // Only the newest fix of a batched result is used; earlier fixes in the same result are
        // not processed.
        if (result == null || result.getLastLocation() == null) return;
        if ("/slc".equals(path)) {
            onSlcLocation(context, result.getLastLocation());
        } else if ("/tracking".equals(path)) {
            TrackingManager.getInstance(context).onLocation(result.getLastLocation());
        } else if ("/geofences".equals(path)) {
            TSGeofenceManager.getInstance(context).onLocation(result.getLastLocation());
        }
    }

    /** A significant-change fix: through the provider's noise filter, then recorded and published. */
    private static void onSlcLocation(Context context, Location location) {
        // The provider's running state is checked first, so fixes that arrive after stop are
        // dropped before any filtering.
        SlcLocationProvider provider = SlcLocationProvider.getInstance(context);
        if (!provider.isRunning() || !provider.evaluateLocation(location)) return;
        // persist is true, so each accepted significant-change fix is stored.
        SlcLocationProcessor.process(context, location, TSLocation.TYPE_TRACKING, true);
        // The geofence is recentered only after the fix is recorded, and only for fixes the
        // provider accepted.
        provider.maybeRecenterMovingGeofence(location);
        // The bus event carries the moving flag read from config after processing.
        TSEventBus.get().emit("locationUpdate", new LocationUpdate(location, TSConfig.getInstance(context).getIsMoving()));
    }
}
