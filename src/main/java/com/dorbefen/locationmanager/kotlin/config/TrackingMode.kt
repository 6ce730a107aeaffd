package com.dorbefen.locationmanager.kotlin.config

/**
 * Tracking modes for the plugin
 */
enum class TrackingMode(val value: Int) {
    /**
     * Geofence-only mode
     */
    GEOFENCE(0),

    /**
     * Location tracking mode
     */
    LOCATION(1);

    companion object {
        /**
         * Mode with the given value, or LOCATION when none matches
         */
        fun fromValue(value: Int): TrackingMode {
            // Unknown values never throw and fall back to LOCATION, so fromValue(7) returns
            // LOCATION, just as fromValue(1) does.
            return entries.find { it.value == value } ?: LOCATION
        }
    }
}
