/*
 * Stand-in for a Play-services measurement internal (the receiver a result Bundle is delivered to;
 * zzk waits on it), not part of this build.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/** Receives a result Bundle. */
public abstract class zzq {

    /** Called with the result once it arrives. */
    public abstract void zza(Bundle bundle);
}
