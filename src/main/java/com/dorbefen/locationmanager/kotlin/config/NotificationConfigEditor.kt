package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only scope for [NotificationConfig]. Access via [AppConfigEditor.notification].
 */
public class NotificationConfigEditor internal constructor(private val editor: Editor)
