package com.lorrivex.camera.for_.xiaomi.mi11.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;

/**
 * Keeps CameraConfig.location up to date for geotagging, from the network location provider. The
 * last known fix is taken at once and later fixes replace it until {@link #destory()}.
 */
public class LocationService {

    /** Request code of the location settings screen; the camera screen reads its result. */
    public static final int REQUEST_CHECK_SETTINGS = 9;

    private static final long MIN_TIME_MS = 10_000;
    private static final float MIN_DISTANCE_M = 10f;

    private final Activity activity;
    private LocationManager locationManager;
    private LocationListener listener;
    private boolean updating;

    public LocationService(Activity activity) {
        this.activity = activity;
    }

    /** Gets the location manager and the listener that stores each fix. */
    public void init() {
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                CameraConfig.location = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Logger.d("location provider " + provider + " status " + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                requestLocation();
            }

            @Override
            public void onProviderDisabled(String provider) {
                Logger.d("location provider " + provider + " disabled");
            }
        };
    }

    /**
     * Stores the last known network fix and asks for updates. Without the location permission or
     * the provider nothing changes.
     */
    public void requestLocation() {
        if (locationManager == null) {
            init();
        }
        try {
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return;
            }
            Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) {
                CameraConfig.location = last;
            }
            if (!updating) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M,
                        listener, Looper.getMainLooper());
                updating = true;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.e("requestLocation : " + e.getMessage());
        }
    }

    /**
     * With the network provider on, asks for a fix; otherwise opens the location settings for the
     * user to turn it on, answered under {@link #REQUEST_CHECK_SETTINGS}.
     */
    public void checkLocationSettings() {
        if (locationManager == null) {
            init();
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            requestLocation();
            return;
        }
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_SETTINGS);
        } catch (ActivityNotFoundException e) {
            Logger.e("no location settings screen : " + e.getMessage());
        }
    }

    /** Stops the updates; the last stored fix stays in CameraConfig.location. */
    public void destory() {
        if (locationManager != null && listener != null && updating) {
            locationManager.removeUpdates(listener);
        }
        updating = false;
    }
}
