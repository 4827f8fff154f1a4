/*
 * Serves DeeplinkFlag through a static accessor on one instance, created when the class
 * initializes. That instance wraps a new DeeplinkFlagImpl in Providers.of twice: once in the
 * public constructor and once in the private one.
 */
package com.google.android.gms.internal.measurement;

public final class IntegrationDeeplinkProvider implements Provider {
    private static IntegrationDeeplinkProvider instance = new IntegrationDeeplinkProvider();
    private final Provider<DeeplinkFlag> provider;

    public static boolean isRetrieveDeeplinkFromBowEnabled() {
        // Casts because get() is declared to return Object under the raw Provider type.
        return ((DeeplinkFlag) instance.get()).isRetrieveDeeplinkFromBowEnabled();
    }

    private IntegrationDeeplinkProvider(Provider<DeeplinkFlag> provider) {
        this.provider = Providers.of(provider);
    }

    public IntegrationDeeplinkProvider() {
        this(Providers.of(new DeeplinkFlagImpl()));
    }

    @Override
    public final Object get() {
        // A ClassCastException would surface here if the wrapped provider yielded something other
        // than a DeeplinkFlag.
        return (DeeplinkFlag) this.provider.get();
    }
}
