package com.dorbefen.locationmanager.kotlin.events

import org.json.JSONObject

/**
 * Event containing activity recognition data.
 */
class ActivityChangeEvent internal constructor(
    private val event: com.dorbefen.locationmanager.event.ActivityChangeEvent
) {
    /**
     * Activity type
     */
    val activity: String
        get() = event.activityName

    /**
     * Confidence level, 100 when not reported
     */
    val confidence: Int
        get() = (event.toMap()["confidence"] as? Number)?.toInt() ?: 100

    /**
     * Convert to Map
     */
    fun toMap(): Map<String, Any> = event.toMap()

    /**
     * Convert to JSON
     */
    fun toJson(): JSONObject = event.toJson()
}
