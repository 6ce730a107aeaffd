/*
 * Maps a saved integer to a persistence mode. The entries are not in numeric order, and any
 * unknown value, such as 3, gives ALL.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class PersistMode(val value: Int) {
    ALL(2),
    LOCATION(1),
    NONE(0),
    GEOFENCE(-1);

    companion object {
        fun fromValue(value: Int) = entries.firstOrNull { it.value == value } ?: ALL
    }
}
