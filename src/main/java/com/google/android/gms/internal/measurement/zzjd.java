/*
 * Exposes a set of measurement constants, thirty long values and three strings, through static
 * getters that all read from one shared zzjg. A static zzjd instance is built when the class is
 * initialized; its public constructor wraps a new zzjf with zzdc.zza, and the private constructor
 * wraps that result with zzdc.zza again before storing it. Each static getter calls zza() on the
 * shared instance, casts the result to zzjg and returns one of its values. The getter's name is
 * one letter ahead of the interface method it calls, so zzd() returns zzc() and zzag() returns
 * zzaf().
 */
package com.google.android.gms.internal.measurement;

public final class zzjd implements zzcz {
    /**
     * Source of the zzjg that zza() hands out; set once in the private constructor and never
     * reassigned.
     */
    private final zzcz<zzjg> zzb;
    /**
     * Shared instance that every static getter reads through; created when the class is
     * initialized.
     */
    private static zzjd zza = new zzjd();

    public static long zzb() {
        return ((zzjg) zza.zza()).zza();
    }

    public static long zzc() {
        return ((zzjg) zza.zza()).zzb();
    }

    public static String zzd() {
        return ((zzjg) zza.zza()).zzc();
    }

    public static String zze() {
        return ((zzjg) zza.zza()).zzd();
    }

    public static long zzf() {
        return ((zzjg) zza.zza()).zze();
    }

    public static long zzg() {
        return ((zzjg) zza.zza()).zzf();
    }

    public static long zzh() {
        return ((zzjg) zza.zza()).zzg();
    }

    public static long zzi() {
        return ((zzjg) zza.zza()).zzh();
    }

    public static long zzj() {
        return ((zzjg) zza.zza()).zzi();
    }

    public static long zzk() {
        return ((zzjg) zza.zza()).zzj();
    }

    public static long zzl() {
        return ((zzjg) zza.zza()).zzk();
    }

    public static long zzm() {
        return ((zzjg) zza.zza()).zzl();
    }

    public static long zzn() {
        return ((zzjg) zza.zza()).zzm();
    }

    public static long zzo() {
        return ((zzjg) zza.zza()).zzn();
    }

    public static long zzp() {
        return ((zzjg) zza.zza()).zzo();
    }

    public static long zzq() {
        return ((zzjg) zza.zza()).zzp();
    }

    public static long zzr() {
        return ((zzjg) zza.zza()).zzq();
    }

    public static long zzs() {
        return ((zzjg) zza.zza()).zzr();
    }

    public static long zzt() {
        return ((zzjg) zza.zza()).zzs();
    }

    public static long zzu() {
        return ((zzjg) zza.zza()).zzt();
    }

    public static long zzv() {
        return ((zzjg) zza.zza()).zzu();
    }

    public static long zzw() {
        return ((zzjg) zza.zza()).zzv();
    }

    public static long zzx() {
        return ((zzjg) zza.zza()).zzw();
    }

    public static long zzy() {
        return ((zzjg) zza.zza()).zzx();
    }

    public static long zzz() {
        return ((zzjg) zza.zza()).zzy();
    }

    public static long zzaa() {
        return ((zzjg) zza.zza()).zzz();
    }

    public static long zzab() {
        return ((zzjg) zza.zza()).zzaa();
    }

    public static long zzac() {
        return ((zzjg) zza.zza()).zzab();
    }

    public static long zzad() {
        return ((zzjg) zza.zza()).zzac();
    }

    public static long zzae() {
        return ((zzjg) zza.zza()).zzad();
    }

    public static long zzaf() {
        return ((zzjg) zza.zza()).zzae();
    }

    public static String zzag() {
        return ((zzjg) zza.zza()).zzaf();
    }

    public static long zzah() {
        return ((zzjg) zza.zza()).zzag();
    }

    /**
     * Any zzcz<zzjg> can be passed here; only the public constructor calls it, supplying a wrapped
     * zzjf.
     */
    private zzjd(zzcz<zzjg> measurementConstantsSource) {
        this.zzb = zzdc.zza(measurementConstantsSource);
    }

    public zzjd() {
        this(zzdc.zza(new zzjf()));
    }

    /**
     * Returns the zzjg from zzb typed as Object, so callers such as the static getters must cast
     * it back.
     */
    @Override
    public final Object zza() {
        return ((zzjg) zzb.zza());
    }
}
