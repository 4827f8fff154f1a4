/*
 * Exposes the flag through a static accessor backed by one instance, created when the class
 * initializes. Its public constructor wraps a new AlwaysUpdateDiskFlagImpl in Providers.of, and
 * the private one wraps that result in Providers.of again.
 */
package com.google.android.gms.internal.measurement;

public final class AlwaysUpdateDiskProvider implements Provider {
    private static AlwaysUpdateDiskProvider instance = new AlwaysUpdateDiskProvider();
    private final Provider<AlwaysUpdateDiskFlag> provider;

    public static boolean isAlwaysUpdateDiskOnSet() {
        // Goes through get(), which returns Object because the class implements the raw Provider
        // type, so a cast is needed.
        return ((AlwaysUpdateDiskFlag) instance.get()).isAlwaysUpdateDiskOnSet();
    }

    private AlwaysUpdateDiskProvider(Provider<AlwaysUpdateDiskFlag> provider) {
        this.provider = Providers.of(provider);
    }

    public AlwaysUpdateDiskProvider() {
        this(Providers.of(new AlwaysUpdateDiskFlagImpl()));
    }

    @Override
    public final Object get() {
        return (AlwaysUpdateDiskFlag) this.provider.get();
    }
}
