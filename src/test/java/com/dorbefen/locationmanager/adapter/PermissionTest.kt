/*
 * Robolectric tests of `BGGeo`'s authorization and device-settings calls. They cover the status
 * answered when permission is already granted and the full denial path through
 * `PermissionActivity`, including a `start` that waits on the request. They also cover provider
 * state with GPS off, and the battery-optimization screen, which is started only after the package
 * manager can resolve its intent.
 */
package com.dorbefen.locationmanager.adapter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import com.dorbefen.locationmanager.await
import com.dorbefen.locationmanager.begin
import com.dorbefen.locationmanager.bgGeo
import com.dorbefen.locationmanager.idle
import com.dorbefen.locationmanager.kotlin.AccuracyAuthorization
import com.dorbefen.locationmanager.kotlin.PermissionStatus
import com.dorbefen.locationmanager.kotlin.config.LocationAuthorizationRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val bg = bgGeo()

    @Test
    fun grantedPermissionAnswersItsStatus() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Both permissions are granted in advance, so `requestPermission` answers `ALWAYS` and
        // temporary full accuracy answers `FULL` with no activity driven by the test.
        assertEquals(PermissionStatus.ALWAYS, await { bg.authorization.requestPermission() })
        assertEquals(AccuracyAuthorization.FULL, await { bg.authorization.requestTemporaryFullAccuracy("navigation") })
    }

    @Test
    fun aDenialAnswersDeniedAndKeepsTrackingOff() {
        bg.config.geolocation.locationAuthorizationRequest = LocationAuthorizationRequest.WHEN_IN_USE
        // Left pending: `start` is also begun without permission, so it too must wait for the
        // outcome of this request.
        val asked = begin { bg.authorization.requestPermission() }
        val started = begin { bg.start() }
        idle()
        // The activity is built from the exact intent the library started, so its own permission
        // request can be answered by hand.
        val activity = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission is answered `DENIED` under the request code the activity
        // sent.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals(PermissionStatus.DENIED, asked.value)
        // The denial rejects the pending `start` with this message, tracking stays off, and the
        // activity finishes itself.
        assertEquals("Location permission denied", started.result!!.exceptionOrNull()!!.message)
        assertFalse(bg.getState().enabled)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun getStateReflectsADisabledProvider() {
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            // GPS off with network on: the state reports enabled through the network provider,
            // while status is `DENIED` because this test grants no permission.
            setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        }
        val state = bg.authorization.getState()
        assertFalse(state.gps)
        assertTrue(state.network && state.enabled)
        assertEquals(PermissionStatus.DENIED, state.status)
    }

    @Test
    fun showIgnoreBatteryOptimizationsStartsTheSettingsScreen() {
        val settings = bg.deviceSettings
        // Before anything can resolve the intent, the screen cannot be shown, so the call answers
        // false and `requestPowerManager` answers null.
        assertFalse(settings.showIgnoreBatteryOptimizations())
        assertNull(settings.requestPowerManager())
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
        // Registering a resolver for this exact intent (its action plus the `package:` URI) makes
        // it resolvable, so the next call starts it.
        shadowOf(context.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" }
        })
        assertTrue(settings.showIgnoreBatteryOptimizations())
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        // `seen` is true once the settings screen has been shown above.
        assertTrue(settings.requestIgnoreBatteryOptimizations()!!.seen)
    }
}
