/*
 * Groups one enable check with double, long-range and string accessors for a configuration value.
 */
package com.google.android.gms.internal.measurement;

public interface ConfigValues {
    boolean isConfigEnabled();

    double getDoubleValue();

    long getMinLongValue();

    long getMaxLongValue();

    String getStringValue();
}
