/*
 * Reads and writes the location filter settings held in TSConfig. Each getter reads one field of
 * the filter state, which is fetched again on every call. Each setter opens an editor, changes one
 * value and commits right away, so setting several values makes one commit per value. Policies and
 * Kalman profiles are saved by id and turned back into their types when read.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.LocationFilterState
import com.dorbefen.locationmanager.location.filter.KalmanProfile
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy

class LocationFilterConfig(private val context: Context) {

    /**
     * Fetched through getInstance on every access instead of being kept in a field, so this object
     * holds only the Context.
     */
    private val tsConfig: TSConfig
        get() = TSConfig.getInstance(context)

    private val state: LocationFilterState
        get() = tsConfig.geo().filter

    /**
     * Gives every setter the same open, change and commit steps. The block runs with the editor as
     * its receiver, which is why the setters can call geo() directly.
     */
    private inline fun edit(block: Editor.() -> Unit) {
        // The !! throws NullPointerException if edit() returns null, before any value is changed.
        val editor = tsConfig.edit()!!
        editor.block()
        // Runs only after the block returns, so if the block throws, commit is skipped.
        editor.commit()
    }

    fun setUseKalman(enabled: Boolean) = edit { geo().filter().setUseKalman(enabled) }
    fun getUseKalman(): Boolean = state.useKalman

    fun setOdometerUseKalmanFilter(enabled: Boolean) = edit { geo().filter().setOdometerUseKalmanFilter(enabled) }
    fun getOdometerUseKalmanFilter(): Boolean = state.odometerUseKalmanFilter

    fun setFilterDebug(enabled: Boolean) = edit { geo().filter().setFilterDebug(enabled) }
    fun getFilterDebug(): Boolean = state.filterDebug

    fun setKalmanDebug(enabled: Boolean) = edit { geo().filter().setKalmanDebug(enabled) }
    fun getKalmanDebug(): Boolean = state.kalmanDebug

    /**
     * The profile is saved as its id, and getKalmanProfile turns the saved id back into a profile
     * through KalmanProfile.fromId.
     */
    fun setKalmanProfile(profile: KalmanProfile) = edit { geo().filter().setKalmanProfile(profile.id) }
    fun getKalmanProfile(): KalmanProfile = KalmanProfile.fromId(state.kalmanProfile)

    fun setPolicy(policy: LocationFilterPolicy) = edit { geo().filter().setPolicy(policy.id) }
    fun getPolicy(): LocationFilterPolicy = LocationFilterPolicy.fromId(state.policy)

    fun setMaxImpliedSpeed(speed: Double) = edit { geo().filter().setMaxImpliedSpeed(speed) }
    fun getMaxImpliedSpeed(): Double = state.maxImpliedSpeed

    fun setMaxBurstDistance(distance: Double) = edit { geo().filter().setMaxBurstDistance(distance) }
    fun getMaxBurstDistance(): Double = state.maxBurstDistance

    fun setBurstWindow(window: Double) = edit { geo().filter().setBurstWindow(window) }
    fun getBurstWindow(): Double = state.burstWindow

    fun setOdometerAccuracyThreshold(threshold: Double) = edit { geo().filter().setOdometerAccuracyThreshold(threshold) }
    fun getOdometerAccuracyThreshold(): Double = state.odometerAccuracyThreshold

    fun setTrackingAccuracyThreshold(threshold: Double) = edit { geo().filter().setTrackingAccuracyThreshold(threshold) }
    fun getTrackingAccuracyThreshold(): Double = state.trackingAccuracyThreshold

    fun setRollingWindow(window: Int) = edit { geo().filter().setRollingWindow(window) }
    fun getRollingWindow(): Int = state.rollingWindow

    fun setOdometerPolicy(policy: LocationFilterPolicy) = edit { geo().filter().setOdometerPolicy(policy.id) }
    fun getOdometerPolicy(): LocationFilterPolicy = LocationFilterPolicy.fromId(state.odometerPolicy)
}
