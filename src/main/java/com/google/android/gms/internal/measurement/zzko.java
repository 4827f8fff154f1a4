/*
 * Answers two checks about the fix_gmp_version service flag: zza() is fixed at true, and zzb()
 * reads the flag, which is registered with default false.
 */
package com.google.android.gms.internal.measurement;

public final class zzko implements zzkl {
    private static final zzcl<Boolean> zza;
    private static final zzcl<Long> zzb;

    @Override
    public final boolean zzb() {
        return zza.zzc().booleanValue();
    }

    @Override
    public final boolean zza() {
        return true;
    }

    static {
        // Both flags are registered on one builder for the measurement package.
        zzcr f = new zzcr(zzcm.zza("com.google.android.gms.measurement"));
        zza = f.zza("measurement.service.fix_gmp_version", false);
        zzb = f.zza("measurement.id.service.fix_gmp_version", 0L);
    }
}
