package com.google.android.gms.internal.measurement;

/**
 * Single boolean check, implemented by zzjq for dsid reflection-failure logging.
 */
public interface zzjn {
    public abstract boolean zza();
}
