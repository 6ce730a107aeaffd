package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.AuthState

/**
 * Accessor for the authorization sub-config.
 *
 * Access via [Config.authorization].
 */
public class AuthorizationConfig internal constructor(private val context: Context) {
    /**
     * Fetched per access, so reads and writes always go through the current TSConfig instance for
     * this context.
     */
    private val tsConfig get() = TSConfig.getInstance(context)
    private val state: AuthState get() = tsConfig.auth()

    /**
     * Each setter commits on its own; changing token, expiry and refresh settings together is
     * atomic only inside Config.edit.
     */
    private inline fun edit(block: Editor.() -> Unit) {
        // Throws NullPointerException if no editor is returned, before any auth field is touched.
        val editor = tsConfig.edit()!!
        block(editor)
        editor.commit()
    }

    /**
     * A stored strategy string that matches neither JWT nor SAS reads back as JWT, so
     * get-after-set returns the original value only for known values.
     */
    var strategy: AuthorizationStrategy
        /** Auth strategy — `JWT` or `SAS`. */
        get() = AuthorizationStrategy.fromValue(state.strategy)
        set(value) { edit { auth().setStrategy(value.value) } }

    var accessToken: String
        /** Current access token. */
        get() = state.accessToken
        set(value) { edit { auth().setAccessToken(value) } }

    var refreshUrl: String
        /** URL used to refresh the access token. */
        get() = state.refreshUrl
        set(value) { edit { auth().setRefreshUrl(value) } }

    var refreshToken: String
        /** Refresh token. */
        get() = state.refreshToken
        set(value) { edit { auth().setRefreshToken(value) } }

    var expires: Long
        /** Access-token expiration. */
        get() = state.expires
        set(value) { edit { auth().setExpires(value) } }

    var refreshPayload: Map<String, Any>
        /** Payload sent with the refresh request. */
        get() = state.refreshPayload
        set(value) { edit { auth().setRefreshPayload(value) } }

    var refreshHeaders: Map<String, Any>
        /** Extra headers attached to the refresh request. */
        get() = state.refreshHeaders
        set(value) { edit { auth().setRefreshHeaders(value) } }

    /** Reset all auth config back to its defaults. */
    fun reset() {
        // Goes through the same editor-and-commit path, so the reset is written as one commit.
        edit { auth().reset() }
    }
}
