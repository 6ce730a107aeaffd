/*
 * Checks power-save and battery-optimization state, and opens or requests the battery-optimization
 * and power-manager settings screens. Every request and show call passes one of two fixed key
 * strings to the TSDeviceSettings singleton. Request results are wrapped in DeviceSettingsRequest,
 * and a null result from the singleton yields null.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.device.DeviceSettings as TSDeviceSettings

/** Android-specific device-settings helpers. */
public class DeviceSettings(private val context: Context) {
    private val adapter get() = BackgroundGeolocation.getInstance(context)
    /**
     * Like adapter, looked up on each access rather than cached.
     */
    private val impl: TSDeviceSettings get() = TSDeviceSettings.getInstance()

    public fun isPowerSaveMode(): Boolean = adapter.isPowerSaveMode()

    public fun isIgnoringBatteryOptimizations(): Boolean = impl.isIgnoringBatteryOptimization(context)

    public fun requestIgnoreBatteryOptimizations(): DeviceSettingsRequest? =
        impl.request(context, "IGNORE_BATTERY_OPTIMIZATIONS")
            ?.let { DeviceSettingsRequest(it) }

    public fun showIgnoreBatteryOptimizations(): Boolean = impl.show(
        context,
        "IGNORE_BATTERY_OPTIMIZATIONS"
    )

    public fun requestPowerManager(): DeviceSettingsRequest? =
        impl.request(context, "POWER_MANAGER")
            ?.let { DeviceSettingsRequest(it) }

    public fun showPowerManager(): Boolean = impl.show(context, "POWER_MANAGER")
}
