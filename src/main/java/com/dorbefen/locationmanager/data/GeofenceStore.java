/*
 * Keeps geofences in a single-table SQLite database, one row per identifier holding the geofence's
 * JSON. A single store is shared per application context. save writes each geofence through
 * TSGeofence.toJson, and find and all read rows back through TSGeofence.fromJson, skipping rows
 * that no longer parse. The public methods synchronize on the store, so calls from different
 * threads do not interleave.
 */
package com.dorbefen.locationmanager.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The geofences, in SQLite by identifier, each with its entry state. */
public class GeofenceStore extends SQLiteOpenHelper {
    public static final String DATABASE = "tslocationmanager-geofences.db";
    public static final String TABLE = "geofences";

    private static GeofenceStore instance;

    /**
     * Keyed to the application context when there is one. A call with a different context object
     * replaces the shared store with a new helper over the same database file.
     */
    public static synchronized GeofenceStore getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new GeofenceStore(app);
        return instance;
    }

    private final Context context;

    private GeofenceStore(Context context) {
        super(context, DATABASE, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The identifier is the primary key, which is what lets save replace an existing row that
        // has the same identifier.
        db.execSQL("CREATE TABLE " + TABLE + " (identifier TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    /**
     * Empty; the helper is opened at version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /** Adds the geofence, or replaces the one with its identifier. */
    public synchronized void save(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("json", geofence.toJson().toString());
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Null for an unknown identifier. */
    public synchronized TSGeofence find(String identifier) {
        List<TSGeofence> found = query("identifier = ?", new String[]{identifier});
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized List<TSGeofence> all() {
        return query(null, null);
    }

    public synchronized void delete(String identifier) {
        getWritableDatabase().delete(TABLE, "identifier = ?", new String[]{identifier});
    }

    private List<TSGeofence> query(String where, String[] args) {
        List<TSGeofence> geofences = new ArrayList<>();
        // Rows come back ordered by identifier, so all() is sorted by identifier. The cursor
        // closes when the block ends, even if an exception is thrown.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"json"}, where, args, null, null, "identifier")) {
            while (cursor.moveToNext()) {
                try {
                    geofences.add(TSGeofence.fromJson(new JSONObject(cursor.getString(0))));
                } catch (JSONException | TSGeofence.Exception e) {
                    // An unparsable row is logged and skipped. As a result, all() can return fewer
                    // geofences than the table holds, and find can return null for an identifier
                    // that has a row.
                    TSLog.logger.error(TSLog.error("Stored geofence unreadable: " + e.getMessage()));
                }
            }
        }
        return geofences;
    }
}
