/*
 * Implements the upload dsid check by reading measurement.upload_dsid_enabled, registered with
 * default true.
 */
package com.google.android.gms.internal.measurement;

public final class zzjr implements zzjs {
    private static final zzcl<Boolean> zza;
    private static final zzcl<Long> zzb;

    @Override
    public final boolean zza() {
        return zza.zzc().booleanValue();
    }

    static {
        // Both flags are created from one builder for the measurement package.
        zzcr f = new zzcr(zzcm.zza("com.google.android.gms.measurement"));
        zza = f.zza("measurement.upload_dsid_enabled", true);
        zzb = f.zza("measurement.id.upload_dsid_enabled", 0L);
    }
}
