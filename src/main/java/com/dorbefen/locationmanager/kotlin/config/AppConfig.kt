package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.AppState

/**
 * Accessor for app-level config (termination / boot handling,
 * scheduling, headless processing).
 *
 * Access via [Config.app].
 */
public class AppConfig internal constructor(private val context: Context) {
    /**
     * Looked up per access, like the other config accessors, so no TSConfig reference is held past
     * a single call.
     */
    private val tsConfig get() = TSConfig.getInstance(context)
    private val state: AppState get() = tsConfig.app()

    /** Notification-bar options. See [NotificationConfig]. */
    public val notification: NotificationConfig = NotificationConfig(context)

    /**
     * One editor per setter call, committed immediately; several assignments here produce several
     * separate commits.
     */
    private inline fun edit(block: Editor.() -> Unit) {
        // A null editor fails here with NullPointerException, before the block runs.
        val editor = tsConfig.edit()!!
        block(editor)
        // Skipped when the block throws, so a failed setter leaves nothing half-written.
        editor.commit()
    }

    var stopOnTerminate: Boolean
        /** Stop tracking on app terminate. */
        get() = state.stopOnTerminate
        set(value) { edit { app().setStopOnTerminate(value) } }

    var startOnBoot: Boolean
        /** Start tracking on device boot. */
        get() = state.startOnBoot
        set(value) { edit { app().setStartOnBoot(value) } }

    var heartbeatInterval: Double
        /** Heartbeat interval. */
        get() = state.heartbeatInterval
        set(value) { edit { app().setHeartbeatInterval(value) } }

    /**
     * The list is handed straight to the editor; this class does not copy or validate its entries.
     */
    var schedule: List<String>
        /** Tracking schedule. */
        get() = state.schedule
        set(value) { edit { app().setSchedule(value) } }

    var scheduleUseAlarmManager: Boolean
        /** Use `AlarmManager` instead of `JobScheduler` for scheduling. */
        get() = state.scheduleUseAlarmManager
        set(value) { edit { app().setScheduleUseAlarmManager(value) } }

    var enableHeadless: Boolean
        /** Enable headless mode. */
        get() = state.enableHeadless
        set(value) { edit { app().setEnableHeadless(value) } }

    var headlessJobService: String
        /** Fully-qualified class name of the headless job service. */
        get() = state.headlessJobService
        set(value) { edit { app().setHeadlessJobService(value) } }

    /**
     * Passed through to the editor unchanged; keys and values are not checked here.
     */
    var backgroundPermissionRationale: Map<String, String>
        /** Rationale shown before requesting background location permission. */
        get() = state.backgroundPermissionRationale
        set(value) { edit { app().setBackgroundPermissionRationale(value) } }
}
