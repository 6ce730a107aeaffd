/*
 * Maps an integer priority from -2 to 2 to a name. Any other value gives LOW rather than DEFAULT,
 * so 3 reads as LOW.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class NotificationPriority(val value: Int) {
    MIN(-2),
    LOW(-1),
    DEFAULT(0),
    HIGH(1),
    MAX(2);

    companion object {
        fun fromValue(value: Int) = entries.firstOrNull { it.value == value } ?: LOW
    }
}
