/*
 * Declares a single boolean accessor, which FileLockStateFlagImpl implements from a configuration
 * flag.
 */
package com.google.android.gms.internal.measurement;

public interface FileLockStateFlag {
    boolean isFileLockStateCheckEnabled();
}
