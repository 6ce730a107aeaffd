/*
 * Wraps the library's power-save change for Kotlin callers; the flag is read from the wrapped
 * event on each access.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent

/** The device's power-save mode changed. */
class PowerSaveChangeEvent internal constructor(private val event: PowerSaveModeChangeEvent) {
    val isPowerSaveMode: Boolean get() = event.isPowerSaveMode
}
