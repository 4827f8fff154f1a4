/*
 * Stand-in for a Play-services measurement internal (the source of the measurement constants that
 * zzjd reads), not part of this build. Its real keys and defaults are not known here: each value
 * is a flag in the measurement namespace named after its accessor, answering its default (off, 0
 * or empty), as nothing configures flags in this build.
 */
package com.google.android.gms.internal.measurement;

public final class zzjf implements zzjg {

    private static final zzcr FLAGS = new zzcr(zzcm.zza("com.google.android.gms.measurement"));
    private static final zzcl<Long> zzaFlag = FLAGS.zza("measurement.zzjg.zza", 0L);
    private static final zzcl<Long> zzbFlag = FLAGS.zza("measurement.zzjg.zzb", 0L);
    private static final zzcl<String> zzcFlag = FLAGS.zza("measurement.zzjg.zzc", "");
    private static final zzcl<String> zzdFlag = FLAGS.zza("measurement.zzjg.zzd", "");
    private static final zzcl<Long> zzeFlag = FLAGS.zza("measurement.zzjg.zze", 0L);
    private static final zzcl<Long> zzfFlag = FLAGS.zza("measurement.zzjg.zzf", 0L);
    private static final zzcl<Long> zzgFlag = FLAGS.zza("measurement.zzjg.zzg", 0L);
    private static final zzcl<Long> zzhFlag = FLAGS.zza("measurement.zzjg.zzh", 0L);
    private static final zzcl<Long> zziFlag = FLAGS.zza("measurement.zzjg.zzi", 0L);
    private static final zzcl<Long> zzjFlag = FLAGS.zza("measurement.zzjg.zzj", 0L);
    private static final zzcl<Long> zzkFlag = FLAGS.zza("measurement.zzjg.zzk", 0L);
    private static final zzcl<Long> zzlFlag = FLAGS.zza("measurement.zzjg.zzl", 0L);
    private static final zzcl<Long> zzmFlag = FLAGS.zza("measurement.zzjg.zzm", 0L);
    private static final zzcl<Long> zznFlag = FLAGS.zza("measurement.zzjg.zzn", 0L);
    private static final zzcl<Long> zzoFlag = FLAGS.zza("measurement.zzjg.zzo", 0L);
    private static final zzcl<Long> zzpFlag = FLAGS.zza("measurement.zzjg.zzp", 0L);
    private static final zzcl<Long> zzqFlag = FLAGS.zza("measurement.zzjg.zzq", 0L);
    private static final zzcl<Long> zzrFlag = FLAGS.zza("measurement.zzjg.zzr", 0L);
    private static final zzcl<Long> zzsFlag = FLAGS.zza("measurement.zzjg.zzs", 0L);
    private static final zzcl<Long> zztFlag = FLAGS.zza("measurement.zzjg.zzt", 0L);
    private static final zzcl<Long> zzuFlag = FLAGS.zza("measurement.zzjg.zzu", 0L);
    private static final zzcl<Long> zzvFlag = FLAGS.zza("measurement.zzjg.zzv", 0L);
    private static final zzcl<Long> zzwFlag = FLAGS.zza("measurement.zzjg.zzw", 0L);
    private static final zzcl<Long> zzxFlag = FLAGS.zza("measurement.zzjg.zzx", 0L);
    private static final zzcl<Long> zzyFlag = FLAGS.zza("measurement.zzjg.zzy", 0L);
    private static final zzcl<Long> zzzFlag = FLAGS.zza("measurement.zzjg.zzz", 0L);
    private static final zzcl<Long> zzaaFlag = FLAGS.zza("measurement.zzjg.zzaa", 0L);
    private static final zzcl<Long> zzabFlag = FLAGS.zza("measurement.zzjg.zzab", 0L);
    private static final zzcl<Long> zzacFlag = FLAGS.zza("measurement.zzjg.zzac", 0L);
    private static final zzcl<Long> zzadFlag = FLAGS.zza("measurement.zzjg.zzad", 0L);
    private static final zzcl<Long> zzaeFlag = FLAGS.zza("measurement.zzjg.zzae", 0L);
    private static final zzcl<String> zzafFlag = FLAGS.zza("measurement.zzjg.zzaf", "");
    private static final zzcl<Long> zzagFlag = FLAGS.zza("measurement.zzjg.zzag", 0L);

    @Override
    public long zza() {
        return zzaFlag.zzc();
    }

    @Override
    public long zzb() {
        return zzbFlag.zzc();
    }

    @Override
    public String zzc() {
        return zzcFlag.zzc();
    }

    @Override
    public String zzd() {
        return zzdFlag.zzc();
    }

    @Override
    public long zze() {
        return zzeFlag.zzc();
    }

    @Override
    public long zzf() {
        return zzfFlag.zzc();
    }

    @Override
    public long zzg() {
        return zzgFlag.zzc();
    }

    @Override
    public long zzh() {
        return zzhFlag.zzc();
    }

    @Override
    public long zzi() {
        return zziFlag.zzc();
    }

    @Override
    public long zzj() {
        return zzjFlag.zzc();
    }

    @Override
    public long zzk() {
        return zzkFlag.zzc();
    }

    @Override
    public long zzl() {
        return zzlFlag.zzc();
    }

    @Override
    public long zzm() {
        return zzmFlag.zzc();
    }

    @Override
    public long zzn() {
        return zznFlag.zzc();
    }

    @Override
    public long zzo() {
        return zzoFlag.zzc();
    }

    @Override
    public long zzp() {
        return zzpFlag.zzc();
    }

    @Override
    public long zzq() {
        return zzqFlag.zzc();
    }

    @Override
    public long zzr() {
        return zzrFlag.zzc();
    }

    @Override
    public long zzs() {
        return zzsFlag.zzc();
    }

    @Override
    public long zzt() {
        return zztFlag.zzc();
    }

    @Override
    public long zzu() {
        return zzuFlag.zzc();
    }

    @Override
    public long zzv() {
        return zzvFlag.zzc();
    }

    @Override
    public long zzw() {
        return zzwFlag.zzc();
    }

    @Override
    public long zzx() {
        return zzxFlag.zzc();
    }

    @Override
    public long zzy() {
        return zzyFlag.zzc();
    }

    @Override
    public long zzz() {
        return zzzFlag.zzc();
    }

    @Override
    public long zzaa() {
        return zzaaFlag.zzc();
    }

    @Override
    public long zzab() {
        return zzabFlag.zzc();
    }

    @Override
    public long zzac() {
        return zzacFlag.zzc();
    }

    @Override
    public long zzad() {
        return zzadFlag.zzc();
    }

    @Override
    public long zzae() {
        return zzaeFlag.zzc();
    }

    @Override
    public String zzaf() {
        return zzafFlag.zzc();
    }

    @Override
    public long zzag() {
        return zzagFlag.zzc();
    }
}
