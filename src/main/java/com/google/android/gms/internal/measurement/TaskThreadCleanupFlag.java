/*
 * Declares a single boolean accessor, which TaskThreadCleanupFlagImpl answers from a configuration
 * flag.
 */
package com.google.android.gms.internal.measurement;

public interface TaskThreadCleanupFlag {
    boolean isTaskThreadCleanupOnExit();
}
