/*
 * Stand-in for Play services' task success callback (Play services are not part of this build).
 */
package com.google.android.gms.tasks;

/** Called on the main thread with the result of a task that succeeded. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
