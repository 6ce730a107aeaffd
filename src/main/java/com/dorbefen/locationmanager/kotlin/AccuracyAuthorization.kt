package com.dorbefen.locationmanager.kotlin

/**
 * Location accuracy authorization granted by the OS.
 *
 * @param value Numeric wire value.
 */
enum class AccuracyAuthorization(val value: Int) {
    FULL(0),
    REDUCED(1);

    companion object {
        /**
         * Any value other than 0 or 1 falls back to REDUCED, so an unknown wire value never grants
         * full accuracy.
         */
        fun fromValue(value: Int): AccuracyAuthorization =
            entries.firstOrNull { it.value == value } ?: REDUCED
    }
}
