package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig

/**
 * Root accessor for all Background Geolocation configuration.
 *
 * Domain-specific config is exposed via [http], [geolocation], [activity],
 * [app], [persistence], [logger] and [authorization]. Use [edit] to change
 * several values in a single commit.
 */
public class Config internal constructor(private val context: Context) {
    /**
     * Resolved on each access; the child accessors below resolve it the same way from the same
     * context.
     */
    private val tsConfig get() = TSConfig.getInstance(context)

    /**
     * Child accessors are created once per Config and share its context, so they all read and
     * write the same underlying configuration.
     */
    public val http: HttpConfig = HttpConfig(context)

    /** Location-sensor configuration. */
    public val geolocation: GeolocationConfig = GeolocationConfig(context)

    /** Record-persistence configuration. */
    public val persistence: PersistenceConfig = PersistenceConfig(context)

    /** Activity-Recognition / motion-detection configuration. */
    public val activity: ActivityConfig = ActivityConfig(context)

    /** Application-level configuration (boot/term handling, scheduling, headless). */
    public val app: AppConfig = AppConfig(context)

    /** Authorization configuration. */
    public val authorization: AuthorizationConfig = AuthorizationConfig(context)

    public val logger: LoggerConfig = LoggerConfig(context)

    /** Whether tracking is enabled. */
    public val enabled: Boolean get() = tsConfig.enabled

    /** Whether the device is moving. */
    public fun isMoving(): Boolean = tsConfig.isMoving

    /** Current tracking mode. */
    public val trackingMode: TrackingMode get() =
        TrackingMode.fromValue(tsConfig.trackingMode)

    /** Whether the scheduler is enabled. */
    public val schedulerEnabled: Boolean get() = tsConfig.schedulerEnabled

    /** Whether the plugin is in location tracking mode. */
    public fun isLocationTrackingMode(): Boolean = tsConfig.isLocationTrackingMode

    /** Whether this is the first boot. */
    public val isFirstBoot: Boolean get() = tsConfig.isFirstBoot

    /** Reset all configuration to its default values. */
    public fun reset() {
        // Acts on the whole configuration, unlike AuthorizationConfig.reset, which only touches
        // auth settings.
        tsConfig.reset()
    }

    /** Dump the current configuration as an untyped `Map<String, Any?>`. */
    public fun toDictionary(): Map<String, Any?> =
        tsConfig.toMap(false)

    /** Stringify the current configuration to JSON. */
    public fun toJson(): String =
        tsConfig.toJson(false).toString()

    /** Apply the changes made in [block] in a single commit. */
    public fun edit(block: ConfigEditor.() -> Unit) {
        // One editor backs every sub-editor in the block, so all their changes land in a single
        // commit.
        val editor = tsConfig.edit()!!
        ConfigEditor(editor).block()
        // Reached only when the block completes; an exception inside it leaves every change in the
        // block uncommitted.
        editor.commit()
    }
}
