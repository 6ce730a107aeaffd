/*
 * A plain started service that lives while tracking is enabled. start() waits serviceLaunchDelay
 * ms and re-checks enabled before starting it, because tracking may have been turned off during
 * the delay. When the app's task is removed and stopOnTerminate is set, it stops tracking and
 * itself.
 */
package com.dorbefen.locationmanager.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Runs while tracking is enabled, started serviceLaunchDelay ms after tracking starts. When the
 * app's task is removed, stopOnTerminate stops tracking; otherwise tracking goes on.
 */
public class TrackingService extends Service {

    public static void start(Context context) {
        long delay = TSConfig.getInstance(context).app().serviceLaunchDelay;
        BackgroundGeolocation.getUiHandler().postDelayed(() -> {
            if (!TSConfig.getInstance(context).getEnabled()) return;
            try {
                // Android throws IllegalStateException when a background app starts a service, and
                // that case is only logged.
                context.startService(new Intent(context, TrackingService.class));
            } catch (IllegalStateException e) {
                TSLog.logger.warn(TSLog.warn("TrackingService not started: " + e.getMessage()));
            }
        }, delay);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TrackingService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (TSConfig.getInstance(this).app().stopOnTerminate) {
            TSLog.logger.info(TSLog.off("App terminated: stopOnTerminate stops tracking"));
            BackgroundGeolocation.getInstance(this).stop(null);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
