/*
 * Holds the "http" group as one immutable value: the URL, method and root property, the headers
 * and params, the timeout, and the auto-sync and batch settings. The constructor fills them in
 * CtorOrder order. Several defaults are constants of PersistenceState, imported statically, so
 * changing one of those constants changes the default declared here.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

import org.json.JSONObject;

import static com.dorbefen.locationmanager.config.state.PersistenceState.*;

@ConfigGroup("http")
@CtorOrder({
        "url",
        "method",
        "rootProperty",
        "headers",
        "params",
        "timeout",
        "autoSync",
        "autoSyncThreshold",
        "batchSync",
        "maxBatchSize",
        "disableAutoSyncOnCellular"
})
public final class HttpState {
    // DEFAULT_URL and the other DEFAULT_ names can appear inside an annotation only because they
    // are compile-time constants, so they have to stay static final fields with constant values.
    @ConfigProp(flat = "url", group = "http")
    @ConfigSpec(defaultString = DEFAULT_URL, hasDefaultString = true)
    public final String url;

    // The allowed methods are only POST, PUT and PATCH, so DEFAULT_HTTP_METHOD must be one of
    // those three.
    @ConfigProp(flat = "method", group = "http")
    @ConfigSpec(defaultString = DEFAULT_HTTP_METHOD, hasDefaultString = true, oneOf = {"POST", "PUT", "PATCH"})
    public final String method;

    @ConfigProp(flat = "rootProperty", group = "http")
    @ConfigSpec(defaultString = DEFAULT_HTTP_ROOT_PROPERTY, hasDefaultString = true)
    public final String rootProperty;

    // Held as an org.json JSONObject rather than as a Map like the other groups, with an empty
    // object as the default; params below has the same shape.
    @ConfigProp(flat = "headers", group = "http")
    @ConfigSpec(defaultJson = "{}", hasDefaultJson = true)
    public final JSONObject headers;

    @ConfigProp(flat = "params", group = "http")
    @ConfigSpec(defaultJson = "{}", hasDefaultJson = true)
    public final JSONObject params;

    // Milliseconds.
    @ConfigProp(flat = "timeout", group = "http")
    @ConfigSpec(defaultInt = DEFAULT_HTTP_TIMEOUT, hasDefaultInt = true, minLong = 0)
    public final int timeout;

    @ConfigProp(flat = "autoSync", group = "http")
    @ConfigSpec(defaultBoolean = DEFAULT_AUTO_SYNC, hasDefaultBoolean = true)
    public final boolean autoSync;

    @ConfigProp(flat = "autoSyncThreshold", group = "http")
    @ConfigSpec(defaultInt = 0, hasDefaultInt = true, minLong = 0)
    public final int autoSyncThreshold;

    @ConfigProp(flat = "batchSync", group = "http")
    @ConfigSpec(defaultBoolean = DEFAULT_BATCH_SYNC, hasDefaultBoolean = true)
    public final boolean batchSync;

    // -1 means no limit.
    @ConfigProp(flat = "maxBatchSize", group = "http")
    @ConfigSpec(defaultInt = DEFAULT_MAX_BATCH_SIZE, hasDefaultInt = true, minLong = -1)
    public final int maxBatchSize;

    @ConfigProp(flat = "disableAutoSyncOnCellular", group = "http")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean disableAutoSyncOnCellular;

    // Arguments are stored unchanged and bound by position. The two JSONObjects are the caller's
    // own objects. timeout, autoSyncThreshold and maxBatchSize are all ints, as are several
    // booleans, so swapping two of them in a call still compiles.
    public HttpState(
            String url,
            String method,
            String rootProperty,
            JSONObject headers,
            JSONObject params,
            int timeout,
            boolean autoSync,
            int autoSyncThreshold,
            boolean batchSync,
            int maxBatchSize,
            boolean disableAutoSyncOnCellular) {
        this.url = url;
        this.method = method;
        this.rootProperty = rootProperty;
        this.headers = headers;
        this.params = params;
        this.timeout = timeout;
        this.autoSync = autoSync;
        this.autoSyncThreshold = autoSyncThreshold;
        this.batchSync = batchSync;
        this.maxBatchSize = maxBatchSize;
        this.disableAutoSyncOnCellular = disableAutoSyncOnCellular;
    }
}
