package com.google.android.gms.internal.measurement;

/**
 * Reads one boolean Flag on every call. The static block builds it once, at class load, for the
 * measurement namespace, with false passed after its key.
 */
public final class UpdateWithAnalyticsFlagImpl implements UpdateWithAnalyticsFlag {
    private static final Flag<Boolean> flag;
    static {
        flag = new FlagBuilder(FlagConfigs.forNamespace("com.google.android.gms.measurement")).booleanFlag("measurement.collection.service.update_with_analytics_fix", false);
    }

    @Override
    public final boolean isUpdateWithAnalyticsFixEnabled() {
        return flag.get();
    }
}
