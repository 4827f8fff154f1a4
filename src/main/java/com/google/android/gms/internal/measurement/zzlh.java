/*
 * Reports the referrer flag enable_logging_install_referrer_cmp_from_apk from the measurement flag
 * set, registered with default false.
 */
package com.google.android.gms.internal.measurement;

public final class zzlh implements zzli {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.referrer.enable_logging_install_referrer_cmp_from_apk", false);

    @Override
    public final boolean zza() {
        return zza.zzc().booleanValue();
    }
}
