package com.dorbefen.locationmanager.kotlin.config

/**
 * Authorization strategy.
 *
 * Pair with [Config.authorization] to select how tracking requests
 * authenticate with your server.
 */
public enum class AuthorizationStrategy(public val value: String) {
    /** JWT bearer-token strategy. */
    JWT("JWT"),
    /** Shared Access Signature (SAS) strategy. */
    SAS("SAS");

    /**
     * Example: "sas" and "SAS" both give SAS, while an empty or unrecognized string gives JWT
     * rather than throwing.
     */
    public companion object {
        /** Case-insensitive lookup; unknown values fall back to [JWT]. */
        public fun fromValue(value: String): AuthorizationStrategy =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: JWT
    }
}
