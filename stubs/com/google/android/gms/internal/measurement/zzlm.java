/*
 * Stand-in for a Play-services measurement internal (the five flags that zzlk reads), not part of
 * this build. Its real keys and defaults are not known here: each value is a flag in the
 * measurement namespace named after its accessor, answering its default (off, 0 or empty), as
 * nothing configures flags in this build.
 */
package com.google.android.gms.internal.measurement;

public final class zzlm implements zzlj {

    private static final zzcr FLAGS = new zzcr(zzcm.zza("com.google.android.gms.measurement"));
    private static final zzcl<Boolean> zzaFlag = FLAGS.zza("measurement.zzlj.zza", false);
    private static final zzcl<Boolean> zzbFlag = FLAGS.zza("measurement.zzlj.zzb", false);
    private static final zzcl<Boolean> zzcFlag = FLAGS.zza("measurement.zzlj.zzc", false);
    private static final zzcl<Boolean> zzdFlag = FLAGS.zza("measurement.zzlj.zzd", false);
    private static final zzcl<Boolean> zzeFlag = FLAGS.zza("measurement.zzlj.zze", false);

    @Override
    public boolean zza() {
        return zzaFlag.zzc();
    }

    @Override
    public boolean zzb() {
        return zzbFlag.zzc();
    }

    @Override
    public boolean zzc() {
        return zzcFlag.zzc();
    }

    @Override
    public boolean zzd() {
        return zzdFlag.zzc();
    }

    @Override
    public boolean zze() {
        return zzeFlag.zzc();
    }
}
