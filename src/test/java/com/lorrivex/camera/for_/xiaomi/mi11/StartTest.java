package com.lorrivex.camera.for_.xiaomi.mi11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.Camera1Activity;
import com.lorrivex.camera.for_.xiaomi.mi11.home.SplashActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.utility.SharedPreferencesApp;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherHandsOverToSplashWhichStartsTheHomeScreen() {
    Activity launcher = Robolectric.buildActivity(Camera1Activity.class).setup().get();
    Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
    assertTrue(launcher.isFinishing());

    Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
    assertNull(shadowOf(splash).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    Intent home = shadowOf(splash).getNextStartedActivity();
    assertEquals("com.lorrivex.camera.for_.xiaomi.mi11.home.MainActivity", home.getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void aStoredMinimumVersionAboveThisBuildAsksForTheUpdateInsteadOfStarting() {
    // written through the app's preference helper, read by the launcher from its own prefs
    SharedPreferencesApp.setInt(RuntimeEnvironment.getApplication(), "forceMinimumVersion", 999);
    Activity launcher = Robolectric.buildActivity(Camera1Activity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(shadowOf(launcher).getNextStartedActivity());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }
}
