/*
 * Runs the library end to end inside a JVM test. It registers a printing listener for each event
 * before anything starts, so the events that ready and start raise are printed too. Every suspend
 * call goes through await, which keeps draining the main looper until the call resumes. The route
 * replay moves the looper's clock forward by each row's gap in seconds before it injects the fix,
 * so timers and alarms fire in route time. Automatic sync is switched off, so the records gather
 * in the store until the explicit sync near the end.
 */
package com.dorbefen.locationmanager.example

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.config.LogLevel
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File
import java.time.Duration

/**
 * Boots ExampleApp on Robolectric (the Android host here), configures the library to sync to the
 * url given as -Dexample.url, starts tracking, drives a route file (latitude, longitude, accuracy,
 * speed, seconds since the start) through the platform LocationManager, and prints each event as
 * one JSON line, then the stored count and the sync's result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    /**
     * Wraps each event as {"event": name, "data": payload}; JSONObject's toString has no line
     * breaks, so each event prints as a single line.
     */
    private fun print(event: String, json: JSONObject) = println(JSONObject().put("event", event).put("data", json))

    /**
     * Bridges a suspend call into this blocking test: Unconfined starts the block on this thread
     * and runs it up to its first suspension point.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private fun <T> await(block: suspend () -> T): T {
        // Stays null until the block ends; runCatching makes a thrown exception a finished result
        // too, so the loop ends and getOrThrow rethrows it into the test.
        var result: Result<T>? = null
        GlobalScope.launch(Dispatchers.Unconfined) { result = runCatching { block() } }
        // The library answers on the main thread, so the looper must be idled here, or the
        // coroutine waiting on that answer would never resume; the short sleep stops the loop from
        // spinning while work on other threads completes.
        while (result == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!.getOrThrow()
    }

    @Test
    fun run() {
        // Without the property, error throws IllegalStateException and the test fails before any
        // setup.
        val url = System.getProperty("example.url") ?: error("-Dexample.url=http://127.0.0.1:9000/api/locations is needed")
        // The default path is relative to the working directory the test runs in.
        val route = File(System.getProperty("example.route", "example/route.csv"))
        val context: Context = RuntimeEnvironment.getApplication()
        // Grants foreground and background location before tracking starts, as a user would on a
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The shadow LocationManager lets the test push fixes through the platform service; GPS is
        // enabled so the provider reads as on.
        val platform = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With auto-schedule, alarms set through AlarmManager fire once the looper's clock passes
        // their time, so scheduled work runs during idleFor.
        ShadowAlarmManager.setAutoSchedule(true)

        val bg = BGGeo.instance
        bg.onLocation { print("location", it.toJson()) }
        bg.onMotionChange { print("motionchange", it.toJson()) }
        bg.onLocationFilter { print("locationfilter", it.toJson()) }
        bg.onProviderChange { print("providerchange", it.toJson()) }
        bg.onEnabledChange { print("enabledchange", JSONObject().put("enabled", it.enabled)) }
        bg.onActivityChange { print("activitychange", it.toJson()) }
        bg.onHeartbeat { print("heartbeat", it.toJson()) }
        bg.onGeofence { print("geofence", it.toJson()) }
        bg.onGeofencesChange { print("geofenceschange", JSONObject().put("on", it.on.map { g -> g.identifier }).put("off", it.off)) }
        bg.onHttp { print("http", it.toJson()) }
        bg.onSchedule { print("schedule", JSONObject(it.state)) }
        bg.onPowerSaveChange { print("powersavechange", JSONObject().put("isPowerSaveMode", it.isPowerSaveMode)) }
        bg.onConnectivityChange { print("connectivitychange", JSONObject().put("connected", it.connected)) }
        bg.onNotificationAction { print("notificationaction", JSONObject().put("action", it)) }
        bg.onAuthorization { print("authorization", it.toJson()) }

        // ready is awaited, so the sync url and the geolocation settings are in place before start
        // runs.
        await {
            bg.ready {
                http.url = url
                geolocation.distanceFilter = 10f
                geolocation.stopTimeout = 1L
            }
        }
        // These settings change after ready: only warnings are logged, and records stay in the
        // store until the explicit sync below.
        bg.logger.logLevel = LogLevel.WARNING
        bg.config.http.autoSync = false
        bg.config.http.batchSync = true
        await { bg.start() }

        // Holds the previous row's seconds; rows at 0, 5 and 20 advance the clock by 0, 5 and 15
        // seconds, so rows must come in ascending order of seconds.
        var clock = 0L
        // drop(1) skips the header row; a row with fewer than five fields makes the destructuring
        // below throw IndexOutOfBoundsException.
        for (line in route.readLines().drop(1).filter { it.isNotBlank() }) {
            val (lat, lng, accuracy, speed, seconds) = line.split(",").map { it.trim() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds.toLong() - clock))
            clock = seconds.toLong()
            platform.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat.toDouble()
                longitude = lng.toDouble()
                this.accuracy = accuracy.toFloat()
                this.speed = speed.toFloat()
                // Both times are read after idleFor has moved the clock, so each fix is stamped at
                // its row's point in the route.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Delivers the fix, along with anything it posted to the main thread, before the next
            // row moves the clock.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Two more minutes of looper time let work that is delayed after the last fix run before
        // the store is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        println(JSONObject().put("stored", bg.store.getCount()))
        // Awaits the sync; the second count shows what is left in the store after the records that
        // were sent.
        val synced = await { bg.store.sync() }
        println(JSONObject().put("sync", "success").put("records", synced.size).put("stored", bg.store.getCount()))
        // Stops tracking, so the geofences, the location sources, the heartbeat alarm and the
        // service are all shut down.
        await { bg.stop() }
    }
}
