package com.lorrivex.camera.for_.xiaomi.mi11.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CandyEUGDPRFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeTest {
  private Application app;
  private SharedPreferences prefs;

  @Before
  public void grant() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    prefs = app.getSharedPreferences(CameraConfig.PREF_NAME, 0);
  }

  private MainActivity start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    return activity;
  }

  @Test
  public void theHomeScreenListsTheFeaturesOfHomeFeatureXml() throws InterruptedException {
    prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
    MainActivity activity = start();

    RecyclerView list = activity.findViewById(R.id.recycler_view);
    assertNotNull(list);
    // the list is read on a worker thread and handed to the main one
    for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // the section header and the six items of assets/feature.json found in res/xml/home_feature
    assertEquals(7, list.getAdapter().getItemCount());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_camera).getVisibility());
  }

  @Test
  public void agreeingToTheConsentStoresItAndOpensTheHomeScreen() {
    MainActivity activity = start();
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG));
    assertFalse(prefs.getBoolean("isPrivacyAgree_r", false));

    activity.findViewById(R.id.btn_agree).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

    assertTrue(prefs.getBoolean("isPrivacyAgree_r", false));
    assertNull(activity.getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG));
    assertNotNull(activity.findViewById(R.id.recycler_view));
  }

  @Test
  public void backOnTheHomeScreenAsksWhetherToLeave() {
    prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
    MainActivity activity = start();

    activity.onBackPressed();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG));
    assertFalse(activity.isFinishing());
  }
}
