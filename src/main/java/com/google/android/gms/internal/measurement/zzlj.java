/*
 * Five boolean feature checks, read through the static getters of zzlk, one per getter.
 */
package com.google.android.gms.internal.measurement;

public interface zzlj {
    public abstract boolean zza();

    public abstract boolean zzb();

    public abstract boolean zzc();

    public abstract boolean zzd();

    public abstract boolean zze();
}
