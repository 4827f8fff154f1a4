/*
 * Stand-in for a Play-services measurement internal (obfuscated name of the flag namespace), not
 * part of this build.
 */
package com.google.android.gms.internal.measurement;

/** The namespace a group of flags belongs to. */
public final class zzcm {

    private final String namespace;

    private zzcm(String namespace) {
        this.namespace = namespace;
    }

    /** The flag namespace of the given name. */
    public static zzcm zza(String namespace) {
        return new zzcm(namespace);
    }
}
