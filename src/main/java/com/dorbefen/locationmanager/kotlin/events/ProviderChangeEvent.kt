/*
 * Gives Kotlin callers a view of a location-provider change. Each property reads through to the
 * wrapped event when accessed, and toMap and toJson hand back the event's own forms unchanged.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.LocationProviderChangeEvent
import com.dorbefen.locationmanager.kotlin.AccuracyAuthorization
import com.dorbefen.locationmanager.kotlin.PermissionStatus
import org.json.JSONObject

/**
 * Location-provider state: whether location is enabled, which providers are, and the app's
 * permission status and accuracy authorization.
 */
class ProviderChangeEvent internal constructor(private val event: LocationProviderChangeEvent) {
    val enabled: Boolean get() = event.enabled
    val gps: Boolean get() = event.gps
    val network: Boolean get() = event.network
    /**
     * The raw integer status and accuracy authorization are turned into their enums through
     * fromValue on every read, not once at construction.
     */
    val status: PermissionStatus get() = PermissionStatus.fromValue(event.status)
    val accuracyAuthorization: AccuracyAuthorization get() = AccuracyAuthorization.fromValue(event.accuracyAuthorization)

    fun toMap(): Map<String, Any?> = event.toMap()
    fun toJson(): JSONObject = event.toJson()
}
