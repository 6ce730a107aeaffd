/*
 * Holds the "geolocation.filter" group, the settings that GeoState keeps in its filter field.
 * These are the Kalman and debug switches, a Kalman profile id, the tracking and odometer policy
 * ids, and the speed, burst, accuracy and averaging limits. Each field carries its key, group and
 * default, and the constructor fills all thirteen in CtorOrder order.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

/**
 * The dotted group name matches where this group sits under geolocation. The names below follow
 * the constructor's parameters in order and must change along with them.
 */
@ConfigGroup("geolocation.filter")
@CtorOrder({
        "useKalman",
        "odometerUseKalmanFilter",
        "filterDebug",
        "kalmanDebug",
        "kalmanProfile",
        "policy",
        "odometerPolicy",
        "maxImpliedSpeed",
        "maxBurstDistance",
        "burstWindow",
        "odometerAccuracyThreshold",
        "trackingAccuracyThreshold",
        "rollingWindow"
})
public final class LocationFilterState {
    // useKalman and odometerUseKalmanFilter are separate switches, both false by default;
    // filterDebug and kalmanDebug below follow the same pattern.
    @ConfigProp(flat = "useKalman", group = "geolocation.filter")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean useKalman;

    @ConfigProp(flat = "odometerUseKalmanFilter", group = "geolocation.filter")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean odometerUseKalmanFilter;

    @ConfigProp(flat = "filterDebug", group = "geolocation.filter")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean filterDebug;

    @ConfigProp(flat = "kalmanDebug", group = "geolocation.filter")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean kalmanDebug;

    // KalmanProfile id.
    @ConfigProp(flat = "kalmanProfile", group = "geolocation.filter")
    @ConfigSpec(defaultInt = 0, hasDefaultInt = true)
    public final int kalmanProfile;

    // LocationFilterPolicy ids: 0 PassThrough, 1 Adjust, 2 Conservative.
    @ConfigProp(flat = "policy", group = "geolocation.filter")
    @ConfigSpec(defaultInt = 1, hasDefaultInt = true, oneOf = {"0", "1", "2"})
    public final int policy;

    // Accepts the same three ids as policy and has the same default of 1, so the two policies can
    // be set independently.
    @ConfigProp(flat = "odometerPolicy", group = "geolocation.filter")
    @ConfigSpec(defaultInt = 1, hasDefaultInt = true, oneOf = {"0", "1", "2"})
    public final int odometerPolicy;

    // Meters per second; 0 disables the implied-speed checks.
    @ConfigProp(flat = "maxImpliedSpeed", group = "geolocation.filter")
    @ConfigSpec(defaultInt = 60, hasDefaultInt = true, minLong = 0)
    public final double maxImpliedSpeed;

    // Declared with integer defaults (300 here, 10 for burstWindow) but held as doubles, so
    // fractional values fit; both have a lower bound of 0.
    @ConfigProp(flat = "maxBurstDistance", group = "geolocation.filter")
    @ConfigSpec(defaultInt = 300, hasDefaultInt = true, minLong = 0)
    public final double maxBurstDistance;

    @ConfigProp(flat = "burstWindow", group = "geolocation.filter")
    @ConfigSpec(defaultInt = 10, hasDefaultInt = true, minLong = 0)
    public final double burstWindow;

    // Meters; 0 disables the low-accuracy reject.
    @ConfigProp(flat = "odometerAccuracyThreshold", group = "geolocation.filter")
    @ConfigSpec(defaultInt = 100, hasDefaultInt = true, minLong = 0)
    public final double odometerAccuracyThreshold;

    // Has the same default of 100 and lower bound of 0 as odometerAccuracyThreshold above, but is
    // set separately from it.
    @ConfigProp(flat = "trackingAccuracyThreshold", group = "geolocation.filter")
    @ConfigSpec(defaultInt = 100, hasDefaultInt = true, minLong = 0)
    public final double trackingAccuracyThreshold;

    // Samples averaged for the speed of a fix that carries none.
    @ConfigProp(flat = "rollingWindow", group = "geolocation.filter")
    @ConfigSpec(defaultInt = 5, hasDefaultInt = true, minLong = 1)
    public final int rollingWindow;

    // The thirteen parameters are bound by position. Five doubles run in a row from
    // maxImpliedSpeed to trackingAccuracyThreshold, and three ints sit side by side. Swapping any
    // two of these in a call compiles without error, so callers must follow the CtorOrder list
    // exactly.
    public LocationFilterState(
            boolean useKalman,
            boolean odometerUseKalmanFilter,
            boolean filterDebug,
            boolean kalmanDebug,
            int kalmanProfile,
            int policy,
            int odometerPolicy,
            double maxImpliedSpeed,
            double maxBurstDistance,
            double burstWindow,
            double odometerAccuracyThreshold,
            double trackingAccuracyThreshold,
            int rollingWindow) {
        this.useKalman = useKalman;
        this.odometerUseKalmanFilter = odometerUseKalmanFilter;
        this.filterDebug = filterDebug;
        this.kalmanDebug = kalmanDebug;
        this.kalmanProfile = kalmanProfile;
        this.policy = policy;
        this.odometerPolicy = odometerPolicy;
        this.maxImpliedSpeed = maxImpliedSpeed;
        this.maxBurstDistance = maxBurstDistance;
        this.burstWindow = burstWindow;
        this.odometerAccuracyThreshold = odometerAccuracyThreshold;
        this.trackingAccuracyThreshold = trackingAccuracyThreshold;
        this.rollingWindow = rollingWindow;
    }
}
