/*
 * Stand-in for a Play-services measurement internal (obfuscated name of the builder of named
 * flags), not part of this build.
 */
package com.google.android.gms.internal.measurement;

/** Builds flags in one namespace. */
public final class zzcr {

    private final zzcm namespace;

    public zzcr(zzcm namespace) {
        this.namespace = namespace;
    }

    /** A boolean flag under the given name that answers the given default. */
    public zzcl<Boolean> zza(String name, boolean defaultValue) {
        return new zzcl<>(name, defaultValue);
    }

    /** A long flag under the given name that answers the given default. */
    public zzcl<Long> zza(String name, long defaultValue) {
        return new zzcl<>(name, defaultValue);
    }

    /** A string flag under the given name that answers the given default. */
    public zzcl<String> zza(String name, String defaultValue) {
        return new zzcl<>(name, defaultValue);
    }
}
