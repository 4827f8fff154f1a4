/*
 * Stand-in for Play services' older utility class (Play services are not part of this build). Its
 * error notification is a plain system notification that points to the store page of Play
 * services.
 */
package com.google.android.gms.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public final class GooglePlayServicesUtil {

    /** The Play services version the app's client needs: no client is bundled, so none (0). */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 0;

    private static final String CHANNEL_ID = "play_services_errors";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final int NOTIFICATION_ID = 39789;

    private GooglePlayServicesUtil() {
    }

    /** Posts a notification that tells of the error; a resolvable one opens the store page. */
    public static void showErrorNotification(int errorCode, Context context) {
        if (errorCode == GoogleApiAvailability.SUCCESS || context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Google Play services",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Google Play services")
                .setContentText(messageFor(errorCode))
                .setAutoCancel(true);
        if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
            Intent store = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE));
            builder.setContentIntent(PendingIntent.getActivity(context, errorCode, store,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private static String messageFor(int errorCode) {
        switch (errorCode) {
            case GoogleApiAvailability.SERVICE_MISSING:
                return "This app needs Google Play services, which is missing on this device.";
            case GoogleApiAvailability.SERVICE_VERSION_UPDATE_REQUIRED:
                return "This app needs an update of Google Play services.";
            case GoogleApiAvailability.SERVICE_DISABLED:
                return "This app needs Google Play services, which is disabled.";
            case GoogleApiAvailability.SERVICE_INVALID:
                return "The installed Google Play services is not valid; reinstall it.";
            default:
                return "Google Play services is unavailable (error " + errorCode + ").";
        }
    }
}
