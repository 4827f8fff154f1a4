/*
 * Two boolean checks, implemented by zzko for the gmp version flag.
 */
package com.google.android.gms.internal.measurement;

public interface zzkl {
    public abstract boolean zzb();

    public abstract boolean zza();
}
