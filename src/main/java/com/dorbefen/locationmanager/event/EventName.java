/*
 * String constants naming emitted events, error events and internal bus channels, kept in one
 * non-instantiable class so senders and listeners compare the same literals. Most names are
 * lowercase single words, while the error, bus and platform channel names use mixed case or dotted
 * forms.
 */
package com.dorbefen.locationmanager.event;

/**
 * Event name strings used for emitted events and internal bus channels.
 */
public final class EventName {

    /**
     * Private constructor, because the class only holds constants and is never instantiated.
     */
    private EventName() {}

    // ── Core location / motion / schedule event names ──────────────────────────

    public static final String LOCATION             = "location";
    public static final String MOTIONCHANGE         = "motionchange";
    public static final String GEOFENCE             = "geofence";
    public static final String GEOFENCESCHANGE      = "geofenceschange";
    public static final String ACTIVITYCHANGE       = "activitychange";
    public static final String PROVIDERCHANGE       = "providerchange";
    public static final String HTTP                 = "http";
    public static final String HEARTBEAT            = "heartbeat";
    public static final String SCHEDULE             = "schedule";
    public static final String NOTIFICATIONACTION   = "notificationaction";

    // ── Extended event names ─────────────────────────────────────────────

    public static final String AUTHORIZATION        = "authorization";
    public static final String BOOT                 = "boot";
    public static final String CONNECTIVITYCHANGE   = "connectivitychange";
    public static final String ENABLEDCHANGE        = "enabledchange";
    public static final String TERMINATE            = "terminate";
    public static final String POWERSAVECHANGE      = "powersavechange";
    public static final String LOCATIONFILTER       = "locationfilter";
    public static final String WATCH_POSITION       = "watchposition";
    /**
     * The constant name and its value differ: the string is "playservicesconnecterror", so match
     * on the value, not the identifier.
     */
    public static final String GOOGLE_PLAY_SERVICES_CONNECT_ERROR = "playservicesconnecterror";

    // ── Error and bus channels ───────────────────────────────

    public static final String ERROR                    = "error";
    public static final String LOCATION_ERROR           = "locationerror";
    public static final String SECURITY_EXCEPTION       = "securityexception";
    /**
     * Mixed case, unlike the other error names; string matching is case-sensitive, so "rpcerror"
     * would not match.
     */
    public static final String RPC_ERROR                = "RPCError";

    /**
     * Bus channel names use a dotted Owner.action form, which sets them apart from the plain
     * lowercase event names above.
     */
    public static final String BUS_PERSIST              = "TSLocation.persist";

    public static final String BUS_APP_SUSPEND          = "TSAppState.suspend";
    public static final String BUS_APP_RESUME           = "TSAppState.resume";

    public static final String CLLOCATION               = "CLLocation";

    public static final String STOP_MONITORING_SLC      = "stopMonitoringSignificantLocationChanges";

}
