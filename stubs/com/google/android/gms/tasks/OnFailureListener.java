/*
 * Stand-in for Play services' task failure callback (Play services are not part of this build).
 */
package com.google.android.gms.tasks;

/** Called on the main thread with the exception of a task that failed. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
