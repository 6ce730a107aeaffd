/*
 * Immutable set of persistence settings: how many days and records to keep, which record kinds to
 * persist, extra JSON, location and geofence templates, sort order, whether provider changes are
 * recorded, and the timestamp format. Each field carries annotations giving its flat key, its
 * group, its default, and its allowed values or minimum. The names in @CtorOrder list the
 * constructor's parameters in the order the constructor declares them, so a new field has to be
 * added to both in the same position. Apart from a null timestampFormat, the constructor stores
 * its arguments as given.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

import org.json.JSONObject;

@ConfigGroup("persistence")
@CtorOrder({
        "maxDaysToPersist",
        "maxRecordsToPersist",
        "persistMode",
        "extras",
        "locationTemplate",
        "geofenceTemplate",
        "locationsOrderDirection",
        "disableProviderChangeRecord",
        "timestampFormat"
})
public final class PersistenceState {
    // Persist mode codes; the string forms of these four values are exactly the oneOf list on
    // persistMode.
    public static final int PERSIST_MODE_LOCATION  =  1;
    public static final int PERSIST_MODE_NONE      =  0;
    public static final int PERSIST_MODE_ALL       =  2;
    public static final int PERSIST_MODE_GEOFENCE  = -1;

    // ── Persistence defaults ─────────────────────────────────────────────────
    public static final int DEFAULT_MAX_DAYS_TO_PERSIST = 1;
    // -1 is both the default and the declared minimum for maxRecordsToPersist, so it is the lowest
    // value the spec admits.
    public static final int DEFAULT_MAX_RECORDS_TO_PERSIST = -1;
    public static final String DEFAULT_LOCATIONS_ORDER_DIRECTION = "ASC";
    public static final String DEFAULT_TIMESTAMP_FORMAT = "iso";
    public static final Integer DEFAULT_AUTO_SYNC_THRESHOLD = 0;
    public static final String DEFAULT_LOCATION_TEMPLATE = "";
    public static final String DEFAULT_GEOFENCE_TEMPLATE = "";

    // ── HTTP / batch defaults ────────────────────────────────────────────────
    public static final int    DEFAULT_MAX_BATCH_SIZE            = -1;
    public static final boolean DEFAULT_AUTO_SYNC                = true;
    public static final String DEFAULT_HTTP_ROOT_PROPERTY        = "location";
    public static final boolean DEFAULT_BATCH_SYNC               = false;
    public static final String DEFAULT_URL                       = "";
    public static final String DEFAULT_HTTP_METHOD               = "POST";
    public static final int    DEFAULT_HTTP_TIMEOUT              = 60000;

    // The spec admits 0 and upward, with a default of 1 day.
    @ConfigProp(flat = "maxDaysToPersist", group = "persistence")
    @ConfigSpec(defaultInt = DEFAULT_MAX_DAYS_TO_PERSIST, hasDefaultInt = true, minLong = 0)
    public final int maxDaysToPersist;

    @ConfigProp(flat = "maxRecordsToPersist", group = "persistence")
    @ConfigSpec(defaultInt = DEFAULT_MAX_RECORDS_TO_PERSIST, hasDefaultInt = true, minLong = -1)
    public final int maxRecordsToPersist;

    // The default is PERSIST_MODE_ALL (2); any int other than the four mode codes lies outside the
    // oneOf list.
    @ConfigProp(flat = "persistMode", group = "persistence")
    @ConfigSpec(oneOf = {"2", "1", "0", "-1"}, defaultInt = PERSIST_MODE_ALL, hasDefaultInt = true)
    public final int persistMode;

    // The default is an empty JSON object rather than null.
    @ConfigProp(flat = "extras", group = "persistence")
    @ConfigSpec(defaultJson = "{}", hasDefaultJson = true)
    public final JSONObject extras;

    // An empty-string default means no template, which hasLocationTemplate reports as false;
    // geofenceTemplate follows the same rule.
    @ConfigProp(flat = "locationTemplate", group = "persistence")
    @ConfigSpec(defaultString = DEFAULT_LOCATION_TEMPLATE, hasDefaultString = true)
    public final String locationTemplate;

    @ConfigProp(flat = "geofenceTemplate", group = "persistence")
    @ConfigSpec(defaultString = DEFAULT_GEOFENCE_TEMPLATE, hasDefaultString = true)
    public final String geofenceTemplate;

    @ConfigProp(flat = "locationsOrderDirection", group = "persistence")
    @ConfigSpec(defaultString = DEFAULT_LOCATIONS_ORDER_DIRECTION, hasDefaultString = true, oneOf = {"ASC", "DESC"})
    public final String locationsOrderDirection;

    @ConfigProp(flat = "disableProviderChangeRecord", group = "persistence")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean disableProviderChangeRecord;

    @ConfigProp(flat = "timestampFormat", group = "persistence")
    @ConfigSpec(defaultString = DEFAULT_TIMESTAMP_FORMAT, hasDefaultString = true, oneOf = {"iso", "epoch"})
    public final String timestampFormat;

    public PersistenceState(
            int maxDaysToPersist,
            int maxRecordsToPersist,
            int persistMode,
            JSONObject extras,
            String locationTemplate,
            String geofenceTemplate,
            String locationsOrderDirection,
            boolean disableProviderChangeRecord,
            String timestampFormat) {
        this.maxDaysToPersist      = maxDaysToPersist;
        this.maxRecordsToPersist   = maxRecordsToPersist;
        this.persistMode           = persistMode;
        // Stored by reference, not copied, so later changes the caller makes to this JSONObject
        // show through this instance.
        this.extras                = extras;
        // Neither template is null-checked, yet hasLocationTemplate and hasGeofenceTemplate call
        // isEmpty on them, so callers must pass a string (the default is "").
        this.locationTemplate      = locationTemplate;
        this.geofenceTemplate      = geofenceTemplate;
        this.locationsOrderDirection = locationsOrderDirection;
        this.disableProviderChangeRecord = disableProviderChangeRecord;
        // Only timestampFormat gets a constructor fallback: null becomes "iso", while any non-null
        // value, even one outside iso/epoch, is kept as is.
        this.timestampFormat       = (timestampFormat != null) ? timestampFormat
                : DEFAULT_TIMESTAMP_FORMAT;
    }

    // True only for a non-empty template: the default "" gives false, while " " gives true because
    // isEmpty does not trim.
    public boolean hasLocationTemplate() { return !locationTemplate.isEmpty(); }
    public boolean hasGeofenceTemplate() { return !geofenceTemplate.isEmpty(); }
}
