/*
 * Stand-in for Play Core's Task (the Play in-app update library is not part of this build). The
 * stand-in update manager answers at once, so a task here is always complete; as with the real one,
 * listeners are called later on the main thread.
 */
package com.google.android.play.core.tasks;

/** The completed outcome of an asynchronous call: a result or an exception (the Play services task's rules). */
public final class Task<ResultT> {

    private final com.google.android.gms.tasks.Task<ResultT> task;

    private Task(com.google.android.gms.tasks.Task<ResultT> task) {
        this.task = task;
    }

    /** A task that succeeded with the given result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(com.google.android.gms.tasks.Task.forResult(result));
    }

    /** A task that failed with the given exception. */
    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(com.google.android.gms.tasks.Task.forException(exception));
    }

    /** Calls the listener on the main thread if the task succeeded. */
    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(listener != null ? listener::onSuccess : null);
        return this;
    }
}
