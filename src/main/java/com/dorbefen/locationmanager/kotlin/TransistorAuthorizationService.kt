package com.dorbefen.locationmanager.kotlin

import android.content.Context
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.http.TransistorAuthorizationToken
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Coroutine-friendly entry point for the Transistor Authorization flow.
 *
 * Forwards to the [TransistorAuthorizationToken] API.
 */
object TransistorAuthorizationService {

    private const val DEFAULT_TRACKER_URL = "https://tracker.example"

    /**
     * Finds or creates a Tracker token for [username] + [org].
     *
     * @param context Any [Context].
     * @param org Organization name.
     * @param username Username.
     * @param url Tracker URL.  Defaults to [DEFAULT_TRACKER_URL].
     */
    suspend fun findOrCreateToken(
        context: Context,
        org: String,
        username: String,
        url: String = DEFAULT_TRACKER_URL
    ): TransistorToken = suspendCancellableCoroutine { cont ->
        TransistorAuthorizationToken.findOrCreate(context, org, username, url, object : TransistorAuthorizationToken.Callback {
            override fun onSuccess(token: TransistorAuthorizationToken) {
                // The returned token keeps the url it was requested with, so the caller can later
                // pass that same url to destroyToken.
                cont.resume(TransistorToken(token, url))
            }
            override fun onFailure(error: String?) {
                // A null error message becomes "findOrCreateToken failed"; the coroutine resumes
                // with a RuntimeException.
                cont.resumeWithException(RuntimeException(error ?: "findOrCreateToken failed"))
            }
        })
    }

    /**
     * Destroy the persisted token for [url].
     */
    suspend fun destroyToken(context: Context, url: String) = suspendCancellableCoroutine<Unit> { cont ->
        TransistorAuthorizationToken.destroyTokenForUrl(context, url, object : TSCallback {
            // Completes with Unit once the token stored for this url is removed.
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) {
                cont.resumeWithException(RuntimeException(error ?: "destroyToken failed"))
            }
        })
    }

    /**
     * Returns `true` if a token is available for [host].
     */
    fun hasToken(context: Context, host: String): Boolean {
        // Looked up by host, whereas destroyToken takes a full url.
        return TransistorAuthorizationToken.hasTokenForHost(context, host)
    }
}
