/*
 * Declares two boolean accessors, each of which PersonalizedAdsFlagsImpl backs with its own
 * configuration flag.
 */
package com.google.android.gms.internal.measurement;

public interface PersonalizedAdsFlags {
    boolean isPropertyTranslationEnabled();

    boolean isSignalsCollectionEnabled();
}
