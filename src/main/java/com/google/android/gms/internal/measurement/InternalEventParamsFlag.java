/*
 * Declares a single boolean accessor, which InternalEventParamsFlagImpl answers from a
 * configuration flag.
 */
package com.google.android.gms.internal.measurement;

public interface InternalEventParamsFlag {
    boolean isInternalEventParamsLimited();
}
