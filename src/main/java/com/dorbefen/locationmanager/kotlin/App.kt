package com.dorbefen.locationmanager.kotlin

import android.content.Context

/** The host app, as [BGGeo.app]. */
class App(private val context: Context)
