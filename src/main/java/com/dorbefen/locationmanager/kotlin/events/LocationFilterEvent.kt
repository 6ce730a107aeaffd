/*
 * Wraps a location filter event read-only, forwarding every property and the map and JSON
 * conversions to the wrapped event on each access.
 */
package com.dorbefen.locationmanager.kotlin.events

import org.json.JSONObject

/**
 * Location filter event.
 */
@Suppress("MemberVisibilityCanBePrivate")
class LocationFilterEvent internal constructor(
    private val event: com.dorbefen.locationmanager.event.LocationFilterEvent
) {
    /**
     * A new wrapper is built on each read, so its lazily cached fields are recomputed every time.
     */
    val location: LocationEvent get() = LocationEvent(event.locationEvent)
    val reason: String get() = event.reason
    val accuracy: Double get() = event.accuracy
    val trackingAccuracyThreshold: Double get() = event.trackingAccuracyThreshold

    fun toMap(): Map<String, Any?> = event.toMap()
    fun toJson(): JSONObject = event.toJson()
}
