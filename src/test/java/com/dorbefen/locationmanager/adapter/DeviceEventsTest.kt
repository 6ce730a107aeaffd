package com.dorbefen.locationmanager.adapter

import android.content.ComponentName
import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.event.ActivityChangeEvent
import com.dorbefen.locationmanager.event.HeartbeatEvent
import com.dorbefen.locationmanager.event.LocationEvent
import com.dorbefen.locationmanager.event.ScheduleEvent
import com.dorbefen.locationmanager.location.SlcLocationReceiver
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystem
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dorbefen.locationmanager"])
class DeviceEventsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = BackgroundGeolocation.getInstance(context)
    private val config = TSConfig.getInstance(context)
    private val platform = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val motionChanges = mutableListOf<LocationEvent>()
    private val done = object : TSCallback {
        override fun onSuccess() {}
        override fun onFailure(error: String?) {}
    }

    @Before
    fun setUp() {
        ShadowAlarmManager.setAutoSchedule(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        adapter.onMotionChange(object : TSLocationCallback {
            override fun onLocation(event: LocationEvent) { motionChanges.add(event) }
            override fun onError(code: Int?) {}
        })
    }

    @After
    fun tearDown() = adapter.stop(done)

    private fun fix(north: Double, speed: Float? = null) {
        platform.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.0 + north / 111_132.0
            longitude = -73.0
            accuracy = 5f
            speed?.let { this.speed = it }
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle(Duration.ofSeconds(10))
    }

    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun aTriggerActivityFiresActivityChangeAndStartsMotion() {
        val activities = mutableListOf<ActivityChangeEvent>()
        adapter.onActivityChange { activities.add(it) }
        adapter.ready(done)
        adapter.start(done)
        idle()
        fix(0.0)
        fix(5.0, speed = 12f)
        assertEquals(listOf("in_vehicle"), activities.map { it.activityName })
        fix(10.0, speed = 12f)
        assertEquals(listOf(false, true), motionChanges.map { it.isMoving })
    }

    @Test
    fun heartbeatFiresAfterItsInterval() {
        val beats = mutableListOf<HeartbeatEvent>()
        adapter.onHeartbeat { beats.add(it) }
        config.edit().apply { app().setHeartbeatInterval(60) }.commit()
        adapter.ready(done)
        adapter.start(done)
        idle()
        fix(0.0)
        assertTrue(beats.isEmpty())
        idle(Duration.ofSeconds(51))
        assertEquals(1, beats.size)
        assertEquals(45.0, beats[0].location.location.latitude, 0.0)
    }

    @Test
    fun aScheduleWindowStartsAndStopsTracking() {
        val minute = 60_000L
        val now = ShadowSystem.currentTimeMillis()
        val start = (now / minute + 2) * minute
        val format = SimpleDateFormat("HH:mm", Locale.US)
        config.edit().apply { app().setSchedule(listOf("1-7 ${format.format(Date(start))}-${format.format(Date(start + 2 * minute))}")) }.commit()
        val states = mutableListOf<Boolean>()
        adapter.onSchedule { states.add(it.state["enabled"] as Boolean) }
        assertTrue(adapter.startSchedule())
        idle()
        assertFalse(config.enabled)
        idle(Duration.ofMillis(start - now + 1000))
        assertTrue(config.enabled)
        idle(Duration.ofMinutes(2))
        assertFalse(config.enabled)
        assertEquals(listOf(true, false), states)
        assertTrue(config.schedulerEnabled)
    }

    @Test
    fun aPowerSaveBroadcastReachesOnPowerSaveChange() {
        val modes = mutableListOf<Boolean>()
        adapter.onPowerSaveChange { modes.add(it) }
        adapter.ready(done)
        shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsPowerSaveMode(true)
        context.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        idle()
        assertEquals(listOf(true), modes)
        assertTrue(adapter.isPowerSaveMode)
    }

    @Test
    fun bootRestartsTrackingWhenStartOnBoot() {
        config.edit().apply { app().setStartOnBoot(true) }.commit()
        config.setEnabled(true)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(context, SlcLocationReceiver::class.java)))
        idle()
        fix(0.0)
        assertEquals(1, motionChanges.size)
        assertTrue(config.didDeviceReboot())
    }
}
