/*
 * Answers two install-state reporting checks: zza() is fixed at true, while zzb() reads the
 * disable_install_state_reporting service flag, registered with default false.
 */
package com.google.android.gms.internal.measurement;

public final class zzjk implements zzjh {
    private static final zzcl<Boolean> zza;
    private static final zzcl<Long> zzb;

    @Override
    public final boolean zza() {
        return true;
    }

    @Override
    public final boolean zzb() {
        return zza.zzc().booleanValue();
    }

    static {
        // Both flags are created from one builder scoped to the measurement package name.
        zzcr f = new zzcr(zzcm.zza("com.google.android.gms.measurement"));
        zza = f.zza("measurement.service.disable_install_state_reporting", false);
        zzb = f.zza("measurement.id.service.disable_install_state_reporting", 0L);
    }
}
