/*
 * Stand-in for Play Core's task success callback (the Play in-app update library is not part of
 * this build).
 */
package com.google.android.play.core.tasks;

/** Called on the main thread with the result of a task that succeeded. */
public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
