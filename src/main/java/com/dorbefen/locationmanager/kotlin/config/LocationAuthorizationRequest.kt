/*
 * Lists the location authorization levels with their stored strings, and fromValue matches exactly
 * and falls back to ALWAYS, so "whenInUse" yields ALWAYS.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class LocationAuthorizationRequest(val value: String) {
    ALWAYS("Always"),
    WHEN_IN_USE("WhenInUse"),
    ANY("Any");

    companion object {
        fun fromValue(value: String): LocationAuthorizationRequest {
            return entries.firstOrNull { it.value == value } ?: ALWAYS
        }
    }
}
