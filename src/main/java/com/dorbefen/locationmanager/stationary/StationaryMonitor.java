package com.dorbefen.locationmanager.stationary;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.util.TSEventBus;

/**
 * Runs while stationary: every fix that another app or the platform obtains (the passive
 * provider, no power of its own) goes to TSEventBus's "locationUpdate", where a more accurate one
 * re-anchors the stationary geofence.
 */
public final class StationaryMonitor {
    private static LocationListener listener;
    private static LocationManager manager;

    private StationaryMonitor() {}

    public static synchronized void start(Context context) {
        // Stopping first lets start be called again without leaving the earlier listener
        // registered.
        stop(context);
        // The listener is held in a static field, so it keeps the application context rather than
        // the caller's.
        Context app = context.getApplicationContext();
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        listener = location -> TSEventBus.get().emit("locationUpdate",
                new LocationUpdate(location, TSConfig.getInstance(app).getIsMoving()));
        try {
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // Cleared so that stop never calls removeUpdates for a listener that was not
            // registered. Without permission or a passive provider, the monitor simply stays off.
            listener = null;
        }
    }

    public static synchronized void stop(Context context) {
        // When the listener is null, the manager is not touched, so stop is a no-op before any
        // start.
        if (listener != null) manager.removeUpdates(listener);
        listener = null;
    }
}
