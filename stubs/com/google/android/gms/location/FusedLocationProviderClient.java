/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient.
 * Play services fuses the device's providers in its own app, which no machine here has; this
 * stand-in does the same jobs on the platform LocationManager: a request's priority picks the
 * platform provider, updates go to the PendingIntent (the platform puts each fix in the intent
 * under LocationManager.KEY_LOCATION_CHANGED), and one-shot requests wait for the next fix.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The first enabled provider that the priority prefers. */
    String providerFor(int priority) {
        String[] preferred;
        switch (priority) {
            case Priority.PRIORITY_PASSIVE:   preferred = new String[]{LocationManager.PASSIVE_PROVIDER}; break;
            case Priority.PRIORITY_LOW_POWER: preferred = new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}; break;
            default:                          preferred = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}; break;
        }
        for (String provider : preferred) {
            if (locationManager.isProviderEnabled(provider)) return provider;
        }
        return preferred[0];
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        long minTime = (request.fastestInterval >= 0) ? Math.min(request.fastestInterval, request.interval) : request.interval;
        locationManager.requestLocationUpdates(providerFor(request.priority), minTime, request.smallestDisplacement, pendingIntent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        locationManager.removeUpdates(pendingIntent);
        return Tasks.forResult(null);
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(newestKnown(locationManager));
    }

    /** The newest of the platform providers' last known fixes, or null. */
    static Location newestKnown(LocationManager locationManager) {
        Location last = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        return last;
    }

    /**
     * A cached fix no older than the request's max update age, else the next platform fix; fails
     * when none comes within the request's duration.
     */
    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        // The token is never read, so cancelling it stops nothing here; Play services cancels the
        // request and its task.
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        String provider = providerFor(request.priority);
        Location cached = locationManager.getLastKnownLocation(provider);
        if (cached != null && request.maxUpdateAgeMillis > 0
                && System.currentTimeMillis() - cached.getTime() <= request.maxUpdateAgeMillis) {
            source.trySetResult(cached);
            return source.getTask();
        }
        Handler main = new Handler(Looper.getMainLooper());
        LocationListener[] listener = new LocationListener[1];
        Runnable timeout = () -> {
            locationManager.removeUpdates(listener[0]);
            // A timeout fails the task here, where Play services completes it with a null
            // location.
            source.trySetException(new Exception("Timed out after " + request.durationMillis + "ms waiting for a location"));
        };
        listener[0] = location -> {
            locationManager.removeUpdates(listener[0]);
            main.removeCallbacks(timeout);
            source.trySetResult(location);
        };
        locationManager.requestLocationUpdates(provider, 0L, 0f, listener[0], Looper.getMainLooper());
        if (request.durationMillis != Long.MAX_VALUE) main.postDelayed(timeout, request.durationMillis);
        return source.getTask();
    }

}
