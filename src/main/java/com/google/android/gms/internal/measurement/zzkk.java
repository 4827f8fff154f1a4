/*
 * Single boolean check, implemented by zzkj for the audience cache flag.
 */
package com.google.android.gms.internal.measurement;

public interface zzkk {
    public abstract boolean zza();
}
