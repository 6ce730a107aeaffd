/*
 * Robolectric tests that feed `BGGeo` device-level triggers and check the events and state it
 * reports. Triggers include simulated fixes carrying speed, timer expiry, a schedule window,
 * system broadcasts, network callbacks, task removal and a boot broadcast. Each test grants
 * location permission, lets alarms fire as the clock moves, and records `motionchange` events.
 * `tearDown` stops tracking so that nothing started in one test runs on into the next.
 */
package com.dorbefen.locationmanager.adapter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.PowerManager
import com.dorbefen.locationmanager.allowLocation
import com.dorbefen.locationmanager.await
import com.dorbefen.locationmanager.bgGeo
import com.dorbefen.locationmanager.fix
import com.dorbefen.locationmanager.idle
import com.dorbefen.locationmanager.kotlin.events.HeartbeatEvent
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.event.EventManager
import com.dorbefen.locationmanager.event.HeadlessEvent
import com.dorbefen.locationmanager.location.SlcLocationReceiver
import com.dorbefen.locationmanager.location.TrackingService
import org.robolectric.Robolectric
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
    private val bg = bgGeo()
    private val motionChanges = mutableListOf<LocationEvent>()

    @Before
    fun setUp() {
        // Alarms the library sets then run by themselves when `idle()` advances the clock past
        // them, instead of needing to be fired by hand.
        ShadowAlarmManager.setAutoSchedule(true)
        allowLocation()
        // Registered before `ready` or `start`, so `motionchange` events from the very first fix
        // are recorded.
        bg.onMotionChange { motionChanges.add(it) }
    }

    @After
    fun tearDown() = await { bg.stop() }

    @Test
    fun aTriggerActivityFiresActivityChangeAndStartsMotion() {
        val activities = mutableListOf<String>()
        bg.onActivityChange { activities.add(it.activity) }
        await { bg.ready {} }
        await { bg.start() }
        fix(0.0)
        // A fix 5 m on at 12 m/s is what has to yield the single `in_vehicle` activity; the first
        // fix at 0 m yields none.
        fix(5.0, speed = 12f)
        assertEquals(listOf("in_vehicle"), activities)
        fix(10.0, speed = 12f)
        // The moving transition only appears after a third fast fix, following the stationary
        // `motionchange` from the first fix.
        assertEquals(listOf(false, true), motionChanges.map { it.isMoving })
    }

    @Test
    fun heartbeatFiresAfterItsInterval() {
        val beats = mutableListOf<HeartbeatEvent>()
        bg.onHeartbeat { beats.add(it) }
        // With a 60 s interval, `fix()` has already advanced the clock 10 s, so no beat yet.
        // Another 51 s brings it to 61 s, where exactly one beat is due, carrying the 0 m fix at
        // latitude 45.0.
        await { bg.ready { app.heartbeatInterval = 60.0 } }
        await { bg.start() }
        fix(0.0)
        assertTrue(beats.isEmpty())
        idle(Duration.ofSeconds(51))
        assertEquals(45.0, beats.single().location!!.location.latitude, 0.0)
    }

    @Test
    fun aScheduleWindowStartsAndStopsTracking() {
        val minute = 60_000L
        val now = ShadowSystem.currentTimeMillis()
        // Rounds down to the current minute and adds two, so the window opens on a whole minute
        // more than 60 s ahead. For example, 10:00:30 gives a start of 10:02:00.
        val start = (now / minute + 2) * minute
        val format = SimpleDateFormat("HH:mm", Locale.US)
        // Start and end are formatted in the default time zone, the same one `Date` uses, two
        // minutes apart.
        bg.config.app.schedule = listOf("1-7 ${format.format(Date(start))}-${format.format(Date(start + 2 * minute))}")
        val states = mutableListOf<Boolean>()
        bg.onSchedule { states.add(it.enabled) }
        assertTrue(bg.startSchedule())
        idle()
        assertFalse(bg.getState().enabled)
        // Lands one second past the window's start, since `start - now` alone would stop exactly
        // on the boundary.
        idle(Duration.ofMillis(start - now + 1000))
        assertTrue(bg.getState().enabled)
        // Two more minutes pass the window's end. That makes one enabled and one disabled schedule
        // event, while the scheduler itself stays on.
        idle(Duration.ofMinutes(2))
        assertFalse(bg.getState().enabled)
        assertEquals(listOf(true, false), states)
        assertTrue(bg.getState().schedulerEnabled)
    }

    @Test
    fun aPowerSaveBroadcastReachesOnPowerSaveChange() {
        val modes = mutableListOf<Boolean>()
        bg.onPowerSaveChange { modes.add(it.isPowerSaveMode) }
        await { bg.ready {} }
        // The broadcast carries no extra, so the `true` reported must be read from the shadow
        // `PowerManager`, which is set first.
        shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsPowerSaveMode(true)
        context.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        idle()
        assertEquals(listOf(true), modes)
        assertTrue(bg.deviceSettings.isPowerSaveMode())
    }

    @Test
    fun connectivityAndNotificationActionsReachTheirListeners() {
        val connected = mutableListOf<Boolean>()
        val actions = mutableListOf<String>()
        bg.onConnectivityChange { connected.add(it.connected) }
        bg.onNotificationAction { actions.add(it) }
        await { bg.ready {} }
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calls `onLost` on each network callback registered with the shadow
        // `ConnectivityManager`; a single `connected=false` event is expected.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        // The `pause` extra is expected to reach `onNotificationAction` unchanged.
        context.sendBroadcast(Intent(BackgroundGeolocation.ACTION_NOTIFICATION).setPackage(context.packageName).putExtra("action", "pause"))
        idle()
        assertEquals(listOf(false), connected)
        assertEquals(listOf("pause"), actions)
    }

    @Test
    fun removingTheTaskStopsTrackingOnlyWithStopOnTerminate() {
        await { bg.start() }
        // A service instance built directly, so `onTaskRemoved` can be called without the system
        // removing any task.
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        bg.config.app.stopOnTerminate = false
        // The same service is called twice, and only the value of `stopOnTerminate` at the time of
        // each call differs.
        service.onTaskRemoved(Intent())
        assertTrue(bg.getState().enabled)
        bg.config.app.stopOnTerminate = true
        service.onTaskRemoved(Intent())
        assertFalse(bg.getState().enabled)
    }

    @Test
    fun anEventWithoutListenersGoesToTheHeadlessTask() {
        // With every listener removed, events are expected to go to the headless class named in
        // the config.
        bg.removeListeners()
        bg.config.app.enableHeadless = true
        bg.config.app.headlessJobService = HeadlessTask::class.java.name
        await { bg.start() }
        fix(0.0)
        // `activitychange` entries are dropped before comparing, so only the order `enabledchange`
        // then `motionchange` is checked.
        assertEquals(listOf("enabledchange", "motionchange"), HeadlessTask.received.filter { it != "activitychange" })
    }

    class HeadlessTask : EventManager.EventListener<HeadlessEvent> {
        override fun onEvent(event: HeadlessEvent) { received.add(event.name) }

        companion object {
            /**
             * Lives in the companion so recorded names outlive whichever instance received them;
             * nothing here clears it between tests.
             */
            val received = mutableListOf<String>()
        }
    }

    @Test
    fun bootRestartsTrackingWhenStartOnBoot() {
        bg.config.app.startOnBoot = true
        await { bg.start() }
        fix(0.0)
        // An explicit component sends the boot broadcast straight to `SlcLocationReceiver`.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(context, SlcLocationReceiver::class.java)))
        idle()
        fix(0.0)
        // One `motionchange` from the fix before the simulated boot and one from the fix after it.
        assertEquals(2, motionChanges.size)
        assertTrue(bg.getState().didDeviceReboot)
    }
}
