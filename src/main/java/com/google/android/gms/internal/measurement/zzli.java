/*
 * Single boolean check, implemented by zzlh for the install referrer flag.
 */
package com.google.android.gms.internal.measurement;

public interface zzli {
    public abstract boolean zza();
}
