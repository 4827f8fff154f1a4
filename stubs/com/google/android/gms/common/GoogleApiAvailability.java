/*
 * Stand-in for Play services' availability check (Play services are not part of this build). The
 * Play-services parts the app calls (face detection, tasks) are stand-ins in this build that work
 * on any device, so the answer is SUCCESS (0).
 */
package com.google.android.gms.common;

import android.content.Context;

/** Tells whether Play services can be used and whether an error can be fixed by the user. */
public class GoogleApiAvailability {

    static final int SUCCESS = 0;
    static final int SERVICE_MISSING = 1;
    static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    static final int SERVICE_DISABLED = 3;
    static final int SERVICE_INVALID = 9;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The status code of Play services for this app: SUCCESS, the stand-ins being present. */
    public int isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return SUCCESS;
    }

    /** Whether the user can fix the error by installing, updating or enabling Play services. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == SERVICE_DISABLED || errorCode == SERVICE_INVALID;
    }
}
