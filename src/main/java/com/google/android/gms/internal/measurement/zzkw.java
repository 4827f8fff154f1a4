/*
 * Four boolean feature checks, read through the static getters of zzkt.
 */
package com.google.android.gms.internal.measurement;

public interface zzkw {
    public abstract boolean zza();

    public abstract boolean zzb();

    public abstract boolean zzc();

    public abstract boolean zzd();
}
