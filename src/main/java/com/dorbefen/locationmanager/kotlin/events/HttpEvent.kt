package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.http.HttpResponse
import org.json.JSONObject

/** The server's answer to a sync request; [status] 0 when none came. */
class HttpEvent internal constructor(private val response: HttpResponse) {
    /**
     * Each property reads the wrapped response on every access; this event caches nothing of its
     * own.
     */
    val status: Int get() = response.status
    val isSuccess: Boolean get() = response.isSuccess
    val responseText: String get() = response.responseText

    fun toMap(): Map<String, Any> = response.toMap()
    fun toJson(): JSONObject = response.toJson()
}
