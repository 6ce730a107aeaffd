/*
 * Checks that Config and TSConfig work on the same stored settings for the Robolectric application
 * context. Values set through Config's properties or in an edit block are read back from a new
 * TSConfig. reset restores the default log level and persist mode. Out-of-range values in a
 * committed edit are not applied. A listener gets one event per real change, with the changed key
 * marked dirty.
 */
package com.dorbefen.locationmanager.config

import android.content.Context
import com.dorbefen.locationmanager.event.ConfigChangeEvent
import com.dorbefen.locationmanager.kotlin.config.Config
import com.dorbefen.locationmanager.kotlin.config.LogLevel
import com.dorbefen.locationmanager.kotlin.config.PersistMode
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val config = Config(context)

    @Test
    fun propertyAndBatchEditsPersist() {
        // A single property set outside edit is expected to be saved, just like the batched
        // changes below.
        config.geolocation.distanceFilter = 42f
        config.edit {
            geolocation.stopTimeout = 9L
            geolocation.filter.setPolicy(LocationFilterPolicy.Conservative)
            app.schedule = listOf("1-7 09:00-17:00")
            authorization.refreshPayload = mapOf("refresh_token" to "{refreshToken}")
        }
        // A new TSConfig reads the values back, so the test passes only if the edits reached
        // storage, not just config's own fields.
        val fresh = TSConfig(context)
        assertEquals(42f, fresh.geo().distanceFilter)
        assertEquals(9L, fresh.geo().stopTimeout)
        // The policy is read back as its id, so the enum is compared through Conservative.id.
        assertEquals(LocationFilterPolicy.Conservative.id, fresh.geo().filter.policy)
        assertEquals(listOf("1-7 09:00-17:00"), fresh.app().schedule)
        assertEquals("{refreshToken}", fresh.auth().refreshPayload["refresh_token"])
    }

    @Test
    fun resetRestoresDefaults() {
        config.logger.setLogLevel(LogLevel.ERROR)
        config.persistence.setPersistMode(PersistMode.NONE)
        // The values set just before differ from the expected defaults, INFO and ALL, so reset
        // must really change them.
        config.reset()
        assertEquals(LogLevel.INFO, config.logger.getLogLevel())
        assertEquals(PersistMode.ALL, config.persistence.getPersistMode())
    }

    @Test
    fun valueOutsideSpecIsRefused() {
        config.persistence.setMaxRecordsToPersist(100)
        // Both values in this edit are expected to be refused, so the earlier 100 and the format
        // iso remain after commit.
        TSConfig.getInstance(context).edit().apply { persistence().setMaxRecordsToPersist(-5).setTimestampFormat("rfc") }.commit()
        assertEquals(100, config.persistence.getMaxRecordsToPersist())
        assertEquals("iso", config.persistence.getTimestampFormat())
    }

    @Test
    fun listenerIsToldTheChangedKeys() {
        val events = mutableListOf<ConfigChangeEvent>()
        TSConfig.getInstance(context).addListener("", ConfigChangeEvent::class.java) { events.add(it) }
        config.geolocation.filter.setUseKalman(true)
        // Setting the same value again must not raise a second event, which is why exactly one is
        // expected.
        config.geolocation.filter.setUseKalman(true)
        assertEquals(1, events.size)
        assertTrue(events[0].isDirty("geolocation.filter.useKalman"))
        assertFalse(events[0].isDirty("geolocation.filter.policy"))
    }
}
