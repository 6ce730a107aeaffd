/*
 * Reads and writes logger settings in TSConfig in the same way as the other config classes. Each
 * getter reads the logger state, which is fetched again on every call. Each setter opens an
 * editor, changes one value and commits.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.LoggerState

class LoggerConfig(private val context: Context) {

    private val tsConfig: TSConfig
        get() = TSConfig.getInstance(context)

    private val state: LoggerState
        get() = tsConfig.logger()

    private inline fun edit(block: Editor.() -> Unit) {
        val editor = tsConfig.edit()!!
        editor.block()
        editor.commit()
    }

    fun setDebug(enabled: Boolean) = edit { logger().setDebug(enabled) }
    fun getDebug(): Boolean = state.debug

    /**
     * Saved as the level's integer. An unknown saved number reads back as OFF.
     */
    fun setLogLevel(level: LogLevel) = edit { logger().setLogLevel(level.value) }
    fun getLogLevel(): LogLevel = LogLevel.fromValue(state.logLevel)

    fun setLogMaxDays(days: Int) = edit { logger().setLogMaxDays(days) }
    fun getLogMaxDays(): Int = state.logMaxDays
}
