/*
 * Maps a saved integer log level to its name. Any value outside 0 to 5, such as 7 or -1, gives
 * OFF.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class LogLevel(val value: Int) {
    OFF(0),
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4),
    VERBOSE(5);

    companion object {
        fun fromValue(value: Int) = entries.firstOrNull { it.value == value } ?: OFF
    }
}
