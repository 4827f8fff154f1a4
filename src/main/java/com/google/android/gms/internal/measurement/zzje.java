/*
 * Reports whether the sampling flag for computing a bundle timestamp before sampling is on; it is
 * registered with default true.
 */
package com.google.android.gms.internal.measurement;

public final class zzje implements zzjb {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.sampling.calculate_bundle_timestamp_before_sampling", true);

    @Override
    public final boolean zza() {
        return zza.zzc().booleanValue();
    }
}
