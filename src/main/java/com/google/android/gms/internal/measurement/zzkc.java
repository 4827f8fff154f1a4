/*
 * Reports the upload flag file_truncate_fix from the measurement flag set, registered with default
 * false.
 */
package com.google.android.gms.internal.measurement;

public final class zzkc implements zzjz {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.upload.file_truncate_fix", false);

    @Override
    public final boolean zza() {
        return zza.zzc().booleanValue();
    }
}
