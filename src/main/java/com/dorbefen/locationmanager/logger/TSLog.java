package com.dorbefen.locationmanager.logger;

import android.util.Log;

/**
 * The logging facade: {@link #logger} writes to logcat, and the static helpers format the
 * box-drawing lines that callers log.
 */
public final class TSLog {
    public static final String TAG = "TSLocationManager";
    private static final String RULE = "═══════════════════════════════════════════════";

    public static final Logger logger = new Logger();

    private TSLog() {}

    public static final class Logger {
        public void debug(String message) { Log.d(TAG, message); }
        public void info(String message) { Log.i(TAG, message); }
        public void warn(String message) { Log.w(TAG, message); }
        public void error(String message) { Log.e(TAG, message); }
        public void error(String message, Throwable error) { Log.e(TAG, message, error); }
    }

    /** Opens a box with its title; the caller closes it with its own ╚═ line. */
    public static String header(String title) {
        return "\n╔" + RULE + "\n║ " + title + "\n╠" + RULE;
    }

    public static String boxRow(String text) { return "\n║ " + text; }

    public static String warn(String text) { return "⚠️  " + text; }

    public static String error(String text) { return "‼️  " + text; }

    public static String notice(String text) { return "ℹ️  " + text; }

    public static String on(String text) { return "🎾  " + text; }

    public static String off(String text) { return "🔴  " + text; }
}
