/*
 * Reports the audience flag invalidate_config_cache_after_app_unisntall from the measurement flag
 * set, registered with default true.
 */
package com.google.android.gms.internal.measurement;

public final class zzkj implements zzkk {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.service.audience.invalidate_config_cache_after_app_unisntall", true);

    @Override
    public final boolean zza() {
        return zza.zzc().booleanValue();
    }
}
