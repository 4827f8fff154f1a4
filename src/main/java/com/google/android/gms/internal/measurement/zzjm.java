package com.google.android.gms.internal.measurement;

/**
 * Single boolean check, implemented by zzjl for the uploader flag.
 */
public interface zzjm {
    public abstract boolean zza();
}
