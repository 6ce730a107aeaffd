package com.dorbefen.locationmanager

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper for [duration] of Robolectric's clock. */
fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** Runs a suspending call, whose callbacks come on the main looper, to its end. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T {
    var result: Result<T>? = null
    GlobalScope.launch(Dispatchers.Unconfined) { result = runCatching { block() } }
    val deadline = System.currentTimeMillis() + 10_000
    while (result == null) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        idle()
        Thread.sleep(5)
    }
    return result!!.getOrThrow()
}

/** The app may track: location permissions granted, GPS on. */
fun allowLocation(context: Context = RuntimeEnvironment.getApplication()) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

/** A GPS fix [north] meters north of 45,-73, then [seconds] of the clock. */
fun fix(north: Double, accuracy: Float = 5f, seconds: Long = 10, speed: Float? = null) {
    val context: Context = RuntimeEnvironment.getApplication()
    shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 45.0 + north / 111_132.0
        longitude = -73.0
        this.accuracy = accuracy
        speed?.let { this.speed = it }
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    idle(Duration.ofSeconds(seconds))
}
