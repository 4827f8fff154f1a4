package com.google.android.gms.internal.measurement;

/**
 * Returns the value of one boolean Flag, built once in the static block for the measurement
 * namespace with the literal false passed after its key.
 */
public final class FileLockStateFlagImpl implements FileLockStateFlag {
    private static final Flag<Boolean> flag;
    static {
        flag = new FlagBuilder(FlagConfigs.forNamespace("com.google.android.gms.measurement")).booleanFlag("measurement.upload.file_lock_state_check", false);
    }

    @Override
    public final boolean isFileLockStateCheckEnabled() {
        return flag.get();
    }
}
