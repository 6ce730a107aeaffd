package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.http.TransistorAuthorizationToken

/**
 * A tracking-server token, with the server's urls for records ([apiUrl]) and for refreshing
 * ([refreshUrl]), as `BGGeo.ready(transistorAuthorizationToken = …)` applies them.
 */
class TransistorToken(token: TransistorAuthorizationToken, url: String) {
    /**
     * Paths are appended to url, so url must have no trailing slash.
     */
    val apiUrl: String = "$url/api/locations"
    val accessToken: String = token.accessToken
    val refreshToken: String = token.refreshToken
    val refreshUrl: String = "$url/api/auth/refresh"
    val expires: Long = token.expires

    companion object {
        /** The refresh request's body; "{refreshToken}" stands for the current refresh token. */
        val REFRESH_PAYLOAD: Map<String, Any> = mapOf("refresh_token" to "{refreshToken}")
    }
}
