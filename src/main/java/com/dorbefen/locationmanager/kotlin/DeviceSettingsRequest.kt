package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.device.DeviceSettings

/** A settings screen of this device; [seen] when the user was shown it before, at [lastSeenAt] (epoch ms). */
class DeviceSettingsRequest internal constructor(request: DeviceSettings.Request) {
    val action: String = request.action
    val manufacturer: String = request.manufacturer
    val model: String = request.model
    val version: String = request.version
    /**
     * Copied once at construction; later views of the screen don't change this object.
     */
    val seen: Boolean = request.seen
    val lastSeenAt: Long = request.lastSeenAt
}
