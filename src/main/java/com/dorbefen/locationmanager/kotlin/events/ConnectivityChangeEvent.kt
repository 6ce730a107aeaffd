package com.dorbefen.locationmanager.kotlin.events

/** The device gained or lost its network connection. */
class ConnectivityChangeEvent internal constructor(
    private val event: com.dorbefen.locationmanager.event.ConnectivityChangeEvent
) {
    /**
     * Read from the wrapped event on each access.
     */
    val connected: Boolean get() = event.hasConnection()
}
