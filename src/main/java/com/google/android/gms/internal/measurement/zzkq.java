/*
 * Two boolean checks, implemented by zzkp for the appinfo flag.
 */
package com.google.android.gms.internal.measurement;

public interface zzkq {
    public abstract boolean zza();

    public abstract boolean zzb();
}
