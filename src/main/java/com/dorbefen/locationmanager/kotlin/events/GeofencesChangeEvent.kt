package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.kotlin.Geofence

/**
 * Event fired when geofences are activated/deactivated.
 */
class GeofencesChangeEvent internal constructor(
    private val event: com.dorbefen.locationmanager.event.GeofencesChangeEvent
) {
    /**
     * Geofences that were activated
     */
    val on: List<Geofence>
        get() = event.activatedGeofences.map { Geofence(it) }

    /**
     * Identifiers of geofences that were deactivated
     */
    val off: List<String>
        get() = event.deactivatedGeofences
}
