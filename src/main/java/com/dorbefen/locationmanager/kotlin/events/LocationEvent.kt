package com.dorbefen.locationmanager.kotlin.events

import android.location.Location
import android.os.Build
import com.dorbefen.locationmanager.util.Util
import org.json.JSONException
import org.json.JSONObject

/**
 * Location event.
 */
@Suppress("MemberVisibilityCanBePrivate")
class LocationEvent(
    private val event: com.dorbefen.locationmanager.event.LocationEvent
) {

    /**
     * The event's ISO 8601 timestamp.
     */
    val timestamp: String get() = event.timestamp

    /**
     * The event's ISO 8601 recordedAt
     */
    val recordedAt: String get() = event.recordedAt

    val location: Location get() = event.location

    /**
     * The event name (start, motionchange, geofence, etc.).
     */
    val event_: String? get() = event.event

    /**
     * Whether the device is in motion.
     */
    val isMoving: Boolean get() = event.isMoving

    /**
     * The odometer reading at the time of the event.
     */
    val odometer: Double get() = event.odometer

    /**
     * The odometer error estimate.
     */
    val odometerError: Double get() = event.odometerError

    /**
     * Lazy values read the map once per wrapper and keep the first result.
     */
    val uuid: String? by lazy { event.toMap()["uuid"] as? String }
    val age: Double? by lazy { (event.toMap()["age"] as? Number)?.toDouble() }

    /**
     * Indicates if the event is a sample.
     */
    val isSample: Boolean get() = event.toMap()["sample"] as? Boolean ?: false

    /**
     * isSample and isMock rebuild the map on every read and default to false when the key is
     * absent or not a Boolean.
     */
    val isMock: Boolean get() = event.toMap()["mock"] as? Boolean ?: false

    /**
     * Geofence-specific parameters emitted on a geofence event.
     */
    val geofence: GeofenceTrigger? by lazy {
        // A missing or non-map "geofence" entry yields null, so only geofence events carry a
        // trigger.
        val g = event.toMap()["geofence"] as? Map<String, Any?> ?: return@lazy null
        GeofenceTrigger(
            g["identifier"] as? String?,
            g["action"] as? String?,
            g["timestamp"] as? String?,
            g["extras"] as? Map<String, Any>?,
        )
    }

    /**
     * Location-specific parameters emitted on a location update.
     */
    val coords: Coords? by lazy {
        // A null location makes coords null rather than throwing, so callers must handle a missing
        // position.
        val loc = event.location ?: return@lazy null
        // Accuracy fields for speed, altitude and heading hold -1 when the API level is below O or
        // the reading is absent; the others hold null when absent.
        Coords(
            loc.latitude,
            loc.longitude,
            if (loc.hasAccuracy()) loc.accuracy else null,
            if (loc.hasSpeed()) loc.speed else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasSpeedAccuracy()) loc.speedAccuracyMetersPerSecond else -1f,
            if (loc.hasAltitude()) loc.altitude else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasVerticalAccuracy()) loc.verticalAccuracyMeters else -1f,
            if (loc.hasBearing()) loc.bearing else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasBearingAccuracy()) loc.bearingAccuracyDegrees else -1f,
        )
    }

    /**
     * Battery-specific parameters
     */
    val battery: Battery? by lazy {
        // Level is widened from any Number, so an integer level such as 1 becomes 1.0f.
        val batteryMap = event.toMap()["battery"] as? Map<String, Any?> ?: return@lazy null
        Battery(
            (batteryMap["level"] as? Number)?.toFloat(),
            batteryMap["is_charging"] as? Boolean?,
        )
    }

    /**
     * Current Activity information.
     */
    val activity: Activity? by lazy {
        // Confidence is truncated to Int, so 75.9 becomes 75.
        val activityMap = event.toMap()["activity"] as? Map<String, Any?> ?: return@lazy null
        Activity(
            activityMap["type"] as? String,
            (activityMap["confidence"] as? Number)?.toInt(),
        )
    }
    /**
     * An arbitrary metadata object attached to the location.
     *
     * * Arbitrary
     * * Optional
     */
    @get:Throws(JSONException::class)
    val extras: Extras? get() = event.extras?.let { Util.toMap(it) }

    /**
     * This map is the source of uuid, age, geofence, battery and activity.
     */
    fun toMap(): Map<String, Any?> = event.toMap()

    /**
     * Can throw JSONException, as can reading extras.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = event.toJson()

    data class GeofenceTrigger(
        val identifier: String?,
        val action: String?,
        val timestamp: String?,
        val extras: Extras?,
    )

    /**
     * Location-specific parameters emitted on a location update.
     */
    data class Coords(
        val latitude: Double,
        val longitude: Double,
        val accuracy: Float?,
        val speed: Float?,
        val speedAccuracy: Float?,
        val altitude: Double?,
        val altitudeAccuracy: Float?,
        val heading: Float?,
        val headingAccuracy: Float?,
    )

    /**
     * Battery-specific parameters
     */
    data class Battery(
        val level: Float?,
        val isCharging: Boolean?,
    )

    /**
     * Current Activity
     */
    data class Activity(
        val type: String?,
        val confidence: Int?,
    )
}
