package com.dorbefen.locationmanager.kotlin.config

/**
 * Desired location-fix accuracy.
 *
 * Bind to [GeolocationConfig.desiredAccuracy].
 */
public enum class DesiredAccuracy(public val value: Int) {
    /**
     * Stored as raw Int codes; fromValue maps a code back to its entry by exact equality.
     */
    HIGH(100),
    /** Fallback of [fromValue] for unknown values. */
    MEDIUM(102),
    LOW(104),
    LOWEST(105);

    public companion object {
        /**
         * An unlisted code such as 0 or 103 reads as MEDIUM instead of throwing.
         */
        public fun fromValue(value: Int): DesiredAccuracy =
            entries.firstOrNull { it.value == value } ?: MEDIUM
    }
}
