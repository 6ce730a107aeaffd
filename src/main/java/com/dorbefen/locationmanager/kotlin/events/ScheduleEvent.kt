package com.dorbefen.locationmanager.kotlin.events

/** The schedule started or stopped tracking; [state] is the configuration and runtime state. */
class ScheduleEvent internal constructor(val state: Map<String, Any?>) {
    /**
     * A missing key or a non-Boolean value reads as false.
     */
    val enabled: Boolean get() = state["enabled"] as? Boolean ?: false
}
