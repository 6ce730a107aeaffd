package com.dorbefen.locationmanager.adapter

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.data.LocationModel
import com.dorbefen.locationmanager.event.LocationEvent
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.location.TSLocationManager
import com.dorbefen.locationmanager.location.TSWatchPositionRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = BackgroundGeolocation.getInstance(context)
    private val platform = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val events = mutableListOf<LocationEvent>()
    private val errors = mutableListOf<Int?>()
    private val callback = object : TSLocationCallback {
        override fun onLocation(event: LocationEvent) { events.add(event) }
        override fun onError(code: Int?) { errors.add(code) }
    }

    @Before
    fun enableGps() = platform.setProviderEnabled(LocationManager.GPS_PROVIDER, true)

    private fun fix(lat: Double, accuracy: Float) {
        platform.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = -73.0
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle(Duration.ofSeconds(2))
    }

    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun currentPosition(samples: Int, persist: Boolean = true) = adapter.getCurrentPosition(
        TSCurrentPositionRequest.Builder(context).setTimeout(10).setSamples(samples).setPersist(persist)
            .setExtras(JSONObject().put("trip", 7)).setCallback(callback).build())

    @Test
    fun currentPositionAnswersTheMostAccurateSampleAndPersistsIt() {
        currentPosition(3)
        fix(45.0, 30f)
        fix(45.001, 5f)
        assertTrue(events.isEmpty())
        fix(45.002, 12f)
        assertEquals(1, events.size)
        assertEquals(45.001, events[0].location.latitude, 0.0)
        assertEquals(7, events[0].extras.getInt("trip"))
        assertEquals(1, adapter.count)
        val stored = all()[0].json as JSONObject
        assertEquals(events[0].toMap()["uuid"], stored.getString("uuid"))
        assertEquals(45.001, stored.getJSONObject("coords").getDouble("latitude"), 0.0)
    }

    @Test
    fun currentPositionTimesOutWithAnErrorCode() {
        currentPosition(1)
        idle(Duration.ofSeconds(11))
        assertEquals(listOf<Int?>(TSLocationManager.LOCATION_ERROR_TIMEOUT), errors)
        assertTrue(events.isEmpty())
    }

    @Test
    fun maximumAgeAnswersAtOnceWithTheCachedFix() {
        currentPosition(1, persist = false)
        fix(45.0, 8f)
        adapter.getCurrentPosition(TSCurrentPositionRequest.Builder(context).setMaximumAge(60_000L).setCallback(callback).build())
        idle()
        assertEquals(2, events.size)
        assertEquals(45.0, events[1].location.latitude, 0.0)
    }

    @Test
    fun watchPositionDeliversUntilStopped() {
        adapter.watchPosition(TSWatchPositionRequest.Builder(context).setInterval(0).setTimeout(60).setCallback(callback).build())
        fix(45.0, 5f)
        fix(45.001, 5f)
        var stopped = false
        adapter.stopWatchPosition(object : com.dorbefen.locationmanager.adapter.callback.TSCallback {
            override fun onSuccess() { stopped = true }
            override fun onFailure(error: String?) {}
        })
        fix(45.002, 5f)
        assertTrue(stopped)
        assertEquals(2, events.size)
        assertEquals("watchPosition", events[1].event)
        assertEquals(0, adapter.count)
    }

    @Test
    fun lastLocationIsTheNewestKnownFix() {
        fix(45.5, 5f)
        var last: Location? = null
        TSLocationManager.getInstance(context).getLastLocation(object : TSLocationManager.LocationCallback {
            override fun onLocation(location: Location) { last = location }
            override fun onFailure(error: String) {}
        })
        idle()
        assertEquals(45.5, last!!.latitude, 0.0)
    }

    @Test
    fun setOdometerAnswersAPositionCarryingIt() {
        adapter.setOdometer(1234.5, callback)
        fix(45.0, 5f)
        assertEquals(1234.5, events[0].odometer, 0.0)
        assertEquals(1234.5, adapter.odometer, 0.0)
        assertEquals(0, adapter.count)
    }

    @Test
    fun maxRecordsToPersistPrunesTheOldest() {
        TSConfig.getInstance(context).edit().apply { persistence().setMaxRecordsToPersist(2) }.commit()
        repeat(3) { i ->
            currentPosition(1)
            fix(45.0 + i, 5f)
        }
        val latitudes = all().map { (it.json as JSONObject).getJSONObject("coords").getDouble("latitude") }
        assertEquals(listOf(46.0, 47.0), latitudes)
    }

    @Test
    fun persistModeAndTemplateShapeTheRecords() {
        TSConfig.getInstance(context).edit().apply {
            persistence().setPersistMode(0)
        }.commit()
        currentPosition(1)
        fix(45.0, 5f)
        assertEquals(0, adapter.count)
        TSConfig.getInstance(context).edit().apply {
            persistence().setPersistMode(1).setLocationTemplate("""{"lat":<%= latitude %>,"id":"<%= uuid %>"}""")
        }.commit()
        currentPosition(1)
        fix(46.0, 5f)
        val json = all()[0].json as JSONObject
        assertEquals(46.0, json.getDouble("lat"), 0.0)
        assertEquals(events[1].toMap()["uuid"], json.getString("id"))
    }

    @Test
    fun insertedRecordsReadBackAndAreDestroyed() {
        var uuid: String? = null
        adapter.insertLocation(JSONObject().put("note", "hand-made"), object : TSInsertLocationCallback {
            override fun onSuccess(id: String) { uuid = id }
            override fun onFailure(error: String?) {}
        })
        adapter.insertLocation(JSONObject().put("note", "second"), object : TSInsertLocationCallback {
            override fun onSuccess(id: String) {}
            override fun onFailure(error: String?) {}
        })
        idle()
        assertNotNull(uuid)
        assertEquals("hand-made", (all()[0].json as JSONObject).getString("note"))
        adapter.destroyLocation(uuid)
        assertEquals(listOf("second"), all().map { (it.json as JSONObject).getString("note") })
        adapter.destroyLocations()
        assertEquals(0, adapter.count)
    }

    private fun all(): List<LocationModel> {
        var records: List<LocationModel>? = null
        adapter.getLocations(object : TSGetLocationsCallback {
            override fun onSuccess(list: List<LocationModel>) { records = list }
            override fun onFailure(error: Int?) {}
        })
        idle()
        return records!!
    }
}
