/*
 * Declares a single boolean accessor, which DeeplinkFlagImpl backs with a configuration flag.
 */
package com.google.android.gms.internal.measurement;

public interface DeeplinkFlag {
    boolean isRetrieveDeeplinkFromBowEnabled();
}
