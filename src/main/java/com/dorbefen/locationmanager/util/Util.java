/*
 * Holds two unrelated static helpers. The first adds `FLAG_MUTABLE` to `PendingIntent` flags on
 * Android 12 and later. The second turns `org.json` trees into plain Java collections: `toMap` and
 * `toList` pass each value through `fromJson`, which calls back into them for nested objects and
 * arrays, so a tree of any depth is converted.
 */
package com.dorbefen.locationmanager.util;

import android.app.PendingIntent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Util {
    private Util() {}

    /**
     * The given PendingIntent flags, mutable from Android 12 on so that the sender can fill in
     * the delivered extras.
     */
    public static int getPendingIntentFlags(int flags) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? flags | PendingIntent.FLAG_MUTABLE : flags;
    }

    /** A JSONObject as a map, nested objects and arrays converted too. */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(JSONArray json) throws JSONException {
        List<T> list = new ArrayList<>();
        // The cast is unchecked, so each element is whatever `fromJson` produced (a `Map`, a
        // `List`, null or the raw JSON value), whatever `T` the caller asked for.
        for (int i = 0; i < json.length(); i++) list.add((T) fromJson(json.get(i)));
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toList((JSONArray) value);
        // `JSONObject.NULL` becomes Java null, so a JSON null stays as a key mapped to null, or as
        // a null list element, instead of being dropped.
        if (value == JSONObject.NULL) return null;
        return value;
    }
}
