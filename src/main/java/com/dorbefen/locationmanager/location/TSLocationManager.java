/*
 * Serves one-shot and repeated position requests from the platform LocationManager, and keeps the
 * newest fix the library accepted. A shared instance is rebuilt whenever the application context
 * differs. Listener callbacks and timeouts both run on the main looper, so a request's sample list
 * and timer are never touched at once. Each answer passes through deliver: it updates the last
 * good fix, builds a TSLocation with the request's extras, optionally persists it, and posts a
 * LocationEvent on the UI handler. Errors reach the same callback as codes through onError.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acquires positions from the platform LocationManager: one-shot requests, watches, the last
 * known fix, and the last good fix that the library has seen.
 */
public class TSLocationManager {
    public static final int LOCATION_ERROR_PERMISSION_DENIED = 1;
    public static final int LOCATION_ERROR_TIMEOUT = 408;

    public interface LocationCallback {
        void onLocation(Location location);
        void onFailure(String error);
    }

    private static TSLocationManager instance;

    public static synchronized TSLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application context replaces the instance, which drops lastGoodLocation and loses
        // the listeners of any running watches.
        if (instance == null || instance.context != app) instance = new TSLocationManager(app);
        return instance;
    }

    /** Milliseconds since the fix was taken. */
    public static long locationAge(Location location) {
        // This uses wall-clock time, so a fix stamped ahead of the device clock gives a negative
        // age.
        return System.currentTimeMillis() - location.getTime();
    }

    private final Context context;
    private final LocationManager platform;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, Runnable> watches = new ConcurrentHashMap<>();
    private volatile Location lastGoodLocation;

    private TSLocationManager(Context context) {
        this.context = context;
        this.platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private String provider() {
        // GPS is preferred, then network. With both disabled, GPS is still returned, so the
        // request is made to a disabled provider.
        if (platform.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
        if (platform.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
        return LocationManager.GPS_PROVIDER;
    }

    /** Records a fix the library accepted as the newest good one. */
    public void setLastGoodLocation(Location location) {
        Location last = lastGoodLocation;
        // Only a fix at least as new replaces the stored one. A fix at 1000 ms can't replace one
        // at 2000 ms, and an equal time does replace it.
        if (last == null || location.getTime() >= last.getTime()) lastGoodLocation = location;
    }

    /** The last good fix, else the platform's newest last known fix, else null. */
    public Location getLastGoodLocationNow() {
        Location last = lastGoodLocation;
        for (String provider : platform.getAllProviders()) {
            Location known = platform.getLastKnownLocation(provider);
            // A platform fix must be strictly newer than the library's to win; on a tie the
            // library's fix is kept.
            if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
        }
        return last;
    }

    public void getLastLocation(LocationCallback callback) {
        Location last = getLastGoodLocationNow();
        // The lookup runs on the calling thread and only the callback is posted to the main
        // thread, so it never runs before this method returns.
        handler.post(() -> {
            if (last != null) callback.onLocation(last);
            else callback.onFailure("No location is known");
        });
    }

    public void getCurrentPosition(TSCurrentPositionRequest request) {
        Location cached = lastGoodLocation;
        // The cache holds only the library's last good fix, never the platform's last known fix.
        // For example, with maximumAge 5000, a fix 3000 ms old is delivered at once.
        if (request.maximumAge > 0 && cached != null && locationAge(cached) <= request.maximumAge) {
            deliver(request.getType(), cached, request.persist, request.extras, request.callback);
            return;
        }
        List<Location> samples = new ArrayList<>();
        // The one-element array lets finish name the listener, which is created after it.
        LocationListener[] listener = new LocationListener[1];
        Runnable finish = () -> {
            platform.removeUpdates(listener[0]);
            Location best = null;
            for (Location sample : samples) {
                // The lowest accuracy radius wins. For example, samples of 25, 12 and 40 m deliver
                // the 12 m fix.
                if (best == null || sample.getAccuracy() < best.getAccuracy()) best = sample;
            }
            if (best != null) {
                deliver(request.getType(), best, request.persist, request.extras, request.callback);
            } else {
                TSLog.logger.warn(TSLog.warn("getCurrentPosition timed out after " + request.timeout + "s"));
                // The timeout error is posted only when no sample at all arrived; otherwise even a
                // poor fix is delivered at the timeout.
                BackgroundGeolocation.getUiHandler().post(() -> request.callback.onError(LOCATION_ERROR_TIMEOUT));
            }
        };
        listener[0] = location -> {
            samples.add(location);
            boolean accurateEnough = request.desiredAccuracy > 0 && location.hasAccuracy()
                    && location.getAccuracy() <= request.desiredAccuracy;
            // With samples 3 and desiredAccuracy 10, fixes of 30 m then 8 m finish at the second
            // fix, and the 8 m fix answers.
            if (accurateEnough || samples.size() >= request.samples) {
                // Cancelling the pending timeout before running finish makes finish run once; both
                // run on the main looper, so they can't interleave.
                handler.removeCallbacks(finish);
                finish.run();
            }
        };
        try {
            // Zero interval and zero distance ask for every fix, which the sample count or the
            // timeout then limits.
            platform.requestLocationUpdates(provider(), 0L, 0f, listener[0], Looper.getMainLooper());
            handler.postDelayed(finish, request.timeout * 1000L);
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("getCurrentPosition: " + e.getMessage()));
            // Without permission no timeout is scheduled, so the error reported is the only
            // answer.
            BackgroundGeolocation.getUiHandler().post(() -> request.callback.onError(LOCATION_ERROR_PERMISSION_DENIED));
        }
    }

    public void watchPosition(TSWatchPositionRequest request) {
        LocationListener[] listener = new LocationListener[1];
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                request.callback.onError(LOCATION_ERROR_TIMEOUT);
                // The timeout reposts itself, so a watch without fixes reports a timeout error
                // every timeout seconds until a fix arrives or the watch is stopped.
                handler.postDelayed(this, request.timeout * 1000L);
            }
        };
        listener[0] = location -> {
            handler.removeCallbacks(timeout);
            // Each fix restarts the timeout window, so errors come only after a full timeout
            // seconds with no fix.
            handler.postDelayed(timeout, request.timeout * 1000L);
            deliver(TSLocation.TYPE_WATCH_POSITION, location, request.persist, request.extras, request.callback);
        };
        try {
            platform.requestLocationUpdates(provider(), request.interval, 0f, listener[0], Looper.getMainLooper());
            // The watch is registered only after the request succeeds, so a watch denied
            // permission leaves nothing for stopWatchPosition to remove.
            watches.put(listener[0], timeout);
            handler.postDelayed(timeout, request.timeout * 1000L);
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("watchPosition: " + e.getMessage()));
            BackgroundGeolocation.getUiHandler().post(() -> request.callback.onError(LOCATION_ERROR_PERMISSION_DENIED));
        }
    }

    /** Stops every watch. */
    public void stopWatchPosition() {
        // There is no way to stop a single watch; every platform listener and pending timeout is
        // removed together.
        for (Map.Entry<LocationListener, Runnable> watch : watches.entrySet()) {
            platform.removeUpdates(watch.getKey());
            handler.removeCallbacks(watch.getValue());
        }
        watches.clear();
    }

    private void deliver(int type, Location location, boolean persist, JSONObject extras, TSLocationCallback callback) {
        // Each delivered fix, cached ones included, goes through setLastGoodLocation, which
        // ignores it if it is older.
        setLastGoodLocation(location);
        TSLocation tsLocation = new TSLocation(context, type, location);
        // Request extras are added after the configured extras, so they win on shared keys.
        tsLocation.addExtras(extras);
        try {
            if (persist) LocationStore.getInstance(context).persist(tsLocation, true);
            LocationEvent event = LocationEvent.buildWithTSLocation(tsLocation);
            BackgroundGeolocation.getUiHandler().post(() -> callback.onLocation(event));
        } catch (JSONException e) {
            // A JSON failure while building the record becomes unchecked, and the callback is not
            // called.
            throw new IllegalStateException(e);
        }
    }
}
