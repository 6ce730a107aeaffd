/*
 * Exposes the geolocation section of the shared TSConfig as typed Kotlin properties bound to an
 * Android Context. Each getter reads the current value from TSConfig.getInstance(context).geo() at
 * the moment of access, so nothing is cached here and a change made elsewhere shows up on the next
 * read. Each setter goes through edit, which opens an Editor, applies one geo() setter and commits
 * straight away, so assigning three properties produces three separate commits. Enum-typed
 * properties convert to and from their stored value form at this boundary.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.GeoState

class GeolocationConfig internal constructor(private val context: Context) {
    /**
     * Resolved on every access rather than stored, so this object keeps only the Context and uses
     * whatever instance TSConfig.getInstance returns at that moment.
     */
    private val tsConfig: TSConfig get() = TSConfig.getInstance(context)
    private val state: GeoState get() = tsConfig.geo()
    /**
     * Runs block against a fresh Editor and commits it, so the block is the only change in that
     * commit.
     */
    private fun edit(block: Editor.() -> Unit) {
        // The !! turns a null editor into a NullPointerException thrown from the setter, before
        // any change is applied.
        val editor = tsConfig.edit()!!
        editor.block()
        editor.commit()
    }

    /** Location filter config */
    val filter: LocationFilterConfig = LocationFilterConfig(context)

    /** Desired location accuracy */
    var desiredAccuracy: DesiredAccuracy
        get() = DesiredAccuracy.fromValue(state.desiredAccuracy)
        set(value) = edit { geo().setDesiredAccuracy(value.value) }

    /** Distance filter */
    var distanceFilter: Float
        get() = state.distanceFilter
        set(value) = edit { geo().setDistanceFilter(value) }

    /** Location timeout */
    var locationTimeout: Int
        get() = state.locationTimeout
        set(value) = edit { geo().setLocationTimeout(value) }

    /** Location update interval */
    var locationUpdateInterval: Long
        get() = state.locationUpdateInterval
        set(value) = edit { geo().setLocationUpdateInterval(value) }

    /** Fastest location update interval */
    var fastestLocationUpdateInterval: Long
        get() = state.fastestLocationUpdateInterval
        set(value) = edit { geo().setFastestLocationUpdateInterval(value) }

    /** Defer location time */
    var deferTime: Long
        get() = state.deferTime
        set(value) = edit { geo().setDeferTime(value) }

    /** Only use significant location changes */
    var useSignificantChangesOnly: Boolean
        get() = state.useSignificantChangesOnly
        set(value) = edit { geo().setUseSignificantChangesOnly(value) }

    /** Stop timeout */
    var stopTimeout: Long
        get() = state.stopTimeout
        set(value) = edit { geo().setStopTimeout(value) }

    /** Stationary region radius */
    var stationaryRadius: Int
        get() = state.stationaryRadius
        set(value) {
            // Like every other setter in this class, this commits on its own, so there is no
            // shared transaction across properties here.
            edit {
                geo().setStationaryRadius(value)
            }
        }

    /** Stop tracking after this many minutes */
    var stopAfterElapsedMinutes: Long
        get() = state.stopAfterElapsedMinutes
        set(value) {
            edit { geo().setStopAfterElapsedMinutes(value) }
        }

    /** Disable elasticity */
    var disableElasticity: Boolean
        get() = state.disableElasticity
        set(value) {
            edit { geo().setDisableElasticity(value) }
        }

    /** Elasticity multiplier */
    var elasticityMultiplier: Float
        get() = state.elasticityMultiplier
        set(value) {
            edit { geo().setElasticityMultiplier(value) }
        }

    /** Disable location authorization alert */
    var disableLocationAuthorizationAlert: Boolean
        get() = state.disableLocationAuthorizationAlert
        set(value) {
            edit { geo().setDisableLocationAuthorizationAlert(value) }
        }

    /** Location authorization request */
    var locationAuthorizationRequest: LocationAuthorizationRequest
        get() = LocationAuthorizationRequest.fromValue(state.locationAuthorizationRequest)
        set(value) {
            // Stores the enum's string value, and reading it back goes through fromValue, which
            // matches case-sensitively and maps any unrecognised string to ALWAYS, so a stored
            // "whenInUse" reads back as ALWAYS.
            edit { geo().setLocationAuthorizationRequest(value.value) }
        }

    /** Proximity radius */
    var geofenceProximityRadius: Long
        get() = state.geofenceProximityRadius
        set(value) {
            edit { geo().setGeofenceProximityRadius(value) }
        }

    /** Geofence initial trigger entry */
    var geofenceInitialTriggerEntry: Boolean
        get() = state.geofenceInitialTriggerEntry
        set(value) {
            edit { geo().setGeofenceInitialTriggerEntry(value) }
        }

    /** Geofence mode high accuracy */
    var geofenceModeHighAccuracy: Boolean
        get() = state.geofenceModeHighAccuracy
        set(value) {
            edit { geo().setGeofenceModeHighAccuracy(value) }
        }

    /** Allow identical locations */
    var allowIdenticalLocations: Boolean
        get() = state.allowIdenticalLocations
        set(value) {
            edit { geo().setAllowIdenticalLocations(value) }
        }

    /** Enable timestamp meta */
    var enableTimestampMeta: Boolean
        get() = state.enableTimestampMeta
        set(value) {
            edit { geo().setEnableTimestampMeta(value) }
        }
}
