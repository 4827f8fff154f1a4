/*
 * Runs the camera screens end to end under Robolectric with native graphics. Each test starts from
 * the same host state: permissions granted, a media content provider, one back-facing and one
 * front-facing camera, and shared preferences. The tests click through the real views and check
 * the JPEG and AVI files written, their MediaStore rows, stored preferences and started intents.
 * The app saves on worker threads, so the helpers either advance the main looper's clock (run) or
 * poll with real sleeps until a condition holds (await, awaitView, saved). Every screen a test
 * starts is recorded so that it can be torn down afterwards.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.elvaren.android.engine.video.VideoRecorder;
import com.lorrivex.camera.for_.xiaomi.mi11.Launch;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.fragment.FragmentGuide;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterAdapter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterItem;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.home.MainActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VideoShutterView;
import com.lorrivex.camera.host.MediaStoreProvider;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCaptureTest {
  /**
   * Set in host before each test; the tests read the content resolver and files through it.
   */
  private Application app;
  /**
   * The camera's preferences file; tests preset flags in it before starting a screen and read the
   * stored settings back afterwards.
   */
  private SharedPreferences prefs;
  /** The screens a test started; they are closed after it, so that none hears the next test's events. */
  private final List<ActivityController<?>> screens = new ArrayList<>();

  /**
   * Runs before every test. CameraConfig.showPreviewPicture is static and would otherwise carry
   * its value from one test into the next within the same process.
   */
  @Before
  public void host() throws ReflectiveOperationException {
    // show-result starts off (the first commit's default) in every test
    CameraConfig.showPreviewPicture = false;
    app = RuntimeEnvironment.getApplication();
    prefs = app.getSharedPreferences(CameraConfig.PREF_NAME, 0);
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Registers MediaStoreProvider under the "media" authority, so MediaStore queries and inserts
    // made by the app land in it.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    Launch.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    Launch.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    Launch.forgetFileProviderPaths();
    Launch.newBus();
  }

  /**
   * Pauses, stops and destroys each recorded screen in lifecycle order, then lets a second of
   * posted work run so that callbacks from a closed screen finish before the next test starts.
   */
  @After
  public void closeScreens() {
    for (ActivityController<?> screen : screens) {
      screen.pause().stop().destroy();
    }
    run(1000);
  }

  /**
   * setup() takes the activity through create, start and resume and makes it visible; recording
   * the controller is what lets closeScreens and recreate reach it later.
   */
  private <T extends Activity> T start(Class<T> type, Intent intent) {
    ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
    screens.add(screen);
    return screen.get();
  }

  /**
   * Waits for the app's worker threads: idles the main looper until the check holds (at most 15 s).
   * Each idle lets the clock move a frame on (Robolectric's vsync), so it idles only every 50 ms.
   */
  private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
    // The loop is capped at 300 rounds of 50 ms, about 15 s. On timeout it returns without
    // failing, and the caller's own assertions then report the failure. The idle after the loop
    // runs whatever was posted after the last check.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Advances the main looper's clock and runs the tasks that fall due; no real time passes, so
   * worker threads get nothing from it.
   */
  private static void run(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static List<File> files(File dir, String suffix) {
    // listFiles gives null when the folder does not exist, which is mapped to an empty list. The
    // copy is mutable so that callers can removeAll.
    File[] files = dir.listFiles((d, n) -> n.endsWith(suffix));
    return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
  }

  private static List<File> jpegs() {
    return files(new File(CameraConfig.saveDir), ".jpg");
  }

  private int imageRows() {
    return rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
  }

  /**
   * A null cursor counts as zero rows; try-with-resources closes the cursor.
   */
  private int rows(Uri table, String where, String[] args) {
    try (Cursor rows = app.getContentResolver().query(table, null, where, args, null)) {
      return rows == null ? 0 : rows.getCount();
    }
  }

  /** Starts the camera as home does (HomeUIFragment btn_camera -> MainActivity.openCameraWithFilter, request 1000). */
  private CameraActivity startCamera() {
    // These are the same extras home sends, so the screen starts as it does from the home button.
    Intent intent = new Intent(app, CameraActivity.class).putExtra("manualFilter", -1).putExtra("navigation", -1);
    CameraActivity activity = start(CameraActivity.class, intent);
    run(2000);
    // the first start asks once whether to mirror the front camera; the shutter waits for the answer
    if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
      ShadowDialog.getLatestDialog().findViewById(R.id.btn_nega).performClick();
    }
    run(1000);
    return activity;
  }

  /** Presses the shutter and returns the one picture it saved, once its row is there (it comes last). */
  private File shoot(CameraActivity activity) throws InterruptedException {
    // The folder is listed before the click so that saved can tell the new file apart from older
    // ones.
    List<File> before = jpegs();
    activity.findViewById(R.id.btn_shot).performClick();
    return saved(before);
  }

  /**
   * Polls until exactly one new JPEG exists and its MediaStore row, matched by DATA path, is
   * present. The list is rebuilt on every poll, and the final size check turns a timeout into a
   * failure.
   */
  private File saved(List<File> before) throws InterruptedException {
    List<File> after = new ArrayList<>();
    await(() -> {
      after.clear();
      after.addAll(jpegs());
      after.removeAll(before);
      return after.size() == 1 && rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
          new String[] {after.get(0).getPath()}) > 0;
    });
    // the save's result reaches the main thread just after the row
    Thread.sleep(100);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, after.size());
    return after.get(0);
  }

  /**
   * inJustDecodeBounds reads only the header, giving width and height as {width, height} without
   * decoding any pixels.
   */
  private static int[] size(File photo) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(photo.getPath(), bounds);
    return new int[] {bounds.outWidth, bounds.outHeight};
  }

  /**
   * Depth-first, root first; returns the first view that matches, or null when none does.
   */
  private static View find(View view, Predicate<View> match) {
    if (match.test(view)) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), match);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Waits (as await) for a view that worker threads fill in. */
  private static View awaitView(View root, Predicate<View> match) throws InterruptedException {
    // A one-element array lets the lambda hand out the view it found.
    View[] found = new View[1];
    await(() -> (found[0] = find(root, match)) != null);
    return found[0];
  }

  /**
   * Looks the view up inside the landing fragment. The fragment must be added and have a view;
   * otherwise findFragmentByTag returns null or requireView throws.
   */
  private static View landing(CameraActivity activity, int id) {
    return activity.getSupportFragmentManager().findFragmentByTag(FragmentLandingOld.TAG).requireView().findViewById(id);
  }

  @Test
  public void theShutterSavesAJpegAndItsMediaStoreRow() throws Exception {
    // as MainActivity starts the camera (openCameraWithFilter: request 1000)
    Intent intent = new Intent(app, CameraActivity.class).putExtra("manualFilter", -1).putExtra("navigation", -1);
    CameraActivity activity = start(CameraActivity.class, intent);
    // Unlike startCamera, this test assumes the mirror dialog is showing on this first start.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // the first start asks once whether to mirror the front camera; the shutter waits for the answer
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_nega).performClick();
    shadowOf(Looper.getMainLooper()).idle();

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
      // The row's SIZE must equal the file's length on disk.
      assertEquals(photo.length(), row.getLong(1));
    }
  }

  @Test
  public void aFilterChosenFromTheStripChangesThePhotoAsItsNameSays() throws Exception {
    CameraActivity activity = startCamera();
    Bitmap plain = BitmapFactory.decodeFile(shoot(activity).getPath());

    activity.findViewById(R.id.btn_filter).performClick();
    run(1000);
    RecyclerView strip = activity.findViewById(R.id.rv_filter);
    List<FilterItem> items = ((FilterAdapter) strip.getAdapter()).getCurrentList();
    // Linear search for the filter named Mono; if the strip has none, items.get runs past the end
    // and throws.
    int mono = 0;
    while (!(items.get(mono) instanceof FilterItem.ItemFilter && "Mono".equals(((FilterItem.ItemFilter) items.get(mono)).getName()))) {
      mono++;
    }
    // findViewHolderForAdapterPosition returns null for a position that is not laid out, so the
    // strip is scrolled there and idled first.
    strip.scrollToPosition(mono);
    shadowOf(Looper.getMainLooper()).idle();
    strip.findViewHolderForAdapterPosition(mono).itemView.findViewById(R.id.btn_filter).performClick();
    run(1000);
    Bitmap filtered = BitmapFactory.decodeFile(shoot(activity).getPath());

    // the camera's scene is blue at the top: unfiltered it stays blue, through Mono it is grey
    int x = plain.getWidth() / 2;
    // The sample point is the centre column, a tenth of the way down. For example, a grey such as
    // (120, 122, 118) passes the second check because each pair of channels differs by less than
    // 6.
    int y = plain.getHeight() / 10;
    int before = plain.getPixel(x, y);
    int after = filtered.getPixel(x, y);
    assertTrue(Integer.toHexString(before), Color.blue(before) - Color.red(before) > 60);
    assertTrue(Integer.toHexString(after), Math.abs(Color.red(after) - Color.green(after)) < 6
        && Math.abs(Color.green(after) - Color.blue(after)) < 6);
  }

  @Test
  public void theOldResultScreenSharesDeletesAndItsPictureOpensTheAlbum() throws Exception {
    // a user who has used the camera before, outside the 533 group, gets the old result screen
    prefs.edit().putBoolean("isCameraFirst", true).commit();
    CameraActivity activity = startCamera();
    activity.findViewById(R.id.btn_show_result).performClick();
    // Waits for the static flag reset in host to be switched on by the button's handler.
    await(() -> CameraConfig.showPreviewPicture);

    // share: the share sheet's "more" sends the picture
    File shared = shoot(activity);
    landing(activity, R.id.btn_share).performClick();
    String more = activity.getString(R.string.share_more);
    ((View) awaitView(activity.findViewById(R.id.frame_share),
        v -> v instanceof TextView && more.contentEquals(((TextView) v).getText())).getParent()).performClick();
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    run(1000);

    // delete: the file and its row go, the shared one stays
    File deleted = shoot(activity);
    landing(activity, R.id.btn_delete).performClick();
    String[] path = {deleted.getPath()};
    // Waits until no image row has the deleted file's path, then also checks that the file itself
    // is gone.
    await(() -> rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", path) == 0);
    assertFalse(deleted.exists());
    assertEquals(0, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", path));
    assertTrue(shared.exists());
    run(1000);

    // a tap on the picture opens the album at the newest picture
    shoot(activity);
    landing(activity, R.id.tev_image).performClick();
    Intent album = shadowOf(activity).getNextStartedActivity();
    assertNotNull(album);
    assertEquals(ActivityAlbum.class.getName(), album.getComponent().getClassName());
    // showFirstOne is the extra that makes the album start at the newest picture.
    assertTrue(album.getBooleanExtra("showFirstOne", false));
  }

  @Test
  public void twoStickersChosenThenBackAreBothInThePhoto() throws Exception {
    CameraActivity activity = startCamera();
    activity.findViewById(R.id.btn_sticker).performClick();
    ((View) awaitView(activity.findViewById(R.id.rv_package_list),
        v -> "Basic".contentEquals(String.valueOf(v.getContentDescription()))).getParent()).performClick();
    run(1000);
    RecyclerView list = activity.findViewById(R.id.rv_sticker_list);
    list.getChildAt(0).performClick(); // the pink disc
    run(500);
    list.getChildAt(1).performClick(); // the yellow disc
    run(500);

    activity.onBackPressed();
    run(1000);
    // The back press must close the sticker list and leave the chosen stickers in place.
    assertEquals(View.GONE, list.getVisibility());
    Bitmap photo = BitmapFactory.decodeFile(shoot(activity).getPath());
    int pink = 0;
    int yellow = 0;
    for (int y = 0; y < photo.getHeight(); y++) {
      for (int x = 0; x < photo.getWidth(); x++) {
        int c = photo.getPixel(x, y);
        // Uses the sum of absolute channel differences from each target colour. For example, (240,
        // 90, 100) is 15 + 13 + 9 = 37 away from the pink (255, 77, 109), so it counts as pink.
        if (Math.abs(Color.red(c) - 255) + Math.abs(Color.green(c) - 77) + Math.abs(Color.blue(c) - 109) < 60) pink++;
        if (Math.abs(Color.red(c) - 255) + Math.abs(Color.green(c) - 214) + Math.abs(Color.blue(c) - 10) < 60) yellow++;
      }
    }
    // 400 or more close pixels of each colour show that both stickers were drawn into the photo.
    assertTrue("pink " + pink, pink > 400);
    assertTrue("yellow " + yellow, yellow > 400);
  }

  @Test
  public void aVideoIsPausedResumedAndSavedAndACancelledOneLeavesNoFile() throws Exception {
    CameraActivity activity = startCamera();
    // a long press on the shutter switches to video
    activity.findViewById(R.id.btn_shot).performLongClick();
    VideoShutterView shutter = activity.findViewById(R.id.btn_video_shot);
    // The video shutter appears asynchronously after the long press.
    await(() -> shutter.getVisibility() == View.VISIBLE);
    run(1000);
    File movies = new File(VideoRecorder.getOutputDirectory());
    // Lists the AVIs already present so the check below counts only the new one.
    List<File> before = files(movies, ".avi");

    shutter.performClick(); // record
    run(1000);
    shutter.performClick(); // pause
    run(1000);
    // The shutter is expected to show RESUME while paused and PAUSE while recording.
    assertEquals(VideoShutterView.ModeVideoShutter.RESUME, shutter.getMode());
    shutter.performClick(); // resume
    run(1000);
    assertEquals(VideoShutterView.ModeVideoShutter.PAUSE, shutter.getMode());
    activity.findViewById(R.id.btn_video_save).performClick();
    // Waits for the video row, then checks that exactly one new AVI exists and that the row points
    // at it.
    await(() -> rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null) > 0);
    List<File> saved = files(movies, ".avi");
    saved.removeAll(before);
    assertEquals(1, saved.size());
    assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?",
        new String[] {saved.get(0).getPath()}));
    assertEquals(VideoShutterView.ModeVideoShutter.NORMAL, shutter.getMode());

    // record again and throw it away: the slider's discard button
    shutter.performClick();
    run(1000);
    // While a recording is in progress, one AVI sits in the activity's files folder.
    assertEquals(1, files(activity.getFilesDir(), ".avi").size());
    activity.findViewById(R.id.btn_video_cancel).performClick();
    run(1000);
    // btn_ok comes from the engine library's resources and confirms the discard.
    activity.findViewById(com.elvaren.android.engine.R.id.btn_ok).performClick();
    run(2000);
    // The discarded work file is gone, and the movies folder still holds only the one saved
    // earlier.
    assertEquals(0, files(activity.getFilesDir(), ".avi").size());
    assertEquals(before.size() + 1, files(movies, ".avi").size());
    // the screen is back where a recording starts, with the mode strip, not paused
    assertEquals(VideoShutterView.ModeVideoShutter.NORMAL, shutter.getMode());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.vp_shot_mode).getVisibility());
  }

  @Test
  public void withNoCameraToOpenHomeShowsTheCameraError() throws Exception {
    // the host has no camera
    ShadowCamera.clearCameraInfo();
    prefs.edit().putBoolean("isPrivacyAgree_r", true).commit();
    MainActivity home = start(MainActivity.class, new Intent(app, MainActivity.class));
    run(3000);
    home.findViewById(R.id.btn_camera).performClick();
    ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
    // Home starts the camera for a result with request code 1000.
    assertEquals(1000, started.requestCode);

    // The camera is built from the very intent home started, so it sees the same extras.
    CameraActivity camera = start(CameraActivity.class, started.intent);
    run(2000);
    assertTrue(camera.isFinishing());
    // With no camera, the screen is expected to finish with result code 2001.
    assertEquals(2001, shadowOf(camera).getResultCode());
    // The two screens were built separately, so the result is handed back to home by hand through
    // receiveResult.
    shadowOf(home).receiveResult(started.intent, 2001, shadowOf(camera).getResultIntent());
    run(1000);
    assertEquals(home.getString(R.string.error_camera_restart),
        ((TextView) home.findViewById(R.id.toast_tv)).getText().toString());
  }

  @Test
  public void theFirstRunGuideIsShownOnce() throws Exception {
    // The preferences are fresh, so this start shows the agree button.
    CameraActivity first = startCamera();
    View agree = first.findViewById(R.id.btn_agree);
    assertEquals(View.VISIBLE, agree.getVisibility());
    agree.performClick();
    run(1000);
    assertNotNull(first.getSupportFragmentManager().findFragmentByTag(CameraUIFragment.TAG)
        .getChildFragmentManager().findFragmentByTag(FragmentGuide.TAG));
    assertEquals(View.VISIBLE, first.findViewById(R.id.frame_guide).getVisibility());
    // Agreeing stores isCameraFirst; the same preferences are still in place for the second start
    // below.
    assertTrue(prefs.getBoolean("isCameraFirst", false));

    CameraActivity second = startCamera();
    // The second start reads the stored flag and hides the agree button.
    assertEquals(View.GONE, second.findViewById(R.id.btn_agree).getVisibility());
  }

  @Test
  public void aCameraOpenedAgainAfterARefusedStartStillWaitsForTheFlipAnswer() throws Exception {
    // the first start is refused the camera and closed
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    Intent intent = new Intent(app, CameraActivity.class).putExtra("manualFilter", -1).putExtra("navigation", -1);
    // This screen is destroyed at once, so it is not added to screens.
    Robolectric.buildActivity(CameraActivity.class, intent).setup().pause().stop().destroy();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    CameraActivity activity = start(CameraActivity.class, intent);
    run(2000);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // the shutter waits for the mirror question to be answered
    List<File> before = jpegs();
    activity.findViewById(R.id.btn_shot).performClick();
    // Forty rounds of 50 ms real sleep plus 50 ms of looper time, about 2 s of each, during which
    // no photo may appear while the dialog is unanswered.
    for (int i = 0; i < 40; i++) {
      Thread.sleep(50);
      run(50);
    }
    assertEquals(before, jpegs());
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_nega).performClick();
    run(1000);
    shoot(activity);
  }

  @Test
  public void theCameraReCreatedWithItsFilterSettingsOpenOpensThemAgain() throws Exception {
    CameraActivity activity = startCamera();
    activity.findViewById(R.id.btn_filter).performClick();
    run(1000);
    activity.findViewById(R.id.btn_filter_setting).performClick();
    run(1000);
    // the system re-creates the screen (a configuration change, or the process coming back)
    screens.get(0).recreate();
    run(2000);
    CameraActivity again = (CameraActivity) screens.get(0).get();
    again.findViewById(R.id.btn_filter).performClick();
    run(1000);
    again.findViewById(R.id.btn_filter_setting).performClick();
    run(1000);
    RecyclerView list = again.findViewById(R.id.rv_filter_setting);
    // isShown is true only when the list and all its ancestors are visible, and the adapter must
    // hold items.
    assertTrue(list.isShown() && list.getAdapter().getItemCount() > 0);
  }

  @Test
  public void theControlsStoreTheirSettingsAndTheTimerCountsDownToThePhoto() throws Exception {
    CameraActivity activity = startCamera();
    // the beauty bar dragged to its end gives the top of the levels the camera starts with (0..5)
    activity.findViewById(R.id.btn_beauty).performClick();
    run(1000);
    View bar = activity.findViewById(R.id.sb_beauty);
    long t = SystemClock.uptimeMillis();
    // The touches run along the bar's vertical middle: down at x = 0, a move to the centre, and up
    // at the full width, the far end.
    float y = bar.getHeight() / 2f;
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
    assertEquals(5, prefs.getInt("newBeautyLevelBack", -1));

    activity.findViewById(R.id.btn_flash).performClick();
    activity.findViewById(R.id.btn_grid).performClick();
    activity.findViewById(R.id.btn_timer).performClick();
    // the shutter reads the timer the main thread was handed
    await(() -> prefs.contains("flash_0") && prefs.contains("mGridType") && CameraConfig.countdownSeconds == 3);
    // A single click on the flash button is expected to store AUTO for camera 0.
    assertEquals(FlashMode.AUTO.ordinal(), prefs.getInt("flash_0", -1));
    assertEquals(0, prefs.getInt("mGridType", -1));
    assertEquals(3, prefs.getInt("timer", 0));

    // the timer counts 3, 2, 1 on the screen before the photo is taken
    List<String> ticks = new ArrayList<>();
    ((TextView) activity.findViewById(R.id.tv_countdown)).addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      public void afterTextChanged(Editable s) {
        // Each text the countdown shows is recorded; once an image row exists the entry is tagged,
        // so ticks seen after the photo can be told apart.
        ticks.add(s + (imageRows() == 0 ? "" : " after the photo"));
      }
    });
    List<File> before = jpegs();
    activity.findViewById(R.id.btn_shot).performClick();
    // Four seconds of looper time covers the three one-second ticks before the shutter fires.
    run(4000);
    saved(before);
    // (after the photo the screen shows the set timer again)
    assertEquals(Arrays.asList("3", "2", "1"), ticks.subList(0, 3));

    activity.findViewById(R.id.btn_switch_cam).performClick();
    run(1000);
    // Switching from the back camera stores cameraId 1.
    assertEquals(1, prefs.getInt("cameraId", 0));
  }

  @Test
  public void aRatioRowAndACollageChangeTheSavedPhotosSize() throws Exception {
    CameraActivity activity = startCamera();
    int[] plain = size(shoot(activity));
    activity.findViewById(R.id.btn_change_ratio).performClick();
    run(1000);
    RecyclerView rows = activity.findViewById(R.id.rv_ratio);
    // the ratio rows come first, 1:1 the last of them; the collages follow
    View square = null;
    View collage = null;
    for (int i = 0; i < rows.getChildCount(); i++) {
      if (rows.getChildAt(i).findViewById(R.id.iv_ratio) != null) square = rows.getChildAt(i).findViewById(R.id.iv_ratio);
      if (collage == null) collage = rows.getChildAt(i).findViewById(R.id.img_collage);
    }
    square.performClick();
    run(1000);
    int[] squared = size(shoot(activity));
    // The 1:1 ratio keeps the plain photo's width and makes the height equal to it.
    assertEquals(plain[0], squared[0]);
    assertEquals(squared[0], squared[1]);
    run(1000);

    // the first collage's two cells, one shot each, are saved as one 3:4 picture
    collage.performClick();
    run(1000);
    List<File> before = jpegs();
    for (int cell = 0; cell < 2; cell++) {
      activity.findViewById(R.id.btn_shot).performClick();
      // each cell is made on worker threads; the shutter opens again after a delay
      for (int i = 0; i < 50; i++) {
        Thread.sleep(20);
        run(50);
      }
    }
    int[] collaged = size(saved(before));
    assertTrue(collaged[0] != plain[0]);
    // Width over height must be 0.75 within 0.01; a 1200 by 1600 picture, for example, gives
    // exactly 0.75.
    assertEquals(0.75, collaged[0] / (double) collaged[1], 0.01);
  }
}
