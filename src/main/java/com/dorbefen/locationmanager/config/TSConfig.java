/*
 * Keeps the library's settings as one JSON object in SharedPreferences and exposes them as
 * immutable per-group snapshots built by reflection. The constructor reads the JSON and maps each
 * annotated public field of the seven state classes to its "group.flat" key. It then builds every
 * snapshot from the stored value or the field's ConfigSpec default. Edits arrive from an Editor as
 * a change map: apply checks each value, updates the JSON under this object's lock, persists it,
 * rebuilds all snapshots and then notifies listeners of the keys that changed. Runtime flags such
 * as enabled, isMoving and the odometer are separate preference entries outside that JSON.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;
import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.config.state.AuthState;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.config.state.LoggerState;
import com.dorbefen.locationmanager.config.state.PersistenceState;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The persisted configuration and the runtime state of tracking. Each group is an immutable state
 * snapshot built through its {@code @CtorOrder} constructor from the stored values, or the
 * defaults of its {@code @ConfigSpec}. Values live in SharedPreferences as one JSON object keyed
 * "group.flat".
 */
public class TSConfig {
    /**
     * Name of the preferences file holding both the settings JSON and the runtime state entries.
     */
    public static final String PREFS = "com.dorbefen.locationmanager.config";
    /**
     * Holds the whole settings JSON as one string; its absence when the constructor runs marks a
     * first boot.
     */
    private static final String KEY_CONFIG = "config";
    /**
     * Boot instant in epoch milliseconds, compared on the next construction to detect a reboot.
     */
    private static final String KEY_BOOT_TIME = "state.bootTime";

    /**
     * Receives the ConfigChangeEvent of a commit; notifyListeners casts every listener to
     * ChangeListener<ConfigChangeEvent>, whatever T it was registered with.
     */
    public interface ChangeListener<T> {
        void onChange(T event);
    }

    /**
     * Shared instance, replaced whenever getInstance sees a different application context.
     */
    private static TSConfig instance;

    /**
     * Synchronized so concurrent first calls build only one instance. Prefers the application
     * context so the singleton does not hold on to an Activity passed in, falling back to the
     * given context when that is null. Contexts are compared by identity, so a different one
     * constructs a fresh TSConfig that rereads the preferences.
     */
    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Every stored setting keyed "group.flat"; a missing key means the default applies. After
     * construction it is changed only inside apply's synchronized block.
     */
    private final JSONObject values;
    /**
     * Maps each key to the public field that declares it, in registration order, which reset and
     * toJson follow; current reads the ConfigSpec default from that field.
     */
    private final Map<String, Field> fields = new LinkedHashMap<>();
    /**
     * Pairs of {key filter, listener}; copy-on-write so notification can iterate while another
     * thread adds a listener.
     */
    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();
    private final boolean firstBoot;
    /**
     * Not final because the boot broadcast can override the value computed in the constructor.
     */
    private boolean deviceRebooted;

    /**
     * Volatile so a thread reading a snapshot sees the newest instance rebuild assigned, without
     * taking the lock; each snapshot is replaced whole and never changed in place.
     */
    private volatile GeoState geo;
    private volatile HttpState http;
    private volatile AppState app;
    private volatile ActivityState activity;
    private volatile AuthState auth;
    private volatile LoggerState logger;
    private volatile PersistenceState persistence;

    TSConfig(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // Unreadable JSON falls back to an empty object, so every setting takes its default.
            stored = new JSONObject(prefs.getString(KEY_CONFIG, "{}"));
        } catch (JSONException e) {
            stored = new JSONObject();
        }
        values = stored;
        // Registration must precede rebuild because current looks up each key's field to find its
        // default.
        for (Class<?> type : new Class<?>[]{GeoState.class, HttpState.class, AppState.class, ActivityState.class,
                AuthState.class, LoggerState.class, PersistenceState.class}) {
            register(type);
        }
        // Must be read before the write below stores KEY_CONFIG, or it would always be false.
        // Corrupt stored JSON still counts as not a first boot, since the key existed.
        firstBoot = !prefs.contains(KEY_CONFIG);
        // Wall-clock time minus time since boot gives the boot instant, e.g. a clock of 5,000,000
        // with 400,000 elapsed gives 4,600,000.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // With no stored value the current boot time is the default, so the first run never
        // reports a reboot.
        long lastBootTime = prefs.getLong(KEY_BOOT_TIME, bootTime);
        // The two clocks are read at slightly different moments, so a one-minute tolerance
        // applies: a stored 4,600,000 against 4,600,800 is the same boot, against 4,700,000 a
        // reboot.
        deviceRebooted = Math.abs(bootTime - lastBootTime) > 60000L;
        // Rewrites the JSON, so an unreadable one becomes "{}", and records this boot for the next
        // construction to compare against; apply() writes asynchronously.
        prefs.edit().putString(KEY_CONFIG, values.toString()).putLong(KEY_BOOT_TIME, bootTime).apply();
        rebuild();
        // Runs after rebuild so the snapshots are already set when TSLog receives this instance.
        TSLog.init(context, this);
    }

    /**
     * Walks public fields, inherited ones included; a field without ConfigProp whose type carries
     * CtorOrder is a nested group and is walked too. A duplicate key keeps the last field
     * registered.
     */
    private void register(Class<?> type) {
        for (Field field : type.getFields()) {
            ConfigProp prop = field.getAnnotation(ConfigProp.class);
            if (prop != null) {
                fields.put(prop.group() + "." + prop.flat(), field);
            } else if (field.getType().isAnnotationPresent(CtorOrder.class)) {
                register(field.getType());
            }
        }
    }

    // ── State snapshots ─────────────────────────────────────────────────────

    public GeoState geo() { return geo; }
    public HttpState http() { return http; }
    public AppState app() { return app; }
    public ActivityState activity() { return activity; }
    public AuthState auth() { return auth; }
    public LoggerState logger() { return logger; }
    public PersistenceState persistence() { return persistence; }

    /**
     * Synchronized, and reentered from apply, which already holds the lock; every group gets a
     * fresh snapshot even when none of its keys changed.
     */
    private synchronized void rebuild() {
        geo = build(GeoState.class);
        http = build(HttpState.class);
        app = build(AppState.class);
        activity = build(ActivityState.class);
        auth = build(AuthState.class);
        logger = build(LoggerState.class);
        persistence = build(PersistenceState.class);
    }

    /**
     * For each name in the type's CtorOrder, fetches that public field and uses either a recursive
     * build for a nested group or the coerced current value. It then calls the first public
     * constructor with as many parameters as names, passing arguments in that order. Parameter
     * types are not compared, so CtorOrder must list fields in constructor order. The type must
     * carry CtorOrder, and failures inside the loop, nested ones included, come out as
     * IllegalStateException naming the type.
     */
    private <T> T build(Class<T> type) {
        String[] order = type.getAnnotation(CtorOrder.class).value();
        Object[] args = new Object[order.length];
        try {
            for (int i = 0; i < order.length; i++) {
                Field field = type.getField(order[i]);
                ConfigProp prop = field.getAnnotation(ConfigProp.class);
                args[i] = (prop == null)
                        ? build(field.getType())
                        : coerce(field, current(prop.group() + "." + prop.flat()));
            }
            for (Constructor<?> ctor : type.getConstructors()) {
                if (ctor.getParameterCount() == args.length) {
                    return type.cast(ctor.newInstance(args));
                }
            }
            // Also caught below, so it reaches the caller wrapped with the type name.
            throw new IllegalStateException("No constructor of " + args.length + " parameters");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot build " + type.getSimpleName(), e);
        }
    }

    /** The stored value of a key, or its default. */
    private Object current(String key) {
        // JSONObject.opt returns null for an absent key, which selects the default; the key must
        // be registered, since fields.get supplies the spec.
        Object value = values.opt(key);
        return (value != null) ? value : defaultValue(fields.get(key).getAnnotation(ConfigSpec.class));
    }

    /**
     * The first set has-flag wins, checked in the order int, boolean, string, JSON. The int
     * default serves every numeric field and is converted later by coerce, e.g. 10000 becomes
     * 10000.0 for a double field. JSON text starting with "[" after trimming parses as a
     * JSONArray, anything else as a JSONObject, and unparsable text throws
     * IllegalArgumentException. With no flag set the result is null.
     */
    private static Object defaultValue(ConfigSpec spec) {
        if (spec.hasDefaultInt()) return spec.defaultInt();
        if (spec.hasDefaultBoolean()) return spec.defaultBoolean();
        if (spec.hasDefaultString()) return spec.defaultString();
        if (spec.hasDefaultJson()) {
            try {
                return spec.defaultJson().trim().startsWith("[")
                        ? new JSONArray(spec.defaultJson())
                        : new JSONObject(spec.defaultJson());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return null;
    }

    /**
     * Converts a stored or default value to the field's declared type. Numbers go through Number,
     * so an Integer read back from JSON fills a long, float or double field. Booleans pass
     * unchanged and are unboxed by the constructor call. A JSONObject is reparsed from its text,
     * giving the snapshot its own object rather than the one inside values. List and Map fields
     * require a JSONArray or JSONObject; any other type passes unchanged.
     */
    private static Object coerce(Field field, Object value) throws JSONException {
        Class<?> type = field.getType();
        if (type == int.class) return ((Number) value).intValue();
        if (type == long.class) return ((Number) value).longValue();
        if (type == float.class) return ((Number) value).floatValue();
        if (type == double.class) return ((Number) value).doubleValue();
        if (type == boolean.class) return value;
        if (type == String.class) return (value == null) ? null : value.toString();
        if (type == JSONObject.class) return new JSONObject(value.toString());
        if (type == List.class) return Util.toList((JSONArray) value);
        if (type == Map.class) return Util.toMap((JSONObject) value);
        return value;
    }

    /** Null when the value meets the key's spec, else why it is refused. */
    private static String refusal(ConfigSpec spec, Object value) {
        // Null always passes, since it restores the default.
        if (value == null) return null;
        // Numbers compare as doubles against minLong, whose default Long.MIN_VALUE admits any
        // number; with minLong 0, -5 gives "below the minimum 0". Non-numbers skip this check.
        if (value instanceof Number && ((Number) value).doubleValue() < spec.minLong()) {
            return "below the minimum " + spec.minLong();
        }
        // Compared by string form, so Integer 2 matches "2" in oneOf; an empty oneOf accepts
        // anything.
        if (spec.oneOf().length > 0 && !Arrays.asList(spec.oneOf()).contains(String.valueOf(value))) {
            return "not one of " + Arrays.toString(spec.oneOf());
        }
        return null;
    }

    // ── Editing ─────────────────────────────────────────────────────────────

    public Editor edit() {
        // Each call returns a new editor with its own staged changes, and its commit runs apply.
        return new Editor(this::apply);
    }

    /**
     * Holds the lock for the whole batch, so concurrent commits do not interleave their writes to
     * values.
     */
    private void apply(Map<String, Object> changes) {
        Set<String> dirty = new HashSet<>();
        synchronized (this) {
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                String key = change.getKey();
                Object value = change.getValue();
                Field field = fields.get(key);
                // Keys with no registered field are dropped without a log entry.
                if (field == null) continue;
                String refused = refusal(field.getAnnotation(ConfigSpec.class), value);
                // A refused value is logged and skipped, while the rest of the batch still
                // applies.
                if (refused != null) {
                    TSLog.logger.warn(TSLog.warn("Config " + key + "=" + value + " refused: " + refused));
                    continue;
                }
                Object before = current(key);
                // Removing the stored value makes current fall back to the default.
                if (value == null) {
                    values.remove(key);
                } else {
                    try {
                        // Android's JSONObject.put throws JSONException for a NaN or infinite
                        // number; only that key is skipped.
                        values.put(key, value);
                    } catch (JSONException e) {
                        TSLog.logger.warn(TSLog.warn("Config " + key + " refused: " + e.getMessage()));
                        continue;
                    }
                }
                // A key is dirty only when the string form of its effective value changed:
                // clearing a key that held its default 75 is no change, while replacing Integer 5
                // with Double 5.0 is one, as "5" and "5.0" differ.
                if (!String.valueOf(before).equals(String.valueOf(current(key)))) dirty.add(key);
            }
            // The whole JSON is persisted and all snapshots are rebuilt even when the batch was
            // empty or every key was refused.
            prefs.edit().putString(KEY_CONFIG, values.toString()).apply();
            rebuild();
        }
        // Runs outside the lock, so listeners do not block other commits; no event is sent when
        // nothing changed.
        if (!dirty.isEmpty()) notifyListeners(new ConfigChangeEvent(dirty));
    }

    /** Restores every setting to its default. */
    public void reset() {
        // Stages null for every registered key, so each stored value is removed and each listener
        // hears only keys whose value differed from the default. Runtime state entries are
        // separate preferences and stay as they are.
        Map<String, Object> changes = new LinkedHashMap<>();
        for (String key : fields.keySet()) changes.put(key, null);
        apply(changes);
    }

    /**
     * Tells the listener of each commit that changes a key under {@code key} ("" for all).
     */
    public <T> void addListener(String key, Class<T> type, ChangeListener<T> listener) {
        // The type argument only fixes T at the call site and is not stored.
        listeners.add(new Object[]{key, listener});
    }

    @SuppressWarnings("unchecked")
    private void notifyListeners(ConfigChangeEvent event) {
        for (Object[] entry : listeners) {
            String key = (String) entry[0];
            // An empty key matches every event; otherwise ConfigChangeEvent.isDirty decides.
            if (key.isEmpty() || event.isDirty(key)) {
                ((ChangeListener<ConfigChangeEvent>) entry[1]).onChange(event);
            }
        }
    }

    // ── Runtime state ───────────────────────────────────────────────────────

    public boolean getEnabled() { return prefs.getBoolean("state.enabled", false); }

    /**
     * Runtime flags are single preference entries outside the settings JSON, so edit, reset and
     * change listeners never touch them; writes are asynchronous.
     */
    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("state.enabled", enabled).apply();
    }

    public boolean getIsMoving() { return prefs.getBoolean("state.isMoving", false); }

    public void setIsMoving(boolean isMoving) {
        prefs.edit().putBoolean("state.isMoving", isMoving).apply();
    }

    /** 1 tracks locations, 0 geofences only. */
    public int getTrackingMode() { return prefs.getInt("state.trackingMode", 1); }

    /**
     * Not range-checked; getIsLocationTrackingMode treats any value other than 1 as not tracking
     * locations.
     */
    public void setTrackingMode(int mode) {
        prefs.edit().putInt("state.trackingMode", mode).apply();
    }

    public boolean getIsLocationTrackingMode() { return getTrackingMode() == 1; }

    /** Meters travelled, as the tracking and setOdometer leave it. */
    public double getOdometer() { return getDouble("state.odometer"); }

    public void setOdometer(double meters) { putDouble("state.odometer", meters); }

    /** The odometer's uncertainty in meters. */
    public double getOdometerError() { return getDouble("state.odometerError"); }

    public void setOdometerError(double meters) { putDouble("state.odometerError", meters); }

    /**
     * SharedPreferences has no double type, so the value is kept as its raw 64 bits in a long,
     * where a float entry would lose precision. Absent keys read as 0.0.
     */
    private double getDouble(String key) {
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(0.0)));
    }

    private void putDouble(String key, double value) {
        prefs.edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }

    public boolean getSchedulerEnabled() { return prefs.getBoolean("state.schedulerEnabled", false); }

    public void setSchedulerEnabled(boolean enabled) {
        prefs.edit().putBoolean("state.schedulerEnabled", enabled).apply();
    }

    /** True in the first process that ran after the library was installed. */
    public boolean isFirstBoot() { return firstBoot; }

    /**
     * Computed once in the constructor unless setDidDeviceReboot overrides it; never persisted.
     */
    public boolean didDeviceReboot() { return deviceRebooted; }

    /** The boot broadcast says this process began after the device rebooted. */
    public void setDidDeviceReboot(boolean rebooted) { deviceRebooted = rebooted; }

    // ── Dumps ───────────────────────────────────────────────────────────────

    /** Each group as a nested map of its current values; with the runtime state when asked. */
    public Map<String, Object> toMap(boolean includeState) {
        // Builds the JSON dump first and converts it with Util.toMap; a JSONException becomes
        // IllegalStateException.
        try {
            return Util.toMap(toJson(includeState));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits each key on dots into nested objects, so "geolocation.filter.useKalman" ends up under
     * geolocation, then filter, then useKalman. Values are the stored or default ones before
     * coerce, so a double field with default 10000 shows the Integer 10000.
     */
    public JSONObject toJson(boolean includeState) {
        JSONObject json = new JSONObject();
        try {
            for (String key : fields.keySet()) {
                String[] path = key.split("\\.");
                JSONObject node = json;
                for (int i = 0; i < path.length - 1; i++) {
                    // Each path level is created once, and later keys of the same group reuse it.
                    if (!node.has(path[i])) node.put(path[i], new JSONObject());
                    node = node.getJSONObject(path[i]);
                }
                node.put(path[path.length - 1], current(key));
            }
            if (includeState) {
                // Runtime flags go at the top level, beside the group objects.
                json.put("enabled", getEnabled())
                        .put("isMoving", getIsMoving())
                        .put("trackingMode", getTrackingMode())
                        .put("odometerError", getOdometerError())
                        .put("schedulerEnabled", getSchedulerEnabled());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
