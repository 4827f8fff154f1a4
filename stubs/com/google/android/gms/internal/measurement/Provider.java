/*
 * Stand-in for a Play-services measurement internal (a supplier of a value), not part of this
 * build.
 */
package com.google.android.gms.internal.measurement;

/** Supplies a value. */
public interface Provider<T> {

    T get();
}
