/*
 * Runs the public lifecycle in one test: init, a ready block setting distanceFilter to 20, start,
 * three fixes, and stop. With fixes at 0, 300 and 400 m north, one LocationEvent is expected, for
 * the 400 m fix, while all three fixes are stored.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.allowLocation
import com.dorbefen.locationmanager.await
import com.dorbefen.locationmanager.fix
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BGGeoTest {
    @Test
    fun initReadyStartAFixALocationEventStop() {
        allowLocation()
        BGGeo.init(RuntimeEnvironment.getApplication())
        val bg = BGGeo.instance
        val locations = mutableListOf<LocationEvent>()
        bg.onLocation { locations.add(it) }
        // Settings changed in the ready block are already in effect when ready completes, as the
        // next line reads them back.
        await { bg.ready { geolocation.distanceFilter = 20f } }
        assertEquals(20f, bg.config.geolocation.distanceFilter)
        await { bg.start() }
        fix(0.0)
        fix(300.0)
        fix(400.0)
        assertEquals(1, locations.size)
        // Converts the latitude offset back to meters at 111132 m per degree; 400 m is about
        // 0.0036 degrees.
        assertEquals(400.0, (locations[0].location.latitude - 45.0) * 111_132.0, 0.5)
        assertTrue(bg.getState().enabled)
        assertTrue(bg.getState().isMoving)
        await { bg.stop() }
        assertFalse(bg.getState().enabled)
        assertEquals(3, bg.store.getCount())
    }
}
