/*
 * Stand-in for a Play-services measurement internal (obfuscated name of a supplier of a value),
 * not part of this build.
 */
package com.google.android.gms.internal.measurement;

/** Supplies a value. */
public interface zzcz<T> {

    T zza();
}
