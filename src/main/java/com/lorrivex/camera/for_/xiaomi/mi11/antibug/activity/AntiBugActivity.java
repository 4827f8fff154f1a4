/*
 * Shows a screen after a crash. It reads the stack trace, activity log and AntiBugConfig from the
 * launching Intent, writes the error to the log and reports it to Flurry, then sets one button to
 * restart or close the app. Layouts and view ids are looked up by name at runtime through
 * UtilityApp.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.antibug.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.lorrivex.camera.for_.xiaomi.mi11.antibug.AntiBugClass;
import com.lorrivex.camera.for_.xiaomi.mi11.antibug.config.AntiBugConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.utility.ConstantsMi;
import com.lorrivex.camera.for_.xiaomi.mi11.utility.UtilityApp;

public final class AntiBugActivity extends Activity
{

  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Feature 1 is Window.FEATURE_NO_TITLE, and it must be requested before setContentView.
    requestWindowFeature(1);
    setContentView(UtilityApp.getIdLayout(this, "_anti_bug_activity"));
    String exception = AntiBugClass.getStackTraceFromIntent(getIntent());
    Log.e(ConstantsMi.TAG, "CatchError: " + exception);
    // The report is sent before the config check, so it still goes out when the screen then closes
    // itself.
    FlurryAgent.onError(ConstantsMi.ID_FLURRY, exception, AntiBugClass.getActivityLogFromIntent(getIntent()));
    final Button restart = findViewById(UtilityApp.getIdView(this, "restart_button"));

    final AntiBugConfig config = AntiBugClass.getConfigFromIntent(getIntent());
    // With no config there is nothing to restart or close with, so the screen just finishes.
    if(config == null)
    {
      finish();
      return;
    }
    Log.e("TAG::", "Detail Error: : " + AntiBugClass.getAllErrorDetailsFromIntent(this, getIntent()));
    // Restart needs both the flag and a target class; otherwise the button closes the app and
    // keeps its label from the layout.
    if(config.isShowRestartButton() && config.getRestartActivityClass() != null)
    {
      restart.setText("Restart app");
      restart.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          AntiBugClass.restartApplication(AntiBugActivity.this, config);
        }
      });
    } else
    {
      restart.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          AntiBugClass.closeApplication(AntiBugActivity.this, config);
        }
      });
    }
    Integer errorDrawable = config.getErrorDrawable();
    ImageView errorImage = findViewById(UtilityApp.getIdView(this, "error_activity_image"));
    // Without a configured drawable, the image keeps whatever the layout sets.
    if(errorDrawable != null)
    {
      errorImage.setImageResource(errorDrawable);
    }
  }
}
