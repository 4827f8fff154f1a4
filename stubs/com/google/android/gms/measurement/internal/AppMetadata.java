/*
 * Stand-in for a Play-services measurement internal (the description of the app a measurement
 * call is about), not part of this build.
 */
package com.google.android.gms.measurement.internal;

/** Identifies the app a measurement call is about. */
public final class AppMetadata {

    final String packageName;

    public AppMetadata(String packageName) {
        this.packageName = packageName;
    }
}
