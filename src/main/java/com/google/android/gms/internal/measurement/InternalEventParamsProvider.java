package com.google.android.gms.internal.measurement;

/**
 * Serves InternalEventParamsFlag through a static accessor on one instance, built during class
 * initialization. The public constructor creates an InternalEventParamsFlagImpl, and the private
 * constructor passes it through Providers.of a second time.
 */
public final class InternalEventParamsProvider implements Provider {
    private static InternalEventParamsProvider instance = new InternalEventParamsProvider();
    private final Provider<InternalEventParamsFlag> provider;

    public static boolean isInternalEventParamsLimited() {
        // Each call runs instance.get() again and casts the Object result.
        return ((InternalEventParamsFlag) instance.get()).isInternalEventParamsLimited();
    }

    private InternalEventParamsProvider(Provider<InternalEventParamsFlag> provider) {
        this.provider = Providers.of(provider);
    }

    public InternalEventParamsProvider() {
        this(Providers.of(new InternalEventParamsFlagImpl()));
    }

    @Override
    public final Object get() {
        // Narrows to the flag interface, then widens back to Object to satisfy the raw get()
        // signature.
        return (InternalEventParamsFlag) this.provider.get();
    }
}
