package com.dorbefen.locationmanager.geofence

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofenceCallback
import com.dorbefen.locationmanager.data.GeofenceStore
import com.dorbefen.locationmanager.event.GeofenceEvent
import com.dorbefen.locationmanager.event.GeofencesChangeEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GeofencingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = BackgroundGeolocation.getInstance(context)
    private val platform = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val events = mutableListOf<GeofenceEvent>()
    private val done = object : TSCallback {
        override fun onSuccess() {}
        override fun onFailure(error: String?) {}
    }

    @Before
    fun setUp() {
        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        adapter.onGeofence { events.add(it) }
        adapter.ready(done)
    }

    @After
    fun tearDown() = adapter.stop(done)

    /** A fix [north] meters north of the geofences' center. */
    private fun fix(north: Double) {
        platform.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.0 + north / 111_132.0
            longitude = -73.0
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    private fun circle(id: String, north: Double = 0.0) = TSGeofence.Builder().setIdentifier(id)
        .setLatitude(45.0 + north / 111_132.0).setLongitude(-73.0).setRadius(100f)
        .setNotifyOnEntry(true).setNotifyOnExit(true).build()

    private fun actions() = events.map { "${it.geofence.identifier}:${it.action}" }

    @Test
    fun enteringAndLeavingFireEnterAndExitAndPersist() {
        adapter.startGeofences(done)
        adapter.addGeofence(circle("home"), done)
        fix(1000.0)
        fix(0.0)
        assertEquals(listOf("home:ENTER"), actions())
        assertEquals("home", events[0].locationEvent.toMap().let { (it["geofence"] as Map<*, *>)["identifier"] })
        fix(300.0)
        assertEquals(listOf("home:ENTER", "home:EXIT"), actions())
        assertEquals(2, adapter.count)
        assertEquals(1, GeofenceStore.getInstance(context).find("home")!!.hits)
    }

    @Test
    fun theGateIgnoresADuplicateEnterAndASpuriousExit() {
        adapter.startGeofences(done)
        adapter.addGeofence(circle("home"), done)
        fix(1000.0)
        fix(0.0)
        TSGeofenceManager.getInstance(context).reset()
        idle()
        assertEquals(listOf("home:ENTER"), actions())
        val store = GeofenceStore.getInstance(context)
        store.find("home")!!.setState(TSGeofence.EntryState.OUTSIDE, false, store)
        fix(300.0)
        assertEquals(listOf("home:ENTER"), actions())
    }

    @Test
    fun onlyGeofencesWithinTheProximityRadiusAreMonitored() {
        val changes = mutableListOf<GeofencesChangeEvent>()
        adapter.onGeofencesChange { changes.add(it) }
        adapter.addGeofences(listOf(circle("near"), circle("far", 5000.0)), done)
        fix(0.0)
        adapter.startGeofences(done)
        idle()
        assertEquals(listOf("near"), changes.single().activatedGeofences.map { it.identifier })
        fix(4900.0)
        assertEquals(listOf("far"), changes.last().activatedGeofences.map { it.identifier })
        assertEquals(listOf("near"), changes.last().deactivatedGeofences)
    }

    @Test
    fun aPolygonFiresEnterInsideItsVertices() {
        val d = 0.001
        val square = listOf(listOf(45.0 - d, -73.0 - d), listOf(45.0 - d, -73.0 + d), listOf(45.0 + d, -73.0 + d), listOf(45.0 + d, -73.0 - d))
        adapter.startGeofences(done)
        adapter.addGeofence(TSGeofence.Builder().setIdentifier("park").setVertices(square).setNotifyOnEntry(true).build(), done)
        fix(1000.0)
        fix(0.0)
        assertEquals(listOf("park:ENTER"), actions())
        assertTrue(TSGeofenceManager.getInstance(context).getPolygonState("park"))
    }

    @Test
    fun getOfAnUnknownIdentifierFails() {
        var error: String? = null
        adapter.getGeofence("nowhere", object : TSGetGeofenceCallback {
            override fun onSuccess(geofence: TSGeofence) = fail()
            override fun onFailure(message: String?) { error = message }
        })
        idle()
        assertEquals("Geofence not found: nowhere", error)
    }

    @Test
    fun buildRefusesABadGeofence() {
        val bad = listOf(
            TSGeofence.Builder().setLatitude(45.0).setLongitude(-73.0).setRadius(100f),
            TSGeofence.Builder().setIdentifier("flat").setLatitude(45.0).setLongitude(-73.0),
            TSGeofence.Builder().setIdentifier("line").setVertices(listOf(listOf(45.0, -73.0), listOf(45.1, -73.0))),
        )
        for (builder in bad) {
            try {
                builder.build()
                fail("built a bad geofence")
            } catch (expected: TSGeofence.Exception) {
            }
        }
    }
}
