/*
 * Single boolean check for dsid upload, implemented by zzjr and read through zzjp.
 */
package com.google.android.gms.internal.measurement;

public interface zzjs {
    public abstract boolean zza();
}
