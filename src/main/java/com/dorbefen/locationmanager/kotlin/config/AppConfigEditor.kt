/*
 * Offers write-only app settings that queue changes on an editor owned by the caller, such as the
 * one Config.edit opens and commits afterwards. Each setter forwards to editor.app() and none of
 * them commits, so values take effect only when that outer commit runs. Every property getter
 * throws UnsupportedOperationException, so reading a property or using compound assignment such as
 * += fails at runtime; reads go through AppConfig instead. The notification editor is built on
 * this same editor object.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only scope for [AppConfig]. Access via [ConfigEditor.app] inside
 * [Config.edit]. Reading a property throws [UnsupportedOperationException].
 */
public class AppConfigEditor internal constructor(private val editor: Editor) {

    /** Notification-bar options. See [NotificationConfigEditor]. */
    public val notification: NotificationConfigEditor = NotificationConfigEditor(editor)

    /**
     * Assignment only queues the value on the editor; it is stored when the editor is committed.
     */
    public var stopOnTerminate: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setStopOnTerminate(value) }

    public var startOnBoot: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setStartOnBoot(value) }

    /**
     * This is the Double setter; setHeartbeatInterval(Int) below passes whole numbers to the
     * editor's Int overload instead.
     */
    public var heartbeatInterval: Double
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setHeartbeatInterval(value) }

    /** Int overload of the [heartbeatInterval] setter. */
    public fun setHeartbeatInterval(value: Int) { editor.app().setHeartbeatInterval(value) }

    public var schedule: List<String>
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setSchedule(value) }

    /**
     * Use `AlarmManager` instead of `JobScheduler` for scheduling.
     * See [AppConfig.scheduleUseAlarmManager].
     */
    public var scheduleUseAlarmManager: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setScheduleUseAlarmManager(value) }

    public var enableHeadless: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setEnableHeadless(value) }

    public var headlessJobService: String
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.app().setHeadlessJobService(value)
        }

    public var backgroundPermissionRationale: Map<String, String>
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setBackgroundPermissionRationale(value) }

    /** Delay before launching the background service. */
    public var serviceLaunchDelay: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setServiceLaunchDelay(value) }
}
