package com.lorrivex.camera.for_.xiaomi.mi11.mainfactory;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.datahandler.MiConfigHandler;
import com.lorrivex.camera.for_.xiaomi.mi11.utility.ConstantsMi;
import com.lorrivex.camera.for_.xiaomi.mi11.utility.SharedPreferencesApp;

/**
 * The start-up layer between the splash screen and the app: it starts the ad SDK and the fetch of
 * the remote app config (MiConfigHandler, which stores the ad unit ids under their keys), and shows
 * a full-screen ad before moving on to the next activity.
 */
public final class MiHandler {

    /** Flag of showFullAdsAndNext: the calling activity finishes once the next one is started. */
    public static final int FLAG_FINISH_CURRENT = 1;

    private MiHandler() {
    }

    /** Starts the ad SDK and fetches the remote app config in the background. */
    public static void initSDK(Activity activity) {
        FullScreenAds.initialize(activity);
        new MiConfigHandler(activity, activity.getString(R.string.mi_config_url)).execute();
    }

    /**
     * Shows the full-screen ad stored under adKey (when ads are enabled by the remote config), then
     * starts the activity named className; with {@link #FLAG_FINISH_CURRENT} in flags the caller
     * finishes after it.
     */
    public static void showFullAdsAndNext(Activity activity, String adKey, String className, int flags) {
        boolean adsEnabled = SharedPreferencesApp.getInt(activity, "ADS_ENABLE", 1) != 0;
        Runnable next = () -> startNext(activity, className, flags);
        if (adsEnabled) {
            String adUnit = SharedPreferencesApp.getString(activity, adKey, adKey);
            FullScreenAds.show(activity, adUnit, next);
        } else {
            next.run();
        }
    }

    private static void startNext(Activity activity, String className, int flags) {
        if (activity.isFinishing()) {
            return;
        }
        try {
            activity.startActivity(new Intent().setClassName(activity, className));
        } catch (ActivityNotFoundException e) {
            Log.e(ConstantsMi.TAG, "no activity " + className);
            return;
        }
        if ((flags & FLAG_FINISH_CURRENT) != 0) {
            activity.finish();
        }
    }
}
