/*
 * Starts CameraActivity with two registered cameras and a media provider, answers its start-up
 * dialog with the negative button, opens the settings drawer and taps two toggle rows. It checks
 * that each toggle writes its preference. The start-at-camera toggle is polled until its
 * preference is written. The selfie-mirror toggle is checked right after the tap, together with
 * the static CameraConfig.flipFront it drives.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.Launch;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.host.MediaStoreProvider;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingToggleTest {

  /** A finger's tap on the row with the title: down and up in its middle. */
  private static void tapRow(RecyclerView list, String title) throws InterruptedException {
    // For each position: scroll there, then measure and lay out the list at its current size, so a
    // holder for that position is bound before it is looked up; positions without a holder are
    // passed over.
    for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
      list.scrollToPosition(position);
      list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
      list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
      RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
      TextView text = holder == null ? null : holder.itemView.findViewById(R.id.tv_setting_item_title);
      // contentEquals compares the String title with the row's CharSequence text, which need not
      // be a String.
      if (text != null && title.contentEquals(text.getText())) {
        View row = holder.itemView.findViewById(R.id.btn_item);
        long now = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
        // Down and up at the middle of the row's button, 50 ms apart, then one second of looper
        // time for the click to take effect.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return;
      }
    }
    // Reached when no row's title matches.
    throw new AssertionError("no row " + title);
  }

  @Test
  public void theDrawerTogglesStartWithTheCameraAndSelfieMirroring() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Camera and storage permissions are granted before the activity is built, so it finds them
    // granted when it starts.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    // Back camera mounted at 90 degrees and front at 270, registered before the activity is built.
    Launch.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    Launch.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    SharedPreferences prefs = app.getSharedPreferences(CameraConfig.PREF_NAME, 0);

    Intent intent = new Intent(app, CameraActivity.class).putExtra("manualFilter", -1).putExtra("navigation", -1);
    CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // Answers the dialog shown at start-up with its negative button; isFlipLeft is expected to be
    // false afterwards.
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_nega).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    activity.findViewById(R.id.btn_setting).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // The drawer is a FragmentSetting added under its simple class name.
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FragmentSetting.class.getSimpleName()));
    RecyclerView list = activity.findViewById(R.id.lv_navigation);
    // the rows are read from res/xml/setting on a worker thread
    for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }

    assertFalse(prefs.getBoolean("isStartAtCamera", false));
    tapRow(list, app.getString(R.string.setting_start_activity));
    // The start-at-camera preference is polled for in the same way, up to 250 rounds, since it may
    // be written after the tap returns.
    for (int i = 0; i < 250 && !prefs.getBoolean("isStartAtCamera", false); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(prefs.getBoolean("isStartAtCamera", false));

    // mirroring selfies: the start-up question was answered no, the drawer turns it on
    assertFalse(prefs.getBoolean("isFlipLeft", true));
    tapRow(list, app.getString(R.string.setting_flip_left));
    // Unlike start-at-camera, isFlipLeft is already written when the tap returns, and the static
    // flipFront follows at once.
    assertTrue(prefs.getBoolean("isFlipLeft", false));
    assertTrue(CameraConfig.flipFront);
  }
}
