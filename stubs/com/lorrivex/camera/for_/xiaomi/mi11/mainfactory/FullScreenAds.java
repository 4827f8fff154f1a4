/*
 * Stand-in for the ad network SDK behind MiHandler (full-screen interstitial and rewarded ads). No
 * ad is loaded or shown: every request reports at once that its ad was closed, so the flow that
 * waits for the ad goes on as after a dismissed one.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.mainfactory;

import android.app.Activity;
import android.content.Context;

import com.elvaren.base.util.log.Logger;

/** Full-screen ads: initialized once, then asked to show one ad per placement. */
public final class FullScreenAds {

    private static boolean initialized;

    private FullScreenAds() {
    }

    /** Starts the SDK for the application; later calls change nothing. */
    public static synchronized void initialize(Context context) {
        if (!initialized) {
            initialized = true;
            Logger.d("FullScreenAds", "initialized for " + context.getApplicationContext().getPackageName());
        }
    }

    /**
     * Shows the full-screen ad of the placement (an ad unit id or key) over the activity and runs
     * onClosed when it is gone. Here no ad exists, so onClosed runs right away.
     */
    public static void show(Activity activity, String placement, Runnable onClosed) {
        Logger.d("FullScreenAds", "no ad for " + placement + (initialized ? "" : " (not initialized)"));
        onClosed.run();
    }
}
