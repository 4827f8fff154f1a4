/*
 * Single boolean check, implemented by zzlb for the global collection flag.
 */
package com.google.android.gms.internal.measurement;

public interface zzlc {
    public abstract boolean zza();
}
