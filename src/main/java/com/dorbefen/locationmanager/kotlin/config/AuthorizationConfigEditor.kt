/*
 * Offers the authorization part of a config edit as setters only: each property forwards its value
 * to the auth section of the wrapped Editor, and every getter throws
 * UnsupportedOperationException, so reading inside the edit scope fails.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only scope for [AuthorizationConfig]. Access via [ConfigEditor.authorization] inside
 * [Config.edit].
 */
public class AuthorizationConfigEditor internal constructor(private val editor: Editor) {
    public var strategy: AuthorizationStrategy
        get() = throw UnsupportedOperationException()
        set(value) { editor.auth().setStrategy(value.value) }

    public var accessToken: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.auth().setAccessToken(value) }

    public var refreshToken: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.auth().setRefreshToken(value) }

    public var refreshUrl: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.auth().setRefreshUrl(value) }

    public var refreshPayload: Map<String, Any>
        get() = throw UnsupportedOperationException()
        set(value) { editor.auth().setRefreshPayload(value) }

    /**
     * Epoch seconds, as HttpService compares it with the current time in seconds; 0 or below turns
     * off refreshing ahead of expiry.
     */
    public var expires: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.auth().setExpires(value) }
}
