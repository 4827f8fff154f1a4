package com.google.android.gms.internal.measurement;

/**
 * Single boolean check, implemented by zzkc for the upload file_truncate_fix flag.
 */
public interface zzjz {
    public abstract boolean zza();
}
