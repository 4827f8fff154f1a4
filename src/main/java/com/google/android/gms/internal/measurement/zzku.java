/*
 * Implements zzkr from one static Boolean flag in the measurement package, built once at class
 * load and shared by every instance.
 */
package com.google.android.gms.internal.measurement;

/**
 * zza always answers true. zzb reads
 * measurement.lifecycle.app_background_timestamp_when_backgrounded, built with true.
 */
public final class zzku implements zzkr {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.lifecycle.app_background_timestamp_when_backgrounded", true);

    @Override
    public final boolean zzb() {
        // Queried anew through zzc on each call, with no result cached in this class.
        return zza.zzc().booleanValue();
    }

    @Override
    public final boolean zza() {
        return true;
    }
}
