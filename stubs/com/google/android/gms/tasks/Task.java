/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task: the client library only
 * works through the Play services app, which no machine here has. Listeners run on the main looper
 * once the task completes, as Play services runs them.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {}

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (!complete) {
            successListeners.add(listener);
        } else if (exception == null) {
            TResult value = result;
            main.post(() -> listener.onSuccess(value));
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!complete) {
            failureListeners.add(listener);
        } else if (exception != null) {
            Exception error = exception;
            main.post(() -> listener.onFailure(error));
        }
        return this;
    }

    synchronized boolean finish(TResult value, Exception error) {
        if (complete) return false;
        complete = true;
        result = value;
        exception = error;
        if (error == null) {
            for (OnSuccessListener<? super TResult> listener : successListeners) main.post(() -> listener.onSuccess(value));
        } else {
            for (OnFailureListener listener : failureListeners) main.post(() -> listener.onFailure(error));
        }
        successListeners.clear();
        failureListeners.clear();
        return true;
    }
}
