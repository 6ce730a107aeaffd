/*
 * Robolectric tests for one-shot, cached and watched position requests, the last known location,
 * the odometer, and the record store's persistence rules and manual insert and delete. `north()`
 * turns a latitude back into whole meters north of 45° with the same 111,132 m per degree that
 * `fix()` uses. Assertions can therefore compare against the meter values passed to `fix()`; for
 * example, a latitude of 45.0009 gives 100.
 */
package com.dorbefen.locationmanager.adapter

import com.dorbefen.locationmanager.allowLocation
import com.dorbefen.locationmanager.await
import com.dorbefen.locationmanager.begin
import com.dorbefen.locationmanager.bgGeo
import com.dorbefen.locationmanager.fix
import com.dorbefen.locationmanager.idle
import com.dorbefen.locationmanager.kotlin.config.PersistMode
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.location.TSLocationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationsTest {
    private val bg = bgGeo()

    @Before
    fun enableGps() = allowLocation()

    private fun north(event: LocationEvent) = Math.round((event.location.latitude - 45.0) * 111_132.0).toDouble()

    private fun stored() = await { bg.store.all() }

    @Test
    fun currentPositionAnswersTheMostAccurateSampleAndPersistsIt() {
        // Three samples are asked for, so the call stays pending until the third fix. It then
        // answers the sample with the smallest accuracy radius, 5 m at 100 m north, not the latest
        // one at 12 m.
        val pending = begin { bg.getCurrentPosition(samples = 3, extras = mapOf("trip" to 7)) }
        fix(0.0, accuracy = 30f)
        fix(100.0, accuracy = 5f)
        assertNull(pending.result)
        fix(200.0, accuracy = 12f)
        val event = pending.value
        assertEquals(100.0, north(event), 0.0)
        assertEquals(mapOf("trip" to 7), event.extras)
        // Only the answered sample is stored: one record, whose uuid matches the returned event.
        assertEquals(1, bg.store.getCount())
        assertEquals(event.uuid, stored()[0]["uuid"])
    }

    @Test
    fun currentPositionTimesOutWithAnErrorCode() {
        val pending = begin { bg.getCurrentPosition(timeout = 10, samples = 1) }
        // The 11 s idle passes the 10 s timeout with no fix, and the failure message embeds the
        // manager's timeout code.
        idle(Duration.ofSeconds(11))
        assertEquals("getCurrentPosition error: ${TSLocationManager.LOCATION_ERROR_TIMEOUT}", pending.result!!.exceptionOrNull()!!.message)
    }

    @Test
    fun maximumAgeAnswersAtOnceWithTheCachedFix() {
        val first = begin { bg.getCurrentPosition(samples = 1, persist = false) }
        fix(0.0)
        // A 60 s maximum age accepts the fix taken 10 s earlier, so this call ends with no new
        // fix. It still answers a fresh event (a new uuid) for the same 0 m position.
        val cached = await { bg.getCurrentPosition(maximumAge = 60_000L) }
        assertTrue(first.value.uuid != cached.uuid)
        assertEquals(0.0, north(cached), 0.0)
    }

    @Test
    fun watchPositionDeliversUntilClosed() {
        val events = mutableListOf<LocationEvent>()
        // An interval of 0 lets each simulated fix through to the callback.
        val watch = bg.watchPosition(interval = 0L, success = { events.add(it) }, failure = {})
        fix(0.0)
        fix(100.0)
        // `idle()` after `close()` lets the removal take effect before the 200 m fix, which must
        // not arrive.
        watch.close()
        idle()
        fix(200.0)
        assertEquals(listOf(0.0, 100.0), events.map { north(it) })
        assertEquals("watchPosition", events[1].event_)
        // Watched positions are delivered but never stored.
        assertEquals(0, bg.store.getCount())
    }

    @Test
    fun lastLocationIsTheNewestKnownFixAndPersistsWhenAsked() {
        // Before any fix there is no last location, so the answer is null.
        assertNull(await { bg.getLastLocation() })
        fix(500.0)
        assertEquals(500.0, north(await { bg.getLastLocation(persist = true) }!!), 0.0)
        assertEquals(1, bg.store.getCount())
    }

    @Test
    fun setOdometerAnswersAPositionCarryingIt() {
        // `setOdometer` answers only once a fix arrives; that position carries the new value,
        // which `getState` also reports.
        val pending = begin { bg.setOdometer(1234.5) }
        fix(0.0)
        assertEquals(1234.5, pending.value.odometer, 0.0)
        assertEquals(1234.5, bg.getState().odometer, 0.0)
        val reset = begin { bg.resetOdometer() }
        fix(0.0)
        assertEquals(0.0, reset.value.odometer, 0.0)
    }

    @Test
    fun maxRecordsToPersistPrunesTheOldest() {
        // With a cap of 2 and three positions saved at 0, 100 and 200 m, the oldest one (0 m) is
        // pruned.
        bg.config.persistence.setMaxRecordsToPersist(2)
        repeat(3) { i ->
            val pending = begin { bg.getCurrentPosition(samples = 1) }
            fix(100.0 * i)
            pending.value
        }
        assertEquals(listOf(100.0, 200.0), stored().map { Math.round(((it["coords"] as JSONObject).getDouble("latitude") - 45.0) * 111_132.0).toDouble() })
    }

    @Test
    fun persistModeAndTemplateShapeTheRecords() {
        // `NONE` stores nothing even though the position is answered.
        bg.config.persistence.setPersistMode(PersistMode.NONE)
        begin { bg.getCurrentPosition(samples = 1) }
        fix(0.0)
        assertEquals(0, bg.store.getCount())
        bg.config.persistence.setPersistMode(PersistMode.LOCATION)
        // The template's output becomes the whole record: only `lat` and `id`, with `lat` as a
        // number and `id` as the event's uuid.
        bg.config.persistence.setLocationTemplate("""{"lat":<%= latitude %>,"id":"<%= uuid %>"}""")
        val pending = begin { bg.getCurrentPosition(samples = 1) }
        fix(0.0)
        val record = stored().single()
        assertEquals(setOf("lat", "id"), record.keys)
        assertEquals(45.0, (record["lat"] as Number).toDouble(), 0.0)
        assertEquals(pending.value.uuid, record["id"])
    }

    @Test
    fun insertedRecordsReadBackAndAreDestroyed() {
        val uuid = await { bg.store.insert(mapOf("note" to "hand-made")) }
        await { bg.store.insert(mapOf("note" to "second")) }
        assertEquals("hand-made", stored()[0]["note"])
        // `destroy` takes the uuid that `insert` returned; `destroyAll` works synchronously and
        // `destroyAllAsync` is awaited.
        bg.store.destroy(uuid)
        assertEquals(listOf("second"), stored().map { it["note"] })
        bg.store.destroyAll()
        assertEquals(0, bg.store.getCount())
        await { bg.store.insert(mapOf("note" to "third")) }
        await { bg.store.destroyAllAsync() }
        assertTrue(stored().isEmpty())
    }
}
