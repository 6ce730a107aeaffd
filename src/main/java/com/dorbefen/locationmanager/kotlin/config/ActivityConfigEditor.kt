package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only scope for [ActivityConfig]. Access via [ConfigEditor.activity] inside [Config.edit].
 */
public class ActivityConfigEditor internal constructor(private val editor: Editor)
