/*
 * Stand-in for a Play-services measurement internal (obfuscated name of the factory of suppliers),
 * not part of this build.
 */
package com.google.android.gms.internal.measurement;

/** Makes suppliers. */
public final class zzdc {

    private zzdc() {
    }

    /** A supplier that always returns the given value. */
    public static <T> zzcz<T> zza(T value) {
        return () -> value;
    }

    /** A supplier that asks the given one once, on first use, and keeps its value. */
    public static <T> zzcz<T> zza(zzcz<T> source) {
        return new zzcz<T>() {
            private volatile boolean done;
            private T value;

            @Override
            public T zza() {
                if (!done) {
                    synchronized (this) {
                        if (!done) {
                            value = source.zza();
                            done = true;
                        }
                    }
                }
                return value;
            }
        };
    }
}
