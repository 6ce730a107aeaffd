/*
 * Holds the outcome of a token refresh and renders it as a map or JSON. "success" and "status" are
 * always present, while "response" and "error" appear only when they are non-null.
 */
package com.dorbefen.locationmanager.event;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The result of refreshing the access token: the server's answer, or the error. */
public class AuthorizationEvent {
    private final int statusCode;
    private final JSONObject response;
    private final String error;

    public AuthorizationEvent(int statusCode, JSONObject response, String error) {
        this.statusCode = statusCode;
        this.response = response;
        this.error = error;
    }

    /**
     * Success depends on error alone, not on statusCode, so a null error counts as success
     * whatever the status is.
     */
    public boolean isSuccessful() { return error == null; }
    public int getStatusCode() { return statusCode; }
    public JSONObject getResponse() { return response; }
    public String getError() { return error; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("success", isSuccessful());
        map.put("status", statusCode);
        if (response != null) map.put("response", response);
        if (error != null) map.put("error", error);
        return map;
    }

    public JSONObject toJson() { return new JSONObject(toMap()); }
}
