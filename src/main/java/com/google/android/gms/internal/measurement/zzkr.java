/*
 * Declares two boolean checks, zzb() and zza(), each taking no arguments.
 */
package com.google.android.gms.internal.measurement;

public interface zzkr {
    public abstract boolean zzb();

    public abstract boolean zza();
}
