/*
 * Receives geofence broadcasts, keeps each broadcast alive with goAsync, and hands the event to
 * GeofencingProcessor together with safetyNet. Whichever comes first, the processor running
 * safetyNet or the 7.5 s timeout, schedules finish 0.5 s later, and the other does nothing.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

public class GeofencingReceiver extends BroadcastReceiver {

    public static final int requestCode = 0;
    public static final long timeoutMs = 7500L;
    public static final long finishDelayMs = 500L;

    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofencingReceiver.class);
        // Request code 0, this fixed data URI and FLAG_UPDATE_CURRENT make every call return the
        // same PendingIntent, updated in place.
        intent.setData(Uri.parse("tslocationmanager://geofence/events"));
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            TSLog.logger.warn(TSLog.warn("GeofencingReceiver: GeofencingEvent.fromIntent returned null <IGNORED>"));
            return;
        }

        // A null event returns above before this, so goAsync is taken only when there is an event
        // to process.
        final PendingResult pendingResult = goAsync();
        final AtomicBoolean handled = new AtomicBoolean(false);
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // Finishes the async broadcast once, either when processing completes or on timeout.
        final Runnable safetyNet = new Runnable() {
            @Override
            public void run() {
                // compareAndSet lets only the first of the timeout and the processor's call
                // schedule finish.
                if (handled.compareAndSet(false, true)) {
                    // When the processor finishes first, this cancels the still-pending timeout.
                    mainHandler.removeCallbacks(this);
                    mainHandler.postDelayed(() -> pendingResult.finish(), finishDelayMs);
                }
            }
        };
        mainHandler.postDelayed(safetyNet, timeoutMs);

        GeofencingProcessor.handleGeofencingEvent(
            context.getApplicationContext(),
            event,
            safetyNet
        );
    }
}
