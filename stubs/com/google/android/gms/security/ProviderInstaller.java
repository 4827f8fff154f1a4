/*
 * Stand-in for Play services' security provider installer (Play services are not part of this
 * build). It never touches the platform's security providers; like the real one when Play services
 * are unavailable, it reports that with an exception.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class ProviderInstaller {

    private ProviderInstaller() {
    }

    /**
     * Would install Play services' up-to-date security provider; as Play services are missing,
     * the platform's provider stays and the reason is thrown.
     */
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(context);
        if (status == 0) {
            return;
        }
        if (availability.isUserResolvableError(status)) {
            throw new GooglePlayServicesRepairableException(status,
                    "Google Play services is not available (" + status + ")");
        }
        throw new GooglePlayServicesNotAvailableException(status);
    }
}
