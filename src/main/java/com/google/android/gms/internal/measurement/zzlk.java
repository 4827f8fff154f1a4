/*
 * Static access point to five feature checks of a zzlj. Each static getter asks the shared
 * instance for its zzlj and returns one check, shifted by one letter, so zzf() returns zze(). The
 * public constructor builds the source from a zzlm wrapped twice by zzdc.zza.
 */
package com.google.android.gms.internal.measurement;

public final class zzlk implements zzcz {
    /**
     * Set once by the private constructor; zza() returns it cast to zzlj.
     */
    private final zzcz<zzlj> zzb;
    private static zzlk zza = new zzlk();

    public static boolean zzb() {
        return ((zzlj) zza.zza()).zza();
    }

    public static boolean zzc() {
        return ((zzlj) zza.zza()).zzb();
    }

    public static boolean zzd() {
        return ((zzlj) zza.zza()).zzc();
    }

    public static boolean zze() {
        return ((zzlj) zza.zza()).zzd();
    }

    public static boolean zzf() {
        return ((zzlj) zza.zza()).zze();
    }

    private zzlk(zzcz<zzlj> extraFeatureFlagsProvider) {
        this.zzb = zzdc.zza(extraFeatureFlagsProvider);
    }

    public zzlk() {
        this(zzdc.zza(new zzlm()));
    }

    @Override
    public final Object zza() {
        return ((zzlj) zzb.zza());
    }
}
