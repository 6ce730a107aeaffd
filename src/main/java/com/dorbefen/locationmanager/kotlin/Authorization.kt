package com.dorbefen.locationmanager.kotlin

import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSRequestPermissionCallback
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Android-adapted authorization API.
 *
 * Authorization is expressed as location provider state; use [getState] and
 * [requestPermission].
 */
public class Authorization(private val context: Context) {
    /**
     * Resolved on every access rather than cached, so each call goes through
     * BackgroundGeolocation.getInstance with this context.
     */
    private val adapter get() = BackgroundGeolocation.getInstance(context)

    /** Snapshot of current OS location-provider state. */
    public fun getState(): ProviderChangeEvent = ProviderChangeEvent(adapter.providerState)

    /**
     * Requests location permission and returns the resulting [PermissionStatus],
     * whether the request succeeded or failed.
     */
    public suspend fun requestPermission(): PermissionStatus =
        suspendCancellableCoroutine { cont ->
            adapter.requestPermission(object : TSRequestPermissionCallback {
                // Failure also resumes normally rather than throwing, so callers must inspect the
                // returned status to tell a denial from a grant.
                override fun onSuccess(status: Int) = cont.resume(PermissionStatus.fromValue(status))
                override fun onFailure(status: Int) = cont.resume(PermissionStatus.fromValue(status))
            })
        }

    /**
     * Requests temporary full accuracy for the given [purpose] and returns the resulting
     * [AccuracyAuthorization]; unknown status values map to [AccuracyAuthorization.REDUCED].
     */
    public suspend fun requestTemporaryFullAccuracy(purpose: String): AccuracyAuthorization =
        suspendCancellableCoroutine { cont ->
            adapter.requestTemporaryFullAccuracy(purpose, object : TSRequestPermissionCallback {
                // Both outcomes resume with a value; a failed request typically maps to REDUCED
                // through fromValue's fallback.
                override fun onSuccess(status: Int) = cont.resume(AccuracyAuthorization.fromValue(status))
                override fun onFailure(status: Int) = cont.resume(AccuracyAuthorization.fromValue(status))
            })
        }
}
