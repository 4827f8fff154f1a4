/*
 * Reports the upload flag dsid_reflection_failure_logging from the measurement flag set,
 * registered with default true.
 */
package com.google.android.gms.internal.measurement;

public final class zzjq implements zzjn {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.upload.dsid_reflection_failure_logging", true);

    @Override
    public final boolean zza() {
        return zza.zzc().booleanValue();
    }
}
