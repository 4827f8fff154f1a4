/*
 * Stand-in for a Play-services measurement internal (the builder of named flags), not part of this
 * build.
 */
package com.google.android.gms.internal.measurement;

/** Builds flags in one namespace. */
public final class FlagBuilder {

    private final FlagConfigs configs;

    public FlagBuilder(FlagConfigs configs) {
        this.configs = configs;
    }

    /** A boolean flag under the given name that answers the given default. */
    public Flag<Boolean> booleanFlag(String name, boolean defaultValue) {
        return new Flag<>(name, defaultValue);
    }
}
