/*
 * Answers two checks: zza() is fixed at true, and zzb() reads the measurement.ga.ga_app_id flag,
 * registered with default false.
 */
package com.google.android.gms.internal.measurement;

public final class zzlg implements zzld {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.ga.ga_app_id", false);

    @Override
    public final boolean zzb() {
        return zza.zzc().booleanValue();
    }

    @Override
    public final boolean zza() {
        return true;
    }
}
