/*
 * Holds the "geolocation" group as one immutable value: nineteen annotated settings for accuracy,
 * sampling intervals, stop detection, elasticity, authorization prompts and geofencing, plus the
 * nested filter group as a LocationFilterState. The constructor fills every field from its
 * argument in CtorOrder order. androidDesiredAccuracy() is the only derived value; it passes the
 * stored accuracy through AccuracyTranslator and changes no field. Several settings declare an
 * integer default but are held as float or long, so the declared type of a default does not always
 * match the field's type.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;
import com.dorbefen.locationmanager.config.util.AccuracyTranslator;

/**
 * "filter" is both the last name here and the last constructor parameter, even though its field
 * has no ConfigProp of its own. The twenty names must follow the constructor's order exactly
 * whenever either one changes.
 */
@ConfigGroup("geolocation")
@CtorOrder({
        "desiredAccuracy",
        "distanceFilter",
        "locationTimeout",
        "locationUpdateInterval",
        "fastestLocationUpdateInterval",
        "deferTime",
        "useSignificantChangesOnly",
        "stopTimeout",
        "stationaryRadius",
        "stopAfterElapsedMinutes",
        "disableElasticity",
        "elasticityMultiplier",
        "disableLocationAuthorizationAlert",
        "locationAuthorizationRequest",
        "geofenceProximityRadius",
        "geofenceInitialTriggerEntry",
        "geofenceModeHighAccuracy",
        "allowIdenticalLocations",
        "enableTimestampMeta",
        "filter"
})
public final class GeoState {
    // An Android priority (100 high accuracy) or a CL accuracy; see androidDesiredAccuracy().
    @ConfigProp(flat = "desiredAccuracy", group = "geolocation")
    @ConfigSpec(defaultInt = 100, hasDefaultInt = true)
    public final int desiredAccuracy;

    // Declared with the integer default 10 but held as a float; the lower bound of 0 rules out
    // negative values.
    @ConfigProp(flat = "distanceFilter", group = "geolocation")
    @ConfigSpec(defaultInt = 10, hasDefaultInt = true, minLong = 0)
    public final float distanceFilter;

    // Seconds.
    @ConfigProp(flat = "locationTimeout", group = "geolocation")
    @ConfigSpec(defaultInt = 60, hasDefaultInt = true, minLong = 0)
    public final int locationTimeout;

    // Milliseconds.
    @ConfigProp(flat = "locationUpdateInterval", group = "geolocation")
    @ConfigSpec(defaultInt = 1000, hasDefaultInt = true, minLong = 0)
    public final long locationUpdateInterval;

    // Defaults to 500, half the 1000 default of locationUpdateInterval above; both have a lower
    // bound of 0.
    @ConfigProp(flat = "fastestLocationUpdateInterval", group = "geolocation")
    @ConfigSpec(defaultInt = 500, hasDefaultInt = true, minLong = 0)
    public final long fastestLocationUpdateInterval;

    @ConfigProp(flat = "deferTime", group = "geolocation")
    @ConfigSpec(defaultInt = 0, hasDefaultInt = true, minLong = 0)
    public final long deferTime;

    @ConfigProp(flat = "useSignificantChangesOnly", group = "geolocation")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean useSignificantChangesOnly;

    // Minutes.
    @ConfigProp(flat = "stopTimeout", group = "geolocation")
    @ConfigSpec(defaultInt = 5, hasDefaultInt = true, minLong = 0)
    public final long stopTimeout;

    // Meters.
    @ConfigProp(flat = "stationaryRadius", group = "geolocation")
    @ConfigSpec(defaultInt = 25, hasDefaultInt = true, minLong = 0)
    public final int stationaryRadius;

    // Like deferTime, this defaults to 0, which is also its declared lower bound, so the default
    // sits at the bottom of its range.
    @ConfigProp(flat = "stopAfterElapsedMinutes", group = "geolocation")
    @ConfigSpec(defaultInt = 0, hasDefaultInt = true, minLong = 0)
    public final long stopAfterElapsedMinutes;

    @ConfigProp(flat = "disableElasticity", group = "geolocation")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean disableElasticity;

    // Declared with the integer default 1 but held as a float, so fractional multipliers fit; the
    // lower bound is 0.
    @ConfigProp(flat = "elasticityMultiplier", group = "geolocation")
    @ConfigSpec(defaultInt = 1, hasDefaultInt = true, minLong = 0)
    public final float elasticityMultiplier;

    @ConfigProp(flat = "disableLocationAuthorizationAlert", group = "geolocation")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean disableLocationAuthorizationAlert;

    // The allowed values are exactly "Always", "WhenInUse" and "Any", and "Always" is the default.
    @ConfigProp(flat = "locationAuthorizationRequest", group = "geolocation")
    @ConfigSpec(defaultString = "Always", hasDefaultString = true, oneOf = {"Always", "WhenInUse", "Any"})
    public final String locationAuthorizationRequest;

    // Meters.
    @ConfigProp(flat = "geofenceProximityRadius", group = "geolocation")
    @ConfigSpec(defaultInt = 1000, hasDefaultInt = true, minLong = 0)
    public final long geofenceProximityRadius;

    // Of the two geofence flags here, only this one defaults to true; geofenceModeHighAccuracy
    // below it defaults to false.
    @ConfigProp(flat = "geofenceInitialTriggerEntry", group = "geolocation")
    @ConfigSpec(defaultBoolean = true, hasDefaultBoolean = true)
    public final boolean geofenceInitialTriggerEntry;

    @ConfigProp(flat = "geofenceModeHighAccuracy", group = "geolocation")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean geofenceModeHighAccuracy;

    @ConfigProp(flat = "allowIdenticalLocations", group = "geolocation")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean allowIdenticalLocations;

    @ConfigProp(flat = "enableTimestampMeta", group = "geolocation")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean enableTimestampMeta;

    // The "geolocation.filter" group.
    public final LocationFilterState filter;

    // The twenty parameters are matched by position to the CtorOrder list. Many neighbours share a
    // type: deferTime and stopTimeout are both longs, and runs of booleans sit together. Swapping
    // two of them in a call compiles without error, so callers must follow the list exactly.
    public GeoState(
            int desiredAccuracy,
            float distanceFilter,
            int locationTimeout,
            long locationUpdateInterval,
            long fastestLocationUpdateInterval,
            long deferTime,
            boolean useSignificantChangesOnly,
            long stopTimeout,
            int stationaryRadius,
            long stopAfterElapsedMinutes,
            boolean disableElasticity,
            float elasticityMultiplier,
            boolean disableLocationAuthorizationAlert,
            String locationAuthorizationRequest,
            long geofenceProximityRadius,
            boolean geofenceInitialTriggerEntry,
            boolean geofenceModeHighAccuracy,
            boolean allowIdenticalLocations,
            boolean enableTimestampMeta,
            LocationFilterState filter) {
        this.desiredAccuracy = desiredAccuracy;
        this.distanceFilter = distanceFilter;
        this.locationTimeout = locationTimeout;
        this.locationUpdateInterval = locationUpdateInterval;
        this.fastestLocationUpdateInterval = fastestLocationUpdateInterval;
        this.deferTime = deferTime;
        this.useSignificantChangesOnly = useSignificantChangesOnly;
        this.stopTimeout = stopTimeout;
        this.stationaryRadius = stationaryRadius;
        this.stopAfterElapsedMinutes = stopAfterElapsedMinutes;
        this.disableElasticity = disableElasticity;
        this.elasticityMultiplier = elasticityMultiplier;
        this.disableLocationAuthorizationAlert = disableLocationAuthorizationAlert;
        this.locationAuthorizationRequest = locationAuthorizationRequest;
        this.geofenceProximityRadius = geofenceProximityRadius;
        this.geofenceInitialTriggerEntry = geofenceInitialTriggerEntry;
        this.geofenceModeHighAccuracy = geofenceModeHighAccuracy;
        this.allowIdenticalLocations = allowIdenticalLocations;
        this.enableTimestampMeta = enableTimestampMeta;
        // Stores a reference to the LocationFilterState that was passed in, so this state shares
        // that object with whoever built it.
        this.filter = filter;
    }

    /** The fused-provider priority; the safe form keeps 100 as high accuracy. */
    public int androidDesiredAccuracy() {
        // Delegates to AccuracyTranslator.toAndroidSafe each time it is called. desiredAccuracy is
        // final, so the stored value stays as it was configured.
        return AccuracyTranslator.toAndroidSafe(desiredAccuracy);
    }
}
