package com.google.android.gms.internal.measurement;

/**
 * Returns the value of one boolean Flag, built once in the static block for the measurement
 * namespace with the literal true passed after its key.
 */
public final class LogEventAndBundleFlagImpl implements LogEventAndBundleFlag {
    private static final Flag<Boolean> flag;
    static {
        flag = new FlagBuilder(FlagConfigs.forNamespace("com.google.android.gms.measurement")).booleanFlag("measurement.collection.log_event_and_bundle_v2", true);
    }

    @Override
    public final boolean isLogEventAndBundleV2Enabled() {
        return flag.get();
    }
}
