/*
 * Turns the adapter's callback-based location database calls into suspend functions: success
 * resumes the coroutine with the result, and failure throws a RuntimeException carrying the
 * adapter's error. Reads from all() and sync() convert each record's JSONObject into a plain Map.
 * destroyAll, destroy and getCount call the adapter directly and return at once. The class holds
 * no state besides the Context.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback
import com.dorbefen.locationmanager.data.LocationModel

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

/** Suspend-friendly wrapper around the [BackgroundGeolocation] location database. */
public class DataStore(private val context: Context) {
    /**
     * A getter, not a stored field, so getInstance(context) runs again on every access.
     */
    private val adapter get() = BackgroundGeolocation.getInstance(context)

    public suspend fun all(): List<Map<String, Any>> = suspendCancellableCoroutine { cont ->
        adapter.getLocations(object : TSGetLocationsCallback {
            override fun onSuccess(records: List<LocationModel>) {
                // Records whose json is not a JSONObject are dropped, so the list can be shorter
                // than records. Values are copied with json.get, so nested objects or arrays stay
                // as org.json types in the map.
                cont.resume(records.mapNotNull { it.json as? JSONObject }.map { json ->
                    buildMap { json.keys().forEach { put(it, json.get(it)) } }
                })
            }
            override fun onFailure(error: Int?) {
                // The error code is nullable, so the message can read "getLocations error: null".
                cont.resumeWithException(RuntimeException("getLocations error: $error"))
            }
        })
    }

    /**
     * Returns without waiting for the delete to finish; destroyAllAsync is the variant that
     * reports completion or failure.
     */
    public fun destroyAll() {
        adapter.destroyLocations()
    }

    public suspend fun destroyAllAsync(): Unit =
            suspendCancellableCoroutine { cont ->
                adapter.destroyLocations(object : TSCallback {
                    override fun onSuccess() {
                        cont.resume(Unit)
                    }
                    override fun onFailure(error: String?) {
                        // A null error falls back to a fixed message, so the exception always has
                        // one.
                        cont.resumeWithException(RuntimeException(error ?: "destroyLocations failed"))
                    }
                })
            }

    public fun destroy(uuid: String) {
        adapter.destroyLocation(uuid)
    }

    /**
     * The map is turned into a JSONObject before insertion; the coroutine resumes with the uuid
     * the adapter reports for the new record.
     */
    public suspend fun insert(params: Map<String, Any?>): String = suspendCancellableCoroutine { cont ->
        adapter.insertLocation(JSONObject(params), object : TSInsertLocationCallback {
            override fun onSuccess(uuid: String) = cont.resume(uuid)
            override fun onFailure(error: String?) = cont.resumeWithException(RuntimeException(error ?: "insertLocation failed"))
        })
    }

    public fun getCount(): Int = adapter.getCount()

    public suspend fun sync(): List<Map<String, Any>> = suspendCancellableCoroutine { cont ->
        adapter.sync(object : TSSyncCallback {
            override fun onSuccess(records: List<LocationModel>) {
                // Converts records the same way as all(), so non-JSONObject records are dropped
                // here too.
                cont.resume(records.mapNotNull { it.json as? JSONObject }.map { json ->
                    buildMap { json.keys().forEach { put(it, json.get(it)) } }
                })
            }
            override fun onFailure(error: String?) = cont.resumeWithException(RuntimeException(error ?: "sync failed"))
        })
    }
}
