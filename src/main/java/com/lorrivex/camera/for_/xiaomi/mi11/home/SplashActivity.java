/*
 * Shows a splash layout found by resource name, initialises MiHandler, and after 1500 ms hands
 * control to MiHandler.showFullAdsAndNext with the placement "start_app" and MainActivity as the
 * next screen. onDestroy removes every pending callback, so the delayed hand-off never runs for a
 * destroyed splash.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.lorrivex.camera.for_.xiaomi.mi11.mainfactory.MiHandler;

public class SplashActivity extends Activity {
    int splashDelayMillis = 3500;
    private Handler splashHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below API 16 the window gets flag 1024, WindowManager's FLAG_FULLSCREEN, which hides the
        // status bar.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(1024, 1024);
        }
        setContentView(getResources().getIdentifier("activity_splash", "layout", getPackageName()));

        initialStart();
    }

    private void initialStart() {
        MiHandler.initSDK(this);

        splashHandler = new Handler();
        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MiHandler.showFullAdsAndNext(SplashActivity.this, "start_app", "com.lorrivex.camera.for_.xiaomi.mi11.home.MainActivity", 1);
            }
        }, (long) 1500);

    }

    @Override
    protected void onDestroy() {
        if (splashHandler != null) {
            splashHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }


}
