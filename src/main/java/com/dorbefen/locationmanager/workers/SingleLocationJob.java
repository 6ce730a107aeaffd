/*
 * Builds a single high-accuracy current-location request to the fused location provider and
 * returns at once. The result arrives later through the task's success or failure listener. Each
 * of the three outcomes (a location, a failed task, or a permission exception thrown by the call
 * itself) posts one `SingleLocationResult` carrying the caller's `action` and `inputData`, so a
 * listener on the channel can match the answer to its request.
 */
package com.dorbefen.locationmanager.workers;

import android.content.Context;

import androidx.work.Data;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.TSEventBus;

/**
 * Gets one fresh position and emits it on TSEventBus's "singleLocation" as a
 * {@link SingleLocationResult} with the action and input data it was enqueued with; the location
 * is null when none came.
 */
public final class SingleLocationJob {
    /**
     * Passed as the request's duration, which caps how long the provider may search before giving
     * up.
     */
    public static final long DURATION_MS = 30_000L;

    private SingleLocationJob() {}

    public static void enqueue(Context context, int action, Data inputData) {
        CurrentLocationRequest request = new CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(0L)
                .setDurationMillis(DURATION_MS)
                .build();
        try {
            LocationServices.getFusedLocationProviderClient(context)
                    .getCurrentLocation(request, new CancellationTokenSource().getToken())
                    .addOnSuccessListener(location -> TSEventBus.get().emit("singleLocation", new SingleLocationResult(action, location, inputData)))
                    .addOnFailureListener(e -> {
                        TSLog.logger.warn(TSLog.warn("SingleLocationJob: " + e.getMessage()));
                        TSEventBus.get().emit("singleLocation", new SingleLocationResult(action, null, inputData));
                    });
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SingleLocationJob: " + e.getMessage()));
            TSEventBus.get().emit("singleLocation", new SingleLocationResult(action, null, inputData));
        }
    }
}
