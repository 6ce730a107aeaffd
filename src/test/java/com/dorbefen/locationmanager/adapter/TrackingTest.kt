package com.dorbefen.locationmanager.adapter

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.event.LocationEvent
import com.dorbefen.locationmanager.event.LocationFilterEvent
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent
import com.dorbefen.locationmanager.location.SlcLocationProvider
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
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = BackgroundGeolocation.getInstance(context)
    private val config = TSConfig.getInstance(context)
    private val platform = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val motionChanges = mutableListOf<LocationEvent>()
    private val locations = mutableListOf<LocationEvent>()
    private val done = object : TSCallback {
        override fun onSuccess() {}
        override fun onFailure(error: String?) {}
    }

    private fun collect(into: MutableList<LocationEvent>) = object : TSLocationCallback {
        override fun onLocation(event: LocationEvent) { into.add(event) }
        override fun onError(code: Int?) {}
    }

    @Before
    fun setUp() {
        ShadowAlarmManager.setAutoSchedule(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        adapter.onMotionChange(collect(motionChanges))
        adapter.onLocation(collect(locations))
        adapter.ready(done)
    }

    @After
    fun tearDown() {
        adapter.stop(done)
        SlcLocationProvider.INSTANCE = null
    }

    /** A fix [north] meters north of the start. */
    private fun fix(north: Double, accuracy: Float = 5f, seconds: Long = 10) {
        platform.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.0 + north / 111_132.0
            longitude = -73.0
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle(Duration.ofSeconds(seconds))
    }

    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** start, a stationary motionchange at 0 m, then leaving the stationary geofence. */
    private fun startAndMove() {
        adapter.start(done)
        idle()
        fix(0.0)
        fix(300.0)
    }

    @Test
    fun startTracksMotionChangesAndPersistedLocations() {
        val enabled = mutableListOf<Boolean>()
        adapter.onEnabledChange { enabled.add(it) }
        startAndMove()
        fix(400.0)
        fix(500.0)
        assertEquals(listOf(false, true), motionChanges.map { it.isMoving })
        assertEquals(listOf(400.0, 500.0), locations.map { Math.round((it.location.latitude - 45.0) * 111_132.0).toDouble() })
        assertTrue(config.enabled)
        assertEquals(4, adapter.count)
        assertTrue("odometer ${adapter.odometer}", adapter.odometer in 150.0..250.0)
        adapter.stop(done)
        idle()
        fix(600.0)
        assertEquals(listOf(true, false), enabled)
        assertEquals(2, locations.size)
    }

    @Test
    fun noMovementForStopTimeoutMakesItStationary() {
        config.edit().apply { geo().setStopTimeout(2) }.commit()
        startAndMove()
        fix(400.0, seconds = 60)
        fix(405.0, seconds = 30)
        assertEquals(2, motionChanges.size)
        idle(Duration.ofSeconds(31))
        assertEquals(listOf(false, true, false), motionChanges.map { it.isMoving })
        assertFalse(config.isMoving)
    }

    @Test
    fun aRejectedFixFiresLocationFilter() {
        val filtered = mutableListOf<LocationFilterEvent>()
        adapter.onLocationFilter { filtered.add(it) }
        startAndMove()
        fix(400.0, accuracy = 500f)
        assertEquals(listOf("low-accuracy"), filtered.map { it.reason })
        assertTrue(locations.isEmpty())
    }

    @Test
    fun changePaceForcesTheTransition() {
        adapter.start(done)
        idle()
        fix(0.0)
        adapter.changePace(true)
        fix(1.0)
        adapter.changePace(false)
        fix(2.0)
        assertEquals(listOf(false, true, false), motionChanges.map { it.isMoving })
    }

    @Test
    fun aClosedTokenGetsNoMoreEvents() {
        val kept = mutableListOf<LocationEvent>()
        val closed = mutableListOf<LocationEvent>()
        adapter.onLocation(collect(kept))
        adapter.onLocation(collect(closed)).close()
        startAndMove()
        fix(400.0)
        assertEquals(1, kept.size)
        assertTrue(closed.isEmpty())
        adapter.removeListeners()
        fix(500.0)
        assertEquals(1, kept.size)
        assertEquals(1, locations.size)
    }

    @Test
    fun providerChangesFireProviderChange() {
        val changes = mutableListOf<LocationProviderChangeEvent>()
        adapter.onLocationProviderChange { changes.add(it) }
        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        idle()
        assertEquals(listOf(false), changes.map { it.gps })
        assertEquals(changes[0], adapter.providerState)
    }

    @Test
    fun significantChangesReachAMotionChangeThroughTheReceiver() {
        config.edit().apply { geo().setUseSignificantChangesOnly(true) }.commit()
        adapter.start(done)
        idle()
        fix(0.0)
        assertEquals(listOf(false), motionChanges.map { it.isMoving })
        fix(500.0)
        fix(520.0)
        assertEquals(listOf(false, true), motionChanges.map { it.isMoving })
    }
}
