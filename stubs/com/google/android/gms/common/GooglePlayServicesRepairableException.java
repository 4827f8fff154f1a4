/*
 * Stand-in for Play services' "user can fix it" exception (Play services are not part of this
 * build).
 */
package com.google.android.gms.common;

/** Play services are unavailable in a way the user can fix (install, update, enable). */
public class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
