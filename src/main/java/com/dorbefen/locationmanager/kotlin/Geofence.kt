/*
 * Wraps a TSGeofence so Kotlin callers can read its fields as properties and create one through a
 * chained Builder. Builder setters feed one shared TSGeofence.Builder, and build passes the result
 * to the internal constructor. Getters read from the wrapped object on every access and convert
 * JSON extras to a map, the raw entry state to EntryState, and the timestamp to a Date.
 */
package com.dorbefen.locationmanager.kotlin

import android.location.Location
import com.dorbefen.locationmanager.geofence.TSGeofence
import com.dorbefen.locationmanager.util.Util
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Wrapper around [TSGeofence]. Construct via [Geofence.Builder].
 */
class Geofence internal constructor(internal val tsGeofence: TSGeofence) {

    /**
     * Each setter forwards its value into the single TSGeofence.Builder below and returns this
     * Builder so calls can be chained. Values accumulate there until build is called.
     */
    class Builder {
        private val builder = TSGeofence.Builder()

        fun setIdentifier(value: String): Builder = apply { builder.setIdentifier(value) }

        fun setLatitude(value: Double): Builder = apply { builder.setLatitude(value) }

        fun setLongitude(value: Double): Builder = apply { builder.setLongitude(value) }

        fun setRadius(value: Float): Builder = apply { builder.setRadius(value) }

        fun setNotifyOnEntry(value: Boolean): Builder = apply { builder.setNotifyOnEntry(value) }

        fun setNotifyOnExit(value: Boolean): Builder = apply { builder.setNotifyOnExit(value) }

        fun setNotifyOnDwell(value: Boolean): Builder = apply { builder.setNotifyOnDwell(value) }

        fun setLoiteringDelay(value: Int): Builder = apply { builder.setLoiteringDelay(value) }

        /**
         * The map is copied into a JSONObject because the wrapped builder takes extras as JSON.
         * The extras getter turns it back into a map.
         */
        fun setExtras(value: Map<String, Any>): Builder = apply { builder.setExtras(JSONObject(value)) }

        fun setVertices(value: List<List<Double>>): Builder = apply { builder.setVertices(value) }

        /**
         * A TSGeofence.Exception thrown by the wrapped builder reaches the caller unchanged, and
         * no Geofence is created.
         */
        @Throws(TSGeofence.Exception::class)
        fun build(): Geofence = Geofence(builder.build())
    }

    enum class EntryState {
        OUTSIDE,
        INSIDE,
        PENDING_EXIT
    }

    val identifier: String
        get() = tsGeofence.identifier

    val latitude: Double
        get() = tsGeofence.latitude

    val longitude: Double
        get() = tsGeofence.longitude

    val radius: Float
        get() = tsGeofence.radius

    val notifyOnEntry: Boolean
        get() = tsGeofence.notifyOnEntry

    val notifyOnExit: Boolean
        get() = tsGeofence.notifyOnExit

    val notifyOnDwell: Boolean
        get() = tsGeofence.notifyOnDwell

    val loiteringDelay: Int
        get() = tsGeofence.loiteringDelay

    /**
     * Null when the wrapped geofence has no extras. Otherwise the JSON is converted on each read,
     * so this getter can throw a JSONException.
     */
    val extras: Map<String, Any>?
        @Throws(JSONException::class)
        get() = tsGeofence.extras?.let { Util.toMap(it) }

    val vertices: List<List<Double>>
        get() = tsGeofence.vertices

    val isPolygon: Boolean
        get() = tsGeofence.isPolygon

    val center: Location
        get() = tsGeofence.center

    /**
     * Compares the wrapped geofence's raw entry state with the SDK enum values. Any value that
     * matches neither INSIDE nor PENDING_EXIT maps to OUTSIDE.
     */
    val entryState: EntryState
        get() =
            when (tsGeofence.entryState) {
                TSGeofence.EntryState.INSIDE.value() -> EntryState.INSIDE
                TSGeofence.EntryState.PENDING_EXIT.value() -> EntryState.PENDING_EXIT
                else -> EntryState.OUTSIDE
            }

    /** Seconds since epoch when [entryState] last changed; null when unset. */
    val stateUpdatedAt: Date?
        get() = tsGeofence.stateUpdatedAt.takeIf { it > 0 }?.let { (it * 1000.0).toLong().let { ms -> Date(ms) } }

    val hits: Int
        get() = tsGeofence.hits

    fun toMap(): Map<String, Any> = tsGeofence.toMap()

    fun toJson(): JSONObject = tsGeofence.toJson()
}
