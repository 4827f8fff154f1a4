/*
 * Two boolean checks, implemented by zzlg for the ga_app_id flag.
 */
package com.google.android.gms.internal.measurement;

public interface zzld {
    public abstract boolean zzb();

    public abstract boolean zza();
}
