package com.google.android.gms.internal.measurement;

/**
 * Returns the value of one boolean Flag, built once in the static block for the measurement
 * namespace with the literal true passed after its key.
 */
public final class DeeplinkFlagImpl implements DeeplinkFlag {
    private static final Flag<Boolean> flag;
    static {
        flag = new FlagBuilder(FlagConfigs.forNamespace("com.google.android.gms.measurement")).booleanFlag("measurement.sdk.collection.retrieve_deeplink_from_bow_2", true);
    }

    @Override
    public final boolean isRetrieveDeeplinkFromBowEnabled() {
        return flag.get();
    }
}
