/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.TaskCompletionSource: how the
 * location stand-in completes the tasks it hands out.
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() { return task; }

    /** False when the task was already complete. */
    public boolean trySetResult(TResult result) { return task.finish(result, null); }

    public boolean trySetException(Exception exception) { return task.finish(null, exception); }
}
