package com.dorbefen.locationmanager.kotlin.events

/** Arbitrary metadata attached to a location or geofence. */
typealias Extras = Map<String, Any>
