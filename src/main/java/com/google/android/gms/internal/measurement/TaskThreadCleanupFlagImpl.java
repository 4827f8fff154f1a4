package com.google.android.gms.internal.measurement;

/**
 * Returns the value of one boolean Flag, built once in the static block for the measurement
 * namespace with the literal false passed after its key.
 */
public final class TaskThreadCleanupFlagImpl implements TaskThreadCleanupFlag {
    private static final Flag<Boolean> flag;
    static {
        flag = new FlagBuilder(FlagConfigs.forNamespace("com.google.android.gms.measurement")).booleanFlag("measurement.scheduler.task_thread.cleanup_on_exit", false);
    }

    @Override
    public final boolean isTaskThreadCleanupOnExit() {
        return flag.get();
    }
}
