/*
 * Declares a single boolean accessor, which ExperimentReportingFlagImpl implements from a
 * configuration flag.
 */
package com.google.android.gms.internal.measurement;

public interface ExperimentReportingFlag {
    boolean isExperimentReportingEnabled();
}
