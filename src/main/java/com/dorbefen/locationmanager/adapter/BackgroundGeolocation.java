package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback;
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.TSWatchPositionRequest;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The library's Java API: each call does its work and answers its callback on the main thread.
 */
public class BackgroundGeolocation {
    /** getLocations' failure code: the store could not be read. */
    public static final int ERROR_STORE = 500;

    private static BackgroundGeolocation instance;
    private static Handler uiHandler;

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new BackgroundGeolocation(app);
        return instance;
    }

    /** Runs callbacks on the main thread. */
    public static synchronized Handler getUiHandler() {
        if (uiHandler == null) uiHandler = new Handler(Looper.getMainLooper());
        return uiHandler;
    }

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    // ── Positions ───────────────────────────────────────────────────────────

    public void getCurrentPosition(TSCurrentPositionRequest request) {
        TSLocationManager.getInstance(context).getCurrentPosition(request);
    }

    public void watchPosition(TSWatchPositionRequest request) {
        TSLocationManager.getInstance(context).watchPosition(request);
    }

    public void stopWatchPosition(TSCallback callback) {
        TSLocationManager.getInstance(context).stopWatchPosition();
        getUiHandler().post(callback::onSuccess);
    }

    // ── Odometer ────────────────────────────────────────────────────────────

    public double getOdometer() {
        return TSConfig.getInstance(context).getOdometer();
    }

    /** Sets the odometer (its error back to 0) and answers a position that carries it. */
    public void setOdometer(double meters, TSLocationCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        config.setOdometer(meters);
        config.setOdometerError(0.0);
        getCurrentPosition(new TSCurrentPositionRequest.Builder(context)
                .setSamples(1)
                .setPersist(false)
                .setCallback(callback)
                .build());
    }

    // ── The location store ──────────────────────────────────────────────────

    public void getLocations(TSGetLocationsCallback callback) {
        try {
            List<LocationModel> records = LocationStore.getInstance(context).all();
            getUiHandler().post(() -> callback.onSuccess(records));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("getLocations: " + e.getMessage()), e);
            getUiHandler().post(() -> callback.onFailure(ERROR_STORE));
        }
    }

    public void insertLocation(JSONObject params, TSInsertLocationCallback callback) {
        try {
            String uuid = LocationStore.getInstance(context).insert(params);
            getUiHandler().post(() -> callback.onSuccess(uuid));
        } catch (JSONException e) {
            getUiHandler().post(() -> callback.onFailure(e.getMessage()));
        }
    }

    public int getCount() {
        return LocationStore.getInstance(context).count();
    }

    public void destroyLocation(String uuid) {
        LocationStore.getInstance(context).destroy(uuid);
    }

    public void destroyLocations() {
        LocationStore.getInstance(context).destroyAll();
    }

    public void destroyLocations(TSCallback callback) {
        destroyLocations();
        getUiHandler().post(callback::onSuccess);
    }
}
