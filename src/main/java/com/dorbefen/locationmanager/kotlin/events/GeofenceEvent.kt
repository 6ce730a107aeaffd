package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.util.Util
import org.json.JSONObject

/**
 * Event containing geofence transition data.
 */
class GeofenceEvent internal constructor(
    private val event: com.dorbefen.locationmanager.event.GeofenceEvent
) {
    /**
     * Geofence identifier
     */
    val identifier: String
        get() = event.geofence.identifier

    /**
     * Transition action
     */
    val action: String
        get() = event.action

    /**
     * Location when geofence transition occurred
     */
    val location: LocationEvent
        get() = LocationEvent(event.locationEvent)

    /**
     * Geofence latitude
     */
    val latitude: Double
        get() = event.geofence.latitude

    /**
     * Geofence longitude
     */
    val longitude: Double
        get() = event.geofence.longitude

    /**
     * Geofence radius
     */
    val radius: Float
        get() = event.geofence.radius

    /**
     * Extra metadata attached to geofence
     */
    val extras: Map<String, Any>?
        get() = event.geofence.extras?.let { Util.toMap(it) }

    /**
     * Convert to Map
     */
    fun toMap(): Map<String, Any?> = event.toMap()

    /**
     * Convert to JSON
     */
    fun toJson(): JSONObject = event.toJson()
}
