/*
 * Reports the audience flag fix_skip_audience_with_failed_filters from the measurement flag set,
 * registered with default true.
 */
package com.google.android.gms.internal.measurement;

public final class zzki implements zzkf {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.service.audience.fix_skip_audience_with_failed_filters", true);

    @Override
    public final boolean zza() {
        return zza.zzc().booleanValue();
    }
}
