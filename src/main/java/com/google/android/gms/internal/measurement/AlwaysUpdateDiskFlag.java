/*
 * Declares a single boolean accessor, which AlwaysUpdateDiskFlagImpl answers from a configuration
 * flag.
 */
package com.google.android.gms.internal.measurement;

public interface AlwaysUpdateDiskFlag {
    boolean isAlwaysUpdateDiskOnSet();
}
