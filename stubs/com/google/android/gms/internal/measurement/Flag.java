/*
 * Stand-in for a Play-services measurement internal (a named configuration flag), not part of this
 * build. With no Play services there is no server configuration, so a flag answers its default.
 */
package com.google.android.gms.internal.measurement;

/** A named flag with its default value. */
public final class Flag<T> {

    private final String name;
    private final T defaultValue;

    Flag(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /** The flag's value: its default, as nothing configures it in this build. */
    public T get() {
        return defaultValue;
    }
}
