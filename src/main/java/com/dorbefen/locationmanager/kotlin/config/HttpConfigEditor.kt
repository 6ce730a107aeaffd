package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only scope for [HttpConfig]. Access via [ConfigEditor.http] inside [Config.edit].
 */
public class HttpConfigEditor internal constructor(private val editor: Editor) {
    /**
     * An empty url turns off autoSync and makes sync fail with "No url is configured".
     */
    public var url: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setUrl(value) }
}
