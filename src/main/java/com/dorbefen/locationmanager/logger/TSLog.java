/*
 * Sends every message to logcat and stores those at or below the configured logLevel in a SQLite
 * table. Until init() supplies the config and the store, messages reach logcat only. The read,
 * delete, email and upload entry points share read(), which prunes entries past logMaxDays before
 * querying. Callbacks are posted to the UI handler except in emailLog. The static string helpers
 * only build message text; they do not log it.
 */
package com.dorbefen.locationmanager.logger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSEmailLogCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetLogCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.http.HttpResponse;
import com.dorbefen.locationmanager.http.HttpService;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The logging facade: {@link #logger} writes to logcat and keeps each entry that the configured
 * logLevel admits in SQLite for logMaxDays; the static helpers format the box-drawing lines that
 * callers log.
 */
public final class TSLog {
    public static final String TAG = "TSLocationManager";
    private static final String RULE = "═══════════════════════════════════════════════";
    // Levels as LoggerState.logLevel counts them.
    private static final int ERROR = 1, WARNING = 2, INFO = 3, DEBUG = 4;

    public static final Logger logger = new Logger();

    /**
     * Both fields are set by init and read without a lock by keep and read, so they are volatile.
     */
    private static volatile TSConfig config;
    private static volatile Store store;
    /**
     * A single thread runs uploads one at a time, off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TSLog() {}

    /** Starts keeping the log, as this config's logger settings say. */
    public static synchronized void init(Context context, TSConfig tsConfig) {
        // The config is set before the store because Store.prune reads it.
        config = tsConfig;
        store = new Store(context);
        store.prune();
    }

    public static final class Logger {
        public void debug(String message) { Log.d(TAG, message); keep(DEBUG, message); }
        public void info(String message) { Log.i(TAG, message); keep(INFO, message); }
        public void warn(String message) { Log.w(TAG, message); keep(WARNING, message); }
        public void error(String message) { Log.e(TAG, message); keep(ERROR, message); }
        /**
         * The stack trace is appended to the stored text so the stored log carries it too.
         */
        public void error(String message, Throwable error) { Log.e(TAG, message, error); keep(ERROR, message + "\n" + Log.getStackTraceString(error)); }
    }

    private static void keep(int level, String message) {
        Store current = store;
        TSConfig tsConfig = config;
        // Higher numbers are more verbose. A logLevel of 3 keeps ERROR, WARN and INFO and drops
        // DEBUG, and 0 keeps nothing.
        if (current == null || tsConfig == null || level > tsConfig.logger().logLevel) return;
        current.insert(level, message);
    }

    // ── The stored log ──────────────────────────────────────────────────────

    public static void getLog(SQLQuery query, TSGetLogCallback callback) {
        // The query runs on the calling thread, and only the callback goes to the UI handler.
        String log = read(query);
        BackgroundGeolocation.getUiHandler().post(() -> {
            if (log != null) callback.onSuccess(log);
            else callback.onFailure("The log is not kept: no config was loaded");
        });
    }

    public static void destroyLog(TSCallback callback) {
        Store current = store;
        // Without a store nothing is deleted, and the callback still reports success.
        if (current != null) current.getWritableDatabase().delete(Store.TABLE, null, null);
        BackgroundGeolocation.getUiHandler().post(callback::onSuccess);
    }

    /** Starts an email (ACTION_SEND) to the address, carrying the log as its text. */
    public static void emailLog(Activity activity, String email, SQLQuery query, TSEmailLogCallback callback) {
        // Unlike getLog, both callbacks here run on the calling thread.
        String log = read(query);
        if (log == null) {
            callback.onFailure("The log is not kept: no config was loaded");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{email})
                .putExtra(Intent.EXTRA_SUBJECT, "Location log")
                .putExtra(Intent.EXTRA_TEXT, log);
        try {
            activity.startActivity(intent);
            callback.onSuccess();
        } catch (ActivityNotFoundException e) {
            callback.onFailure("No email app: " + e.getMessage());
        }
    }

    /** Posts the log, as text, to the url. */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        executor.execute(() -> {
            // When no log is kept, read returns null and an empty body is posted.
            String log = read(query);
            HttpResponse response;
            try {
                response = HttpService.request(url, "POST", new JSONObject().put("Content-Type", "text/plain"),
                        log == null ? "" : log, TSConfig.getInstance(context).http().timeout);
            } catch (JSONException e) {
                // JSONObject.put with a non-null name and a string value does not throw, so this
                // only satisfies the checked exception.
                throw new IllegalStateException(e);
            }
            BackgroundGeolocation.getUiHandler().post(() -> {
                if (response.isSuccess()) callback.onSuccess();
                else callback.onFailure("HTTP " + response.status + ": " + response.responseText);
            });
        });
    }

    /** The entries in the query's window as lines of text; null when no log is kept. */
    private static String read(SQLQuery query) {
        Store current = store;
        if (current == null) return null;
        // Pruning first means entries older than logMaxDays are never returned.
        current.prune();
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        // Bounds are inclusive and apply only when positive, so 0 leaves that side of the window
        // open.
        if (query.start > 0) { where.add("timestamp >= ?"); args.add(String.valueOf(query.start)); }
        if (query.end > 0) { where.add("timestamp <= ?"); args.add(String.valueOf(query.end)); }
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder log = new StringBuilder();
        try (Cursor cursor = current.getReadableDatabase().query(Store.TABLE, new String[]{"timestamp", "level", "message"},
                where.isEmpty() ? null : String.join(" AND ", where), args.toArray(new String[0]), null, null,
                "id " + (query.order < 0 ? "DESC" : "ASC"), query.limit > 0 ? String.valueOf(query.limit) : null)) {
            // Names are indexed by stored level, 1 to 4, and index 0 is never written.
            String[] names = {"", "ERROR", "WARN", "INFO", "DEBUG"};
            while (cursor.moveToNext()) {
                log.append(format.format(new Date(cursor.getLong(0)))).append(' ')
                        .append(names[cursor.getInt(1)]).append(' ').append(cursor.getString(2)).append('\n');
            }
        }
        return log.toString();
    }

    private static final class Store extends SQLiteOpenHelper {
        static final String TABLE = "log";

        Store(Context context) {
            // The database is at version 1 and onUpgrade does nothing, so a schema change needs a
            // new version and a migration.
            super(context, "tslocationmanager-log.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, level INTEGER NOT NULL, message TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

        void insert(int level, String message) {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("level", level);
            values.put("message", message);
            getWritableDatabase().insert(TABLE, null, values);
        }

        /** Drops the entries older than logMaxDays. */
        void prune() {
            // With logMaxDays set to 3, the cutoff is now minus 259,200,000 ms.
            long cutoff = System.currentTimeMillis() - config.logger().logMaxDays * 86_400_000L;
            getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE timestamp < ?", new Object[]{cutoff});
        }
    }

    /** Opens a box with its title; the caller closes it with its own ╚═ line. */
    public static String header(String title) {
        // For example, header("Start") gives a newline, ╔ with the rule, "║ Start", then ╠ with
        // the rule.
        return "\n╔" + RULE + "\n║ " + title + "\n╠" + RULE;
    }

    public static String boxRow(String text) { return "\n║ " + text; }

    /**
     * These helpers only prefix an icon, and the caller passes the result to a logger method.
     */
    public static String warn(String text) { return "⚠️  " + text; }

    public static String error(String text) { return "‼️  " + text; }

    public static String notice(String text) { return "ℹ️  " + text; }

    public static String on(String text) { return "🎾  " + text; }

    public static String off(String text) { return "🔴  " + text; }
}
