package com.dorbefen.locationmanager.kotlin

import android.content.Context

/** The device's motion sensors, as [BGGeo.sensors]. */
class Sensors(private val context: Context)
