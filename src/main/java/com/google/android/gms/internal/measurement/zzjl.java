/*
 * Reports the upload flag disable_is_uploader from the measurement flag set, registered with
 * default true.
 */
package com.google.android.gms.internal.measurement;

public final class zzjl implements zzjm {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.upload.disable_is_uploader", true);

    @Override
    public final boolean zza() {
        return zza.zzc().booleanValue();
    }
}
