/*
 * Stand-in for Play services' "cannot be fixed" exception (Play services are not part of this
 * build).
 */
package com.google.android.gms.common;

/** Play services are unavailable and the user cannot fix it. */
public class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
