package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only scope for [PersistenceConfig]. Access via [ConfigEditor.persistence] inside [Config.edit].
 */
public class PersistenceConfigEditor internal constructor(private val editor: Editor)
