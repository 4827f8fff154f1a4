package com.google.android.gms.internal.measurement;

/**
 * Backs only the first accessor with a Flag, built once in the static block with false passed
 * after its key.
 */
public final class IntegrationFlagsImpl implements IntegrationFlags {
    private static final Flag<Boolean> flag;
    static {
        flag = new FlagBuilder(FlagConfigs.forNamespace("com.google.android.gms.measurement")).booleanFlag("measurement.integration.disable_firebase_instance_id", false);
    }

    @Override
    public final boolean isDisableFirebaseInstanceIdEnabled() {
        return flag.get();
    }

    @Override
    public final boolean isInstanceIdIntegrationAvailable() {
        // Returns a constant with no flag lookup, so configuration cannot change this answer.
        return true;
    }
}
