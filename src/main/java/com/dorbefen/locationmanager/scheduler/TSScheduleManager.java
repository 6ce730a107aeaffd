package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dorbefen.locationmanager.location.SlcLocationReceiver;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

/**
 * One-shot alarms keyed by action, on AlarmManager; each is delivered to {@link SlcLocationReceiver}
 * with the action as the intent's action. Scheduling an action again replaces its alarm.
 */
public class TSScheduleManager {
    private static TSScheduleManager instance;

    public static synchronized TSScheduleManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new TSScheduleManager(app);
        return instance;
    }

    private final Context context;
    private final AlarmManager alarmManager;

    private TSScheduleManager(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent pendingIntent(String action) {
        Intent intent = new Intent(context, SlcLocationReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Fires the action once, delayMs from now; allowWhileIdle lets it fire in Doze too. */
    public void oneShot(String action, long delayMs, boolean allowWhileIdle) {
        long at = SystemClock.elapsedRealtime() + delayMs;
        if (allowWhileIdle) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pendingIntent(action));
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pendingIntent(action));
        }
        TSLog.logger.debug(TSLog.on("oneShot " + action + " in " + delayMs + "ms"));
    }

    public void cancelOneShot(String action) {
        alarmManager.cancel(pendingIntent(action));
    }
}
