/*
 * Static access point to the upload dsid check. zzb() asks the shared instance for its zzjs and
 * returns that check. The public constructor builds the source from a zzjr wrapped twice by
 * zzdc.zza.
 */
package com.google.android.gms.internal.measurement;

public final class zzjp implements zzcz {
    private final zzcz<zzjs> zzb;
    private static zzjp zza = new zzjp();

    public static boolean zzb() {
        return ((zzjs) zza.zza()).zza();
    }

    private zzjp(zzcz<zzjs> uploadDsidProvider) {
        this.zzb = zzdc.zza(uploadDsidProvider);
    }

    public zzjp() {
        this(zzdc.zza(new zzjr()));
    }

    @Override
    public final Object zza() {
        return ((zzjs) zzb.zza());
    }
}
