/*
 * Stand-in for a Play-services measurement internal (factory of providers), not part of this
 * build.
 */
package com.google.android.gms.internal.measurement;

/** Makes providers. */
public final class Providers {

    private Providers() {
    }

    /** A provider that always returns the given value. */
    public static <T> Provider<T> of(T value) {
        return () -> value;
    }

    /** A provider that asks the given one once, on first use, and keeps its value. */
    public static <T> Provider<T> of(Provider<T> source) {
        return new Provider<T>() {
            private volatile boolean done;
            private T value;

            @Override
            public T get() {
                if (!done) {
                    synchronized (this) {
                        if (!done) {
                            value = source.get();
                            done = true;
                        }
                    }
                }
                return value;
            }
        };
    }
}
