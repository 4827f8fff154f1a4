/*
 * Declares a single boolean accessor, which UpdateWithAnalyticsFlagImpl answers from a
 * configuration flag.
 */
package com.google.android.gms.internal.measurement;

public interface UpdateWithAnalyticsFlag {
    boolean isUpdateWithAnalyticsFixEnabled();
}
