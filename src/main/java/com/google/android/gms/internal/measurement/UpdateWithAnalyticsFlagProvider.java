package com.google.android.gms.internal.measurement;

/**
 * Serves UpdateWithAnalyticsFlag through a static accessor on one instance, built during class
 * initialization. The public constructor creates an UpdateWithAnalyticsFlagImpl, and the private
 * constructor wraps it in Providers.of a second time.
 */
public final class UpdateWithAnalyticsFlagProvider implements Provider {
    private static UpdateWithAnalyticsFlagProvider instance = new UpdateWithAnalyticsFlagProvider();
    private final Provider<UpdateWithAnalyticsFlag> provider;

    public static boolean isUpdateWithAnalyticsFixEnabled() {
        // Calls instance.get() on each use and casts, since the raw Provider returns Object.
        return ((UpdateWithAnalyticsFlag) instance.get()).isUpdateWithAnalyticsFixEnabled();
    }

    private UpdateWithAnalyticsFlagProvider(Provider<UpdateWithAnalyticsFlag> provider) {
        this.provider = Providers.of(provider);
    }

    public UpdateWithAnalyticsFlagProvider() {
        this(Providers.of(new UpdateWithAnalyticsFlagImpl()));
    }

    @Override
    public final Object get() {
        // A ClassCastException would arise here if the wrapped provider returned a different type.
        return (UpdateWithAnalyticsFlag) this.provider.get();
    }
}
