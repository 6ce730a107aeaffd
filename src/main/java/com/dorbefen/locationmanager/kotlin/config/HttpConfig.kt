/*
 * Exposes the HTTP section of the shared TSConfig as Kotlin properties, using the same
 * read-on-access, commit-per-assignment pattern as GeolocationConfig. Getters call tsConfig.http()
 * each time, while setters open an Editor, apply one http() setter and commit. headers and params
 * cross a JSON boundary: they are stored as JSONObject and handed back as maps built by
 * Util.toMap.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.util.Util
import org.json.JSONException
import org.json.JSONObject

class HttpConfig internal constructor(private val context: Context) {
    private val tsConfig: TSConfig get() = TSConfig.getInstance(context)
    private fun edit(block: Editor.() -> Unit) {
        val editor = tsConfig.edit()!!
        editor.block()
        editor.commit()
    }

    /** The URL to which POST location data. */
    var url: String
        get() = tsConfig.http().url
        set(value) = edit {
            http().setUrl(value)
        }

    /** HTTP method. One of: POST, PUT, PATCH */
    var method: HttpMethod
        get() = HttpMethod.fromValue(tsConfig.http().method)
        set(value) = edit {
            // Stores the enum's string, for example "PATCH", and reads go back through
            // HttpMethod.fromValue.
            http().setMethod(value.value)
        }

    /** Root property name */
    var rootProperty: String
        get() = tsConfig.http().rootProperty
        set(value) = edit {
            http().setRootProperty(value)
        }

    /** HTTP headers */
    var headers: Map<String, Any?>
        @Throws(JSONException::class)
        get() = Util.toMap(tsConfig.http().headers)
        set(value) = edit {
            // The whole map is wrapped in one new JSONObject, so to change a single header, read
            // headers, modify a copy and assign the full map back.
            http().setHeaders(JSONObject(value))
        }

    /** HTTP params */
    var params: Map<String, Any?>
        @Throws(JSONException::class)
        get() = Util.toMap(tsConfig.http().params)
        set(value) = edit {
            http().setParams(JSONObject(value))
        }

    /** HTTP timeout */
    var timeout: Int
        get() = tsConfig.http().timeout
        set(value) = edit {
            http().setTimeout(value)
        }

    /** Automatically POST locations to [url] */
    var autoSync: Boolean
        get() = tsConfig.http().autoSync
        set(value) = edit {
            http().setAutoSync(value)
        }

    /** Automatically sync to [url] after collecting this many locations */
    var autoSyncThreshold: Int
        get() = tsConfig.http().autoSyncThreshold
        set(value) = edit {
            http().setAutoSyncThreshold(value)
        }

    /** POST multiple locations in a single HTTP POST */
    var batchSync: Boolean
        get() = tsConfig.http().batchSync
        set(value) = edit {
            http().setBatchSync(value)
        }

    var maxBatchSize: Int
        get() = tsConfig.http().maxBatchSize
        set(value) = edit {
            http().setMaxBatchSize(value)
        }

    var disableAutoSyncOnCellular: Boolean
        get() = tsConfig.http().disableAutoSyncOnCellular
        set(value) = edit {
            http().setDisableAutoSyncOnCellular(value)
        }
}
