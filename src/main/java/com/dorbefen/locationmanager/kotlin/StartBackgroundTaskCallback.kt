/*
 * Adapts a task-id lambda to TSBackgroundTaskCallback, calling it only when a task starts;
 * cancellation is ignored.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.adapter.callback.TSBackgroundTaskCallback

internal class StartBackgroundTaskCallback(
    private val callback: (taskId: Int) -> Unit
) : TSBackgroundTaskCallback {

    override fun onStart(taskId: Int) {
        callback(taskId)
    }

    override fun onCancel(taskId: Int) {
        // No-op.
    }
}
