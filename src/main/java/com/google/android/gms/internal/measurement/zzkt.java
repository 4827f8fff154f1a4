/*
 * Static access point to four feature checks of a zzkw. Each static getter asks the shared
 * instance for its zzkw and returns one check, shifted by one letter, so zzc() returns zzb(). The
 * public constructor builds the source from a zzkv wrapped twice by zzdc.zza.
 */
package com.google.android.gms.internal.measurement;

public final class zzkt implements zzcz {
    private static zzkt zza = new zzkt();
    private final zzcz<zzkw> zzb;

    public static boolean zzb() {
        return ((zzkw) zza.zza()).zza();
    }

    public static boolean zzc() {
        return ((zzkw) zza.zza()).zzb();
    }

    public static boolean zzd() {
        return ((zzkw) zza.zza()).zzc();
    }

    public static boolean zze() {
        return ((zzkw) zza.zza()).zzd();
    }

    private zzkt(zzcz<zzkw> featureFlagsProvider) {
        this.zzb = zzdc.zza(featureFlagsProvider);
    }

    public zzkt() {
        this(zzdc.zza(new zzkv()));
    }

    @Override
    public final Object zza() {
        return (zzkw) this.zzb.zza();
    }
}
