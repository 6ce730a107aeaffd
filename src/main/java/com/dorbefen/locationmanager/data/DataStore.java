package com.dorbefen.locationmanager.data;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;

/** The record store's persisting job under the name that the Kotlin layer calls; see {@link LocationStore}. */
public class DataStore {
    private static DataStore instance;

    /**
     * Keeps one instance per application context and replaces it when a different one arrives. If
     * getApplicationContext returns null, the given context is used instead.
     */
    public static synchronized DataStore getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new DataStore(app);
        return instance;
    }

    private final Context context;

    private DataStore(Context context) {
        this.context = context;
    }

    /** Stores the record if persistMode admits it; the uuid, or null. */
    public String tryPersist(TSLocation tsLocation, boolean autoSync) throws JSONException {
        // Delegates on every call, so persistMode and the templates are read from the current
        // config each time.
        return LocationStore.getInstance(context).persist(tsLocation, autoSync);
    }
}
