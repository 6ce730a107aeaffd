package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.EventName;
import com.dorbefen.locationmanager.event.ScheduleEvent;
import com.dorbefen.locationmanager.location.SlcLocationReceiver;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import java.util.Calendar;
import java.util.List;

/**
 * One-shot alarms keyed by action, on AlarmManager; each is delivered to {@link SlcLocationReceiver}
 * with the action as the intent's action. Scheduling an action again replaces its alarm.
 *
 * <p>The tracking schedule runs on them: each entry of {@code schedule} is "DAYS HH:mm-HH:mm",
 * DAYS a day (1 Sunday … 7 Saturday), a range "2-6" or a list "1,7"; a window whose end is not
 * after its start ends the next day. Tracking starts at a window's start and stops at its end.
 */
public class TSScheduleManager {
    public static final String ACTION_SCHEDULE = "SCHEDULE";

    private static TSScheduleManager instance;

    public static synchronized TSScheduleManager getInstance(Context context) {
        // The application context keeps the singleton from holding an Activity.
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
        // Request code 0 for all actions, so the action alone tells alarms apart. Scheduling or
        // cancelling an action always hits the same alarm.
        Intent intent = new Intent(context, SlcLocationReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Fires the action once, delayMs from now; allowWhileIdle lets it fire in Doze too. */
    public void oneShot(String action, long delayMs, boolean allowWhileIdle) {
        // Elapsed realtime matches ELAPSED_REALTIME_WAKEUP: it counts time asleep and wakes the
        // device.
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

    /** False when there is no schedule. */
    public boolean startSchedule() {
        // With no entries the scheduler is not enabled.
        if (TSConfig.getInstance(context).app().schedule.isEmpty()) return false;
        TSConfig.getInstance(context).setSchedulerEnabled(true);
        onScheduleAlarm();
        return true;
    }

    /** Tracking is left as it is. */
    public void stopSchedule() {
        // Only the next edge alarm is cancelled.
        TSConfig.getInstance(context).setSchedulerEnabled(false);
        cancelOneShot(ACTION_SCHEDULE);
    }

    /** Starts or stops tracking as the current window says, then waits for the next edge. */
    public void onScheduleAlarm() {
        TSConfig config = TSConfig.getInstance(context);
        // An alarm left over after stopSchedule is ignored.
        if (!config.getSchedulerEnabled()) return;
        // Wall-clock time, because windows are local times of day.
        long now = System.currentTimeMillis();
        long[] window = evaluate(config.app().schedule, now);
        boolean inside = window[0] == 1;
        // Acts and posts the event only when the window disagrees with the current tracking state.
        if (inside != config.getEnabled()) {
            BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context);
            if (inside) adapter.start(null); else adapter.stop(null);
            EventManager.getInstance(context).post(EventName.SCHEDULE, new ScheduleEvent(config.toMap(true)));
        }
        // With no future edge, no alarm is set and the schedule goes quiet.
        if (window[1] > now) oneShot(ACTION_SCHEDULE, window[1] - now, config.app().scheduleUseAlarmManager);
    }

    /** {1 if now is inside a window else 0, the time of the next window edge (0 if none)}. */
    static long[] evaluate(List<String> schedule, long now) {
        boolean inside = false;
        long next = Long.MAX_VALUE;
        for (String entry : schedule) {
            String[] parts = entry.trim().split("\\s+");
            String[] times = parts[1].split("-");
            // Yesterday catches a window that started yesterday and runs past midnight; seven days
            // ahead always finds a future edge for a weekly entry.
            for (int offset = -1; offset <= 7; offset++) {
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(now);
                day.add(Calendar.DAY_OF_YEAR, offset);
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
                if (!onDay(parts[0], day.get(Calendar.DAY_OF_WEEK))) continue;
                long start = at(day, times[0]);
                long end = at(day, times[1]);
                // E.g. "1-7 22:00-06:00" ends at 06:00 the next day.
                if (end <= start) end += 86_400_000L;
                // The start is inside and the end is not. Overlapping windows count as inside if
                // any one holds.
                if (now >= start && now < end) inside = true;
                if (start > now) next = Math.min(next, start);
                if (end > now) next = Math.min(next, end);
            }
        }
        return new long[]{inside ? 1 : 0, next == Long.MAX_VALUE ? 0 : next};
    }

    private static boolean onDay(String days, int dayOfWeek) {
        for (String part : days.split(",")) {
            // A single day "3" gives from = to = 3.
            String[] range = part.split("-");
            int from = Integer.parseInt(range[0].trim());
            int to = Integer.parseInt(range[range.length - 1].trim());
            if (dayOfWeek >= from && dayOfWeek <= to) return true;
        }
        return false;
    }

    private static long at(Calendar day, String hhmm) {
        String[] hm = hhmm.split(":");
        // The clone keeps the date and the default time zone, so hours and minutes are local time.
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0].trim()));
        time.set(Calendar.MINUTE, Integer.parseInt(hm[1].trim()));
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }
}
