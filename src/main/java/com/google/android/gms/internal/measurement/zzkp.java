/*
 * Answers two checks: zza() is fixed at true, and zzb() reads the use_appinfo_modified service
 * flag, registered with default false.
 */
package com.google.android.gms.internal.measurement;

public final class zzkp implements zzkq {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.service.use_appinfo_modified", false);

    @Override
    public final boolean zzb() {
        return zza.zzc().booleanValue();
    }

    @Override
    public final boolean zza() {
        return true;
    }
}
