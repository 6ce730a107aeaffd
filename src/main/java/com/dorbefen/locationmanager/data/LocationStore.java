/*
 * Stores location records in SQLite and trims the table after every insert. persist checks
 * persistMode, optionally renders the record through a template, writes the row and may start
 * auto-sync. insert(JSONObject) writes a caller's record as it is. Reads return rows by id, which
 * follows insertion order.
 */
package com.dorbefen.locationmanager.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.PersistenceState;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The location records, in SQLite: one row a record, its JSON as the configured template (or the
 * record's own map) renders it. Records honour persistMode, maxDaysToPersist and
 * maxRecordsToPersist.
 */
public class LocationStore extends SQLiteOpenHelper {
    public static final String DATABASE = "tslocationmanager.db";
    public static final String TABLE = "locations";
    /**
     * Matches <%= name %> with optional spaces and captures word characters and dots, so <%=
     * coords.latitude %> yields the name coords.latitude.
     */
    private static final Pattern TAG = Pattern.compile("<%=\\s*([\\w.]+)\\s*%>");

    private static LocationStore instance;

    public static synchronized LocationStore getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new LocationStore(app);
        return instance;
    }

    private final Context context;

    private LocationStore(Context context) {
        super(context, DATABASE, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL UNIQUE, "
                + "timestamp INTEGER NOT NULL, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Stores the record if persistMode admits its kind (geofence or location).
     *
     * @param autoSync whether this record may start the HTTP auto-sync.
     * @return the record's uuid, or null when persistMode keeps it out.
     */
    public String persist(TSLocation tsLocation, boolean autoSync) throws JSONException {
        PersistenceState state = TSConfig.getInstance(context).persistence();
        boolean geofence = tsLocation.getType() == TSLocation.TYPE_GEOFENCE;
        int mode = state.persistMode;
        // ALL admits both kinds of record. Otherwise a geofence record needs the geofence mode and
        // any other record needs the location mode. Under the geofence mode, for example, a plain
        // location returns null here without touching the table.
        if (!(mode == PersistenceState.PERSIST_MODE_ALL
                || (geofence ? mode == PersistenceState.PERSIST_MODE_GEOFENCE : mode == PersistenceState.PERSIST_MODE_LOCATION))) {
            TSLog.logger.debug(TSLog.notice("persistMode " + mode + " does not store this record"));
            return null;
        }
        Map<String, Object> map = tsLocation.toMap();
        JSONObject json = new JSONObject(map);
        String template = geofence ? state.geofenceTemplate : state.locationTemplate;
        if (!template.isEmpty()) {
            // json is reassigned only when the rendered text parses. A template that renders to
            // invalid JSON therefore leaves the unrendered record in place.
            try {
                json = new JSONObject(render(template, json));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error("Template is not valid JSON once rendered, the record's own JSON is stored: " + e.getMessage()));
            }
        }
        // The row's timestamp is the fix's own time rather than the time of insertion, so
        // maxDaysToPersist ages records by when they were recorded.
        insert(tsLocation.getUuid(), tsLocation.getLocation().getTime(), json);
        // Runs only after the row is written and pruned, so the sync sees the new record unless
        // pruning removed it.
        if (autoSync) HttpService.getInstance(context).autoSync();
        return tsLocation.getUuid();
    }

    /** Stores a caller's record as it is; its "uuid" is kept, or one is made. */
    public String insert(JSONObject json) throws JSONException {
        String uuid = json.optString("uuid", "");
        // A missing or empty "uuid" gets a random one, which is written back into the caller's
        // object before it is stored. The timestamp is the time of insertion.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            json.put("uuid", uuid);
        }
        insert(uuid, System.currentTimeMillis(), json);
        return uuid;
    }

    private synchronized void insert(String uuid, long timestamp, JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("timestamp", timestamp);
        values.put("json", json.toString());
        SQLiteDatabase db = getWritableDatabase();
        // The uuid column is UNIQUE, so a repeated uuid makes insertOrThrow throw, and the prune
        // is skipped.
        db.insertOrThrow(TABLE, null, values);
        prune(db);
    }

    private void prune(SQLiteDatabase db) {
        PersistenceState state = TSConfig.getInstance(context).persistence();
        if (state.maxDaysToPersist > 0) {
            // For example, maxDaysToPersist 2 gives a cutoff 172,800,000 ms before now. The L
            // suffix keeps the multiplication in long arithmetic.
            long cutoff = System.currentTimeMillis() - state.maxDaysToPersist * 86_400_000L;
            db.execSQL("DELETE FROM " + TABLE + " WHERE timestamp < ?", new Object[]{cutoff});
        }
        // Keeps the newest rows by id: with a limit of 3 and ids 1 to 5, rows 1 and 2 are deleted.
        // A limit of 0 empties the table, including the row just added, and a negative limit skips
        // this step.
        if (state.maxRecordsToPersist >= 0) {
            db.execSQL("DELETE FROM " + TABLE + " WHERE id NOT IN (SELECT id FROM " + TABLE + " ORDER BY id DESC LIMIT ?)",
                    new Object[]{(long) state.maxRecordsToPersist});
        }
    }

    /** Every record, in the configured locationsOrderDirection. */
    public synchronized List<LocationModel> all() throws JSONException {
        // Only the exact string "DESC" sorts by descending id; any other value, including "desc",
        // sorts ascending.
        String order = "DESC".equals(TSConfig.getInstance(context).persistence().locationsOrderDirection) ? "DESC" : "ASC";
        List<LocationModel> records = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "uuid", "json"}, null, null, null, null, "id " + order)) {
            while (cursor.moveToNext()) {
                // A row that does not parse throws JSONException out of this method, whereas
                // GeofenceStore skips such rows.
                records.add(new LocationModel(cursor.getLong(0), cursor.getString(1), new JSONObject(cursor.getString(2))));
            }
        }
        return records;
    }

    public synchronized int count() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public synchronized void destroy(String uuid) {
        getWritableDatabase().delete(TABLE, "uuid = ?", new String[]{uuid});
    }

    public synchronized void destroyAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /** Fills each <%= name %> of the template from the record; "coords" and nested keys read as a.b. */
    static String render(String template, JSONObject record) {
        Matcher matcher = TAG.matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            // Each name is looked up under "coords" first and then from the root, so a name
            // present in both takes the coords value. For a record whose coords has latitude 45.5,
            // {"lat":<%= latitude %>} renders {"lat":45.5}. A missing name renders as nothing, and
            // strings are inserted without quotes, so the template has to supply them.
            Object value = lookup(record.optJSONObject("coords"), name);
            if (value == null) value = lookup(record, name);
            // quoteReplacement keeps any $ or \ in a value literal; appendReplacement would
            // otherwise read them as group references and escapes.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static Object lookup(JSONObject json, String path) {
        Object value = json;
        for (String part : path.split("\\.")) {
            // A null start, which happens when the record has no "coords", or a step into a
            // non-object ends the walk with null. For example, "activity.type" resolves only if
            // activity is a JSONObject.
            if (!(value instanceof JSONObject)) return null;
            value = ((JSONObject) value).opt(part);
        }
        return value;
    }
}
