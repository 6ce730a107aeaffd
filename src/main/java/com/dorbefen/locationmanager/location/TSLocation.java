/*
 * Builds one stored or published location record from a platform fix. The constructor snapshots
 * config, the last detected activity, the configured extras and the battery state, so later
 * changes don't alter an existing record. addExtras and addGeofencingEvent may then add to it
 * before toMap. toMap produces the nested map that LocationEvent and LocationStore carry. The type
 * picks the event name through a table indexed by type.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One location record: a platform fix with what was true when it was taken (event, moving flag,
 * odometer, battery) and the record's own uuid, extras and timestamps.
 */
public class TSLocation {
    // What produced the fix; each type but TRACKING names the record's event.
    public static final int TYPE_MOTIONCHANGE = 0;
    public static final int TYPE_TRACKING = 1;
    public static final int TYPE_CURRENT_POSITION = 2;
    public static final int TYPE_WATCH_POSITION = 3;
    public static final int TYPE_HEARTBEAT = 4;
    public static final int TYPE_GEOFENCE = 5;
    public static final int TYPE_PROVIDERCHANGE = 6;

    /**
     * This is indexed by type, so types must stay 0 to 6 in this order. Index 1 is null, so
     * tracking records carry no event key, and any other value makes getEvent throw.
     */
    private static final String[] EVENTS = {"motionchange", null, "getCurrentPosition", "watchPosition", "heartbeat", "geofence", "providerchange"};

    private final Location location;
    private final int type;
    /**
     * Each record gets a new random uuid and creation time, so two records of the same fix still
     * differ.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final long recordedAt = System.currentTimeMillis();
    private final boolean isMoving;
    private final double odometer;
    private final double odometerError;
    private final String timestampFormat;
    private final boolean timestampMeta;
    private final JSONObject extras;
    private final float batteryLevel;
    private final boolean batteryCharging;
    private final ActivityChangeEvent activity;
    /**
     * This stays null unless addGeofencingEvent is called, and toMap includes it only then.
     */
    private Map<String, Object> geofence;

    public TSLocation(Context context, int type, Location location) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        this.type = type;
        this.isMoving = config.getIsMoving();
        this.odometer = config.getOdometer();
        this.odometerError = config.getOdometerError();
        this.timestampFormat = config.persistence().timestampFormat;
        this.timestampMeta = config.geo().enableTimestampMeta;
        this.activity = TrackingManager.getInstance(context).getLastActivity();
        this.extras = new JSONObject();
        // Configured extras are added first, so request extras added later through addExtras
        // replace any key they share.
        addExtras(config.persistence().extras);
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without subscribing; a null intent leaves every value at -1.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // The level is a fraction of the scale. For example, level 45 of scale 100 gives 0.45, and
        // a missing or zero scale gives -1.
        this.batteryLevel = (level >= 0 && scale > 0) ? (float) level / scale : -1f;
        // A full battery counts as charging, and an unknown status counts as not charging.
        this.batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /** Adds (over the configured ones) the extras that a request carries. */
    public void addExtras(JSONObject more) {
        if (more == null) return;
        try {
            for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Later keys overwrite earlier ones, and the values are put as they are, without a
                // deep copy.
                extras.put(key, more.get(key));
            }
        } catch (JSONException e) {
            // The JSON failure is rethrown unchecked, so callers of addExtras need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    /** Makes this the record of a geofence transition. */
    public void addGeofencingEvent(int transition, TSGeofence tsGeofence) {
        // A second call replaces the whole geofence entry rather than merging into it.
        geofence = new LinkedHashMap<>();
        geofence.put("identifier", tsGeofence.getIdentifier());
        geofence.put("action", GeofenceEvent.actionOf(transition));
        // The geofence timestamp is when the record was created, not when the fix was taken.
        geofence.put("timestamp", iso(recordedAt));
        if (tsGeofence.getExtras() != null) geofence.put("extras", tsGeofence.toMap().get("extras"));
    }

    public static String iso(long millis) {
        // A new formatter on each call avoids sharing SimpleDateFormat's mutable state between
        // threads. The output is UTC with milliseconds and a literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public Location getLocation() { return location; }
    public int getType() { return type; }
    public String getUuid() { return uuid; }
    public String getEvent() { return EVENTS[type]; }
    public boolean getIsMoving() { return isMoving; }
    public double getOdometer() { return odometer; }
    public double getOdometerError() { return odometerError; }
    public JSONObject getExtras() { return extras; }
    public String getTimestamp() { return iso(location.getTime()); }
    public String getRecordedAt() { return iso(recordedAt); }

    /** The record as the events and the store carry it. */
    public Map<String, Object> toMap() throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("uuid", uuid);
        // With the epoch format the timestamp is the fix time as a long in milliseconds; otherwise
        // it is an ISO string.
        map.put("timestamp", "epoch".equals(timestampFormat) ? (Object) location.getTime() : getTimestamp());
        // The age is clamped at 0, so a fix stamped ahead of the device clock reports 0 instead of
        // a negative age.
        map.put("age", Math.max(0L, TSLocationManager.locationAge(location)));
        if (getEvent() != null) map.put("event", getEvent());
        map.put("is_moving", isMoving);
        map.put("odometer", odometer);
        map.put("odometer_error", odometerError);
        Map<String, Object> coords = new LinkedHashMap<>();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        // Each coordinate the fix lacks is reported as -1, so consumers must treat negative values
        // as absent.
        coords.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : -1f);
        coords.put("speed", location.hasSpeed() ? location.getSpeed() : -1f);
        coords.put("heading", location.hasBearing() ? location.getBearing() : -1f);
        coords.put("altitude", location.hasAltitude() ? location.getAltitude() : -1.0);
        map.put("coords", coords);
        Map<String, Object> battery = new LinkedHashMap<>();
        battery.put("level", batteryLevel);
        battery.put("is_charging", batteryCharging);
        map.put("battery", battery);
        if (activity != null) {
            Map<String, Object> detected = new LinkedHashMap<>();
            detected.put("type", activity.activityName);
            detected.put("confidence", activity.confidence);
            map.put("activity", detected);
        }
        if (extras.length() > 0) map.put("extras", Util.toMap(extras));
        if (geofence != null) map.put("geofence", geofence);
        if (timestampMeta) {
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("time", location.getTime());
            meta.put("systemTime", recordedAt);
            // Nanoseconds are divided down to milliseconds. For example, 5,000,000,000 ns becomes
            // 5000 ms.
            meta.put("elapsedRealtimeMillis", location.getElapsedRealtimeNanos() / 1_000_000L);
            map.put("timestampMeta", meta);
        }
        // From Android 12 (API 31) isMock is used, and before that the older isFromMockProvider.
        // The key appears only for mock fixes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider()) {
            map.put("mock", true);
        }
        return map;
    }
}
