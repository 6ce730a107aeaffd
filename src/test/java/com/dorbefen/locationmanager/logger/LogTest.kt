/*
 * Checks the logger. Entries below the level are dropped. getLog honours its time window, order
 * and limit. destroyLog empties the log. emailLog starts a send intent, and uploadLog posts the
 * log to a TrackingServer. Test entries carry a '#' marker so that marked can pick them out from
 * any other lines in the log.
 */
package com.dorbefen.locationmanager.logger

import android.app.Activity
import android.content.Intent
import com.dorbefen.locationmanager.await
import com.dorbefen.locationmanager.bgGeo
import com.dorbefen.locationmanager.kotlin.Logger
import com.dorbefen.locationmanager.kotlin.config.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tracker.TrackingServer

@RunWith(RobolectricTestRunner::class)
class LogTest {
    // Reading the level loads the configuration, which starts keeping the log.
    private val logger = bgGeo().logger.also { it.logLevel }

    /**
     * Keeps lines that contain '#' and takes the text after the first '#', so a line ending in
     * "#warn" gives "warn".
     */
    private fun marked(log: String) = log.lines().filter { "#" in it }.map { it.substringAfter("#") }

    @Test
    fun entriesBelowTheLogLevelAreNotKept() {
        logger.logLevel = LogLevel.WARNING
        logger.info("#info")
        logger.warn("#warn")
        logger.error("#error")
        assertEquals(listOf("warn", "error"), marked(await { logger.getLog() }))
        // At OFF even an error is not kept, while the entries already kept remain.
        logger.logLevel = LogLevel.OFF
        logger.error("#off")
        assertEquals(listOf("warn", "error"), marked(await { logger.getLog() }))
    }

    @Test
    fun getLogHonoursItsWindowOrderAndLimit() {
        logger.info("#a")
        // The 5 ms sleeps keep a and d strictly outside the start to end window, so no entry
        // shares a millisecond with a bound.
        Thread.sleep(5)
        val start = System.currentTimeMillis()
        logger.info("#b")
        logger.info("#c")
        Thread.sleep(5)
        val end = System.currentTimeMillis()
        Thread.sleep(5)
        logger.info("#d")
        assertEquals(listOf("b", "c"), marked(await { logger.getLog(start = start, end = end) }))
        // Descending order with a limit of 2 gives the two newest entries, d then c.
        assertEquals(listOf("d", "c"), marked(await { logger.getLog(order = Logger.ORDER_DESC, limit = 2) }))
    }

    @Test
    fun destroyLogEmptiesIt() {
        logger.info("#kept")
        await { logger.destroyLog() }
        assertTrue(await { logger.getLog() }.isEmpty())
    }

    @Test
    fun emailLogSendsTheLogToTheAddress() {
        logger.info("#mailed")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        await { logger.emailLog("ops@example.com", activity) }
        // Under Robolectric the started activity is recorded instead of launched, so its intent
        // can be read back here.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals(listOf("ops@example.com"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("#mailed"))
    }

    @Test
    fun uploadLogReachesTheServer() {
        val server = TrackingServer(0).apply { start() }
        try {
            logger.info("#uploaded")
            await { logger.uploadLog(server.url() + "/api/logs") }
            assertTrue(server.logs().single().contains("#uploaded"))
            // Uploading to a path the server does not handle must make the await fail.
            assertFalse(runCatching { await { logger.uploadLog(server.url() + "/nowhere") } }.isSuccess)
        } finally {
            server.stop()
        }
    }
}
