/*
 * Supplies the measurement constants read by zzjd: thirty long values and three strings, the
 * strings returned by zzaf(), zzc() and zzd(). Implementations decide where the values come from.
 */
package com.google.android.gms.internal.measurement;

public interface zzjg {
    long zza();

    long zzaa();

    long zzab();

    long zzac();

    long zzad();

    long zzae();

    String zzaf();

    long zzag();

    long zzb();

    String zzc();

    String zzd();

    long zze();

    long zzf();

    long zzg();

    long zzh();

    long zzi();

    long zzj();

    long zzk();

    long zzl();

    long zzm();

    long zzn();

    long zzo();

    long zzp();

    long zzq();

    long zzr();

    long zzs();

    long zzt();

    long zzu();

    long zzv();

    long zzw();

    long zzx();

    long zzy();

    long zzz();
}
