/*
 * Static Android helpers that convert the display rotation to degrees, read an asset file as UTF-8
 * text, check whether a package is installed, and check whether Google Play services can be used.
 * The methods are independent and keep no state. The asset and package helpers catch their
 * exceptions, log or print them, and return a fallback value (null or false) rather than throwing.
 */
package com.elvaren.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Surface;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.elvaren.base.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;

public class DeviceUtils {

    public static int getScreenRotation(Activity activity) {
        int result = 0;
        int rotation;
        // getRotation exists from API 8 on; older releases only have the deprecated
        // getOrientation, which reports the same Surface rotation constants.
        if(Build.VERSION.SDK_INT>=8){
            rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        }else{
            rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
        }

        // Each Surface constant maps to its angle, so ROTATION_90 gives 90; any other value leaves
        // result at its starting 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                result = 0;
                break;
            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 180;
                break;
            case Surface.ROTATION_270:
                result = 270;
                break;
            default:
                break;
        }

        return result;
    }

    public static String readAssetText(Context context, String filePath) {
        String text = null;
        try {
            InputStream is = context.getAssets().open(filePath);
            byte[] buffer;
            try {
                // The buffer is sized from available() and filled by one read call; the finally
                // block closes the stream even when reading throws.
                int size = is.available();

                buffer = new byte[size];

                is.read(buffer);
            } finally {
                is.close();
            }

            // If open or read throws an IOException, the trace is printed and null is returned
            // instead of text.
            text = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }

    public static boolean isPackageInstalled2(String packageName, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which maps to false; any other exception is logged and also ends in false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            return false;

        } catch (Exception e) {
            Logger.d("Robin", "isPackageInstalled() Exception : " + e.toString());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 구글 플레이 서비스 가능 여부 체크
     */
    public static boolean isGooglePlayAvailable(Context context) {
        boolean result = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // A code of 0 means success; any other code means services are missing or unusable. The
        // two inner branches differ only in their log text, and both return false.
        int gsc = googleAPI.isGooglePlayServicesAvailable(context);
        if (gsc != 0) {
            if (googleAPI.isUserResolvableError(gsc)) {
                Logger.e("This device is google play services is not supported.2");
            } else {
                Logger.e("This device is google play services is not supported.");
            }
        } else {
            Logger.e("This device is supported google play services : " + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            result = true;
        }
        return result;
    }
}
