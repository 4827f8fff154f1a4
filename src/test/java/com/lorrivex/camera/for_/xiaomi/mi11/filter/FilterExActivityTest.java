/*
 * Drives the app from the home screen through the settings drawer into the filter experience
 * screen under Robolectric with a paused main looper, so delayed work the app posts runs only when
 * the test advances the looper clock. The helper opens the drawer, waits for its list to fill,
 * taps the row keyed "experience" with touch events, and returns the activity request the home
 * screen recorded. The test then builds that activity from the captured intent and checks the
 * stored flag, the pack manager, and the shown fragment with its arguments. Finally it closes the
 * screen.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.filter;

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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.elvaren.android.filter.manager.FilterPackManager;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.setting.SettingListItem;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.FragmentFilterExperience;
import com.lorrivex.camera.for_.xiaomi.mi11.home.MainActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FilterExActivityTest {

  /**
   * Moves the paused main looper's clock forward by ms and runs every task due in that span; real
   * time does not pass.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Home, the settings button, then a finger's tap on the "experience" row of the drawer. */
  private static ShadowActivity.IntentForResult tapExperienceInSettings(MainActivity home) throws InterruptedException {
    home.findViewById(R.id.btn_setting).performClick();
    // The drawer opens on the main looper, so half a second of looper time lets it open and set up
    // its list.
    idle(500);
    RecyclerView list = home.findViewById(R.id.lv_navigation);
    // Polls at most 250 times, each a 20 ms real sleep plus 20 ms of looper time, because the list
    // can be filled from another thread; if it stays empty the loop simply ends.
    for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
      Thread.sleep(20);
      idle(20);
    }
    FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
    int position = 0;
    // The search has no upper bound, so it depends on a SettingListItem keyed "experience" being
    // in the list.
    while (!(adapter.getItem(position) instanceof SettingListItem
        && "experience".equals(((SettingListItem) adapter.getItem(position)).getSettingItem().getKey()))) {
      position++;
    }
    // Scrolling and then idling lays the row out, so findViewHolderForAdapterPosition returns a
    // holder for it.
    list.scrollToPosition(position);
    idle(100);
    View button = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_item);
    long now = SystemClock.uptimeMillis();
    // A down and an up 50 ms apart at (10, 10) inside the button, instead of performClick, so the
    // button's own touch handling runs as it would for a finger.
    button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    idle(1000);
    // Gives the next activity the home screen started for a result, or null if it started none.
    return shadowOf(home).getNextStartedActivityForResult();
  }

  @Test
  public void theSettingsExperienceRowOpensTheFilterExperienceWhichCloseFinishes() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    SharedPreferences prefs = app.getSharedPreferences(CameraConfig.PREF_NAME, 0);
    // Marks the privacy prompt as agreed, so the home screen opens in its normal state; commit
    // writes before the activity is built.
    prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Three seconds of looper time let the home screen's delayed startup work run.
    idle(3000);

    ShadowActivity.IntentForResult started = tapExperienceInSettings(home);
    assertNotNull(started);
    assertEquals(1002, started.requestCode);
    assertEquals(FilterExActivity.class.getName(), started.intent.getComponent().getClassName());

    // Robolectric only records the start, so the test builds the activity itself from the captured
    // intent, extras included.
    FilterExActivity activity = Robolectric.buildActivity(FilterExActivity.class, started.intent).setup().get();
    idle(500);
    // Opening the screen must store isFilterEx as true and initialise the filter pack manager.
    assertTrue(prefs.getBoolean("isFilterEx", false));
    assertTrue(FilterPackManager.isInitialized());
    Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(FragmentFilterExperience.TAG);
    assertTrue(shown instanceof FragmentFilterExperience);
    assertTrue(shown.isResumed());
    // The fragment's view must sit directly inside the frame_filter_edit container.
    assertEquals(R.id.frame_filter_edit, ((View) shown.getView().getParent()).getId());
    assertEquals("filter_experience_sight", shown.getArguments().getString("navFunction"));
    assertTrue(shown.getArguments().getBoolean("isFirstUse"));
    assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.tv_guide).getVisibility());

    // The close button must finish the activity and remove the fragment, not just hide it.
    activity.findViewById(R.id.btn_close).performClick();
    idle(500);
    assertTrue(activity.isFinishing());
    assertNull(activity.getSupportFragmentManager().findFragmentByTag(FragmentFilterExperience.TAG));
    assertFalse(shown.isAdded());
  }
}
