package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import com.elvaren.android.engine.view.ImageRenderView;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.extern.JPEditActivity;
import com.lorrivex.camera.host.MediaStoreProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A picture opened from another app (ACTION_EDIT) in the editor, turned and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageTest {
  private Application app;
  private File photo;

  @Before
  public void photoInTheGallery() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
    dir.mkdirs();
    photo = new File(dir, "photo.jpg");
    // 200x100: left half red, right half blue
    Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.BLUE);
    Paint red = new Paint();
    red.setColor(Color.RED);
    new Canvas(picture).drawRect(0, 0, 100, 100, red);
    try (FileOutputStream out = new FileOutputStream(photo)) {
      picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
  }

  /** Opens the photo as another app's edit request does and turns it with the rotate tool. */
  private Activity openAndRotate(int rotateButton) {
    Intent edit = new Intent(Intent.ACTION_EDIT, Uri.fromFile(photo), app, JPEditActivity.class);
    Activity activity = Robolectric.buildActivity(JPEditActivity.class, edit).setup().get();
    ImageRenderView picture = activity.findViewById(R.id.surfaceView);
    waitFor(() -> picture.getFinalWidth() > 0);
    click(activity, R.id.btn_edit_edit);
    click(activity, R.id.btn_rotate);
    click(activity, rotateButton);
    click(activity, R.id.btn_edit_ok);
    View save = activity.findViewById(R.id.btn_save);
    waitFor(save::isShown);
    click(activity, R.id.btn_save);
    return activity;
  }

  @Test
  public void aRotatedPictureIsSavedAsANewJpegWithItsMediaStoreRow() {
    Activity activity = openAndRotate(R.id.btn_rotate_cw);
    click(activity, R.id.btn_snackbar_positive); // "new file"
    // told where the picture went once it is written; the extern host then closes after 3 s
    TextView toast = activity.findViewById(R.id.toast_tv);
    waitFor(() -> toast.getText().toString().startsWith("Saved to "));
    waitFor(activity::isFinishing);

    try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
        MediaStore.MediaColumns.DATA + " != ?", new String[] {photo.getPath()}, null)) {
      assertEquals(1, row.getCount());
      row.moveToFirst();
      File saved = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
      assertEquals("CandyCam", saved.getParentFile().getName());
      assertTrue(saved.getName().endsWith(".jpg"));
      assertEquals("image/jpeg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
      assertEquals(100, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)));
      assertEquals(200, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)));
      // turned clockwise: the left (red) half is now on top
      assertRedOverBlue(BitmapFactory.decodeFile(saved.getPath()), true);
    }
    // the original is left as it was
    assertEquals(200, BitmapFactory.decodeFile(photo.getPath()).getWidth());
  }

  @Test
  public void overwritingReplacesThePictureAndItsMediaStoreRow() {
    ContentValues scanned = new ContentValues();
    scanned.put(MediaStore.MediaColumns.DATA, photo.getPath());
    scanned.put(MediaStore.MediaColumns.WIDTH, 200);
    scanned.put(MediaStore.MediaColumns.HEIGHT, 100);
    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned);
    Activity activity = openAndRotate(R.id.btn_rotate_ccw);
    click(activity, R.id.btn_snackbar_negative); // "overwrite"
    // the editor tells "saved" once the file and its row are written
    TextView toast = activity.findViewById(R.id.toast_tv);
    waitFor(() -> activity.getString(R.string.saved).contentEquals(toast.getText()));

    // turned counter-clockwise: the left (red) half is now at the bottom
    assertRedOverBlue(BitmapFactory.decodeFile(photo.getPath()), false);
    try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertEquals(1, row.getCount());
      row.moveToFirst();
      assertEquals(photo.getPath(), row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
      assertEquals(100, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)));
      assertEquals(200, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)));
      assertEquals(photo.length(), row.getLong(row.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)));
    }
    assertEquals(1, photo.getParentFile().list().length);
  }

  private static void assertRedOverBlue(Bitmap picture, boolean redOnTop) {
    assertEquals(100, picture.getWidth());
    assertEquals(200, picture.getHeight());
    int top = picture.getPixel(50, 50);
    int bottom = picture.getPixel(50, 150);
    int red = redOnTop ? top : bottom;
    int blue = redOnTop ? bottom : top;
    assertTrue(Integer.toHexString(red), Color.red(red) > 200 && Color.blue(red) < 60);
    assertTrue(Integer.toHexString(blue), Color.blue(blue) > 200 && Color.red(blue) < 60);
  }

  private static void click(Activity activity, int id) {
    View button = activity.getWindow().getDecorView().findViewById(id);
    assertTrue(activity.getResources().getResourceEntryName(id) + " shown", button != null && button.isShown());
    button.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits (at most 5 s) for the app's worker threads to bring the condition about. */
  private static void waitFor(BooleanSupplier condition) {
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue(condition.getAsBoolean());
  }
}
