/*
 * Notified with a task's numeric id when a background task starts or is cancelled.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSBackgroundTaskCallback {
    void onStart(int taskId);
    void onCancel(int taskId);
}
