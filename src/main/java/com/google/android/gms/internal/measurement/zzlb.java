/*
 * Reports the collection flag firebase_global_collection_flag_enabled from the measurement flag
 * set, registered with default true.
 */
package com.google.android.gms.internal.measurement;

public final class zzlb implements zzlc {
    private static final zzcl<Boolean> zza = new zzcr(zzcm.zza("com.google.android.gms.measurement"))
            .zza("measurement.collection.firebase_global_collection_flag_enabled", true);

    @Override
    public final boolean zza() {
        return zza.zzc().booleanValue();
    }
}
