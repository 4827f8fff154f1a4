package com.google.android.gms.internal.measurement;

/**
 * Reads one boolean Flag on each call. The static block builds it once, when the class loads, from
 * the measurement namespace, with true passed after its key.
 */
public final class ExperimentReportingFlagImpl implements ExperimentReportingFlag {
    private static final Flag<Boolean> flag;
    static {
        flag = new FlagBuilder(FlagConfigs.forNamespace("com.google.android.gms.measurement")).booleanFlag("measurement.experiment.enable_experiment_reporting", true);
    }

    @Override
    public final boolean isExperimentReportingEnabled() {
        return flag.get();
    }
}
