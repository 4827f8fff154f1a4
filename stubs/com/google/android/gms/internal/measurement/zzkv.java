/*
 * Stand-in for a Play-services measurement internal (the four flags that zzkt reads), not part of
 * this build. Its real keys and defaults are not known here: each value is a flag in the
 * measurement namespace named after its accessor, answering its default (off, 0 or empty), as
 * nothing configures flags in this build.
 */
package com.google.android.gms.internal.measurement;

public final class zzkv implements zzkw {

    private static final zzcr FLAGS = new zzcr(zzcm.zza("com.google.android.gms.measurement"));
    private static final zzcl<Boolean> zzaFlag = FLAGS.zza("measurement.zzkw.zza", false);
    private static final zzcl<Boolean> zzbFlag = FLAGS.zza("measurement.zzkw.zzb", false);
    private static final zzcl<Boolean> zzcFlag = FLAGS.zza("measurement.zzkw.zzc", false);
    private static final zzcl<Boolean> zzdFlag = FLAGS.zza("measurement.zzkw.zzd", false);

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
}
