package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.recyclerview.widget.RecyclerView;
import com.lorrivex.camera.for_.xiaomi.mi11.Launch;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterAdapter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterItem;
import com.lorrivex.camera.host.MediaStoreProvider;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCaptureTest {
  private Application app;

  @Before
  public void host() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    Launch.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    Launch.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    // show-result off, as CameraConfig starts (home, run earlier in this JVM, turns it on from the prefs)
    CameraConfig.adsEnabled = false;
  }

  /** Waits for the app's worker threads: idles the main looper until the check holds (at most 5 s). */
  private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<File> jpegs() {
    File[] files = new File(CameraConfig.saveDir).listFiles((d, n) -> n.endsWith(".jpg"));
    return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
  }

  private int imageRows() {
    try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      return rows == null ? 0 : rows.getCount();
    }
  }

  private CameraActivity openCamera() {
    // as MainActivity starts the camera (showItemDetail: request 1000)
    Intent intent = new Intent(app, CameraActivity.class).putExtra("manualFilter", -1).putExtra("navigation", -1);
    CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // the first start asks once whether to mirror the front camera; the shutter waits for the answer
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_nega).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** Presses the shutter and returns the photo it saved. */
  private Bitmap shoot(CameraActivity activity) throws InterruptedException {
    List<File> saved = jpegs();
    int rows = imageRows();
    activity.findViewById(R.id.btn_shot).performClick();
    await(() -> imageRows() > rows);
    List<File> after = jpegs();
    after.removeAll(saved);
    assertEquals(1, after.size());
    return BitmapFactory.decodeFile(after.get(0).getPath());
  }

  @Test
  public void theShutterSavesAJpegAndItsMediaStoreRow() throws Exception {
    CameraActivity activity = openCamera();
    List<File> saved = jpegs();
    activity.findViewById(R.id.btn_shot).performClick();
    // the picture is saved on a worker thread; its row comes last
    await(() -> imageRows() > 0);

    List<File> after = jpegs();
    after.removeAll(saved);
    assertEquals(1, after.size());
    File photo = after.get(0);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(photo.getPath(), bounds);
    assertEquals("image/jpeg", bounds.outMimeType);
    // the back camera's landscape frame is turned to the portrait the phone was held in
    assertTrue(bounds.outHeight > bounds.outWidth);
    try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE},
        MediaStore.Images.Media.DATA + "=?", new String[] {photo.getPath()}, null)) {
      assertNotNull(row);
      assertTrue(row.moveToFirst());
      assertEquals("image/jpeg", row.getString(0));
      assertEquals(photo.length(), row.getLong(1));
    }
  }

  @Test
  public void aFilterChosenFromTheStripChangesThePhotoAsItsNameSays() throws Exception {
    CameraActivity activity = openCamera();
    Bitmap plain = shoot(activity);

    activity.findViewById(R.id.btn_filter).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    RecyclerView strip = activity.findViewById(R.id.rv_filter);
    List<FilterItem> items = ((FilterAdapter) strip.getAdapter()).getCurrentList();
    int mono = 0;
    while (!(items.get(mono) instanceof FilterItem.ItemFilter && "Mono".equals(((FilterItem.ItemFilter) items.get(mono)).getName()))) {
      mono++;
    }
    strip.scrollToPosition(mono);
    shadowOf(Looper.getMainLooper()).idle();
    strip.findViewHolderForAdapterPosition(mono).itemView.findViewById(R.id.btn_filter).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Bitmap filtered = shoot(activity);

    // the camera's scene is blue at the top: unfiltered it stays blue, through Mono it is grey
    int x = plain.getWidth() / 2;
    int y = plain.getHeight() / 10;
    int before = plain.getPixel(x, y);
    int after = filtered.getPixel(x, y);
    assertTrue(Integer.toHexString(before), Color.blue(before) - Color.red(before) > 60);
    assertTrue(Integer.toHexString(after), Math.abs(Color.red(after) - Color.green(after)) < 6
        && Math.abs(Color.green(after) - Color.blue(after)) < 6);
  }
}
