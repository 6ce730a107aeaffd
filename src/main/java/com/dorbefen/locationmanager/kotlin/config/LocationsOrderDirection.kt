/*
 * Maps the saved order string back to a direction. Matching is exact, so "desc" or any unknown
 * string gives ASC.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class LocationsOrderDirection(val value: String) {
    ASC("ASC"),
    DESC("DESC");

    companion object {
        fun fromValue(value: String) = entries.firstOrNull { it.value == value } ?: ASC
    }
}
