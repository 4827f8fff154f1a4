/*
 * Declares nine boolean accessors; ServiceFlagsProvider forwards each of them unchanged through a
 * matching static method.
 */
package com.google.android.gms.internal.measurement;

public interface ServiceFlags {
    boolean isServiceFlagOne();

    boolean isServiceFlagTwo();

    boolean isServiceFlagThree();

    boolean isServiceFlagFour();

    boolean isServiceFlagFive();

    boolean isServiceFlagSix();

    boolean isServiceFlagSeven();

    boolean isServiceFlagEight();

    boolean isServiceFlagNine();
}
