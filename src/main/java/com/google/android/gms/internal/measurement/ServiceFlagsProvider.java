package com.google.android.gms.internal.measurement;

/**
 * Exposes the nine ServiceFlags accessors as static methods on one instance, created when the
 * class initializes. The public constructor builds a ServiceFlagsImpl and passes it through
 * Providers.of twice, once there and once in the private constructor. After that, every static
 * call reaches the same wrapped provider and shares no other state.
 */
public final class ServiceFlagsProvider implements Provider {
    private static ServiceFlagsProvider instance = new ServiceFlagsProvider();
    private final Provider<ServiceFlags> provider;

    /**
     * Each static accessor calls instance.get() anew and casts the Object result to ServiceFlags
     * before calling the matching method.
     */
    public static boolean isServiceFlagOne() {
        return ((ServiceFlags) instance.get()).isServiceFlagOne();
    }

    public static boolean isServiceFlagTwo() {
        return ((ServiceFlags) instance.get()).isServiceFlagTwo();
    }

    public static boolean isServiceFlagThree() {
        return ((ServiceFlags) instance.get()).isServiceFlagThree();
    }

    public static boolean isServiceFlagFour() {
        return ((ServiceFlags) instance.get()).isServiceFlagFour();
    }

    public static boolean isServiceFlagFive() {
        return ((ServiceFlags) instance.get()).isServiceFlagFive();
    }

    public static boolean isServiceFlagSix() {
        return ((ServiceFlags) instance.get()).isServiceFlagSix();
    }

    public static boolean isServiceFlagSeven() {
        return ((ServiceFlags) instance.get()).isServiceFlagSeven();
    }

    public static boolean isServiceFlagEight() {
        return ((ServiceFlags) instance.get()).isServiceFlagEight();
    }

    public static boolean isServiceFlagNine() {
        return ((ServiceFlags) instance.get()).isServiceFlagNine();
    }

    private ServiceFlagsProvider(Provider<ServiceFlags> provider) {
        this.provider = Providers.of(provider);
    }

    public ServiceFlagsProvider() {
        // ServiceFlagsImpl is constructed here, during initialization of the static instance
        // field.
        this(Providers.of(new ServiceFlagsImpl()));
    }

    @Override
    public final Object get() {
        // The raw Provider signature forces an Object return, which is why every caller above has
        // to cast.
        return (ServiceFlags) this.provider.get();
    }
}
