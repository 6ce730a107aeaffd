/*
 * Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionClient.
 * Play services infers the activity from the device's sensors in its own app, which no machine
 * here has; this stand-in infers it from the speed of platform fixes (the fix's own speed, else
 * distance over time): under 0.5 m/s STILL, under 2.5 ON_FOOT, under 6 RUNNING, under 9 ON_BICYCLE,
 * else IN_VEHICLE, with a confidence that is lower when the speed had to be derived. Each
 * inference, at most one an interval, is sent to the PendingIntent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {
    private static LocationListener listener;
    private static LocationManager owner;

    private final Context context;
    private final LocationManager locationManager;

    ActivityRecognitionClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized Task<Void> requestActivityUpdates(long intervalMillis, PendingIntent pendingIntent) {
        // A new request ends the previous one here, whatever its PendingIntent.
        removeActivityUpdates(pendingIntent);
        Location[] previous = new Location[1];
        long[] lastSent = {Long.MIN_VALUE};
        listener = location -> {
            Location before = previous[0];
            previous[0] = location;
            float speed;
            int confidence;
            if (location.hasSpeed()) {
                speed = location.getSpeed();
                confidence = 90;
            } else if (before != null && location.getTime() > before.getTime()) {
                speed = location.distanceTo(before) * 1000f / (location.getTime() - before.getTime());
                confidence = 70;
            } else {
                return;
            }
            long now = location.getElapsedRealtimeNanos() / 1_000_000L;
            if (lastSent[0] != Long.MIN_VALUE && now - lastSent[0] < intervalMillis) return;
            lastSent[0] = now;
            int type = speed < 0.5f ? DetectedActivity.STILL
                    : speed < 2.5f ? DetectedActivity.ON_FOOT
                    : speed < 6f ? DetectedActivity.RUNNING
                    : speed < 9f ? DetectedActivity.ON_BICYCLE
                    : DetectedActivity.IN_VEHICLE;
            Intent intent = new Intent()
                    .putExtra(ActivityRecognitionResult.EXTRA_TYPE, type)
                    .putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, confidence);
            try {
                pendingIntent.send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                removeActivityUpdates(pendingIntent);
            }
        };
        owner = locationManager;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
        }
        return Tasks.forResult(null);
    }

    /** The app has one activity request; this ends it. */
    public synchronized Task<Void> removeActivityUpdates(PendingIntent pendingIntent) {
        // The argument is ignored in this stub, which ends whatever request is current, unlike
        // Play services, which removes only the updates for that PendingIntent.
        if (listener != null && owner != null) owner.removeUpdates(listener);
        listener = null;
        return Tasks.forResult(null);
    }
}
