package com.google.android.gms.internal.measurement;

/**
 * Single boolean check, implemented by zzjx for the event safelist flag.
 */
public interface zzjy {
    public abstract boolean zza();
}
