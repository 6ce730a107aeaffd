package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only scope for [LoggerConfig]. Access via [ConfigEditor.logger] inside [Config.edit].
 */
public class LoggerConfigEditor internal constructor(private val editor: Editor)
