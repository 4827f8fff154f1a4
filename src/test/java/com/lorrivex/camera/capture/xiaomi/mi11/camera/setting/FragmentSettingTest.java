package com.lorrivex.camera.capture.xiaomi.mi11.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    app.getSharedPreferences(CameraConfig.PREF_NAME, 0).edit().putBoolean("isPrivacyAgree_r", true).commit();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle(3000);
    activity.findViewById(R.id.btn_setting).performClick();
    idle(500);
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The settings row of this key, scrolled into view and laid out. */
  private View row(String key) throws InterruptedException {
    RecyclerView list = activity.findViewById(R.id.lv_navigation);
    for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
      Thread.sleep(20);
      idle(20);
    }
    FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
    for (int position = 0; position < adapter.getItemCount(); position++) {
      Object item = adapter.getItem(position);
      if (item instanceof SettingListItem && key.equals(((SettingListItem) item).getSettingItem().getKey())) {
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
      }
    }
    throw new AssertionError("no settings row " + key);
  }

  /** A finger's tap: down and up on the view's middle, then the ripple plays out. */
  private static void tap(View view) {
    long now = SystemClock.uptimeMillis();
    float x = view.getWidth() / 2f;
    float y = view.getHeight() / 2f;
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    idle(1000);
  }

  @Test
  public void theFaqRowOpensTheQuestionsOfTheEnglishBlockAndARowExpandsOnTap() throws Exception {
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
      String question = english.getJSONObject(i).keys().next();
      assertEquals(question, ((TextView) line.findViewById(R.id.tv_faq_title)).getText().toString());
    }

    faq.scrollToPosition(0);
    idle(50);
    View first = faq.findViewHolderForAdapterPosition(0).itemView;
    TextView answer = first.findViewById(R.id.tv_faq_content);
    assertEquals(View.GONE, answer.getVisibility());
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
    logos.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container).performClick();
    idle(1500);
  }

  @Test
  public void aDateWatermarkPickedInTheListIsStoredAndShownAsItsLogoAndOffClearsIt() throws Exception {
    SharedPreferences prefs = app.getSharedPreferences(CameraConfig.PREF_NAME, 0);

    pickWatermark(3);
    assertTrue(prefs.getBoolean("isTimestamp", false));
    assertEquals(2, prefs.getInt("isTimestampIndex", -1));
    assertTrue(prefs.getBoolean("isWaterMarkChange", false));
    ImageView logo = row("watermark").findViewById(R.id.btn_select_date);
    assertTrue(logo.getDrawable() instanceof TextDrawableFactory.TextDrawable);
    TextDrawableFactory.TextDrawable date = (TextDrawableFactory.TextDrawable) logo.getDrawable();
    // the third date style, "MMM d \u2018yy"
    assertTrue(date.getSource(), date.getSource().matches("[A-Z][a-z]{2} \\d{1,2} \u2018\\d{2}"));
    assertTrue(date.getLogoWidth() > 0 && date.getLogoHeight() > 0);
    assertEquals(View.GONE, row("watermark").findViewById(R.id.tv_date).getVisibility());

    pickWatermark(0);
    assertFalse(prefs.getBoolean("isTimestamp", true));
    assertEquals(-1, prefs.getInt("isTimestampIndex", 0));
    assertEquals(View.VISIBLE, row("watermark").findViewById(R.id.tv_date).getVisibility());
  }
}
