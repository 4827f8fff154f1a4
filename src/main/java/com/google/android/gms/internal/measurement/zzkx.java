/*
 * Declares two boolean checks, each taking no arguments and returning a flag.
 */
package com.google.android.gms.internal.measurement;

public interface zzkx {
    public abstract boolean zza();

    public abstract boolean zzb();
}
