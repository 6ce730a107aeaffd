/* Stand-in for Google Play services' com.google.android.gms.tasks.Tasks. */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {}

    /** A task already complete with the result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        source.trySetResult(result);
        return source.getTask();
    }
}
