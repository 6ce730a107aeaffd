package com.dorbefen.locationmanager.kotlin.events

import org.json.JSONObject

/**
 * Event containing heartbeat data.
 */
class HeartbeatEvent internal constructor(
    private val event: com.dorbefen.locationmanager.event.HeartbeatEvent
) {
    /**
     * Location at time of heartbeat (lazily created)
     */
    val location: LocationEvent? by lazy {
        // Null when the heartbeat carries no location.
        event.location?.let {
            try {
                LocationEvent(
                    com.dorbefen.locationmanager.event.LocationEvent.buildWithTSLocation(it)
                )
            } catch (e: Exception) {
                // A failed build also yields null instead of throwing, and lazy caches that null,
                // so the build is tried only once.
                null
            }
        }
    }

    /**
     * Convert to Map
     */
    fun toMap(): Map<String, Any> = event.toMap()

    /**
     * Convert to JSON
     */
    fun toJson(): JSONObject = event.toJson()
}
