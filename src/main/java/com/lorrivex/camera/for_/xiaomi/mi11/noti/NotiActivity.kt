/*
 * Handles taps on non-update notifications. It launches Camera1Activity when the shared
 * application state is null or BACKGROUND, skips the launch for any other state, and finishes
 * itself in both cases.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.noti

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.elvaren.base.JPApplication
import com.elvaren.base.util.log.Logger
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity
import com.lorrivex.camera.capture.xiaomi.mi11.camera.Camera1Activity

class NotiActivity : CandyActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        Logger.e("Oskar " + (application as JPApplication).appState)
        // A null state passes this check, so a process with no recorded state also opens the
        // camera.
        if((application as JPApplication).appState != null){
            if((application as JPApplication).appState != JPApplication.AppState.BACKGROUND)
            {
                finish();
                return;
            }
        }
        startActivity(Intent(this, Camera1Activity::class.java))
        finish()

    }
}
