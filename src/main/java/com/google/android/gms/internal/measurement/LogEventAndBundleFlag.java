/*
 * Declares a single boolean accessor, which LogEventAndBundleFlagImpl answers from a configuration
 * flag.
 */
package com.google.android.gms.internal.measurement;

public interface LogEventAndBundleFlag {
    boolean isLogEventAndBundleV2Enabled();
}
