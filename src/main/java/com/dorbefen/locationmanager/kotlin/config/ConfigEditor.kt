package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only scope for [Config]. Access via [Config.edit].
 *
 * Accessors only expose setters. To read values, use [Config].
 */
public class ConfigEditor internal constructor(private val editor: Editor) {
    /**
     * Every sub-editor wraps the same Editor instance, so writes from different sections join one
     * pending change set.
     */
    public val http: HttpConfigEditor = HttpConfigEditor(editor)
    public val geolocation: GeolocationConfigEditor = GeolocationConfigEditor(editor)
    public val activity: ActivityConfigEditor = ActivityConfigEditor(editor)
    public val persistence: PersistenceConfigEditor = PersistenceConfigEditor(editor)
    public val app: AppConfigEditor = AppConfigEditor(editor)
    public val logger: LoggerConfigEditor = LoggerConfigEditor(editor)
    public val authorization: AuthorizationConfigEditor = AuthorizationConfigEditor(editor)
}
