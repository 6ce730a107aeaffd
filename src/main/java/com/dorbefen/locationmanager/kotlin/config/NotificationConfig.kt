package com.dorbefen.locationmanager.kotlin.config

import android.content.Context

/**
 * Accessor for notification-bar options. Access via [AppConfig.notification].
 */
public class NotificationConfig internal constructor(private val context: Context)
