/*
 * Implements zzke from one static Boolean flag, built once at class load and shared by every
 * instance.
 */
package com.google.android.gms.internal.measurement;

/**
 * zza always answers true. zzb reads measurement.client.firebase_feature_rollout.v1.enable, built
 * with true.
 */
public final class zzkd implements zzke {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.client.firebase_feature_rollout.v1.enable", true);

    @Override
    public final boolean zzb() {
        // zzc fetches the flag's current value, and booleanValue unboxes it for return.
        return zza.zzc().booleanValue();
    }

    @Override
    public final boolean zza() {
        return true;
    }
}
