package com.lorrivex.camera.for_.xiaomi.mi11.antibug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.lorrivex.camera.capture.xiaomi.mi11.camera.Camera1Activity;
import com.lorrivex.camera.for_.xiaomi.mi11.antibug.activity.AntiBugActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.antibug.config.AntiBugConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The crash intent that opens the crash screen (AntiBugActivity) carries the stack trace, a log of
 * the activities seen before the crash and the screen's AntiBugConfig; these helpers read them and
 * restart or close the app from the screen.
 */
public final class AntiBugClass {

    public static final String EXTRA_STACK_TRACE = "com.lorrivex.camera.antibug.EXTRA_STACK_TRACE";
    public static final String EXTRA_ACTIVITY_LOG = "com.lorrivex.camera.antibug.EXTRA_ACTIVITY_LOG";
    public static final String EXTRA_CONFIG = "com.lorrivex.camera.antibug.EXTRA_CONFIG";

    private AntiBugClass() {
    }

    /**
     * Sends every uncaught exception of this process to the crash screen, whose restart opens the
     * launcher (Camera1Activity), and ends the process.
     */
    public static void install(Context context) {
        final Context app = context.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            app.startActivity(new Intent(app, AntiBugActivity.class)
                    .putExtra(EXTRA_STACK_TRACE, trace.toString())
                    .putExtra(EXTRA_CONFIG, new AntiBugConfig(true, Camera1Activity.class, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            killCurrentProcess();
        });
    }

    public static String getStackTraceFromIntent(Intent intent) {
        return intent.getStringExtra(EXTRA_STACK_TRACE);
    }

    public static String getActivityLogFromIntent(Intent intent) {
        return intent.getStringExtra(EXTRA_ACTIVITY_LOG);
    }

    public static AntiBugConfig getConfigFromIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getSerializableExtra(EXTRA_CONFIG, AntiBugConfig.class);
        }
        Object config = intent.getSerializableExtra(EXTRA_CONFIG);
        return config instanceof AntiBugConfig ? (AntiBugConfig) config : null;
    }

    /** A report of the crash: app version, device, time, stack trace and the activity log. */
    public static String getAllErrorDetailsFromIntent(Context context, Intent intent) {
        StringBuilder details = new StringBuilder();
        details.append("Build version : ").append(versionName(context)).append('\n');
        details.append("Current date : ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
        details.append("Device : ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        details.append("OS version : Android ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n\n");
        details.append("Stack trace :\n").append(String.valueOf(getStackTraceFromIntent(intent)));
        String activityLog = getActivityLogFromIntent(intent);
        if (activityLog != null) {
            details.append("\nUser actions :\n").append(activityLog);
        }
        return details.toString();
    }

    private static String versionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
    }

    /** Opens the config's restart activity in a fresh task and ends this process. */
    public static void restartApplication(Activity activity, AntiBugConfig config) {
        Intent intent = new Intent(activity, config.getRestartActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.finish();
        activity.startActivity(intent);
        killCurrentProcess();
    }

    /** Closes the crash screen and ends this process. */
    public static void closeApplication(Activity activity, AntiBugConfig config) {
        activity.finishAffinity();
        killCurrentProcess();
    }

    private static void killCurrentProcess() {
        Process.killProcess(Process.myPid());
    }
}
