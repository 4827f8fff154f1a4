/*
 * Drives MainActivity under Robolectric's paused looper: first-run consent, the feature list, back
 * handling, launches of the album and camera, and the remote-config update dialog. It also covers
 * the banner download, the camera's message toast and the storage checks. Every test grants
 * permissions and fetches the app's preferences in grant(). Most then set the consent flag and
 * build the activity through start(), which advances the main clock 3 s so delayed work runs.
 * Assertions read preferences, fragments, the latest dialog and the queue of activities the screen
 * started.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.elvaren.base.ui.BaseScaler;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraActivity;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CandyEUGDPRFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.RemoteConfigManager;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeTest {
  /**
   * Set before each test. It is shared by the helpers that grant permissions and read preferences.
   */
  private Application app;
  /**
   * The same preferences file the app reads. Writes use commit() so the values are on disk before
   * the activity starts.
   */
  private SharedPreferences prefs;

  @Before
  public void grant() {
    app = RuntimeEnvironment.getApplication();
    // CAMERA is left out here and granted only in the tests that press the camera button.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Mode 0 is MODE_PRIVATE.
    prefs = app.getSharedPreferences(CameraConfig.PREF_NAME, 0);
  }

  private MainActivity start() {
    // setup() takes the activity through create, start and resume. In paused mode nothing posted
    // runs until the looper is idled, hence the 3 s idle that follows.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    return activity;
  }

  private static void idle(long ms) {
    // Moves the paused main clock forward by ms and runs every task that falls due in that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The screen the home screen last started for a result: checks its class, request code and navigation. */
  private static Intent started(Activity activity, Class<?> screen, int requestCode, int navigation) {
    // Removes the entry from the queue, so successive calls must follow the order in which screens
    // were launched. A missing launch returns null and fails on the next line.
    IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(screen.getName(), next.intent.getComponent().getClassName());
    assertEquals(requestCode, next.requestCode);
    // A navigation of -1 means the intent carries no such extra.
    assertEquals(navigation, next.intent.getIntExtra("navigation", -1));
    return next.intent;
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void theHomeScreenListsTheFeaturesOfHomeFeatureXml() throws InterruptedException {
    // With consent already stored, the consent fragment is skipped and the home screen loads
    // directly.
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
    // No consent flag is set here, so the consent fragment must appear first.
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

    // Back shows ExitFragment instead of finishing the activity.
    activity.onBackPressed();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void homeButtonsAndFeatureRowsOpenTheirScreensAndStartAtCameraOpensTheCamera() throws InterruptedException {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
    MainActivity activity = start();
    // gallery, filter, body and beauty open the album for that job
    int[][] buttons = {{R.id.btn_gallery, -1}, {R.id.btn_filter, 200}, {R.id.btn_body, 112}, {R.id.btn_beauty, 100}};
    for (int[] button : buttons) {
      activity.findViewById(button[0]).performClick();
      assertTrue(started(activity, ActivityAlbum.class, 1001, button[1]).getBooleanExtra("isFromCamera", false));
    }
    // the rows of assets/feature.json, below the section header
    RecyclerView list = activity.findViewById(R.id.recycler_view);
    // Unlike the list test, this loop advances the paused clock with idle(20) instead of only
    // draining messages that are already due.
    for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
      Thread.sleep(20);
      idle(20);
    }
    // The navigation values for adapter positions 1 to 6. Position 0 is the section header, hence
    // the i + 1 below.
    int[] rows = {101, 102, 106, 110, 111, 200};
    for (int i = 0; i < rows.length; i++) {
      // Scrolling and then idling lets the row be laid out. Without that,
      // findViewHolderForAdapterPosition returns null for a row that is off screen.
      list.scrollToPosition(i + 1);
      idle(100);
      list.findViewHolderForAdapterPosition(i + 1).itemView.performClick();
      started(activity, ActivityAlbum.class, 1001, rows[i]);
    }
    activity.findViewById(R.id.btn_camera).performClick();
    // The camera is launched with request code 1000 and a manualFilter of -1 when no filter was
    // chosen.
    assertEquals(-1, started(activity, CameraActivity.class, 1000, -1).getIntExtra("manualFilter", 0));

    // with start-at-camera the app opens the camera, and home comes when the camera returns
    prefs.edit().putBoolean("isStartAtCamera", true).commit();
    // A second activity is built. With start-at-camera set, it launches the camera before building
    // its main UI.
    MainActivity atCamera = start();
    assertNull(atCamera.findViewById(R.id.frame_main_ui));
    Intent camera = started(atCamera, CameraActivity.class, 1000, -1);
    // A cancelled camera result is what brings the home list up, after the 1 s idle.
    shadowOf(atCamera).receiveResult(camera, Activity.RESULT_CANCELED, null);
    idle(1000);
    assertNotNull(atCamera.findViewById(R.id.recycler_view));
  }

  @Test
  public void theCamerasMessageShownOnHomeFadesAway() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
    MainActivity activity = start();
    activity.findViewById(R.id.btn_camera).performClick();
    Intent camera = started(activity, CameraActivity.class, 1000, -1);

    // Result code 2001 with a "msg" extra shows the toast. After a further 2.5 s its alpha reaches
    // 0.
    shadowOf(activity).receiveResult(camera, 2001, new Intent().putExtra("msg", "The camera could not open"));
    idle(100);
    View toast = activity.findViewById(R.id.layout_toast);
    assertEquals(View.VISIBLE, toast.getVisibility());
    assertEquals("The camera could not open", ((TextView) toast.findViewById(R.id.toast_tv)).getText().toString());
    idle(2500);
    assertEquals(0f, toast.getAlpha(), 0.01f);
  }

  @Test
  public void theCurationBannersDownloadStoresTheFilterAndOpensTheCameraWithIt() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
    MainActivity activity = start();

    // Opens the banner, waits 500 ms for its download view, then starts the download. The 3 s idle
    // covers the download and the camera launch.
    activity.findViewById(R.id.view_click).performClick();
    idle(500);
    activity.findViewById(R.id.btn_download_start).performClick();
    idle(3000);

    assertTrue(prefs.getBoolean("isAvailableBannerFilter2", false));
    assertEquals(10004, started(activity, CameraActivity.class, 1000, -1).getIntExtra("manualFilter", -1));
  }

  /** Stands for the remote config server's answer (the stand-in serves its defaults). */
  @SuppressWarnings("unchecked")
  private static void serveMinimumVersion(String version) throws Exception {
    // Reflectively writes minimumVersion into the map held in the config object's "defaults"
    // field, which is what the config serves here.
    Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
    defaults.setAccessible(true);
    ((Map<String, String>) defaults.get(RemoteConfigManager.getInstance().getRemoteConfig())).put("minimumVersion", version);
  }

  /** Whether the whole view shows, cut neither by its parents nor by the screen. */
  private static boolean wholeOnScreen(View view) {
    Rect shown = new Rect();
    // getGlobalVisibleRect returns false when nothing is visible. Matching the visible size to the
    // full size rules out clipping by parents or the screen.
    return view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
  }

  @Test
  @Config(qualifiers = "w360dp-h760dp")
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void theRemoteConfigUpdateDialogShowsItsButtonsKeepsTheCheckboxAndOpensTheMarket() throws Exception {
    // the screen sizes are measured once per process: measure this screen
    Field[] sizes = {BaseScaler.class.getDeclaredField("shared"), CameraLayoutHelper.class.getDeclaredField("instance")};
    // Clears the cached screen sizes so they are measured for w360dp-h760dp. The finally block
    // clears them again so later tests measure their own screen.
    for (Field field : sizes) {
      field.setAccessible(true);
      field.set(null, null);
    }
    prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
    try {
      // With minimum 50320 served, start() shows the update dialog checked below.
      serveMinimumVersion("50320");
      start();
      Dialog update = ShadowDialog.getLatestDialog();
      assertEquals(app.getString(R.string.plz_update), text(update, R.id.tv_msg));
      assertTrue(wholeOnScreen(update.findViewById(R.id.btn_posi)));
      assertTrue(wholeOnScreen(update.findViewById(R.id.btn_nega)));
      assertTrue(wholeOnScreen(update.findViewById(R.id.btn_dont_show_again)));
      // Ticking "don't show again" and then declining stores both the flag and the declined
      // minimum of 50320.
      update.findViewById(R.id.btn_dont_show_again).performClick();
      update.findViewById(R.id.btn_nega).performClick();
      assertFalse(prefs.getBoolean("isShowRecommandUpdate", true));
      assertEquals(50320, prefs.getInt("isLastMinimumVersion", 0));

      // declined for 50320, asked again for a higher minimum: Update opens the market
      serveMinimumVersion("50400");
      MainActivity activity = start();
      Dialog again = ShadowDialog.getLatestDialog();
      assertTrue(again != update && again.isShowing());
      again.findViewById(R.id.btn_posi).performClick();
      Intent market = shadowOf(activity).getNextStartedActivity();
      assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), market.getData());
      // Pressing Update also increments mRateInitCount, from 0 to 1.
      assertEquals(1, prefs.getInt("mRateInitCount", 0));
    } finally {
      // Resets the served minimum to 0 even when an assertion above has failed.
      serveMinimumVersion("0");
      for (Field field : sizes) {
        field.set(null, null);
      }
    }
  }

  @Test
  public void theStorageCheckOffersToClearOrMoveAndARemovedCardResetsTheSavePath() {
    // the phone's storage is full (nothing is free until registered) and there is no SD card
    File phone = Environment.getExternalStorageDirectory();
    prefs.edit().putBoolean("isPrivacyAgree_r", true).putString("imageSavePath", phone + "/DCIM/Mine").commit();
    // The controller is kept so that pause and resume can rerun the storage check later.
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    idle(3000);
    Dialog clear = ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.clear_storage_alert), text(clear, R.id.tv_msg));
    clear.findViewById(R.id.btn_posi).performClick();
    idle(100);

    // the phone has room now, and the pictures go to a full SD card: OK saves to the phone again
    ShadowStatFs.registerStats(phone, 100_000, 100_000, 100_000);
    // The save path now points at a document tree on card volume 1A2B-3C4D, and the phone path is
    // recorded as the recent one.
    prefs.edit().putString("recentSavePath", phone + "/DCIM/Mine").putString("imageSavePath",
        "content://com.android.externalstorage.documents/tree/1A2B-3C4D%3ADCIM/document/1A2B-3C4D%3ADCIM").commit();
    // Pausing and resuming reruns the storage check, which now offers to move saving to the phone.
    home.pause().resume();
    idle(500);
    Dialog move = ShadowDialog.getLatestDialog();
    assertTrue(move != clear && move.isShowing());
    assertTrue(text(move, R.id.tv_msg), text(move, R.id.tv_msg).contains("phone"));
    // OK restores the recent phone path both in the preferences and in CameraConfig.saveDir.
    move.findViewById(R.id.btn_posi).performClick();
    assertEquals(phone + "/DCIM/Mine", prefs.getString("imageSavePath", ""));
    assertEquals(phone + "/DCIM/Mine", CameraConfig.saveDir);

    // the card taken out while saving elsewhere than the default folder
    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///storage/1A2B-3C4D")));
    idle(100);
    assertEquals(CameraConfig.saveDirPath, prefs.getString("imageSavePath", ""));
    assertEquals(CameraConfig.saveDirPath, CameraConfig.saveDir);
  }
}
