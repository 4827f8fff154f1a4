/*
 * Groups three boolean accessors, with no shared state and no required call order.
 */
package com.google.android.gms.internal.measurement;

public interface TripleFlagsAlt {
    boolean isAltFirstEnabled();

    boolean isAltSecondEnabled();

    boolean isAltThirdEnabled();
}
