/*
 * Groups three boolean accessors, with no shared state and no required call order.
 */
package com.google.android.gms.internal.measurement;

public interface TripleFlags {
    boolean isFirstFlagEnabled();

    boolean isSecondFlagEnabled();

    boolean isThirdFlagEnabled();
}
