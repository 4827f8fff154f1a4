package com.google.android.gms.internal.measurement;

/**
 * Returns one boolean Flag's value. The static block builds it once, when the class loads, for the
 * measurement namespace, with false passed after its key.
 */
public final class InternalEventParamsFlagImpl implements InternalEventParamsFlag {
    private static final Flag<Boolean> flag;
    static {
        flag = new FlagBuilder(FlagConfigs.forNamespace("com.google.android.gms.measurement")).booleanFlag("measurement.validation.internal_limits_internal_event_params", false);
    }

    @Override
    public final boolean isInternalEventParamsLimited() {
        return flag.get();
    }
}
