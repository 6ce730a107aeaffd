package com.dorbefen.locationmanager.kotlin

/**
 * Location permission status.
 */
enum class PermissionStatus(val value: Int) {
    DENIED(2),
    ALWAYS(3),
    WHEN_IN_USE(4);

    /**
     * Only 2, 3 and 4 map to named statuses; any other value, such as 0, returns DENIED.
     */
    companion object {
        // Unknown values fall back to DENIED.
        fun fromValue(value: Int): PermissionStatus =
            PermissionStatus.values().firstOrNull { it.value == value } ?: DENIED
    }
}
