package com.google.android.gms.internal.measurement;

/**
 * Two boolean feature checks, implemented by zzjk over measurement flags.
 */
public interface zzjh {
    public abstract boolean zza();

    public abstract boolean zzb();
}
