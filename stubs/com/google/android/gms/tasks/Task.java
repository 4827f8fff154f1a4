/*
 * Stand-in for Play services' Task (Play services are not part of this build). The stand-in
 * services finish their work before they hand a task out, so a task here is always complete; as
 * with the real one, listeners are called later on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** The completed outcome of an asynchronous call: a result or an exception. */
public final class Task<TResult> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** A task that succeeded with the given result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    /** A task that failed with the given exception. */
    public static <T> Task<T> forException(Exception exception) {
        if (exception == null) {
            throw new IllegalArgumentException("exception is null");
        }
        return new Task<>(null, exception);
    }

    /** Calls the listener on the main thread if the task succeeded. */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (listener != null && exception == null) {
            MAIN.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    /** Calls the listener on the main thread if the task failed. */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (listener != null && exception != null) {
            MAIN.post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
