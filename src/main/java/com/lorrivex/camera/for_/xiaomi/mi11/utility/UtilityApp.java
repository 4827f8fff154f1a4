package com.lorrivex.camera.for_.xiaomi.mi11.utility;

import android.content.Context;
import android.content.pm.PackageManager;

/** Resources looked up by name, and installed packages. */
public final class UtilityApp {

    private UtilityApp() {
    }

    /** The id of the layout named name in the app's package, 0 when there is none. */
    public static int getIdLayout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /** The id of the view id named name in the app's package, 0 when there is none. */
    public static int getIdView(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /** Whether the package named packageName is installed on the device. */
    public static boolean isInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
