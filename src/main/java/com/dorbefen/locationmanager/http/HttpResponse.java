/*
 * Holds the status and body of one HTTP answer and turns them into a map or JSON object with a
 * derived success flag; only a 2xx status counts as success, so the 0 used when no answer came is
 * always a failure.
 */
package com.dorbefen.locationmanager.http;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** One answer of the server to a sync request; status 0 when no answer came. */
public class HttpResponse {
    public final int status;
    public final String responseText;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    public int getStatus() { return status; }
    public boolean isSuccess() { return status >= 200 && status < 300; }
    public String getResponseText() { return responseText; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("status", status);
        map.put("success", isSuccess());
        map.put("responseText", responseText);
        return map;
    }

    public JSONObject toJson() { return new JSONObject(toMap()); }
}
