/*
 * Single boolean check, implemented by zzki for an audience filter flag.
 */
package com.google.android.gms.internal.measurement;

public interface zzkf {
    public abstract boolean zza();
}
