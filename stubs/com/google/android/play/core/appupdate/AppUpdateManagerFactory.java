/*
 * Stand-in for Play Core's update manager factory (the Play in-app update library is not part of
 * this build).
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return new AppUpdateManager(context);
    }
}
