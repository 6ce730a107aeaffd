/*
 * Syncs stored records over HTTP to a local TrackingServer on a free port, with a separate
 * HttpServer used for the server-error case. configure turns autoSync off, so records leave only
 * when a test calls store.sync, except in the threshold test, which turns it back on. Results
 * reach the test as HttpEvents through the onHttp handler registered in init. They are polled with
 * waitUntil because they can arrive after sync returns. The token tests use
 * TransistorAuthorizationService and check that a refreshed token is written back to both the
 * config and the kept token.
 */
package com.dorbefen.locationmanager.http

import com.dorbefen.locationmanager.allowLocation
import com.dorbefen.locationmanager.await
import com.dorbefen.locationmanager.begin
import com.dorbefen.locationmanager.bgGeo
import com.dorbefen.locationmanager.fix
import com.dorbefen.locationmanager.waitUntil
import com.dorbefen.locationmanager.kotlin.TransistorAuthorizationService
import com.dorbefen.locationmanager.kotlin.TransistorToken
import com.dorbefen.locationmanager.kotlin.events.AuthorizationEvent
import com.dorbefen.locationmanager.kotlin.events.HttpEvent
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tracker.TrackingServer
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HttpSyncTest {
    private val bg = bgGeo()
    /**
     * JUnit builds one instance per test, so each test gets its own server on port 0, and
     * stopServer shuts it down afterwards.
     */
    private val server = TrackingServer(0).apply { start() }
    private val responses = mutableListOf<HttpEvent>()

    init {
        bg.onHttp { responses.add(it) }
    }

    @After
    fun stopServer() = server.stop()

    private fun configure(url: String, batch: Boolean, root: String = "location", params: Map<String, Any?> = emptyMap()) = bg.config.http.apply {
        this.url = url
        batchSync = batch
        autoSync = false
        rootProperty = root
        this.params = params
    }

    /**
     * Each note becomes one stored record with the note under "note", inserted and awaited one at
     * a time.
     */
    private fun insert(vararg notes: String) = notes.forEach { note -> await { bg.store.insert(mapOf("note" to note)) } }

    @Test
    fun recordsSyncInABatchAndLeaveTheStore() {
        configure(server.url() + "/api/locations", batch = true)
        insert("a", "b", "c")
        // sync returns the records it sent, in insertion order.
        assertEquals(listOf("a", "b", "c"), await { bg.store.sync() }.map { it["note"] })
        // In batch mode all three records go in one request, as an array under the root property,
        // so the server holds exactly one body.
        val body = JSONObject(server.records().single())
        assertEquals(listOf("a", "b", "c"), (0 until 3).map { body.getJSONArray("location").getJSONObject(it).getString("note") })
        assertEquals(0, bg.store.getCount())
        waitUntil { responses.isNotEmpty() }
        assertTrue(responses.single().isSuccess)
    }

    @Test
    fun aServerErrorKeepsTheRecords() {
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers 500 with no body, since a length of -1 means no response body.
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        try {
            configure("http://127.0.0.1:${failing.address.port}/", batch = true)
            insert("a", "b")
            // The failed sync makes await throw with a message starting "HTTP 500", and both
            // records stay in the store.
            assertTrue(runCatching { await { bg.store.sync() } }.exceptionOrNull()!!.message!!.startsWith("HTTP 500"))
            assertEquals(2, bg.store.getCount())
            waitUntil { responses.isNotEmpty() }
            assertEquals(500, responses.single().status)
        } finally {
            failing.stop(0)
        }
    }

    @Test
    fun rootPropertyAndParamsShapeEachBody() {
        // With batch off, each record goes in its own request, so two bodies arrive. The params
        // appear at the top level of each body, beside the record under "data".
        configure(server.url() + "/api/locations", batch = false, root = "data", params = mapOf("device" to "abc"))
        insert("a", "b")
        await { bg.store.sync() }
        val bodies = server.records().map { JSONObject(it) }
        assertEquals(listOf("a", "b"), bodies.map { it.getJSONObject("data").getString("note") })
        assertEquals(listOf("abc", "abc"), bodies.map { it.getString("device") })
    }

    @Test
    fun autoSyncSendsOnceTheThresholdIsStored() {
        allowLocation()
        configure(server.url() + "/api/locations", batch = true)
        bg.config.http.autoSync = true
        bg.config.http.autoSyncThreshold = 2
        repeat(2) { i ->
            begin { bg.getCurrentPosition(samples = 1) }
            fix(100.0 * i)
            if (i == 0) assertTrue(server.records().isEmpty())
        }
        // The second stored location reaches the threshold, so one batch of both records is sent
        // and the store empties.
        waitUntil { server.records().isNotEmpty() && bg.store.getCount() == 0 }
        assertEquals(2, JSONObject(server.records().single()).getJSONArray("location").length())
    }

    @Test
    fun anExpiredTokenIsRefreshedAndAuthorizationFires() {
        val token = await { TransistorAuthorizationService.findOrCreateToken(RuntimeEnvironment.getApplication(), "acme", "bob", server.url()) }
        val authorizations = mutableListOf<AuthorizationEvent>()
        bg.onAuthorization { authorizations.add(it) }
        await { bg.ready(transistorAuthorizationToken = token) {} }
        // expires is in seconds, and a minute in the past makes the token count as expired before
        // the first sync.
        bg.config.authorization.expires = System.currentTimeMillis() / 1000 - 60
        bg.config.http.autoSync = false
        insert("a")
        // The sync still sends its one record, after a refresh that fires a successful
        // AuthorizationEvent and changes accessToken.
        assertEquals(1, await { bg.store.sync() }.size)
        waitUntil { authorizations.size == 1 }
        assertTrue(authorizations[0].isSuccess)
        val refreshed = bg.config.authorization.accessToken
        assertFalse(refreshed == token.accessToken)
        // After the server expires the refreshed token, syncing b must still deliver its record. A
        // second authorization fires, the server holds two records in all, and the access token
        // changes again.
        server.expire(refreshed)
        insert("b")
        assertEquals(1, await { bg.store.sync() }.size)
        waitUntil { authorizations.size == 2 }
        assertEquals(2, server.records().size)
        assertFalse(bg.config.authorization.accessToken == refreshed)
        // findOrCreateToken now returns the newest token, so refreshes are expected to update the
        // kept token as well as the config.
        val kept = await { TransistorAuthorizationService.findOrCreateToken(RuntimeEnvironment.getApplication(), "acme", "bob", server.url()) }
        assertEquals(bg.config.authorization.accessToken, kept.accessToken)
        assertEquals(bg.config.authorization.refreshToken, kept.refreshToken)
        assertEquals(bg.config.authorization.expires, kept.expires)
    }

    @Test
    fun aTokenIsFoundOrCreatedKeptAndDestroyed() {
        val context = RuntimeEnvironment.getApplication()
        val token: TransistorToken = await { TransistorAuthorizationService.findOrCreateToken(context, "acme", "bob", server.url()) }
        // apiUrl is the server url plus /api/locations.
        assertEquals(server.url() + "/api/locations", token.apiUrl)
        // hasToken is queried here with the host alone.
        assertTrue(TransistorAuthorizationService.hasToken(context, "127.0.0.1"))
        // A second call returns the kept token instead of creating a new one.
        assertEquals(token.accessToken, await { TransistorAuthorizationService.findOrCreateToken(context, "acme", "bob", server.url()) }.accessToken)
        await { TransistorAuthorizationService.destroyToken(context, server.url()) }
        assertFalse(TransistorAuthorizationService.hasToken(context, "127.0.0.1"))
        // After destroyToken, the server refuses the old access token with 401.
        val revoked = HttpService.request(server.url() + "/api/locations", "POST",
            JSONObject().put("Authorization", "Bearer " + token.accessToken), "{}", 5000)
        assertEquals(401, revoked.status)
    }
}
