/*
 * Exposes activity-recognition and motion settings as read-write properties backed by the shared
 * TSConfig. Each getter asks TSConfig.getInstance(context) for its activity state on every call,
 * so reads show the current stored values rather than a snapshot. Each setter goes through edit,
 * which opens an editor, applies one change and commits. Assigning several properties here
 * therefore costs one commit each, whereas Config.edit commits a whole block once.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.ActivityState

/**
 * Accessor for activity config.
 *
 * Access via [Config.activity].
 */
public class ActivityConfig internal constructor(private val context: Context) {
    /**
     * Resolved on every access rather than stored, so no TSConfig instance is held between calls.
     */
    private val tsConfig get() = TSConfig.getInstance(context)
    private val state: ActivityState get() = tsConfig.activity()

    private inline fun edit(block: Editor.() -> Unit) {
        // The !! throws NullPointerException if edit() returns null, before any change is applied.
        val editor = tsConfig.edit()!!
        block(editor)
        // Commit runs only after block returns; if block throws, nothing is committed.
        editor.commit()
    }

    var activityRecognitionInterval: Double
        /** Activity-recognition interval. */
        get() = state.activityRecognitionInterval
        set(value) { edit { activity().setActivityRecognitionInterval(value) } }

    var minimumActivityRecognitionConfidence: Int
        /** Minimum activity-recognition confidence. */
        get() = state.minimumActivityRecognitionConfidence
        set(value) { edit { activity().setMinimumActivityRecognitionConfidence(value) } }

    var triggerActivities: String
        /** Activity types that trigger motion. */
        get() = state.triggerActivities
        set(value) { edit { activity().setTriggerActivities(value) } }

    var disableStopDetection: Boolean
        /** Disable stop-detection. */
        get() = state.disableStopDetection
        set(value) { edit { activity().setDisableStopDetection(value) } }

    var disableMotionActivityUpdates: Boolean
        /** Disable Activity Recognition updates. */
        get() = state.disableMotionActivityUpdates
        set(value) { edit { activity().setDisableMotionActivityUpdates(value) } }

    var stopOnStationary: Boolean
        /** Stop tracking when stationary. */
        get() = state.stopOnStationary
        set(value) { edit { activity().setStopOnStationary(value) } }

    var motionTriggerDelay: Int
        /** Delay before a motion trigger takes effect. */
        get() = state.motionTriggerDelay
        set(value) { edit { activity().setMotionTriggerDelay(value) } }
}
