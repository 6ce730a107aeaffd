/*
 * Turns the adapter's callback-based geofence operations into suspend functions. Each function
 * suspends with suspendCancellableCoroutine, starts one adapter call and resumes from its
 * callback. On success it resumes with the result, and on failure it throws a RuntimeException
 * carrying the adapter's message or a fixed fallback. The adapter is looked up from the stored
 * context on every access instead of being held in a field. Geofences are passed in through their
 * tsGeofence and come back wrapped in new Geofence objects.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSGeofenceExistsCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofenceCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofencesCallback
import com.dorbefen.locationmanager.geofence.TSGeofence
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Coroutine API for geofencing. */
class GeofenceManager internal constructor(private val context: Context) {

    /**
     * Resolved through getInstance on every access, so each operation gets the adapter for the
     * context at the time of the call.
     */
    private val adapter: BackgroundGeolocation
        get() = BackgroundGeolocation.getInstance(context)

    suspend fun add(geofence: Geofence): Unit =
        suspendCancellableCoroutine { cont ->
            adapter.addGeofence(geofence.tsGeofence, object : TSCallback {
                override fun onSuccess() { cont.resume(Unit) }
                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "addGeofence failed"))
                }
            })
        }

    /**
     * The whole list goes to the adapter in one call and is settled by one callback, so the caller
     * gets a single success or a single exception for the batch.
     */
    suspend fun addAll(geofences: List<Geofence>): Unit =
        suspendCancellableCoroutine { cont ->
            adapter.addGeofences(
                geofences.map { it.tsGeofence },
                object : TSCallback {
                    override fun onSuccess() { cont.resume(Unit) }
                    override fun onFailure(error: String?) {
                        cont.resumeWithException(RuntimeException(error ?: "addGeofences failed"))
                    }
                }
            )
        }

    suspend fun remove(identifier: String): Unit =
        suspendCancellableCoroutine { cont ->
            adapter.removeGeofence(identifier, object : TSCallback {
                override fun onSuccess() { cont.resume(Unit) }
                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "removeGeofence failed"))
                }
            })
        }

    /**
     * Null selects the adapter overload that takes no identifiers. Any non-null list, including an
     * empty one, goes to the list overload.
     */
    suspend fun removeAll(identifiers: List<String>? = null): Unit =
        suspendCancellableCoroutine { cont ->
            val cb = object : TSCallback {
                override fun onSuccess() { cont.resume(Unit) }
                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "removeGeofences failed"))
                }
            }
            if (identifiers != null) {
                adapter.removeGeofences(identifiers, cb)
            } else {
                adapter.removeGeofences(cb)
            }
        }

    /**
     * Each TSGeofence returned is wrapped in a new Geofence, so every call produces new wrapper
     * objects.
     */
    suspend fun getAll(): List<Geofence> =
        suspendCancellableCoroutine { cont ->
            adapter.getGeofences(object : TSGetGeofencesCallback {
                override fun onSuccess(geofences: List<TSGeofence>) {
                    cont.resume(geofences.map { Geofence(it) })
                }
                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "getGeofences failed"))
                }
            })
        }

    suspend fun get(identifier: String): Geofence =
        suspendCancellableCoroutine { cont ->
            adapter.getGeofence(identifier, object : TSGetGeofenceCallback {
                override fun onSuccess(geofence: TSGeofence) {
                    cont.resume(Geofence(geofence))
                }
                override fun onFailure(error: String?) {
                    cont.resumeWithException(RuntimeException(error ?: "getGeofence failed"))
                }
            })
        }

    /**
     * The callback has only onResult, so this function has no failure path and resumes with
     * whatever boolean the adapter reports.
     */
    suspend fun exists(identifier: String): Boolean =
        suspendCancellableCoroutine { cont ->
            adapter.geofenceExists(identifier, object : TSGeofenceExistsCallback {
                override fun onResult(hasGeofence: Boolean) { cont.resume(hasGeofence) }
            })
        }
}
