/*
 * Sets the same location filter values as LocationFilterConfig, but on an Editor that the caller
 * supplies. Nothing here calls commit. Committing is left to whoever owns the editor, so several
 * values can be set before a single commit. Profile and policies are written by id, in the same
 * form that LocationFilterConfig reads back.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.location.filter.KalmanProfile
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy

// Write-only view over an Editor; reading values back is not supported.
class LocationFilterConfigEditor(private val editor: Editor) {

    /**
     * Each getter's body is a throw, so calls compile but fail at run time with
     * UnsupportedOperationException. Values can be read through LocationFilterConfig instead.
     */
    fun getUseKalman(): Boolean = throw UnsupportedOperationException()
    /**
     * Setters do no checking. Each value goes straight to the filter section of the editor, and
     * the setter returns Unit.
     */
    fun setUseKalman(enabled: Boolean) { editor.geo().filter().setUseKalman(enabled) }
    fun getOdometerUseKalmanFilter(): Boolean = throw UnsupportedOperationException()
    fun setOdometerUseKalmanFilter(enabled: Boolean) { editor.geo().filter().setOdometerUseKalmanFilter(enabled) }
    fun getFilterDebug(): Boolean = throw UnsupportedOperationException()
    fun setFilterDebug(enabled: Boolean) { editor.geo().filter().setFilterDebug(enabled) }
    fun getKalmanDebug(): Boolean = throw UnsupportedOperationException()
    fun setKalmanDebug(enabled: Boolean) { editor.geo().filter().setKalmanDebug(enabled) }
    fun getKalmanProfile(): KalmanProfile = throw UnsupportedOperationException()
    /**
     * Stores profile.id rather than the enum, matching what LocationFilterConfig.getKalmanProfile
     * expects to decode.
     */
    fun setKalmanProfile(profile: KalmanProfile) { editor.geo().filter().setKalmanProfile(profile.id) }
    fun getPolicy(): LocationFilterPolicy = throw UnsupportedOperationException()
    fun setPolicy(policy: LocationFilterPolicy) { editor.geo().filter().setPolicy(policy.id) }
    fun getOdometerPolicy(): LocationFilterPolicy = throw UnsupportedOperationException()
    fun setOdometerPolicy(policy: LocationFilterPolicy) { editor.geo().filter().setOdometerPolicy(policy.id) }
    fun getMaxImpliedSpeed(): Double = throw UnsupportedOperationException()
    fun setMaxImpliedSpeed(speed: Double) { editor.geo().filter().setMaxImpliedSpeed(speed) }
    fun getMaxBurstDistance(): Double = throw UnsupportedOperationException()
    fun setMaxBurstDistance(distance: Double) { editor.geo().filter().setMaxBurstDistance(distance) }
    fun getBurstWindow(): Double = throw UnsupportedOperationException()
    fun setBurstWindow(window: Double) { editor.geo().filter().setBurstWindow(window) }
    fun getOdometerAccuracyThreshold(): Double = throw UnsupportedOperationException()
    fun setOdometerAccuracyThreshold(threshold: Double) { editor.geo().filter().setOdometerAccuracyThreshold(threshold) }
    fun getTrackingAccuracyThreshold(): Double = throw UnsupportedOperationException()
    fun setTrackingAccuracyThreshold(threshold: Double) { editor.geo().filter().setTrackingAccuracyThreshold(threshold) }
    fun getRollingWindow(): Int = throw UnsupportedOperationException()
    fun setRollingWindow(window: Int) { editor.geo().filter().setRollingWindow(window) }
}
