/*
 * Stand-in for Play Core's Task (the Play in-app update library is not part of this build). The
 * stand-in update manager answers at once, so a task here is always complete; as with the real one,
 * listeners are called later on the main thread.
 */
package com.ixvabex.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/** The completed outcome of an asynchronous call: a result or an exception. */
public final class Task<ResultT> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final ResultT result;
    private final Exception exception;

    private Task(ResultT result, Exception exception) {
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
    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        if (listener != null && exception == null) {
            MAIN.post(() -> listener.onSuccess(result));
        }
        return this;
    }
}
