/*
 * Drives the photo editor under Robolectric with native graphics and checks its output pixel by
 * pixel. Before each test a fresh 200x100 JPEG is written to DCIM/Camera and the process-wide bus
 * and image loader are reset. One group of tests opens that file in JPEditActivity through an
 * ACTION_EDIT intent, applies a tool with clicks and synthetic drags, saves, and reads the result
 * back through MediaStoreProvider rows. The other group puts a drawn face or portrait in the
 * album, taps it to reach the album's editor fragment, and opens beauty and body tool fragments
 * found by tag. Because the app renders and saves on its own threads, steps wait with waitFor,
 * which polls while idling the main looper.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.elvaren.android.engine.view.ImageRenderView;
import com.elvaren.base.ui.TextDrawableFactory;
import com.lorrivex.camera.for_.xiaomi.mi11.Launch;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.extern.JPEditActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterAdapter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterItem;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.FragmentGridAlbum;
import com.lorrivex.camera.host.MediaStoreProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A picture opened from another app (ACTION_EDIT) in the editor, changed with a tool and saved; a
 * picture opened from the album in the editor's beauty and body tools.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageTest {
  private Application app;
  private File photo;
  /**
   * The album opened last in this test; openInAlbum pauses, stops and destroys it before building
   * the next, so one test can open several pictures in turn.
   */
  private ActivityController<ActivityAlbum> album;

  @Before
  public void photoInTheGallery() throws Exception {
    // Clears the bus before any of this test's screens subscribe to it.
    Launch.newBus();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Registers the fake media store under the authority "media", so MediaStore URIs used by the
    // app and by the queries below resolve to it.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    // the album's image loader is process-wide: no picture cached by an earlier test
    if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    // Rewritten before every test, so an overwrite in one test leaves the next one's photo
    // unchanged.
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
      // Quality 95 JPEG shifts the colours slightly, which is why the colour checks use bounds
      // such as red above 200 and blue below 60 instead of exact values.
      picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
  }

  /** Opens the photo as another app's edit request does, uses a tool, confirms it and taps save. */
  private Activity openAndSave(Consumer<Activity> tool) {
    // The action, the file URI and the explicit component together mimic another app's edit
    // request aimed at the editor.
    Intent edit = new Intent(Intent.ACTION_EDIT, Uri.fromFile(photo), app, JPEditActivity.class);
    Activity activity = Robolectric.buildActivity(JPEditActivity.class, edit).setup().get();
    ImageRenderView picture = activity.findViewById(R.id.surfaceView);
    // Waits until the render view reports a final width, that is until the picture is loaded,
    // before any tool is touched.
    waitFor(() -> picture.getFinalWidth() > 0);
    tool.accept(activity);
    click(activity, R.id.btn_edit_ok);
    View save = activity.findViewById(R.id.btn_save);
    waitFor(save::isShown);
    click(activity, R.id.btn_save);
    // Returns with the save choice still open: callers pick new file (positive) or overwrite
    // (negative) from the snackbar.
    return activity;
  }

  /**
   * Opens the edit tab, then the rotate panel, then presses the given direction, all inside
   * openAndSave.
   */
  private Activity openAndRotate(int rotateButton) {
    return openAndSave(a -> {
      click(a, R.id.btn_edit_edit);
      click(a, R.id.btn_rotate);
      click(a, rotateButton);
    });
  }

  /** 320x240: a dark-to-light blue gradient, a skin-coloured box with a dark blemish top left, a white disc. */
  private Bitmap photoOfAFace() throws IOException {
    // Overwrites the photo; the decoded JPEG is returned instead of the drawn bitmap, so
    // before-and-after comparisons both carry compression noise.
    Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(picture);
    Paint paint = new Paint();
    // Vertical gradient: y=0 is rgb(20,30,90), luma about 34; y=240 is rgb(150,180,240), about
    // 178, so the top row is darker than the bottom.
    paint.setShader(new LinearGradient(0, 0, 0, 240, Color.rgb(20, 30, 90), Color.rgb(150, 180, 240), Shader.TileMode.CLAMP));
    canvas.drawPaint(paint);
    paint.setShader(null);
    paint.setColor(Color.rgb(224, 172, 140));
    // Skin box spans x 20..120 and y 20..90 with luma about 184; its left edge at x=20 is the edge
    // the out-focus test probes.
    canvas.drawRect(20, 20, 120, 90, paint);
    paint.setColor(Color.rgb(120, 70, 60));
    // A 1.5 px blemish at (70, 55), luma about 84, inside the skin box.
    canvas.drawCircle(70, 55, 1.5f, paint);
    paint.setColor(Color.WHITE);
    // White disc centred at (160, 120) with radius 30, so its right edge lies at x=190, between
    // the samples x=188 and x=192.
    canvas.drawCircle(160, 120, 30, paint);
    try (FileOutputStream out = new FileOutputStream(photo)) {
      picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return BitmapFactory.decodeFile(photo.getPath());
  }

  /** Edits the photo with the tool, saves it as a new file: the saved picture. */
  private Bitmap editAndSaveNew(Consumer<Activity> tool) {
    Activity activity = openAndSave(tool);
    // Positive in the save snackbar means a new file.
    click(activity, R.id.btn_snackbar_positive);
    TextView toast = activity.findViewById(R.id.toast_tv);
    // Waits for the "Saved to " toast, which appears once the file is written.
    waitFor(() -> toast.getText().toString().startsWith("Saved to "));
    // Sorted by _ID descending, the first row is the one with the largest id, taken as the
    // just-saved picture; its DATA column gives the file to decode.
    try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
        null, null, MediaStore.MediaColumns._ID + " DESC")) {
      row.moveToFirst();
      return BitmapFactory.decodeFile(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
    }
  }

  /**
   * Weighted brightness on a 0..255 scale with the 0.299/0.587/0.114 weights: pure red gives about
   * 76, white 255.
   */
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
      // Drags from the bar's middle to 75% of its width.
      slide(a.findViewById(R.id.sb_brightness), 0.75f);
    });
    // The top row's luma was about 34; it must gain more than 15.
    assertTrue(luma(saved, 160, 5) > luma(original, 160, 5) + 15);
    // Still darker at the top than at the bottom: brightening kept the gradient's order and did
    // not flip the picture.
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
    // Box edge on row 55: skin about 184 against gradient about 67, a step of about 117 that must
    // shrink below 70%.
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
      // Linear search for the first ItemFilter named "Mono"; if there is none, get throws
      // IndexOutOfBoundsException and the test fails.
      while (!(items.get(i) instanceof FilterItem.ItemFilter && "Mono".equals(((FilterItem.ItemFilter) items.get(i)).getName()))) {
        i++;
      }
      // Scrolls and idles so the row's view holder is bound before it is looked up; an unbound
      // position yields null.
      strip.scrollToPosition(i);
      shadowOf(Looper.getMainLooper()).idle();
      strip.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.btn_filter).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      // the picture follows the strength bar as it moves
      Bitmap full = snapshot(a.findViewById(R.id.surfaceView));
      slide(a.findViewById(R.id.sb_strength), 0f);
      assertTrue(changed(full, snapshot(a.findViewById(R.id.surfaceView))) > 20);
      // Ends at full strength, so the saved picture carries the whole filter.
      slide(a.findViewById(R.id.sb_strength), 1f);
    });
    int skin = mono.getPixel(40, 35);
    // A grey result: the skin's red-blue gap of 84 must fall under 6.
    assertTrue(Integer.toHexString(skin), Math.abs(Color.red(skin) - Color.blue(skin)) < 6);

    Bitmap random = editAndSaveNew(a -> {
      click(a, R.id.btn_edit_filter);
      click(a, R.id.btn_title_random);
    });
    float change = 0; // mean change of a colour channel, over 300 points
    // x takes 20 values (0..304) and y 15 values (0..224): 300 sample points.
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
    // The skin's luma of about 184 must rise by more than 12 while staying skin-coloured.
    assertTrue(luma(white, 40, 35) > luma(original, 40, 35) + 12);

    Bitmap smooth = editAndSaveNew(a -> {
      click(a, R.id.btn_edit_beauty);
      click(a, R.id.btn_smoothskin);
      slide(a.findViewById(R.id.sb_effect_smoothskin_one), 1f);
    });
    // (60, 55) lies in the skin 10 px left of the blemish centre, so it must still read as skin.
    assertSkinAt(smooth, 60, 55);
    // Contrast between skin and blemish, roughly 184 against 84 before JPEG spreads the tiny dot;
    // softening must cut it below 70%.
    float blemish = luma(original, 60, 55) - luma(original, 70, 55);
    assertTrue(luma(smooth, 60, 55) - luma(smooth, 70, 55) < 0.7f * blemish);
  }

  @Test
  public void aRotatedPictureIsSavedAsANewJpegWithItsMediaStoreRow() {
    // Rotates clockwise and leaves the save choice open.
    Activity activity = openAndRotate(R.id.btn_rotate_cw);
    click(activity, R.id.btn_snackbar_positive); // "new file"
    // told where the picture went once it is written; the extern host then closes after 3 s
    TextView toast = activity.findViewById(R.id.toast_tv);
    waitFor(() -> toast.getText().toString().startsWith("Saved to "));
    // Waits for the activity to finish, within waitFor's 15 s.
    waitFor(activity::isFinishing);

    // Excludes the original's path; this test inserts no row for the original, so one row means
    // exactly one saved picture.
    try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
        MediaStore.MediaColumns.DATA + " != ?", new String[] {photo.getPath()}, null)) {
      assertEquals(1, row.getCount());
      row.moveToFirst();
      File saved = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
      assertEquals("CandyCam", saved.getParentFile().getName());
      assertTrue(saved.getName().endsWith(".jpg"));
      assertEquals("image/jpeg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
      // Width and height swap from 200x100 to 100x200 after a quarter turn.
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
    // A row for the original, as a media scan would create, which overwriting must update and not
    // duplicate.
    ContentValues scanned = new ContentValues();
    scanned.put(MediaStore.MediaColumns.DATA, photo.getPath());
    scanned.put(MediaStore.MediaColumns.WIDTH, 200);
    scanned.put(MediaStore.MediaColumns.HEIGHT, 100);
    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned);
    Activity activity = openAndRotate(R.id.btn_rotate_ccw);
    click(activity, R.id.btn_snackbar_negative); // "overwrite"
    // the editor tells "saved" once the file and its row are written
    TextView toast = activity.findViewById(R.id.toast_tv);
    // Compares with the app's own "saved" string resource, so the check follows the app's text.
    waitFor(() -> activity.getString(R.string.saved).contentEquals(toast.getText()));

    // turned counter-clockwise: the left (red) half is now at the bottom
    assertRedOverBlue(BitmapFactory.decodeFile(photo.getPath()), false);
    // No filter: the store must still hold a single row, now describing the rotated file.
    try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertEquals(1, row.getCount());
      row.moveToFirst();
      assertEquals(photo.getPath(), row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
      assertEquals(100, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)));
      assertEquals(200, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)));
      // SIZE must match the rewritten file's length on disk.
      assertEquals(photo.length(), row.getLong(row.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)));
    }
    // The folder holds only photo.jpg: overwriting left no second file beside it.
    assertEquals(1, photo.getParentFile().list().length);
  }

  @Test
  public void theTimestampWatermarkOfANoonPhotoReadsNoon() throws Exception {
    // Writes the EXIF capture time into the photo before the editor reads it; the watermark must
    // show this time.
    ExifInterface exif = new ExifInterface(photo.getPath());
    exif.setAttribute(ExifInterface.TAG_DATETIME, "2021:03:05 12:30:00");
    exif.saveAttributes();
    CameraConfig.tempUri = null; // a new process has no picture of an earlier edit
    Intent edit = new Intent(Intent.ACTION_EDIT, Uri.fromFile(photo), app, JPEditActivity.class);
    Activity activity = Robolectric.buildActivity(JPEditActivity.class, edit).setup().get();
    waitFor(() -> ((ImageRenderView) activity.findViewById(R.id.surfaceView)).getFinalWidth() > 0);
    click(activity, R.id.btn_edit_edit);
    click(activity, R.id.btn_watermark);
    RecyclerView logos = activity.findViewById(R.id.rv_logo);
    logos.scrollToPosition(9); // "yyyy.MM.dd HH:mm z"
    // Position 9 gets a view holder only after the scroll has laid it out.
    waitFor(() -> logos.findViewHolderForAdapterPosition(9) != null);
    logos.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.container).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ImageView stamp = activity.findViewById(R.id.iv_date);
    // The stamp's drawable keeps the text it was made from.
    String date = ((TextDrawableFactory.TextDrawable) stamp.getDrawable()).getSource();
    // The time must start a new line after the date and read 12:30, the EXIF time.
    assertTrue(date, date.contains("\n12:30"));
  }

  /** Puts the picture in the album, opens the album as home does (with a tool row's navigation id, or -1), taps the picture. */
  private ActivityAlbum openInAlbum(Bitmap picture, int navigation) throws Exception {
    // Ends the previous album so its screens stop reacting before the next one opens.
    if (album != null) album.pause().stop().destroy();
    // a new process starts outside the album's multi-select (the flag is static)
    FragmentGridAlbum.loadingMore = false;
    // The file goes into the app's save folder and gets a MediaStore row, which is how the album
    // lists it.
    File file = new File(CameraConfig.saveDirWithSlash + "picture.jpg");
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    ContentValues row = new ContentValues();
    row.put(MediaStore.MediaColumns.DATA, file.getPath());
    row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
    row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    Intent intent = new Intent(app, ActivityAlbum.class).putExtra("isFromCamera", true);
    // The navigation extra is added only for ids other than -1, matching how home opens the album
    // with or without a tool.
    album = Robolectric.buildActivity(ActivityAlbum.class, navigation == -1 ? intent : intent.putExtra("navigation", navigation)).setup();
    RecyclerView grid = album.get().findViewById(R.id.recycler_view);
    // Waits until position 1, the cell this method taps, has a bound view holder.
    waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // touches come back 500 ms after the load
    grid.findViewHolderForAdapterPosition(1).itemView.performClick();
    // the album's page shows the picture and hands it to the editor
    waitFor(() -> album.get().findViewById(R.id.image) != null && ((ImageView) album.get().findViewById(R.id.image)).getDrawable() != null);
    return album.get();
  }

  /** A skin-coloured oval on a plain ground; with features, two dark eyes, a shaded nose and a mouth. */
  private static Bitmap face(boolean features) {
    Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.rgb(200, 220, 240));
    Canvas canvas = new Canvas(picture);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.rgb(225, 180, 150));
    canvas.drawOval(60, 60, 240, 340, paint);
    if (features) {
      paint.setColor(Color.rgb(40, 30, 30));
      canvas.drawOval(95, 150, 135, 175, paint);
      canvas.drawOval(165, 150, 205, 175, paint);
      paint.setColor(Color.rgb(190, 140, 115));
      canvas.drawOval(138, 185, 162, 230, paint);
      paint.setColor(Color.rgb(120, 30, 40));
      canvas.drawOval(110, 250, 190, 275, paint);
    }
    return picture;
  }

  /** 480x640: hair, a face with brows, white eyes, a nose and red lips with a dark line, a neck and a shirt. */
  private static Bitmap portrait() {
    Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.rgb(200, 210, 230));
    Canvas canvas = new Canvas(picture);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.rgb(60, 40, 30));
    canvas.drawOval(110, 60, 370, 330, paint);
    paint.setColor(Color.rgb(225, 180, 150));
    canvas.drawOval(130, 110, 350, 420, paint);
    canvas.drawRect(200, 400, 280, 480, paint);
    paint.setColor(Color.rgb(90, 110, 160));
    canvas.drawRect(60, 470, 420, 640, paint);
    paint.setColor(Color.rgb(80, 50, 40));
    canvas.drawRect(170, 205, 225, 212, paint);
    canvas.drawRect(255, 205, 310, 212, paint);
    paint.setColor(Color.WHITE);
    canvas.drawOval(178, 225, 220, 245, paint);
    canvas.drawOval(260, 225, 302, 245, paint);
    paint.setColor(Color.rgb(30, 20, 20));
    canvas.drawCircle(199, 235, 9, paint);
    canvas.drawCircle(281, 235, 9, paint);
    paint.setColor(Color.rgb(190, 140, 115));
    canvas.drawOval(228, 260, 252, 315, paint);
    paint.setColor(Color.rgb(170, 60, 60));
    canvas.drawOval(198, 370, 282, 398, paint);
    paint.setColor(Color.rgb(120, 30, 30));
    canvas.drawRect(206, 382, 274, 386, paint);
    paint.setColor(Color.rgb(150, 90, 80));
    canvas.drawCircle(175, 300, 4, paint);
    canvas.drawCircle(305, 310, 4, paint);
    return picture;
  }

  /**
   * The editor is the fragment tagged TAG_FRAG_EDIT in the album, and each tool is one of its
   * child fragments, looked up by tag; null when the editor or the tool is not open.
   */
  private static Fragment tool(Activity album, String tag) {
    Fragment editor = ((ActivityAlbum) album).getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
    return editor == null ? null : editor.getChildFragmentManager().findFragmentByTag(tag);
  }

  /** The editor's picture, as its view renders it. */
  private static Bitmap shown(Activity album) {
    return snapshot(album.findViewById(R.id.surfaceView));
  }

  /**
   * The view must already be laid out: a zero width or height makes createBitmap throw.
   */
  private static Bitmap snapshot(View view) {
    Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(shot));
    return shot;
  }

  /** Pixels of b that differ from a by more than a JPEG's noise. */
  private static int changed(Bitmap a, Bitmap b) {
    int count = 0;
    for (int y = 0; y < a.getHeight(); y++) {
      for (int x = 0; x < a.getWidth(); x++) {
        int p = a.getPixel(x, y), q = b.getPixel(x, y);
        if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q)) > 24) count++;
      }
    }
    return count;
  }

  /** A finger on the view from (x0, y0) to (x1, y1), as fractions of its size. */
  private static void drag(View view, float x0, float y0, float x1, float y1) {
    long t = SystemClock.uptimeMillis();
    for (int i = 0; i <= 11; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      float f = Math.min(i, 10) / 10f;
      MotionEvent event = MotionEvent.obtain(t, t + i * 20, action,
          view.getWidth() * (x0 + (x1 - x0) * f), view.getHeight() * (y0 + (y1 - y0) * f), 0);
      view.dispatchTouchEvent(event);
      event.recycle();
      // Lets the main looper run 20 ms of the app's work between events, at a finger's pace.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    // A final half second for work the gesture posts after the finger lifts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  /** Opens the beauty or body row and waits for it and for the editor's own copy of the picture (shown once an edit starts). */
  private static void showRow(Activity album, int row, int button) {
    if (!album.findViewById(button).isShown()) click(album, row);
    waitFor(() -> album.findViewById(button).isShown() && ((ImageRenderView) album.findViewById(R.id.surfaceView)).getFinalWidth() > 0);
  }

  /** Opens a tool from its row, lets the edit work on it and confirms into the editor's picture, which changes. */
  private void useTool(Activity album, int row, int button, String tag, Consumer<View> edit) {
    showRow(album, row, button);
    // The picture before the tool, for comparison after confirming.
    Bitmap before = shown(album);
    click(album, button);
    // Waits until the tool's fragment exists and is resumed, so its view can be looked up.
    waitFor(() -> tool(album, tag) != null && tool(album, tag).isResumed());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    View guide = album.findViewById(R.id.ly_guide);
    // The guide overlay shows on a tool's first use (see the guide test); tapping it hides it
    // before the edit.
    if (guide.isShown()) click(album, R.id.ly_guide);
    View view = tool(album, tag).requireView();
    edit.accept(view);
    waitFor(() -> !view.findViewById(R.id.pb_beauty).isShown()); // the tool works off the main thread
    click(album, R.id.btn_edit_ok);
    // Confirming closes the tool: its fragment is removed.
    waitFor(() -> tool(album, tag) == null);
    // More than 20 pixels must differ from the picture before the tool.
    assertTrue(tag + " changed the picture", changed(before, shown(album)) > 20);
  }

  /** A finger down and up at the middle of the tool's button, sent through the window as a screen sends it. */
  private static void tap(View tool, int id) {
    View button = tool.findViewById(id);
    assertTrue(tool.getResources().getResourceEntryName(id) + " shown", button != null && button.isShown());
    int[] at = new int[2];
    button.getLocationInWindow(at);
    long t = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      MotionEvent event = MotionEvent.obtain(t, t + action * 50, action, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0);
      button.getRootView().dispatchTouchEvent(event);
      event.recycle();
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  /** Slides the tool's amount bar once it takes touches. */
  private static void slide(View tool) {
    View bar = tool.findViewById(R.id.sb_value);
    waitFor(bar::isEnabled);
    drag(bar, 0.05f, 0.5f, 0.9f, 0.5f);
  }

  @Test
  public void autoBeautyReshapesADrawnFaceAndTellsWhenAPictureHasNone() throws Exception {
    // The portrait has features: the four reshaping bars must all become enabled with no dialog
    // shown.
    Activity editor = openInAlbum(portrait(), -1);
    useTool(editor, R.id.btn_edit_beauty, R.id.btn_beauty_automation, "frag_autobeauty", tool -> {
      for (int bar : new int[] {R.id.sb_facelift, R.id.sb_bigeye, R.id.sb_nose, R.id.sb_smile}) {
        waitFor(tool.findViewById(bar)::isEnabled);
      }
      // Holds only while no dialog has been shown earlier in this test.
      assertNull(ShadowDialog.getLatestDialog());
    });

    // A face without features: the tool opens, shows a dialog and keeps the facelift bar disabled.
    editor = openInAlbum(face(false), -1);
    showRow(editor, R.id.btn_edit_beauty, R.id.btn_beauty_automation);
    click(editor, R.id.btn_beauty_automation);
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    assertFalse(tool(editor, "frag_autobeauty").requireView().findViewById(R.id.sb_facelift).isEnabled());
  }

  @Test
  public void theBrushAndReshapeToolsChangeTheFace() throws Exception {
    Activity editor = openInAlbum(face(true), -1);
    int beauty = R.id.btn_edit_beauty;
    useTool(editor, beauty, R.id.btn_remove_mean, "frag_blur", tool -> {
      View face = tool.findViewById(R.id.layout_blur);
      Bitmap untouched = snapshot(face);
      drag(face, 0.3f, 0.4f, 0.7f, 0.4f);
      waitFor(() -> !tool.findViewById(R.id.pb_beauty).isShown());
      Bitmap smoothed = snapshot(face);
      assertTrue(changed(untouched, smoothed) > 20);
      tap(tool, R.id.btn_undo); // below the editor's title bar, in a finger's reach
      // Undo must bring back the untouched pixels exactly, and redo the smoothed ones.
      assertEquals(0, changed(untouched, snapshot(face)));
      tap(tool, R.id.btn_redo);
      assertEquals(0, changed(smoothed, snapshot(face)));
    });
    useTool(editor, beauty, R.id.btn_darkcircle, "frag_darkcircle", tool -> drag(tool.findViewById(R.id.layout_skintone), 0.3f, 0.45f, 0.7f, 0.45f));
    useTool(editor, beauty, R.id.btn_bulge_eye, "frag_eye", EditImageTest::slide);
    useTool(editor, beauty, R.id.btn_noselift, "frag_nose", EditImageTest::slide);
    useTool(editor, beauty, R.id.btn_smile, "frag_smile", EditImageTest::slide);
    useTool(editor, beauty, R.id.btn_facelift, "frag_facelift", EditImageTest::slide);
    // Liquify opens under the same fragment tag as facelift.
    useTool(editor, beauty, R.id.btn_liquify, "frag_facelift", tool -> drag(tool.findViewById(R.id.layout_beauty), 0.3f, 0.4f, 0.6f, 0.45f));
  }

  @Test
  public void theBodyToolsChangeThePicture() throws Exception {
    Activity editor = openInAlbum(face(true), -1);
    int body = R.id.btn_edit_body;
    useTool(editor, body, R.id.btn_female_abs, "frag_female_abs", tool -> {
      RecyclerView styles = tool.findViewById(R.id.list_abs);
      styles.scrollToPosition(4);
      waitFor(() -> styles.findViewHolderForAdapterPosition(4) != null);
      styles.findViewHolderForAdapterPosition(4).itemView.performClick(); // a locked style
      // Tapping the locked style brings up btn_download_start; pressing it must remove that
      // button.
      waitFor(() -> tool.findViewById(R.id.btn_download_start) != null && tool.findViewById(R.id.btn_download_start).isShown());
      click(editor, R.id.btn_download_start);
      waitFor(() -> tool.findViewById(R.id.btn_download_start) == null);
      // The flag defaults to true here, so it passes only when written false.
      assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FEMALElock4", true));
    });
    useTool(editor, body, R.id.btn_sexy, "frag_breast", EditImageTest::slide);
    useTool(editor, body, R.id.btn_pelvis, "frag_pelvis", EditImageTest::slide);
    useTool(editor, body, R.id.btn_waist, "frag_waist", tool -> {
      slide(tool);
      View original = tool.findViewById(R.id.btn_original);
      assertTrue(original.isShown());
      long t = SystemClock.uptimeMillis();
      for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) { // held, then the press is taken over
        original.dispatchTouchEvent(MotionEvent.obtain(t, t, action, original.getWidth() / 2f, original.getHeight() / 2f, 0));
      }
    });
    useTool(editor, body, R.id.btn_spring, "frag_spring", tool -> {
      View legs = tool.findViewById(R.id.layout_spring);
      Bitmap untouched = snapshot(legs);
      slide(tool);
      Bitmap longer = snapshot(legs);
      assertTrue(changed(untouched, longer) > 20);
      tap(tool, R.id.btn_undo);
      assertEquals(0, changed(untouched, snapshot(legs)));
      tap(tool, R.id.btn_redo);
      assertEquals(0, changed(longer, snapshot(legs)));
    });
    useTool(editor, body, R.id.btn_skintone, "frag_skintone", tool -> {
      View skin = tool.findViewById(R.id.layout_skintone);
      Bitmap untouched = snapshot(skin);
      // Tans a stroke across 20%..80% of the panel's width.
      drag(skin, 0.2f, 0.5f, 0.8f, 0.5f);
      waitFor(() -> !tool.findViewById(R.id.pb_beauty).isShown());
      int tanned = changed(untouched, snapshot(skin));
      click(editor, R.id.btn_eraser);
      // The eraser stroke covers 10%..50%, overlapping the left part of the tan.
      drag(skin, 0.1f, 0.5f, 0.5f, 0.5f);
      waitFor(() -> !tool.findViewById(R.id.pb_beauty).isShown());
      int left = changed(untouched, snapshot(skin));
      // Some tan must remain, but under two thirds of it: with 900 tanned pixels, left must be
      // 1..599.
      assertTrue(tanned + " then " + left, left > 0 && left < tanned * 2 / 3);
    });
  }

  @Test
  public void aToolsGuideShowsOnceAndATapOnItLeavesTheToolOpen() throws Exception {
    Activity editor = openInAlbum(face(true), -1);
    View guide = editor.findViewById(R.id.ly_guide);
    for (int time = 1; time <= 2; time++) {
      showRow(editor, R.id.btn_edit_body, R.id.btn_waist);
      click(editor, R.id.btn_waist);
      waitFor(() -> tool(editor, "frag_waist") != null && tool(editor, "frag_waist").isResumed());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      // The guide shows only on the first of the two openings.
      assertEquals(time == 1, guide.isShown());
      if (time == 1) {
        click(editor, R.id.ly_guide);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(guide.isShown());
        // Tapping the guide hides it but leaves the waist tool open.
        assertNotNull(tool(editor, "frag_waist"));
      }
      // Back closes the tool, so the second round opens it afresh.
      editor.onBackPressed();
      waitFor(() -> tool(editor, "frag_waist") == null);
    }
  }

  @Test
  public void eachNavigationIdHomeOffersOpensItsTool() throws Exception {
    Bitmap picture = face(true);
    // the tools of ids 100 to 116 and 200; 100 and 112 open the beauty and body rows, 107 and 111 the softening and whitening panels
    String[] tags = {null, "frag_facelift", "frag_blur", "frag_spring", "frag_female_abs", "frag_male_abs", "frag_waist", null,
        "frag_facelift", "frag_pelvis", "frag_nose", null, null, "frag_female_breast", "frag_chest", "frag_skintone", "frag_white_skintone", "frag_filter"};
    for (int i = 0; i < tags.length; i++) {
      // i from 0 to 16 gives ids 100..116 and i 17 gives 200, so tags[i] lines up with the list
      // above.
      int navigation = i < 17 ? 100 + i : 200;
      String tag = tags[i];
      Activity editor = openInAlbum(picture, navigation);
      // Ids with a null tag check a panel instead: 100 the beauty row, 107 and 111 their panels,
      // and the remaining one, 112, the body row.
      int panel = navigation == 100 ? R.id.layout_beauty_scroll : navigation == 107 ? R.id.layout_effect_smoothskin_bottom
          : navigation == 111 ? R.id.layout_effect_whitenning_bottom : R.id.layout_body_scroll;
      waitFor(() -> tag != null ? tool(editor, tag) != null : editor.findViewById(panel).isShown());
    }
  }

  /**
   * Samples the centres of the top and bottom halves of a 100x200 picture.
   */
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

  /**
   * Searches the whole window, asserts the view is shown, clicks, and runs on the main looper what
   * the click posted.
   */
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

  /** Waits (at most 15 s, a slow machine's time) for the app's worker threads to bring the condition about. */
  private static void waitFor(BooleanSupplier condition) {
    for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // An interrupt fails the test instead of being swallowed.
        throw new AssertionError(e);
      }
    }
    assertTrue(condition.getAsBoolean());
  }
}
