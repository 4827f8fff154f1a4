package com.google.android.gms.internal.measurement;

/**
 * Declares two boolean accessors: one answered by a configuration flag and one that
 * IntegrationFlagsImpl hard-codes.
 */
public interface IntegrationFlags {
    boolean isDisableFirebaseInstanceIdEnabled();

    boolean isInstanceIdIntegrationAvailable();
}
