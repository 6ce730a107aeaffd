/*
 * Sync runs are queued on one worker thread, so they never overlap. syncAll reads the stored
 * records once, cuts them into batches, builds each body, sends it through send and deletes the
 * batch only after a 2xx answer. send adds the authorization header and handles expiry and 401
 * through refreshToken, which writes the new token to the config and to the token kept per host.
 * request opens every connection and is shared with the token class.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.state.AuthState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.event.AuthorizationEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.EventName;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Syncs the stored records to the configured url, one request a record or a batch, and removes
 * those the server took; each answer fires {@code http}. With the JWT strategy each request carries
 * the access token, refreshed first when expired and again after a 401.
 */
public class HttpService {
    private static HttpService instance;

    public static synchronized HttpService getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new HttpService(app);
        return instance;
    }

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set when a sync is queued and cleared when a run ends; autoSync reads it to avoid queueing
     * while one is pending.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    private HttpService(Context context) {
        this.context = context;
    }

    /** Syncs in the background; the callback, if any, gets the records that left the store. */
    public void sync(TSSyncCallback callback) {
        syncing.set(true);
        executor.execute(() -> {
            List<LocationModel> synced = new ArrayList<>();
            String error;
            try {
                error = syncAll(synced);
            } catch (IOException | JSONException e) {
                error = e.getMessage();
            } finally {
                syncing.set(false);
            }
            // On failure the callback gets only the message, although batches sent before the
            // failure were already deleted from the store.
            if (callback == null) return;
            String failure = error;
            BackgroundGeolocation.getUiHandler().post(() -> {
                if (failure == null) callback.onSuccess(synced);
                else callback.onFailure(failure);
            });
        });
    }

    /** After a record is stored: syncs when autoSync and autoSyncThreshold say so. */
    public void autoSync() {
        HttpState http = TSConfig.getInstance(context).http();
        if (!http.autoSync || http.url.isEmpty() || syncing.get()) return;
        // A threshold of 0 or below acts as 1; with threshold 5 and 4 stored records nothing is
        // sent yet.
        if (LocationStore.getInstance(context).count() < Math.max(1, http.autoSyncThreshold)) return;
        if (http.disableAutoSyncOnCellular && onCellular()) return;
        sync(null);
    }

    private boolean onCellular() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // No active network gives null capabilities, which counts as not cellular, so the sync
        // still runs.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /** Null when every batch was taken, else why the sync stopped. */
    private String syncAll(List<LocationModel> synced) throws IOException, JSONException {
        HttpState http = TSConfig.getInstance(context).http();
        if (http.url.isEmpty()) return "No url is configured";
        LocationStore store = LocationStore.getInstance(context);
        // Read once; records stored during the sync wait for the next run.
        List<LocationModel> records = store.all();
        // One record per request without batchSync, else maxBatchSize, else everything in one
        // batch; the floor of 1 keeps the step positive. Example: 250 records with maxBatchSize
        // 100 give batches of 100, 100 and 50.
        int size = !http.batchSync ? 1 : http.maxBatchSize > 0 ? http.maxBatchSize : Math.max(1, records.size());
        for (int from = 0; from < records.size(); from += size) {
            List<LocationModel> batch = records.subList(from, Math.min(records.size(), from + size));
            HttpResponse response = send(http, body(http, batch));
            // Every answer is posted, failures and status 0 included.
            EventManager.getInstance(context).post(EventName.HTTP, response);
            // Stops at the first failed batch: earlier batches stay deleted, this one and later
            // ones stay stored for another sync.
            if (!response.isSuccess()) return "HTTP " + response.status + ": " + response.responseText;
            for (LocationModel record : batch) store.destroy(record.getUuid());
            synced.addAll(batch);
        }
        return null;
    }

    private static String body(HttpState http, List<LocationModel> batch) throws JSONException {
        Object records;
        if (http.batchSync) {
            JSONArray array = new JSONArray();
            for (LocationModel record : batch) array.put(record.getJson());
            records = array;
        } else {
            records = batch.get(0).getJson();
        }
        JSONObject body;
        if (!http.rootProperty.isEmpty()) {
            // With a root property the records go under it and the params sit beside it, e.g.
            // rootProperty "location" gives {"location": [...]} plus each param.
            body = new JSONObject().put(http.rootProperty, records);
        } else if (records instanceof JSONObject) {
            // A single record with no root property is copied and the params are merged into it at
            // top level, replacing record keys of the same name.
            body = new JSONObject(records.toString());
        } else {
            // A bare array has no place for params, so they are not sent.
            return records.toString();
        }
        for (Iterator<String> keys = http.params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            body.put(key, http.params.get(key));
        }
        return body.toString();
    }

    private HttpResponse send(HttpState http, String body) throws JSONException {
        AuthState auth = TSConfig.getInstance(context).auth();
        // expires is in epoch seconds; 0 or below means no known expiry and no refresh ahead of
        // time. A failed refresh here is not checked, and the request goes out with the old token.
        if (jwt(auth) && auth.expires > 0 && System.currentTimeMillis() / 1000 >= auth.expires) refreshToken();
        HttpResponse response = request(http.url, http.method, headers(http), body, http.timeout);
        // One retry at most, with headers rebuilt so the new token is used; the config is read
        // again because the earlier refresh may have changed it.
        if (response.status == 401 && jwt(TSConfig.getInstance(context).auth()) && refreshToken()) {
            response = request(http.url, http.method, headers(http), body, http.timeout);
        }
        return response;
    }

    private static boolean jwt(AuthState auth) {
        return "JWT".equals(auth.strategy) && !auth.refreshUrl.isEmpty();
    }

    private JSONObject headers(HttpState http) throws JSONException {
        // Parsed from text, so adding Authorization never changes the configured headers object.
        JSONObject headers = new JSONObject(http.headers.toString());
        AuthState auth = TSConfig.getInstance(context).auth();
        if (!auth.accessToken.isEmpty()) {
            // Replaces any configured Authorization header; an empty access token leaves the
            // configured one in place.
            headers.put("Authorization", "JWT".equals(auth.strategy) ? "Bearer " + auth.accessToken : auth.accessToken);
        }
        return headers;
    }

    /**
     * Posts refreshPayload ("{refreshToken}" standing for the refresh token) to refreshUrl, stores
     * the new token (in the config and as the token kept for refreshUrl's host) and fires
     * {@code authorization}.
     */
    private boolean refreshToken() throws JSONException {
        AuthState auth = TSConfig.getInstance(context).auth();
        JSONObject payload = new JSONObject();
        for (Map.Entry<String, Object> entry : auth.refreshPayload.entrySet()) {
            Object value = entry.getValue();
            // Only String values get the placeholder replaced; numbers, booleans and nested values
            // pass unchanged.
            payload.put(entry.getKey(), value instanceof String ? ((String) value).replace("{refreshToken}", auth.refreshToken) : value);
        }
        HttpResponse response = request(auth.refreshUrl, "POST", new JSONObject(auth.refreshHeaders), payload.toString(),
                TSConfig.getInstance(context).http().timeout);
        EventManager events = EventManager.getInstance(context);
        if (!response.isSuccess()) {
            TSLog.logger.warn(TSLog.warn("Token refresh failed: HTTP " + response.status));
            events.post(EventName.AUTHORIZATION, new AuthorizationEvent(response.status, null, response.responseText));
            return false;
        }
        // A missing access_token throws JSONException, which ends the sync as a failure with that
        // message.
        JSONObject token = new JSONObject(response.responseText);
        Editor editor = TSConfig.getInstance(context).edit();
        editor.auth()
                .setAccessToken(token.getString("access_token"))
                .setRefreshToken(token.optString("refresh_token", auth.refreshToken))
                .setExpires(token.optLong("expires", -1));
        // Committed before onRefresh, which reads the new values back from the config.
        editor.commit();
        TransistorAuthorizationToken.onRefresh(context, auth.refreshUrl, TSConfig.getInstance(context).auth());
        events.post(EventName.AUTHORIZATION, new AuthorizationEvent(response.status, token, null));
        return true;
    }

    /** Status 0 and the error's message when no answer came. */
    public static HttpResponse request(String url, String method, JSONObject headers, String body, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // The same timeout, in milliseconds, bounds both connecting and reading.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("Content-Type", "application/json");
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                connection.setRequestProperty(key, headers.optString(key));
            }
            // A null body sends no request body, as the token DELETE does.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Status 400 and above is read from the error stream, which may be null and then gives
            // an empty text.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new HttpResponse(status, text);
        } catch (IOException e) {
            // No answer gives status 0 and the exception's message, or "null" when it has none.
            return new HttpResponse(0, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
