/*
 * Finds a settings screen for an action by trying candidate intents in order and keeping the first
 * one that resolves on this device. It also records, in private shared preferences, when each
 * action's screen was last started. request builds the Request with that stored time, and show
 * calls request, launches its intent and then stamps the time, so a later request reports seen. An
 * unknown action has no candidates, so request returns null and show returns false. The shared
 * instance holds no state of its own; all state lives in the preferences, keyed by the action
 * string.
 */
package com.dorbefen.locationmanager.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * The device's battery-optimization and vendor power-manager screens, for the actions
 * IGNORE_BATTERY_OPTIMIZATIONS and POWER_MANAGER.
 */
public class DeviceSettings {
    public static final String IGNORE_BATTERY_OPTIMIZATIONS = "IGNORE_BATTERY_OPTIMIZATIONS";
    public static final String POWER_MANAGER = "POWER_MANAGER";
    /**
     * Each key in this preferences file is an action string, and each value is the epoch ms of
     * that action's last successful show.
     */
    private static final String PREFS = "com.dorbefen.locationmanager.devicesettings";
    // Vendors' own power-manager screens.
    private static final String[][] POWER_MANAGERS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
    };

    /** A settings screen of this device, and whether the user was shown it before. */
    public static class Request {
        public final String action;
        /**
         * Taken from Build when the Request is constructed, so these describe the device the code
         * is running on.
         */
        public final String manufacturer = Build.MANUFACTURER;
        public final String model = Build.MODEL;
        public final String version = Build.VERSION.RELEASE;
        public final boolean seen;
        /** Epoch ms of the last time it was shown; 0 when never. */
        public final long lastSeenAt;
        /**
         * Package-private: show launches it, while callers outside the package see only the
         * descriptive fields.
         */
        final Intent intent;

        Request(String action, Intent intent, long lastSeenAt) {
            this.action = action;
            this.intent = intent;
            this.lastSeenAt = lastSeenAt;
            // A stored 0, which is also the getLong default when the key is absent, means the
            // screen was never shown.
            this.seen = lastSeenAt > 0;
        }
    }

    private static final DeviceSettings instance = new DeviceSettings();

    public static DeviceSettings getInstance() { return instance; }

    public boolean isIgnoringBatteryOptimization(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Null when this device has no such screen. */
    public Request request(Context context, String action) {
        // Candidates are tried in array order and the first one that exists wins. For
        // IGNORE_BATTERY_OPTIMIZATIONS, the per-package request intent is therefore preferred over
        // the general settings list.
        for (Intent intent : candidates(context, action)) {
            if (exists(context, intent)) return new Request(action, intent, prefs(context).getLong(action, 0));
        }
        return null;
    }

    private static boolean exists(Context context, Intent intent) {
        // An implicit intent is checked by resolving it against installed activities. An explicit
        // one is checked by looking up its activity info, where NameNotFoundException means that
        // vendor's package or activity is not installed.
        if (intent.getComponent() == null) return intent.resolveActivity(context.getPackageManager()) != null;
        try {
            context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts the screen; false when this device has none. */
    public boolean show(Context context, String action) {
        Request request = request(context, action);
        if (request == null) return false;
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity context, such as a
        // service or the application context.
        context.startActivity(request.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Stamped only after startActivity returns, so an exception from the start leaves the
        // earlier time in place.
        prefs(context).edit().putLong(action, System.currentTimeMillis()).apply();
        return true;
    }

    private static Intent[] candidates(Context context, String action) {
        if (IGNORE_BATTERY_OPTIMIZATIONS.equals(action)) {
            return new Intent[]{
                    new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName())),
                    new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)};
        }
        if (POWER_MANAGER.equals(action)) {
            Intent[] intents = new Intent[POWER_MANAGERS.length];
            for (int i = 0; i < intents.length; i++) {
                // One explicit intent per vendor row: column 0 is the package and column 1 is the
                // activity class.
                intents[i] = new Intent().setComponent(new ComponentName(POWER_MANAGERS[i][0], POWER_MANAGERS[i][1]));
            }
            return intents;
        }
        // An unknown action gets an empty array, so the loop in request finds nothing and returns
        // null.
        return new Intent[0];
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
