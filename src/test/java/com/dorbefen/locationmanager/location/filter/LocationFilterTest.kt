/*
 * Tests the location filter. LocationMetricsEngine computes distance, time and speed metrics
 * between a new fix and the previous one. LocationFilter, configured from the shared TSConfig and
 * given a policy, turns those metrics into a decision with a reason and a distance. Fixes are
 * built north meters from 45,-73 with a chosen accuracy and time. The last tests cover Kalman
 * smoothing, both inside the filter and in a standalone KalmanFilter with its covariance and CSV
 * export.
 */
package com.dorbefen.locationmanager.location.filter

import android.location.Location
import com.dorbefen.locationmanager.config.TSConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocationFilterTest {
    private val config = TSConfig.getInstance(RuntimeEnvironment.getApplication())

    /** A fix [north] meters north of the origin, [seconds] after t0. */
    private fun fix(north: Double, accuracy: Float, seconds: Long) = Location("gps").apply {
        // All fixes share one longitude, so every move is due north at 111132 m per degree.
        latitude = 45.0 + north / 111_132.0
        longitude = -73.0
        this.accuracy = accuracy
        time = 1_700_000_000_000L + seconds * 1000
    }

    private fun filter(policy: LocationFilterPolicy = LocationFilterPolicy.Adjust) =
        LocationFilter(LocationFilter.Type.Tracking).apply { configure(config); setPolicy(policy) }

    private fun engine() = LocationMetricsEngine(config.geo().filter)

    @Test
    fun metricsOfTwoFixes() {
        // Trace: 100 m in 10 s gives raw 100 and an implied speed of 10 m/s. effective is 5 m
        // below raw, at 95. accCap of 15 equals the two accuracies, 10 and 5, added together.
        val m = engine().computeFor(fix(100.0, 10f, 10), fix(0.0, 5f, 0), 0.0)
        assertEquals(100.0, m.raw, 0.5)
        assertEquals(95.0, m.effective, 0.5)
        assertEquals(10.0, m.dt, 0.0)
        assertEquals(10.0, m.impliedSpeed, 0.1)
        assertEquals(15.0, m.accCap, 0.0)
        assertFalse(m.isStationary)
        assertFalse(m.impliedAnomaly)
        // With the same accuracies, a 3 m move counts as stationary.
        assertTrue(engine().computeFor(fix(3.0, 10f, 10), fix(0.0, 5f, 0), 0.0).isStationary)
    }

    @Test
    fun lowAccuracyIsRejected() {
        // An accuracy of 150 m is rejected even under the default Adjust policy.
        val result = filter().evaluate(engine().computeFor(fix(50.0, 150f, 10), fix(0.0, 5f, 0), 0.0))
        assertEquals(LocationFilterResult.Decision.REJECTED, result.decision)
        assertEquals("low-accuracy", result.reason)
    }

    @Test
    fun conservativeRejectsAnImpliedSpeedOutlier() {
        // 2000 m in 2 s implies 1000 m/s, which Conservative rejects.
        val result = filter(LocationFilterPolicy.Conservative)
            .evaluate(engine().computeFor(fix(2000.0, 5f, 2), fix(0.0, 5f, 0), 0.0))
        assertEquals(LocationFilterResult.Decision.REJECTED, result.decision)
        assertEquals("implied-speed", result.reason)
    }

    @Test
    fun adjustCapsToTheDistanceFilter() {
        // The third argument, 10, is the cap that the result takes: a 50 m move is kept, but its
        // distance becomes 10 and the decision is ADJUSTED.
        val result = filter().evaluate(engine().computeFor(fix(50.0, 5f, 10), fix(0.0, 5f, 0), 10.0))
        assertEquals(LocationFilterResult.Decision.ADJUSTED, result.decision)
        assertEquals("distance-filter-cap", result.reason)
        assertEquals(10.0, result.distance, 0.0)
    }

    @Test
    fun kalmanSmoothsAfterTheSeed() {
        config.edit().apply { geo().filter().setUseKalman(true) }.commit()
        val filter = filter(LocationFilterPolicy.PassThrough)
        val engine = engine()
        // The first result seeds the Kalman state, so its distance is the unsmoothed effective 95
        // m.
        val seed = filter.evaluate(engine.computeFor(fix(100.0, 5f, 10), fix(0.0, 5f, 0), 0.0))
        assertEquals(95.0, seed.distance, 0.5)
        val next = filter.evaluate(engine.computeFor(fix(120.0, 5f, 20), fix(100.0, 5f, 10), 0.0))
        // The next move is 20 m raw and 15 m effective, and smoothing against the seed of 95 must
        // land strictly between them.
        assertTrue("smoothed ${next.distance}", next.distance > 15.0 && next.distance < 95.0)
        assertTrue(filter.kalmanFilter != null)
    }

    @Test
    fun kalmanCovarianceComesFromThePriorAndItsCsvKeepsItsColumns() {
        val kalman = KalmanFilter(KalmanTuning.forProfile(KalmanProfile.Default)).apply { setDebug(true) }
        kalman.process(100.0, 5.0) // seed: P = R = 25
        kalman.process(110.0, 5.0) // P- = 25 + Q 1, K = 26 / 51
        // The updated covariance is (1 - K) times P-, which is 25/51 times 26.
        assertEquals(26.0 * 25.0 / 51.0, kalman.covariance, 1e-9)
        val locale = Locale.getDefault()
        // The German locale writes decimals with commas, so numbers formatted by locale would
        // split into extra CSV columns. Row 2 must still have 11 fields.
        Locale.setDefault(Locale.GERMANY)
        try {
            val csv = File.createTempFile("kalman", ".csv")
            assertTrue(kalman.exportDiagnosticsToCSV(csv.path))
            assertEquals(11, csv.readLines()[2].split(",").size)
        } finally {
            // The default locale is restored so later tests format numbers as before.
            Locale.setDefault(locale)
        }
    }
}
