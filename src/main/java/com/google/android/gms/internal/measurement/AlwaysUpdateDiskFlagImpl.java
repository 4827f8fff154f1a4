/*
 * Answers the interface query by reading one boolean Flag, built once in the static block from the
 * measurement namespace with the literal false passed after its key.
 */
package com.google.android.gms.internal.measurement;

public final class AlwaysUpdateDiskFlagImpl implements AlwaysUpdateDiskFlag {
    private static final Flag<Boolean> flag;
    static {
        flag = new FlagBuilder(FlagConfigs.forNamespace("com.google.android.gms.measurement")).booleanFlag("measurement.config.string.always_update_disk_on_set", false);
    }

    @Override
    public final boolean isAlwaysUpdateDiskOnSet() {
        return flag.get();
    }
}
