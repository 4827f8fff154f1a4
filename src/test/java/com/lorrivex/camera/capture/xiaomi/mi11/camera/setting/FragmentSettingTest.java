/*
 * Runs MainActivity under Robolectric with a paused main looper, opens the settings list from the
 * home screen and works through its rows. It covers the FAQ dialog, the watermark picker, choices
 * stored in the CameraConfig preference file, the pages that rows start, and the geotag switch
 * with and without location. Setup resets the process-wide state a fresh start would have, builds
 * the activity and taps the settings button. The helpers then find rows by key and title through
 * the list's FlexibleAdapter and tap them with real touch events. Because the looper is paused,
 * every step that posts work is followed by idle, which also advances the clock.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.elvaren.base.ui.TextDrawableFactory;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.util.DeviceUtils;
import com.lorrivex.camera.capture.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.home.MainActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FragmentSettingTest {
  private Application app;
  private MainActivity activity;

  @Before
  public void openSettingsFromHome() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Each test stands for a fresh start of the app, but Robolectric keeps static fields between
    // tests: the watermark manager, a process-wide singleton, would still write to the preference
    // file of the application of the test that made it first.
    Field logoManager = LogoManager.class.getDeclaredField("instance");
    logoManager.setAccessible(true);
    logoManager.set(null, null);
    // a new process starts with these fields at their first values
    CameraConfig.startPage = CameraConfig.CameraPage.START_PAGE_MAIN;
    CameraConfig.locationEnabled = false;
    // The ordinary permissions are granted up front; location is left out, so each geotag test
    // decides whether it is granted.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Committed before the activity is built, so the privacy-agreement flag is already stored when
    // MainActivity starts.
    app.getSharedPreferences(CameraConfig.PREF_NAME, 0).edit().putBoolean("isPrivacyAgree_r", true).commit();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Three seconds of looper time let start-up work finish before the settings button is clicked;
    // tests also call this method again to stand for a restart on the same application and
    // preferences.
    idle(3000);
    activity.findViewById(R.id.btn_setting).performClick();
    idle(500);
  }

  private static void idle(long ms) {
    // In paused mode, posted work runs only here; idleFor also moves the clock forward, so delayed
    // tasks due within ms run as well.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private View row(String key) throws InterruptedException {
    return row(key, null);
  }

  /** The settings row of this key (and title, when given: its start), scrolled into view and laid out. */
  private View row(String key, String title) throws InterruptedException {
    RecyclerView list = activity.findViewById(R.id.lv_navigation);
    // The rows are filled in later, so this waits up to 250 rounds for a non-empty adapter,
    // sleeping for other threads and idling for the main one.
    for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
      Thread.sleep(20);
      idle(20);
    }
    FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
    for (int position = 0; position < adapter.getItemCount(); position++) {
      Object item = adapter.getItem(position);
      // Only SettingListItem entries carry a SettingItem; every other entry is skipped.
      FragmentSetting.SettingItem setting = item instanceof SettingListItem ? ((SettingListItem) item).getSettingItem() : null;
      // Several rows can share a key, one per option, so the title prefix picks among them;
      // without a title, the first row of the key is taken.
      if (setting != null && key.equals(setting.getKey()) && (title == null || String.valueOf(setting.getTitle()).startsWith(title))) {
        // Scrolling and then idling lets the list bind a view holder for the position before it is
        // looked up.
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
      }
    }
    // Reached when no row matches, so a renamed key fails here rather than with a null view.
    throw new AssertionError("no settings row " + key);
  }

  /** A finger's tap: down and up on the view's middle, then the ripple plays out. */
  private static void tap(View view) {
    long now = SystemClock.uptimeMillis();
    float x = view.getWidth() / 2f;
    float y = view.getHeight() / 2f;
    // Real down and up events rather than performClick, so the row's touch handling runs as it
    // would for a finger; the 50 ms between them keeps it a short press.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    idle(1000);
  }

  @Test
  public void theFaqRowOpensTheQuestionsOfTheEnglishBlockAndARowExpandsOnTap() throws Exception {
    // The expected questions come from the same faq.json asset the dialog shows, and its first
    // block must be the English one.
    JSONArray blocks = new JSONObject(DeviceUtils.readAssetText(app, "faq.json")).getJSONArray("faq");
    assertEquals("en", blocks.getJSONObject(0).getString("lang"));
    JSONArray english = blocks.getJSONObject(0).getJSONArray("faq");

    tap(row("faq").findViewById(R.id.btn_item));

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    assertTrue(dialog.isShowing());
    RecyclerView faq = dialog.findViewById(R.id.lv_faq);
    assertEquals(english.length(), faq.getAdapter().getItemCount());
    for (int i = 0; i < english.length(); i++) {
      faq.scrollToPosition(i);
      idle(50);
      View line = faq.findViewHolderForAdapterPosition(i).itemView;
      // Each question object has a single key, the question, whose value is the answer.
      String question = english.getJSONObject(i).keys().next();
      assertEquals(question, ((TextView) line.findViewById(R.id.tv_faq_title)).getText().toString());
    }

    faq.scrollToPosition(0);
    idle(50);
    View first = faq.findViewHolderForAdapterPosition(0).itemView;
    TextView answer = first.findViewById(R.id.tv_faq_content);
    assertEquals(View.GONE, answer.getVisibility());
    // A click on the container shows the answer, and a second click hides it again.
    first.findViewById(R.id.ly_faq_container).performClick();
    idle(1000);
    assertEquals(View.VISIBLE, answer.getVisibility());
    String question = english.getJSONObject(0).keys().next();
    assertEquals(english.getJSONObject(0).getString(question), answer.getText().toString());
    first.findViewById(R.id.ly_faq_container).performClick();
    idle(1000);
    assertEquals(View.GONE, answer.getVisibility());
  }

  /** Opens the watermark list from its settings row and picks the entry at this position. */
  private void pickWatermark(int position) throws InterruptedException {
    RecyclerView logos = activity.findViewById(R.id.lv_watermark);
    // the list's adapter is made on a worker thread; until then a tap on the row does nothing
    for (int i = 0; i < 100 && logos.getVisibility() != View.VISIBLE; i++) {
      row("watermark").findViewById(R.id.ly_root).performClick();
      idle(1500);
      Thread.sleep(20);
    }
    assertEquals(View.VISIBLE, logos.getVisibility());
    logos.scrollToPosition(position);
    idle(100);
    // The click goes to the entry's container view inside the holder that was just scrolled into
    // view.
    logos.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container).performClick();
    idle(1500);
  }

  @Test
  public void aDateWatermarkPickedInTheListIsStoredAndShownAsItsLogoAndOffClearsIt() throws Exception {
    SharedPreferences prefs = app.getSharedPreferences(CameraConfig.PREF_NAME, 0);

    // Worked: list position 3 is stored as timestamp index 2, and the change flag is set as well.
    pickWatermark(3);
    assertTrue(prefs.getBoolean("isTimestamp", false));
    assertEquals(2, prefs.getInt("isTimestampIndex", -1));
    assertTrue(prefs.getBoolean("isWaterMarkChange", false));
    ImageView logo = row("watermark").findViewById(R.id.btn_select_date);
    // The row's logo becomes a TextDrawable drawn from the date text, with a non-zero size.
    assertTrue(logo.getDrawable() instanceof TextDrawableFactory.TextDrawable);
    TextDrawableFactory.TextDrawable date = (TextDrawableFactory.TextDrawable) logo.getDrawable();
    // the third date style, "MMM d \u2018yy"
    assertTrue(date.getSource(), date.getSource().matches("[A-Z][a-z]{2} \\d{1,2} \u2018\\d{2}"));
    assertTrue(date.getLogoWidth() > 0 && date.getLogoHeight() > 0);
    // While a date logo is shown, the row's plain date text is hidden.
    assertEquals(View.GONE, row("watermark").findViewById(R.id.tv_date).getVisibility());

    // Position 0 turns the timestamp off: the flag goes false, the index returns to -1, and the
    // date text shows again.
    pickWatermark(0);
    assertFalse(prefs.getBoolean("isTimestamp", true));
    assertEquals(-1, prefs.getInt("isTimestampIndex", 0));
    assertEquals(View.VISIBLE, row("watermark").findViewById(R.id.tv_date).getVisibility());
  }

  @Test
  public void theSettingsRowsStoreTheirChoicesAndOpenTheirPages() throws Exception {
    SharedPreferences prefs = app.getSharedPreferences(CameraConfig.PREF_NAME, 0);
    // The normal-quality option of isPicQuality is stored as 2 and also sets the static
    // qualityLevel at once.
    tap(row("isPicQuality", app.getString(R.string.setting_pic_quality_normal)).findViewById(R.id.btn_item));
    assertEquals(2, prefs.getInt("isPicQuality", -1));
    assertEquals(CameraConfig.QualityLevel.NORMAL, CameraConfig.qualityLevel);

    // a folder of one's own, chosen in the system's folder picker
    File mine = new File(Environment.getExternalStorageDirectory(), "Pictures/Mine");
    // mkdirs has to create the folder, so it must not exist yet in the test's storage.
    assertTrue(mine.mkdirs());
    tap(row("imageSavePathVisible", app.getString(R.string.setting_save_path_custom)).findViewById(R.id.btn_item));
    // Choosing the custom path starts the system folder picker for a result; the test answers it
    // with a tree URI for the folder just made.
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
        Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures%2FMine")));
    // The setting keeps the folder's file path under both the save path and the recent path keys.
    assertEquals(mine.getAbsolutePath(), prefs.getString("imageSavePath", ""));
    assertEquals(mine.getAbsolutePath(), prefs.getString("recentSavePath", ""));

    tap(row("privacy").findViewById(R.id.btn_item));
    // The privacy row opens a web address, http or https.
    Intent privacy = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, privacy.getAction());
    assertTrue(privacy.getData().getScheme().startsWith("http"));
    tap(row("email_to").findViewById(R.id.btn_item));
    // The started intent carries the mail intent in EXTRA_INTENT, so the type and recipients are
    // read from that inner intent.
    Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("message/rfc822", mail.getType());
    assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    tap(row("tell").findViewById(R.id.btn_item));
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The shared text contains a store details link; the give row then opens the market page of
    // this app's own package.
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id="));
    tap(row("give").findViewById(R.id.btn_item));
    assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void theStartPageChosenFromHomeIsStillChosenAfterARestart() throws Exception {
    String beauty = app.getString(R.string.setting_start_page_beauty);
    tap(row("isStartPage", beauty).findViewById(R.id.btn_item));
    // The beauty start page is stored as 2.
    assertEquals(2, app.getSharedPreferences(CameraConfig.PREF_NAME, 0).getInt("isStartPage", -1));

    // A second setup stands for a restart: it resets CameraConfig.startPage to the main page and
    // builds a new activity, so the checked row can only come from the stored preference.
    openSettingsFromHome();
    assertTrue(((Checkable) row("isStartPage", beauty).findViewById(R.id.btn_setting_check)).isChecked());
    // The first isStartPage row, which is not the beauty one, must now be unchecked.
    assertFalse(((Checkable) row("isStartPage").findViewById(R.id.btn_setting_check)).isChecked());
  }

  @Test
  public void geotagSwitchedOnWhileLocationIsOffStaysOffAndIsNotStoredAsOn() throws Exception {
    // Location permissions are granted, then settings reopen on a new activity so that it starts
    // with them.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    openSettingsFromHome();
    LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // With the network provider off, turning geotag on sends the user to the location source
    // settings for a result instead of enabling it.
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    tap(row("isGeoTag").findViewById(R.id.btn_item));

    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    // Nothing is stored as on, the static flag stays false, and the switch is shown off.
    assertFalse(app.getSharedPreferences(CameraConfig.PREF_NAME, 0).getBoolean("isGeoTag", false));
    assertFalse(CameraConfig.locationEnabled);
    assertFalse(((Checkable) row("isGeoTag").findViewById(R.id.btn_setting_switch)).isChecked());
  }

  @Test
  public void geotagSwitchedOnFromHomeAsksForTheLocationAndTurnsGeotaggingOn() throws Exception {
    LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // Setup did not grant location permissions, so the tap asks for them with request code 9.
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    tap(row("isGeoTag").findViewById(R.id.btn_item));

    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(9, asked.requestCode);
    // the user allows it
    shadowOf(app).grantPermissions(asked.requestedPermissions);
    int[] granted = new int[asked.requestedPermissions.length];
    java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
    activity.onRequestPermissionsResult(9, asked.requestedPermissions, granted);
    idle(500);

    // After the granted result, the preference, the static flag and the switch all read on.
    assertTrue(app.getSharedPreferences(CameraConfig.PREF_NAME, 0).getBoolean("isGeoTag", false));
    assertTrue(CameraConfig.locationEnabled);
    assertTrue(((Checkable) row("isGeoTag").findViewById(R.id.btn_setting_switch)).isChecked());
  }
}
