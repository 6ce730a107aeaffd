package com.dorbefen.locationmanager.example

import android.app.Application
import com.dorbefen.locationmanager.kotlin.BGGeo

/** The example's app: it initializes the library, as an app's Application.onCreate() does. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before the example reads BGGeo.instance.
        BGGeo.init(this)
    }
}
