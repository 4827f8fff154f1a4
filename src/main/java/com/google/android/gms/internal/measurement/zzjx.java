/*
 * Reports the collection flag event_safelist from the measurement flag set, registered with
 * default true.
 */
package com.google.android.gms.internal.measurement;

public final class zzjx implements zzjy {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.collection.event_safelist", true);

    @Override
    public final boolean zza() {
        return zza.zzc().booleanValue();
    }
}
