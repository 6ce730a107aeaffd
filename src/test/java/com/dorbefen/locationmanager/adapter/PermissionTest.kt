package com.dorbefen.locationmanager.adapter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.dorbefen.locationmanager.adapter.callback.TSRequestPermissionCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.kotlin.Authorization
import com.dorbefen.locationmanager.kotlin.DeviceSettings
import com.dorbefen.locationmanager.kotlin.PermissionStatus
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
    private val adapter = BackgroundGeolocation.getInstance(context)
    private val answers = mutableListOf<String>()
    private val callback = object : TSRequestPermissionCallback {
        override fun onSuccess(status: Int) { answers.add("success:$status") }
        override fun onFailure(status: Int) { answers.add("failure:$status") }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun grantedPermissionAnswersItsStatus() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        adapter.requestPermission(callback)
        idle()
        assertEquals(listOf("success:${PermissionStatus.ALWAYS.value}"), answers)
    }

    @Test
    fun aDenialAnswersDeniedThroughFailure() {
        TSConfig.getInstance(context).edit().apply { geo().setLocationAuthorizationRequest("WhenInUse") }.commit()
        adapter.requestPermission(callback)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals(listOf("failure:${PermissionStatus.DENIED.value}"), answers)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun getStateReflectsADisabledProvider() {
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        }
        val state = Authorization(context).getState()
        assertFalse(state.gps)
        assertTrue(state.network)
        assertTrue(state.enabled)
        assertEquals(PermissionStatus.DENIED, state.status)
    }

    @Test
    fun showIgnoreBatteryOptimizationsStartsTheSettingsScreen() {
        val settings = DeviceSettings(context)
        assertFalse(settings.showIgnoreBatteryOptimizations())
        assertNull(settings.requestPowerManager())
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
        shadowOf(context.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" }
        })
        assertTrue(settings.showIgnoreBatteryOptimizations())
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        assertTrue(settings.requestIgnoreBatteryOptimizations()!!.seen)
    }
}
