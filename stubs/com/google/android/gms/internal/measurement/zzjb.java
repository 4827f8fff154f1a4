/*
 * Stand-in for a Play-services measurement internal (a single boolean check, answered in zzje from
 * a sampling flag), not part of this build.
 */
package com.google.android.gms.internal.measurement;

/** One boolean check. */
public interface zzjb {

    boolean zza();
}
