package com.dorbefen.locationmanager.http

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.event.LocationEvent
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.data.LocationModel
import com.dorbefen.locationmanager.event.AuthorizationEvent
import com.dorbefen.locationmanager.event.EventManager
import com.dorbefen.locationmanager.kotlin.TransistorAuthorizationService
import com.dorbefen.locationmanager.kotlin.TransistorToken
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tracker.TrackingServer
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HttpSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = BackgroundGeolocation.getInstance(context)
    private val config = TSConfig.getInstance(context)
    private val server = TrackingServer(0).apply { start() }
    private val responses = mutableListOf<HttpResponse>()

    init {
        adapter.onHttp { responses.add(it) }
    }

    @After
    fun stopServer() = server.stop()

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun configure(url: String, batch: Boolean, root: String = "location", params: JSONObject = JSONObject()) =
        config.edit().apply { http().setUrl(url).setBatchSync(batch).setAutoSync(false).setRootProperty(root).setParams(params) }.commit()

    private fun insert(vararg notes: String) = notes.forEach {
        adapter.insertLocation(JSONObject().put("note", it), object : TSInsertLocationCallback {
            override fun onSuccess(uuid: String) {}
            override fun onFailure(error: String?) {}
        })
    }

    /** The synced records, or the failure. */
    private fun sync(): Pair<List<LocationModel>?, String?> {
        var result: Pair<List<LocationModel>?, String?>? = null
        adapter.sync(object : TSSyncCallback {
            override fun onSuccess(records: List<LocationModel>) { result = records to null }
            override fun onFailure(error: String) { result = null to error }
        })
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun recordsSyncInABatchAndLeaveTheStore() {
        configure(server.url() + "/api/locations", batch = true)
        insert("a", "b", "c")
        assertEquals(3, sync().first!!.size)
        val body = JSONObject(server.records().single())
        assertEquals(listOf("a", "b", "c"), (0 until 3).map { body.getJSONArray("location").getJSONObject(it).getString("note") })
        assertEquals(0, adapter.count)
        waitUntil { responses.isNotEmpty() }
        assertTrue(responses.single().isSuccess)
    }

    @Test
    fun aServerErrorKeepsTheRecords() {
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        try {
            configure("http://127.0.0.1:${failing.address.port}/", batch = true)
            insert("a", "b")
            assertTrue(sync().second!!.startsWith("HTTP 500"))
            assertEquals(2, adapter.count)
            waitUntil { responses.isNotEmpty() }
            assertEquals(500, responses.single().status)
        } finally {
            failing.stop(0)
        }
    }

    @Test
    fun rootPropertyAndParamsShapeEachBody() {
        configure(server.url() + "/api/locations", batch = false, root = "data", params = JSONObject().put("device", "abc"))
        insert("a", "b")
        sync()
        val bodies = server.records().map { JSONObject(it) }
        assertEquals(listOf("a", "b"), bodies.map { it.getJSONObject("data").getString("note") })
        assertEquals(listOf("abc", "abc"), bodies.map { it.getString("device") })
    }

    @Test
    fun anExpiredTokenIsRefreshedAndAuthorizationFires() {
        val token = JSONObject(HttpService.request(server.url() + "/api/auth/token", "POST", JSONObject(),
            """{"org":"acme","username":"bob"}""", 5000).responseText)
        configure(server.url() + "/api/locations", batch = true)
        config.edit().apply {
            auth().setStrategy("JWT").setAccessToken(token.getString("access_token")).setRefreshToken(token.getString("refresh_token"))
                .setRefreshUrl(server.url() + "/api/auth/refresh").setRefreshPayload(TransistorToken.REFRESH_PAYLOAD)
                .setExpires(System.currentTimeMillis() / 1000 - 60)
        }.commit()
        val authorizations = mutableListOf<AuthorizationEvent>()
        EventManager.getInstance(context).addListener("authorization", EventManager.EventListener<AuthorizationEvent> { authorizations.add(it) })
        insert("a")
        assertEquals(1, sync().first!!.size)
        waitUntil { authorizations.size == 1 }
        assertTrue(authorizations[0].isSuccessful)
        val refreshed = config.auth().accessToken
        assertFalse(refreshed == token.getString("access_token"))
        server.expire(refreshed)
        insert("b")
        assertEquals(1, sync().first!!.size)
        waitUntil { authorizations.size == 2 }
        assertEquals(2, server.records().size)
        assertFalse(config.auth().accessToken == refreshed)
    }

    @Test
    fun autoSyncSendsOnceTheThresholdIsStored() {
        configure(server.url() + "/api/locations", batch = true)
        config.edit().apply { http().setAutoSync(true).setAutoSyncThreshold(2) }.commit()
        val platform = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        platform.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        repeat(2) { i ->
            adapter.getCurrentPosition(TSCurrentPositionRequest.Builder(context).setSamples(1).setCallback(object : TSLocationCallback {
                override fun onLocation(event: LocationEvent) {}
                override fun onError(code: Int?) {}
            }).build())
            platform.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.0 + i; longitude = -73.0; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            shadowOf(Looper.getMainLooper()).idle()
            if (i == 0) assertTrue(server.records().isEmpty())
        }
        waitUntil { server.records().isNotEmpty() }
        assertEquals(2, JSONObject(server.records().single()).getJSONArray("location").length())
        waitUntil { adapter.count == 0 }
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun aTokenIsFoundOrCreatedKeptAndDestroyed() {
        var token: TransistorToken? = null
        val created = GlobalScope.launch(Dispatchers.Unconfined) {
            token = TransistorAuthorizationService.findOrCreateToken(context, "acme", "bob", server.url())
        }
        waitUntil { created.isCompleted }
        assertEquals(server.url() + "/api/locations", token!!.apiUrl)
        assertTrue(TransistorAuthorizationService.hasToken(context, "127.0.0.1"))
        val destroyed = GlobalScope.launch(Dispatchers.Unconfined) {
            TransistorAuthorizationService.destroyToken(context, server.url())
        }
        waitUntil { destroyed.isCompleted }
        assertFalse(TransistorAuthorizationService.hasToken(context, "127.0.0.1"))
        val expect401 = HttpService.request(server.url() + "/api/locations", "POST",
            JSONObject().put("Authorization", "Bearer " + token!!.accessToken), "{}", 5000)
        assertEquals(401, expect401.status)
    }
}
