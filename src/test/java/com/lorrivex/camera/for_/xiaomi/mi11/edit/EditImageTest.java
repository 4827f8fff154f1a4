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
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.elvaren.android.engine.view.ImageRenderView;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.extern.JPEditActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterAdapter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterItem;
import com.lorrivex.camera.host.MediaStoreProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A picture opened from another app (ACTION_EDIT) in the editor, changed with a tool and saved. */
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

  /** Opens the photo as another app's edit request does, uses a tool, confirms it and taps save. */
  private Activity openAndSave(Consumer<Activity> tool) {
    Intent edit = new Intent(Intent.ACTION_EDIT, Uri.fromFile(photo), app, JPEditActivity.class);
    Activity activity = Robolectric.buildActivity(JPEditActivity.class, edit).setup().get();
    ImageRenderView picture = activity.findViewById(R.id.surfaceView);
    waitFor(() -> picture.getFinalWidth() > 0);
    tool.accept(activity);
    click(activity, R.id.btn_edit_ok);
    View save = activity.findViewById(R.id.btn_save);
    waitFor(save::isShown);
    click(activity, R.id.btn_save);
    return activity;
  }

  private Activity openAndRotate(int rotateButton) {
    return openAndSave(a -> {
      click(a, R.id.btn_edit_edit);
      click(a, R.id.btn_rotate);
      click(a, rotateButton);
    });
  }

  /** 320x240: a dark-to-light blue gradient, a skin-coloured box with a dark blemish top left, a white disc. */
  private Bitmap photoOfAFace() throws IOException {
    Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(picture);
    Paint paint = new Paint();
    paint.setShader(new LinearGradient(0, 0, 0, 240, Color.rgb(20, 30, 90), Color.rgb(150, 180, 240), Shader.TileMode.CLAMP));
    canvas.drawPaint(paint);
    paint.setShader(null);
    paint.setColor(Color.rgb(224, 172, 140));
    canvas.drawRect(20, 20, 120, 90, paint);
    paint.setColor(Color.rgb(120, 70, 60));
    canvas.drawCircle(70, 55, 1.5f, paint);
    paint.setColor(Color.WHITE);
    canvas.drawCircle(160, 120, 30, paint);
    try (FileOutputStream out = new FileOutputStream(photo)) {
      picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return BitmapFactory.decodeFile(photo.getPath());
  }

  /** Edits the photo with the tool, saves it as a new file: the saved picture. */
  private Bitmap editAndSaveNew(Consumer<Activity> tool) {
    Activity activity = openAndSave(tool);
    click(activity, R.id.btn_snackbar_positive);
    TextView toast = activity.findViewById(R.id.toast_tv);
    waitFor(() -> toast.getText().toString().startsWith("Saved to "));
    try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
        null, null, MediaStore.MediaColumns._ID + " DESC")) {
      row.moveToFirst();
      return BitmapFactory.decodeFile(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
    }
  }

  private static float luma(Bitmap picture, int x, int y) {
    int c = picture.getPixel(x, y);
    return 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
  }

  /** The skin box is still at the top left (upright): red well over blue there. */
  private static void assertSkinAt(Bitmap picture, int x, int y) {
    int c = picture.getPixel(x, y);
    assertTrue(Integer.toHexString(c), Color.red(c) - Color.blue(c) > 40);
  }

  @Test
  public void adjustedBrightnessIsSavedBrighterAndTheRightWayUp() throws Exception {
    Bitmap original = photoOfAFace();
    Bitmap saved = editAndSaveNew(a -> {
      click(a, R.id.btn_edit_edit);
      click(a, R.id.btn_color_setting);
      slide(a.findViewById(R.id.sb_brightness), 0.75f);
    });
    assertTrue(luma(saved, 160, 5) > luma(original, 160, 5) + 15);
    assertTrue(luma(saved, 160, 5) < luma(saved, 160, 234));
    assertSkinAt(saved, 40, 35);
  }

  @Test
  public void outFocusBlursOutsideItsCircleOnly() throws Exception {
    Bitmap original = photoOfAFace();
    Bitmap saved = editAndSaveNew(a -> {
      click(a, R.id.btn_edit_edit);
      click(a, R.id.btn_outfocusing);
      slide(a.findViewById(R.id.sb_effect_outfocusing_one), 0f); // the smallest sharp circle
    });
    // the disc's edge in the middle stays sharp; the box's edge far from the middle is soft
    float disc = luma(original, 188, 120) - luma(original, 192, 120);
    assertTrue(luma(saved, 188, 120) - luma(saved, 192, 120) > 0.8f * disc);
    float box = luma(original, 21, 55) - luma(original, 18, 55);
    assertTrue(luma(saved, 21, 55) - luma(saved, 18, 55) < 0.7f * box);
    assertSkinAt(saved, 40, 35);
  }

  @Test
  public void aChosenFilterAndTheRandomButtonChangeTheSavedPixels() throws Exception {
    Bitmap original = photoOfAFace();
    Bitmap mono = editAndSaveNew(a -> {
      click(a, R.id.btn_edit_filter);
      RecyclerView strip = a.findViewById(R.id.rv_filter);
      List<FilterItem> items = ((FilterAdapter) strip.getAdapter()).getCurrentList();
      int i = 0;
      while (!(items.get(i) instanceof FilterItem.ItemFilter && "Mono".equals(((FilterItem.ItemFilter) items.get(i)).getName()))) {
        i++;
      }
      strip.scrollToPosition(i);
      shadowOf(Looper.getMainLooper()).idle();
      strip.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.btn_filter).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    });
    int skin = mono.getPixel(40, 35);
    assertTrue(Integer.toHexString(skin), Math.abs(Color.red(skin) - Color.blue(skin)) < 6);

    Bitmap random = editAndSaveNew(a -> {
      click(a, R.id.btn_edit_filter);
      click(a, R.id.btn_title_random);
    });
    float change = 0; // mean change of a colour channel, over 300 points
    for (int x = 0; x < 320; x += 16) {
      for (int y = 0; y < 240; y += 16) {
        int a = random.getPixel(x, y);
        int b = original.getPixel(x, y);
        change += (Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
            + Math.abs(Color.blue(a) - Color.blue(b))) / 900f;
      }
    }
    assertTrue("mean change " + change, change > 4);
  }

  @Test
  public void whiteningLightensSkinAndSofteningSmoothsABlemish() throws Exception {
    Bitmap original = photoOfAFace();
    Bitmap white = editAndSaveNew(a -> {
      click(a, R.id.btn_edit_beauty);
      click(a, R.id.btn_whitenning);
    });
    assertSkinAt(white, 40, 35);
    assertTrue(luma(white, 40, 35) > luma(original, 40, 35) + 12);

    Bitmap smooth = editAndSaveNew(a -> {
      click(a, R.id.btn_edit_beauty);
      click(a, R.id.btn_smoothskin);
      slide(a.findViewById(R.id.sb_effect_smoothskin_one), 1f);
    });
    assertSkinAt(smooth, 60, 55);
    float blemish = luma(original, 60, 55) - luma(original, 70, 55);
    assertTrue(luma(smooth, 60, 55) - luma(smooth, 70, 55) < 0.7f * blemish);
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

  /** A finger's drag on the slider from its middle to the given fraction of its width. */
  private static void slide(View bar, float to) {
    long now = SystemClock.uptimeMillis();
    float y = bar.getHeight() / 2f;
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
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
