package com.dorbefen.locationmanager

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.locationmanager.kotlin.BGGeo
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper for [duration] of Robolectric's clock. */
fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** A suspending call under way; [result] is null until it ends. */
class Pending<T> {
    // Written on whatever thread resumes the coroutine and polled from the test thread, so it must
    // be volatile.
    @Volatile var result: Result<T>? = null
    // Throws if read before the call ends, and rethrows the call's own failure.
    val value: T get() = result!!.getOrThrow()
}

/** Starts a suspending call, whose callbacks come on the main looper, and leaves it running. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> begin(block: suspend () -> T) = Pending<T>().also { pending ->
    GlobalScope.launch(Dispatchers.Unconfined) { pending.result = runCatching { block() } }
}

/** Runs the main looper (and lets background work run) until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    // The deadline uses the wall clock, not Robolectric's, so a condition that never holds fails
    // after 10 s instead of hanging.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // With zero duration, only tasks already due run; delayed work needs idle with a duration.
        idle()
        // The sleep gives background threads time to progress between polls.
        Thread.sleep(5)
    }
}

/** Runs a suspending call to its end. */
fun <T> await(block: suspend () -> T): T {
    val pending = begin(block)
    waitUntil { pending.result != null }
    // Rethrows if the call failed.
    return pending.value
}

/** BGGeo initialized for this test's app. */
fun bgGeo(): BGGeo {
    BGGeo.init(RuntimeEnvironment.getApplication())
    return BGGeo.instance
}

/** The app may track: location permissions granted, GPS on. */
fun allowLocation(context: Context = RuntimeEnvironment.getApplication()) {
    // Granting background location as well as fine location makes the status "always".
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

/** A GPS fix [north] meters north of 45,-73, then [seconds] of the clock. */
fun fix(north: Double, accuracy: Float = 5f, seconds: Long = 10, speed: Float? = null) {
    val context: Context = RuntimeEnvironment.getApplication()
    shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        // About 111,132 m per degree of latitude. For example, 300 m north gives 45.0027, and the
        // tests divide back with the same constant.
        latitude = 45.0 + north / 111_132.0
        longitude = -73.0
        this.accuracy = accuracy
        // Without a speed argument, the fix carries no speed at all.
        speed?.let { this.speed = it }
        // Both timestamps come from Robolectric's clocks, so age checks see the fix as new.
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    // Every fix advances the clock, 10 s by default, which the timing tests count on.
    idle(Duration.ofSeconds(seconds))
}
