package com.dorbefen.locationmanager.kotlin.events

/** Tracking was enabled (start) or disabled (stop). */
class EnabledChangeEvent internal constructor(val enabled: Boolean)
