package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.util.Util
import org.json.JSONObject

/**
 * Authorization event received from HTTP service.
 */
class AuthorizationEvent internal constructor(
    private val event: com.dorbefen.locationmanager.event.AuthorizationEvent
) {
    /**
     * Whether authorization was successful
     */
    val isSuccess: Boolean
        get() = event.isSuccessful

    /**
     * HTTP status code
     */
    val statusCode: Int
        get() = event.statusCode

    /**
     * Response data from the server
     */
    val response: Map<String, Any>?
        get() = event.response?.let { Util.toMap(it) }

    /**
     * Error message (if unsuccessful)
     */
    val error: String?
        get() = event.error

    /**
     * Convert to Map
     */
    fun toMap(): Map<String, Any> = event.toMap()

    /**
     * Convert to JSON
     */
    fun toJson(): JSONObject = event.toJson()
}
