/*
 * Keeps one token per host in a private preferences file, as the JSON text the server returned,
 * and builds token objects from it. findOrCreate and destroyTokenForUrl each run on a new
 * single-thread executor and report on the UI handler. onRefresh, called by HttpService after a
 * refresh, rewrites the host's entry so the kept token follows the refreshed one.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.config.state.AuthState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.Executors;

/**
 * An access token of the tracking server, issued for an org and username by {url}/api/auth/token
 * and kept per host.
 */
public class TransistorAuthorizationToken {
    /**
     * Preferences file whose keys are hosts and whose values are token JSON.
     */
    public static final String PREFS = "com.dorbefen.locationmanager.tokens";

    public interface Callback {
        void onSuccess(TransistorAuthorizationToken token);
        void onFailure(String error);
    }

    private final String accessToken;
    private final String refreshToken;
    private final long expires;

    TransistorAuthorizationToken(JSONObject json) throws JSONException {
        accessToken = json.getString("access_token");
        // refresh_token is required here, unlike expires, which defaults to -1.
        refreshToken = json.getString("refresh_token");
        expires = json.optLong("expires", -1);
    }

    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    /** Epoch seconds. */
    public long getExpires() { return expires; }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The host's kept token, else a new one from the server. */
    public static void findOrCreate(Context context, String org, String username, String url, Callback callback) {
        String host = Uri.parse(url).getHost();
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                String kept = prefs(context).getString(host, null);
                // The host alone is the key: a kept token is returned whatever org or username is
                // passed, and its expiry is not checked.
                if (kept == null) {
                    String body = new JSONObject().put("org", org).put("username", username).toString();
                    HttpResponse response = HttpService.request(url + "/api/auth/token", "POST", new JSONObject(), body, 60000);
                    // A non-2xx answer is turned into a JSONException so it reaches onFailure
                    // through the same catch.
                    if (!response.isSuccess()) throw new JSONException("HTTP " + response.status + ": " + response.responseText);
                    kept = response.responseText;
                    // The raw response text is kept before it is parsed.
                    prefs(context).edit().putString(host, kept).apply();
                }
                TransistorAuthorizationToken token = new TransistorAuthorizationToken(new JSONObject(kept));
                BackgroundGeolocation.getUiHandler().post(() -> callback.onSuccess(token));
            } catch (JSONException e) {
                BackgroundGeolocation.getUiHandler().post(() -> callback.onFailure(e.getMessage()));
            }
        });
    }

    /** Revokes the url host's token at the server and forgets it. */
    public static void destroyTokenForUrl(Context context, String url, TSCallback callback) {
        String host = Uri.parse(url).getHost();
        Executors.newSingleThreadExecutor().execute(() -> {
            String kept = prefs(context).getString(host, null);
            if (kept != null) {
                try {
                    JSONObject headers = new JSONObject().put("Authorization", "Bearer " + new JSONObject(kept).getString("access_token"));
                    HttpService.request(url + "/api/auth/token", "DELETE", headers, null, 60000);
                } catch (JSONException ignored) {
                    // An unreadable token is forgotten all the same.
                }
                // Forgotten whether or not the revoke request succeeded; its answer is not read.
                prefs(context).edit().remove(host).apply();
            }
            // onSuccess is posted even when no token was kept for the host.
            BackgroundGeolocation.getUiHandler().post(callback::onSuccess);
        });
    }

    /** A refresh through the url: the token kept for its host, if any, becomes the refreshed one. */
    static void onRefresh(Context context, String url, AuthState auth) throws JSONException {
        String host = Uri.parse(url).getHost();
        // Writes only over an existing entry, so a refresh for a host with no kept token stores
        // nothing.
        if (!hasTokenForHost(context, host)) return;
        // Uses the keys the constructor reads, so findOrCreate can parse the entry later.
        JSONObject token = new JSONObject().put("access_token", auth.accessToken).put("refresh_token", auth.refreshToken).put("expires", auth.expires);
        prefs(context).edit().putString(host, token.toString()).apply();
    }

    public static boolean hasTokenForHost(Context context, String host) {
        // host must match what Uri.getHost returns, since entries are keyed that way.
        return prefs(context).contains(host);
    }
}
