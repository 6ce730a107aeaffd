/*
 * Offers the same geolocation settings as write-only Kotlin properties that stage changes on an
 * Editor supplied at construction. Each setter forwards to editor.geo() and returns without
 * committing, so a series of assignments builds up in that one Editor and takes effect together
 * only when its holder commits it. Every getter throws UnsupportedOperationException, so any read
 * fails, including the read hidden inside a compound assignment such as +=. GeolocationConfig is
 * the class in this package that reads these values back.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

class GeolocationConfigEditor internal constructor(private val editor: Editor) {
    /**
     * Shares the same Editor, so filter changes land in the same pending edit as the geo() changes
     * below.
     */
    val filter = LocationFilterConfigEditor(editor)

    /**
     * A Kotlin var must have a getter, and this one throws on any read, so code such as comparing
     * editor.desiredAccuracy to a value compiles but fails at run time.
     */
    var desiredAccuracy: DesiredAccuracy
        get() = throw UnsupportedOperationException()
        set(value) {
            // Passes the enum's value form, the same form GeolocationConfig passes to
            // setDesiredAccuracy.
            editor.geo().setDesiredAccuracy(value.value)
        }

    var distanceFilter: Float
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setDistanceFilter(value)
        }

    var locationTimeout: Int
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setLocationTimeout(value)
        }

    var locationUpdateInterval: Long
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setLocationUpdateInterval(value)
        }

    var fastestLocationUpdateInterval: Long
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setFastestLocationUpdateInterval(value)
        }

    var deferTime: Long
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setDeferTime(value)
        }

    var useSignificantChangesOnly: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setUseSignificantChangesOnly(value)
        }

    var stopTimeout: Long
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setStopTimeout(value)
        }

    var stationaryRadius: Int
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setStationaryRadius(value)
        }

    var stopAfterElapsedMinutes: Long
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setStopAfterElapsedMinutes(value)
        }

    var disableElasticity: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setDisableElasticity(value)
        }

    var elasticityMultiplier: Float
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setElasticityMultiplier(value)
        }

    var disableLocationAuthorizationAlert: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setDisableLocationAuthorizationAlert(value)
        }

    var locationAuthorizationRequest: LocationAuthorizationRequest
        get() = throw UnsupportedOperationException()
        set(value) {
            // Writes the string form, for example "WhenInUse" for WHEN_IN_USE, which
            // LocationAuthorizationRequest.fromValue maps back when the value is read.
            editor.geo().setLocationAuthorizationRequest(value.value)
        }

    var geofenceProximityRadius: Long
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setGeofenceProximityRadius(value)
        }

    var geofenceInitialTriggerEntry: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setGeofenceInitialTriggerEntry(value)
        }

    var geofenceModeHighAccuracy: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setGeofenceModeHighAccuracy(value)
        }

    var allowIdenticalLocations: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.geo().setAllowIdenticalLocations(value)
        }

    var enableTimestampMeta: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            // As with every setter in this class, no commit follows the call.
            editor.geo().setEnableTimestampMeta(value)
        }
}
