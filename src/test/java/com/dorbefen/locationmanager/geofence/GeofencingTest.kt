/*
 * Drives geofencing through the bgGeo facade with synthetic fixes placed a given number of meters
 * north of 45,-73. Each test checks the GeofenceEvents collected by the onGeofence handler,
 * flattened by actions into "id:ACTION" strings. The tests cover enter and exit, the gate that
 * drops a repeated or unfounded transition, and monitoring by proximity radius. They also cover
 * polygons, store-backed lookups and builder validation. setUp registers the handler and waits for
 * ready before each test, and tearDown waits for stop, so tracking does not carry into the next
 * test.
 */
package com.dorbefen.locationmanager.geofence

import com.dorbefen.locationmanager.allowLocation
import com.dorbefen.locationmanager.await
import com.dorbefen.locationmanager.bgGeo
import com.dorbefen.locationmanager.data.GeofenceStore
import com.dorbefen.locationmanager.fix
import com.dorbefen.locationmanager.idle
import com.dorbefen.locationmanager.kotlin.Geofence
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.GeofenceEvent
import com.dorbefen.locationmanager.kotlin.events.GeofencesChangeEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeofencingTest {
    private val bg = bgGeo()
    private val events = mutableListOf<GeofenceEvent>()

    @Before
    fun setUp() {
        allowLocation()
        bg.onGeofence { events.add(it) }
        await { bg.ready {} }
    }

    @After
    fun tearDown() = await { bg.stop() }

    /**
     * Builds a 100 m circle centered north meters north of 45,-73, taking 111132 m per degree of
     * latitude. For example, circle("far", 5000.0) sits about 0.045 degrees north.
     */
    private fun circle(id: String, north: Double = 0.0) = Geofence.Builder().setIdentifier(id)
        .setLatitude(45.0 + north / 111_132.0).setLongitude(-73.0).setRadius(100f)
        .setNotifyOnEntry(true).setNotifyOnExit(true).build()

    private fun actions() = events.map { "${it.identifier}:${it.action}" }

    @Test
    fun enteringAndLeavingFireEnterAndExitAndPersist() {
        await { bg.startGeofences() }
        assertEquals(TrackingMode.GEOFENCE, bg.getState().trackingMode)
        await { bg.geofences.add(circle("home")) }
        // The first fix, 1000 m north, is well outside the 100 m circle, so the next fix at the
        // center is a move from outside to inside and gives ENTER.
        fix(1000.0)
        fix(0.0)
        assertEquals(listOf("home:ENTER"), actions())
        assertEquals("home", events[0].location.geofence!!.identifier)
        // 300 m north is beyond the 100 m radius, so this fix gives EXIT.
        fix(300.0)
        assertEquals(listOf("home:ENTER", "home:EXIT"), actions())
        // Two records are expected, matching the two events rather than the three fixes.
        assertEquals(2, bg.store.getCount())
        // With one ENTER and one EXIT, hits is expected to be 1, so the exit does not add to it.
        assertEquals(1, await { bg.geofences.get("home") }.hits)
    }

    @Test
    fun theGateIgnoresADuplicateEnterAndASpuriousExit() {
        await { bg.startGeofences() }
        await { bg.geofences.add(circle("home")) }
        fix(1000.0)
        fix(0.0)
        // After the manager is reset, the fence is still inside, and the next evaluation must not
        // report a second ENTER.
        TSGeofenceManager.getInstance(RuntimeEnvironment.getApplication()).reset()
        idle()
        assertEquals(listOf("home:ENTER"), actions())
        val store = GeofenceStore.getInstance(RuntimeEnvironment.getApplication())
        // Marking the stored fence OUTSIDE by hand means the fix 300 m out finds no
        // inside-to-outside change, so no EXIT fires.
        store.find("home")!!.setState(TSGeofence.EntryState.OUTSIDE, false, store)
        fix(300.0)
        assertEquals(listOf("home:ENTER"), actions())
    }

    @Test
    fun onlyGeofencesWithinTheProximityRadiusAreMonitored() {
        val changes = mutableListOf<GeofencesChangeEvent>()
        bg.onGeofencesChange { changes.add(it) }
        await { bg.geofences.addAll(listOf(circle("near"), circle("far", 5000.0))) }
        fix(0.0)
        // Both fences are added and a fix is given before start, so the single change event
        // reflects the origin. near, at 0 m, is on, and far, 5000 m away, is off.
        await { bg.startGeofences() }
        idle()
        assertEquals(listOf("near"), changes.single().on.map { it.identifier })
        // At 4900 m north, far is 100 m away and near is 4900 m away. The expected swap means the
        // default proximity radius reaches 100 m but not 4900 m. Note that off holds identifiers,
        // while on holds geofences.
        fix(4900.0)
        assertEquals(listOf("far"), changes.last().on.map { it.identifier })
        assertEquals(listOf("near"), changes.last().off)
    }

    @Test
    fun aGeofenceDroppedByTheProximityRadiusIsLeftAndEnteredAgain() {
        bg.config.geolocation.geofenceProximityRadius = 1000
        await { bg.startGeofences() }
        await { bg.geofences.add(circle("shop")) }
        fix(0.0, seconds = 600)
        // Trace: the fix at 0 gives ENTER. At 1500 m the fence lies beyond the 1000 m radius and
        // is dropped while inside, which gives EXIT. At 500 m it is monitored again but the device
        // is outside it, so nothing fires. Back at 0 gives ENTER.
        fix(1500.0)
        fix(500.0)
        fix(0.0)
        assertEquals(listOf("shop:ENTER", "shop:EXIT", "shop:ENTER"), actions())
    }

    @Test
    fun aPolygonFiresEnterInsideItsVertices() {
        val d = 0.001
        // A square 0.002 degrees on a side, given as [lat, lng] pairs; the fix at the origin lies
        // at its center.
        val square = listOf(listOf(45.0 - d, -73.0 - d), listOf(45.0 - d, -73.0 + d), listOf(45.0 + d, -73.0 + d), listOf(45.0 + d, -73.0 - d))
        await { bg.startGeofences() }
        await { bg.geofences.add(Geofence.Builder().setIdentifier("park").setVertices(square).setNotifyOnEntry(true).build()) }
        fix(1000.0)
        fix(0.0)
        assertEquals(listOf("park:ENTER"), actions())
        assertTrue(TSGeofenceManager.getInstance(RuntimeEnvironment.getApplication()).getPolygonState("park"))
    }

    @Test
    fun theManagerAnswersForStoredGeofencesOnly() {
        await { bg.geofences.addAll(listOf(circle("a"), circle("b"), circle("c"))) }
        await { bg.geofences.remove("a") }
        // Removing a leaves b and c in the order they were added.
        assertEquals(listOf("b", "c"), await { bg.geofences.getAll() }.map { it.identifier })
        assertFalse(await { bg.geofences.exists("a") })
        // The failure message for an unknown id is compared in full.
        assertEquals("Geofence not found: a", runCatching { await { bg.geofences.get("a") } }.exceptionOrNull()!!.message)
        await { bg.geofences.removeAll(listOf("b")) }
        assertTrue(await { bg.geofences.exists("c") })
        await { bg.geofences.removeAll() }
        assertTrue(await { bg.geofences.getAll() }.isEmpty())
    }

    @Test
    fun buildRefusesABadGeofence() {
        // Each builder lacks one thing: an identifier, a radius, or a third vertex.
        val bad = listOf(
            Geofence.Builder().setLatitude(45.0).setLongitude(-73.0).setRadius(100f),
            Geofence.Builder().setIdentifier("flat").setLatitude(45.0).setLongitude(-73.0),
            Geofence.Builder().setIdentifier("line").setVertices(listOf(listOf(45.0, -73.0), listOf(45.1, -73.0))),
        )
        // A build that succeeds reaches fail. An exception of another type escapes the catch and
        // also fails the test.
        for (builder in bad) {
            try {
                builder.build()
                fail("built a bad geofence")
            } catch (expected: TSGeofence.Exception) {
            }
        }
    }
}
