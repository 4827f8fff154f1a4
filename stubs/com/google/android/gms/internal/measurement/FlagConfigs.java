/*
 * Stand-in for a Play-services measurement internal (the flag namespace its flags are read from),
 * not part of this build.
 */
package com.google.android.gms.internal.measurement;

/** The namespace a group of flags belongs to. */
public final class FlagConfigs {

    private final String namespace;

    private FlagConfigs(String namespace) {
        this.namespace = namespace;
    }

    /** The flag namespace of the given name. */
    public static FlagConfigs forNamespace(String namespace) {
        return new FlagConfigs(namespace);
    }
}
