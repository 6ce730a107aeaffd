/*
 * Robolectric tests of continuous tracking. They cover the stationary-to-moving-to-stationary
 * cycle, `stopTimeout` and `stopAfterElapsedMinutes`, location filtering, `changePace`, listener
 * removal, provider changes and significant-changes-only mode. `setUp` grants permission, lets
 * alarms fire as the clock advances, records `motionchange` and `location` events and awaits
 * `ready` with `reset = false`. `tearDown` stops tracking and nulls `SlcLocationProvider.INSTANCE`
 * so that static state does not carry into the next test.
 */
package com.dorbefen.locationmanager.adapter

import android.content.Context
import android.location.LocationManager
import com.dorbefen.locationmanager.allowLocation
import com.dorbefen.locationmanager.await
import com.dorbefen.locationmanager.bgGeo
import com.dorbefen.locationmanager.fix
import com.dorbefen.locationmanager.idle
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent
import com.dorbefen.locationmanager.location.SlcLocationProvider
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val bg = bgGeo()
    private val motionChanges = mutableListOf<LocationEvent>()
    private val locations = mutableListOf<LocationEvent>()

    @Before
    fun setUp() {
        ShadowAlarmManager.setAutoSchedule(true)
        allowLocation()
        bg.onMotionChange { motionChanges.add(it) }
        bg.onLocation { locations.add(it) }
        await { bg.ready(reset = false) {} }
    }

    @After
    fun tearDown() {
        await { bg.stop() }
        SlcLocationProvider.INSTANCE = null
    }

    private fun north(event: LocationEvent) = Math.round((event.location.latitude - 45.0) * 111_132.0).toDouble()

    /** start, a stationary motionchange at 0 m, then leaving the stationary geofence. */
    private fun startAndMove() {
        await { bg.start() }
        fix(0.0)
        // 300 m from the 0 m stationary fix is what the tests using this rely on to produce the
        // moving `motionchange`.
        fix(300.0)
    }

    @Test
    fun startTracksMotionChangesAndPersistedLocations() {
        val enabled = mutableListOf<Boolean>()
        bg.onEnabledChange { enabled.add(it.enabled) }
        startAndMove()
        fix(400.0)
        fix(500.0)
        // The 0 m and 300 m fixes show up only as motionchanges; `onLocation` receives the 400 m
        // and 500 m fixes.
        assertEquals(listOf(false, true), motionChanges.map { it.isMoving })
        assertEquals(listOf(400.0, 500.0), locations.map { north(it) })
        val state = bg.getState()
        assertTrue(state.enabled && state.isMoving)
        assertEquals(TrackingMode.LOCATION, state.trackingMode)
        // Four records, matching two motionchanges plus two locations.
        assertEquals(4, bg.store.getCount())
        // A range is accepted rather than an exact distance in meters.
        assertTrue("odometer ${state.odometer}", state.odometer in 150.0..250.0)
        await { bg.stop() }
        // After `stop`, the 600 m fix reaches no listener and the enabled sequence ends on false.
        fix(600.0)
        assertEquals(listOf(true, false), enabled)
        assertEquals(2, locations.size)
    }

    @Test
    fun noMovementForStopTimeoutMakesItStationary() {
        bg.config.geolocation.stopTimeout = 2
        startAndMove()
        fix(400.0, seconds = 60)
        fix(405.0, seconds = 30)
        assertEquals(2, motionChanges.size)
        // Counting from the 400 m fix, 60 + 30 + 31 = 121 s, just over two minutes. The 5 m step
        // to 405 m did not restart that count, since 30 + 31 = 61 s alone would not reach it.
        idle(Duration.ofSeconds(31))
        assertEquals(listOf(false, true, false), motionChanges.map { it.isMoving })
        assertFalse(bg.getState().isMoving)
    }

    @Test
    fun aWalkThenStandingStillGivesOneMotionChangeEachWay() {
        bg.config.geolocation.stopTimeout = 2
        await { bg.start() }
        fix(0.0)
        // Four 15 m steps at a walking 1.5 m/s after the 0 m fix.
        for (north in listOf(15.0, 30.0, 45.0, 60.0)) fix(north, speed = 1.5f)
        // Twelve still fixes 15 s apart span 180 s, enough to pass `stopTimeout`, and exactly one
        // stop results.
        repeat(12) { fix(60.0, speed = 0f, seconds = 15) }
        assertEquals(listOf(false, true, false), motionChanges.map { it.isMoving })
    }

    @Test
    fun stopAfterElapsedMinutesStopsTracking() {
        bg.config.geolocation.stopAfterElapsedMinutes = 1
        await { bg.start() }
        fix(0.0, seconds = 50)
        assertTrue(bg.getState().enabled)
        // 50 s after `start` tracking is still on; 11 s more makes 61 s, past the one-minute
        // limit.
        idle(Duration.ofSeconds(11))
        assertFalse(bg.getState().enabled)
    }

    @Test
    fun aRejectedFixFiresLocationFilter() {
        val reasons = mutableListOf<String>()
        bg.onLocationFilter { reasons.add(it.reason) }
        bg.config.geolocation.filter.setPolicy(LocationFilterPolicy.Conservative)
        bg.config.geolocation.filter.setMaxImpliedSpeed(20.0)
        startAndMove()
        // The fix with 500 m accuracy is rejected for `low-accuracy`. The next, counting from the
        // 300 m fix 20 s before, implies 1000 m / 20 s = 50 m/s, above the 20 m/s cap.
        fix(400.0, accuracy = 500f)
        fix(1300.0)
        assertEquals(listOf("low-accuracy", "implied-speed"), reasons)
        assertTrue(locations.isEmpty())
        bg.config.geolocation.filter.setMaxImpliedSpeed(100.0)
        // Counting from the 300 m fix 30 s before, 2000 m implies about 67 m/s, under the raised
        // 100 m/s cap, so it is delivered.
        fix(2300.0)
        assertEquals(listOf(2300.0), locations.map { north(it) })
    }

    @Test
    fun changePaceForcesTheTransition() {
        await { bg.start() }
        fix(0.0)
        // `changePace(true)` gives the moving transition only 1 m from the anchor, and
        // `changePace(false)` gives the stop without any `stopTimeout` wait.
        bg.changePace(true)
        fix(1.0)
        bg.changePace(false)
        fix(2.0)
        assertEquals(listOf(false, true, false), motionChanges.map { it.isMoving })
    }

    @Test
    fun aClosedSubscriptionGetsNoMoreEvents() {
        val kept = mutableListOf<LocationEvent>()
        val closed = mutableListOf<LocationEvent>()
        bg.onLocation { kept.add(it) }
        // `close()` on the returned subscription drops that listener before any event arrives.
        bg.onLocation { closed.add(it) }.close()
        startAndMove()
        fix(400.0)
        assertEquals(1, kept.size)
        assertTrue(closed.isEmpty())
        // `removeListeners` also drops `setUp`'s `onLocation`, so neither list grows at 500 m.
        bg.removeListeners()
        fix(500.0)
        assertEquals(1, kept.size)
        assertEquals(1, locations.size)
    }

    @Test
    fun providerChangesFireProviderChange() {
        val changes = mutableListOf<ProviderChangeEvent>()
        bg.onProviderChange { changes.add(it) }
        // Disabling GPS is expected to fire one providerchange, whose map equals a freshly read
        // authorization state.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        idle()
        assertEquals(listOf(false), changes.map { it.gps })
        assertEquals(changes[0].toMap(), bg.authorization.getState().toMap())
    }

    @Test
    fun significantChangesReachAMotionChangeThroughTheReceiver() {
        bg.config.geolocation.useSignificantChangesOnly = true
        await { bg.start() }
        fix(0.0)
        assertEquals(listOf(false), motionChanges.map { it.isMoving })
        // In this mode the moving transition comes after the 500 m and 520 m fixes, not earlier.
        fix(500.0)
        fix(520.0)
        assertEquals(listOf(false, true), motionChanges.map { it.isMoving })
        // Twenty-two still minutes at 520 m are enough for the stop, without fixing the exact
        // minute it comes.
        repeat(22) { fix(520.0, seconds = 60) }
        assertEquals(listOf(false, true, false), motionChanges.map { it.isMoving })
    }

    @Test
    fun aPoorFirstSignificantChangeFixIsCommittedWhenTheWaitForABetterOneEnds() {
        bg.config.geolocation.useSignificantChangesOnly = true
        await { bg.start() }
        // One fix with 300 m accuracy, then 40 s with nothing better: the stationary
        // `motionchange` still comes, and it uses that fix.
        fix(0.0, accuracy = 300f, seconds = 40)
        assertEquals(listOf(false to 300f), motionChanges.map { it.isMoving to it.location.accuracy })
    }
}
