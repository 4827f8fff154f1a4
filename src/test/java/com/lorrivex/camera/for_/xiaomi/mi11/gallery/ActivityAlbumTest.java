/*
 * Runs the album screen end to end under Robolectric with native graphics, so views really draw
 * and tests can read colours off the window. Each test writes small red JPEGs into the camera's
 * save folder and registers them in a MediaStore provider installed before every test. It then
 * starts the album and waits for the grid that a worker thread fills. From there it drives taps,
 * long presses, editing, stickers, sharing, deleting, folder filtering and GIF export, and checks
 * the resulting files, rows, intents and views. Because the app works on real threads while the
 * main looper only advances on request, most steps alternate short sleeps with looper idles in
 * bounded loops until a condition holds.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.elvaren.base.ui.flexibleadapter.items.AdapterItem;
import com.elvaren.android.sticker.view.StickerView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.lorrivex.camera.for_.xiaomi.mi11.Launch;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.extern.ActivityExternAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomInfoDialog;
import com.lorrivex.camera.for_.xiaomi.mi11.util.AppUtil;
import com.lorrivex.camera.host.MediaStoreProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityAlbumTest {
  /**
   * Fetched again in each test's setup; the helpers insert and query through its content resolver.
   */
  private Application app;

  @Before
  public void host() throws ReflectiveOperationException {
    // a new process starts outside multi-select (the flag is static)
    FragmentGridAlbum.loadingMore = false;
    // Static state outlives a single test in the same process, so it is reset here before each
    // test.
    Launch.newBus();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK,
        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Registers MediaStoreProvider under the "media" authority, so MediaStore URIs used by the app
    // and by these tests reach the same store.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
  }

  /** A JPEG in the app's DCIM folder and its MediaStore row, as the camera stores a picture. */
  private Uri takePicture(String name, long time) throws IOException {
    // Places the picture under the camera's save directory, the same path form the grid reports.
    return takePicture(new File(pathOf(name)), time);
  }

  private Uri takePicture(File file, long time) throws IOException {
    String name = file.getName();
    file.getParentFile().mkdirs();
    // The picture is 64 wide, 48 high and red. Later checks find it on screen by its red colour
    // and detect a rotation by its swapped sides.
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, file.getPath());
    // TITLE is the name up to its last dot, so shared.jpg gives shared. A name without a dot would
    // make lastIndexOf return -1 and substring throw.
    values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
    // DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in seconds, hence the
    // division; 5500 ms gives 5 s.
    values.put(MediaStore.MediaColumns.DATE_ADDED, time / 1000L);
    values.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000L);
    values.put(MediaStore.MediaColumns.SIZE, file.length());
    Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    // A null row would mean the provider did not take the insert.
    assertNotNull(row);
    return row;
  }

  private static String pathOf(String name) {
    return CameraConfig.saveDirWithSlash + name;
  }

  private ActivityAlbum startAlbum(Intent intent) throws InterruptedException {
    // setup takes the activity through create, start and resume before the grid is looked up by
    // tag.
    ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, intent).setup().get();
    FragmentGridAlbum grid = grid(album);
    // the album is read on a worker thread and handed to the grid on the main one
    for (int i = 0; i < 750 && (grid.getItems() == null || grid.getItems().isEmpty()); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // touches come back 500 ms after the load
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return album;
  }

  /** The grid's cell at an adapter position, as laid out on screen. */
  private static View cell(ActivityAlbum album, int position) {
    RecyclerView list = album.findViewById(R.id.recycler_view);
    // Gives null for a position that is not laid out, which the assertion turns into a message
    // naming the position.
    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
    assertNotNull("no cell at " + position, holder);
    return holder.itemView;
  }

  private static FragmentGridAlbum grid(ActivityAlbum album) {
    return (FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
  }

  /**
   * Keeps only MediaItem paths and drops header rows, so a grid can be compared with a plain list
   * of expected files in order.
   */
  private static List<String> paths(List<AdapterItem> items) {
    List<String> paths = new ArrayList<>();
    for (AdapterItem item : items) {
      if (item instanceof MediaItem) paths.add(((MediaItem) item).path);
    }
    return paths;
  }

  @Test
  public void theAlbumFromHomeShowsTheCamerasPicturesUnderTheirDateHeader() throws Exception {
    // The two times are compared only as newer and older: the grid lists newest first.
    long now = System.currentTimeMillis();
    // a millisecond apart, so both fall on today even close to midnight
    takePicture("first.jpg", now - 1);
    takePicture("second.jpg", now);

    ActivityAlbum album = startAlbum(new Intent(app, ActivityAlbum.class).putExtra("isFromCamera", true));

    List<AdapterItem> shown = grid(album).getItems();
    // second.jpg was taken a millisecond later, so it comes before first.jpg.
    assertEquals(List.of(pathOf("second.jpg"), pathOf("first.jpg")), paths(shown));
    assertTrue(shown.get(0) instanceof AlbumHeaderItem);
    // The header's title is the year and month formatted from seconds, while its cell shows the
    // "today" label for a date of today.
    assertEquals(AppUtil.paserTimeToYM(now / 1000L), ((AlbumHeaderItem) shown.get(0)).getTitle());
    // One header plus the two pictures.
    assertEquals(3, shown.size());
    TextView header = cell(album, 0).findViewById(R.id.header);
    assertEquals(album.getString(R.string.gallery_today), header.getText().toString());
  }

  @Test
  public void aTapInTheAlbumOpenedForAGetContentCallerReturnsThePicturesMediaUri() throws Exception {
    Uri row = takePicture("picked.jpg", System.currentTimeMillis());
    // Given a GET_CONTENT intent, ActivityExternAlbum starts the album for a result with
    // isImageGetIntent set, which is checked before the album is built from that same intent.
    ActivityExternAlbum caller = Robolectric.buildActivity(ActivityExternAlbum.class,
        new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
    ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
    assertEquals(ActivityAlbum.class.getName(), request.intent.getComponent().getClassName());
    assertTrue(request.intent.getBooleanExtra("isImageGetIntent", false));

    ActivityAlbum album = startAlbum(request.intent);
    // Position 1 is the picture, because position 0 holds the date header.
    cell(album, 1).performClick();

    assertTrue(album.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
    Intent picked = shadowOf(album).getResultIntent();
    // a file uri can't leave the app; the caller gets the picture's media row
    assertEquals(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ContentUris.parseId(row)),
        picked.getData());
    // the host hands the album's result back to the caller
    shadowOf(caller).receiveResult(request.intent, shadowOf(album).getResultCode(), picked);
    assertTrue(caller.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(caller).getResultCode());
    assertEquals(picked.getData(), shadowOf(caller).getResultIntent().getData());
  }

  @Test
  public void aLongPressThenDeleteRemovesThePicturesRowAndFileAndTheGridFollows() throws Exception {
    long now = System.currentTimeMillis();
    takePicture("kept.jpg", now - 2000);
    // Taken a second after kept.jpg, doomed.jpg is newer and so sits at position 1, right under
    // the header.
    Uri doomed = takePicture("doomed.jpg", now - 1000);
    ActivityAlbum album = startAlbum(new Intent(app, ActivityAlbum.class).putExtra("isFromCamera", true));
    assertEquals(pathOf("doomed.jpg"), ((MediaItem) grid(album).getItem(1)).path);

    cell(album, 1).performLongClick();
    // the first press arms the delete button, the second deletes the selection
    album.findViewById(R.id.btn_go_del).performClick();
    album.findViewById(R.id.btn_go_del).performClick();
    // The progress overlay stays visible while the deletion runs, so the wait ends when it goes
    // away or after about 15 s.
    for (int i = 0; i < 750 && album.findViewById(R.id.ly_progress).getVisibility() == View.VISIBLE; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }

    // A query on the deleted row's own URI must return an empty cursor.
    try (Cursor rows = app.getContentResolver().query(doomed, null, null, null, null)) {
      assertEquals(0, rows.getCount());
    }
    assertFalse(new File(pathOf("doomed.jpg")).exists());
    assertTrue(new File(pathOf("kept.jpg")).exists());
    assertEquals(List.of(pathOf("kept.jpg")), paths(grid(album).getItems()));
  }

  @Test
  public void shareOnASelectedPictureSendsItsContentUriThroughTheChooser() throws Exception {
    long now = System.currentTimeMillis();
    Uri row = takePicture("shared.jpg", now - 2000);
    takePicture("other.jpg", now - 3000);
    ActivityAlbum album = startAlbum(new Intent(app, ActivityAlbum.class).putExtra("isFromCamera", true));

    // A long press starts selection with shared.jpg checked, the newer picture at position 1.
    cell(album, 1).performLongClick();
    album.findViewById(R.id.btn_go_share).performClick();
    // the share sheet lists the targets found on a worker thread; "more" opens the chooser
    View more = null;
    for (int i = 0; i < 750 && more == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      more = findText(album.findViewById(R.id.frame_share), album.getString(R.string.share_more));
    }
    assertNotNull(more);
    ((View) more.getParent()).performClick();

    Intent chooser = shadowOf(album).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ContentUris.parseId(row)),
        send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void aTappedPictureShowsWithItsInfoAndBackReturnsToTheGridThenLeavesTheAlbum() throws Exception {
    takePicture("shown.jpg", System.currentTimeMillis());
    ActivityAlbum album = startAlbum(new Intent(app, ActivityAlbum.class).putExtra("isFromCamera", true));

    openPicture(album, 1);
    // the picture (red) fills the middle of the screen, and its info button takes a tap
    assertTrue(Integer.toHexString(pixelOf(album, 0.5f, 0.5f)), Color.red(pixelOf(album, 0.5f, 0.5f)) > 200 && Color.green(pixelOf(album, 0.5f, 0.5f)) < 60);
    tap(album, album.findViewById(R.id.btn_content_info));
    assertTrue(ShadowDialog.getLatestDialog() instanceof CustomInfoDialog && ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().dismiss();

    // the first back folds the editor's tool row away, the second closes the picture
    album.onBackPressed();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    album.onBackPressed();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // After the second back the detail fragment is gone and the grid shows again, yet the album
    // stays open until a third back.
    assertNull(album.getSupportFragmentManager().findFragmentByTag("frag_album_detail"));
    assertTrue(album.findViewById(R.id.recycler_view).isShown());
    assertFalse(album.isFinishing());
    album.onBackPressed();
    assertTrue(album.isFinishing());
  }

  @Test
  public void backInMultiSelectClearsTheChecksAndShareWithNothingCheckedAsksForASelection() throws Exception {
    long now = System.currentTimeMillis();
    takePicture("one.jpg", now - 1000);
    takePicture("two.jpg", now);
    ActivityAlbum album = startAlbum(new Intent(app, ActivityAlbum.class).putExtra("isFromCamera", true));

    cell(album, 1).performLongClick();
    // the album takes one tap in 1.2 s
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // With selection on, a tap on another cell adds it to the selection rather than opening it.
    cell(album, 2).performClick();
    assertTrue(((MediaItem) grid(album).getItem(1)).isChecked && ((MediaItem) grid(album).getItem(2)).isChecked);
    // Back here clears the checks and keeps the album open, instead of leaving.
    album.onBackPressed();
    assertFalse(album.isFinishing());
    assertFalse(((MediaItem) grid(album).getItem(1)).isChecked || ((MediaItem) grid(album).getItem(2)).isChecked);

    album.findViewById(R.id.btn_go_share).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // The message shows in the app's own toast layout inside the window, read through its toast_tv
    // text.
    assertTrue(album.findViewById(R.id.layout_toast).isShown());
    assertEquals(album.getString(R.string.select_image), ((TextView) album.findViewById(R.id.toast_tv)).getText().toString());
  }

  @Test
  public void overwriteFromTheAlbumReplacesTheOpenedPictureAndItsRow() throws Exception {
    Uri row = takePicture("turned.jpg", System.currentTimeMillis());
    ActivityAlbum album = startAlbum(new Intent(app, ActivityAlbum.class).putExtra("isFromCamera", true));
    openPicture(album, 1);

    // The snackbar's negative button is the one that overwrites the file.
    turnAndSave(album, R.id.btn_snackbar_negative); // "overwrite"
    File picture = new File(pathOf("turned.jpg"));
    // the row follows the written file
    waitFor(() -> {
      try (Cursor rows = app.getContentResolver().query(row, new String[] {MediaStore.MediaColumns.HEIGHT}, null, null, null)) {
        return rows.moveToFirst() && rows.getInt(0) == 64;
      }
    });

    Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
    assertEquals(48, saved.getWidth());
    assertEquals(64, saved.getHeight());
    // Still exactly one image row with the same id and the new size: overwriting updates the row
    // rather than adding one.
    try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertEquals(1, rows.getCount());
      rows.moveToFirst();
      assertEquals(ContentUris.parseId(row), rows.getLong(rows.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
      assertEquals(picture.length(), rows.getLong(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)));
      assertEquals(64, rows.getInt(rows.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)));
    }
  }

  @Test
  public void shareOnTheSaveDoneSheetSendsTheSavedPicture() throws Exception {
    long now = System.currentTimeMillis();
    takePicture("edited.jpg", now - 2000);
    takePicture("newer.jpg", now - 1000);
    ActivityAlbum album = startAlbum(new Intent(app, ActivityAlbum.class).putExtra("isFromCamera", true));
    // Position 2 is edited.jpg, the older picture below newer.jpg.
    openPicture(album, 2);
    // The snackbar's positive button saves a new file, leaving both originals in place.
    turnAndSave(album, R.id.btn_snackbar_positive); // "new file"

    // the sheet shows the saved picture; its share goes through the album's share sheet
    View sheet = album.findViewById(R.id.frame_save);
    waitFor(() -> sheet.findViewById(R.id.iv_result) != null
        && ((ImageView) sheet.findViewById(R.id.iv_result)).getDrawable() != null);
    assertNotNull(((ImageView) sheet.findViewById(R.id.iv_result)).getDrawable());
    sheet.findViewById(R.id.btn_share).performClick();
    View more = null;
    for (int i = 0; i < 750 && more == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      more = findText(album.findViewById(R.id.frame_share), album.getString(R.string.share_more));
    }
    ((View) more.getParent()).performClick();

    Intent send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // The saved copy is the only image row whose path is neither original.
    try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
        MediaStore.MediaColumns.DATA + " NOT IN (?, ?)", new String[] {pathOf("edited.jpg"), pathOf("newer.jpg")}, null)) {
      assertEquals(1, row.getCount());
      row.moveToFirst();
      assertEquals(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), row.getLong(0)),
          send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
  }

  /** Opens the grid's picture at a position and waits until it shows (red): the editor takes no tap before. */
  private static void openPicture(ActivityAlbum album, int position) throws InterruptedException {
    cell(album, position).performClick();
    // The centre turning red shows the picture is decoded and drawn; a second more lets the editor
    // start taking taps.
    waitFor(() -> Color.red(pixelOf(album, 0.5f, 0.5f)) > 200 && Color.green(pixelOf(album, 0.5f, 0.5f)) < 60);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** Turns the opened picture with the editor's rotate tool and saves it with the given choice. */
  private static void turnAndSave(ActivityAlbum album, int choice) throws InterruptedException {
    // Each control appears only after the previous click, so each one is awaited, asserted shown,
    // clicked, and followed by a second of looper time; the last click is the caller's save
    // choice.
    for (int id : new int[] {R.id.btn_edit_edit, R.id.btn_rotate, R.id.btn_rotate_cw, R.id.btn_edit_ok, R.id.btn_save, choice}) {
      waitFor(() -> album.findViewById(id) != null && album.findViewById(id).isShown());
      assertTrue(album.getResources().getResourceEntryName(id) + " shown", album.findViewById(id) != null && album.findViewById(id).isShown());
      album.findViewById(id).performClick();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      if (id == R.id.btn_edit_ok) {
        // the editor shows the turned (red) picture: upright, it reaches higher up the screen
        waitFor(() -> Color.red(pixelOf(album, 0.5f, 0.15f)) > 200 && Color.green(pixelOf(album, 0.5f, 0.15f)) < 60);
        // Read again after the wait so a timeout fails with the pixel's hex value.
        int top = pixelOf(album, 0.5f, 0.15f);
        assertTrue(Integer.toHexString(top), Color.red(top) > 200 && Color.green(top) < 60);
      }
    }
  }

  @Test
  public void theVideoBarSavesAGifSetsTheVolumeAndDeletesTheVideo() throws Exception {
    File clip = new File(pathOf("clip.mp4"));
    clip.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(clip)) {
      // Sixty-four zero bytes: the file only has to exist, because the duration, frames and player
      // info come from the shadows below.
      out.write(new byte[64]);
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, clip.getPath());
    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
    Uri row = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    // the device's decoder: a 2 s clip with a frame at each 400 ms step of the GIF
    ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
    // Frames at 0, 400, 800, 1200, 1600 and 2000 ms, six in all, which the GIF frame count later
    // checks.
    for (int ms = 0; ms <= 2000; ms += 400) {
      // Frames are keyed by the clip's Files content URI built from the row id, with times in
      // microseconds (ms * 1000).
      ShadowMediaMetadataRetriever.addFrame(app, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"),
          ContentUris.parseId(row)), ms * 1000L, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
    }
    List<MediaPlayer> players = new ArrayList<>();
    // Collects each MediaPlayer the app creates, so the test can read the volume it sets.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    ActivityAlbum album = startAlbum(new Intent(app, ActivityAlbum.class).putExtra("isFromCamera", true));
    // The mode switch changes what the grid lists; the wait that follows runs until the clip's
    // path appears.
    album.findViewById(R.id.btn_mode_switch).performClick();
    waitFor(() -> grid(album).getItems() != null && paths(grid(album).getItems()).contains(clip.getPath()));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    cell(album, 1).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // the window's compositor hands the video page its surface
    TextureView surface = album.findViewById(R.id.surface);
    // The view gets a texture and the listener is called by hand with a 320 by 240 size, which is
    // what starts playback and creates the player.
    SurfaceTexture texture = new SurfaceTexture(0);
    surface.setSurfaceTexture(texture);
    surface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
    waitFor(() -> !players.isEmpty());

    // the bar starts at 0 with the player silent; the volume button brings both to full
    StartPointSeekBar bar = album.findViewById(R.id.sb_volume);
    assertEquals(0, bar.getProgress(), 0);
    assertEquals(0f, shadowOf(players.get(0)).getLeftVolume(), 0f);
    album.findViewById(R.id.btn_volume).performClick();
    // Progress 15 goes with a left volume of 1, the full setting.
    assertEquals(15, bar.getProgress(), 0);
    assertEquals(1f, shadowOf(players.get(0)).getLeftVolume(), 0f);

    album.findViewById(R.id.btn_save_gif).performClick();
    File gif = new File(pathOf("clip.gif"));
    TextView toast = album.findViewById(R.id.toast_tv);
    waitFor(() -> toast.getText().toString().endsWith(album.getString(R.string.gif_saved)));
    // The toast reads the GIF's path, " - ", then the saved message; the GIF sits next to the clip
    // under the same base name.
    assertEquals(gif.getPath() + " - " + album.getString(R.string.gif_saved), toast.getText().toString());
    try (Cursor gifRow = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
        MediaStore.MediaColumns.DATA + " = ?", new String[] {gif.getPath()}, null)) {
      assertEquals(1, gifRow.getCount());
    }
    // Reads the written file with the JDK's ImageIO; passing true makes the reader scan the whole
    // stream to count its frames.
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
      reader.setInput(in);
      assertEquals(6, reader.getNumImages(true));
    }

    // delete: the first press arms it, the second deletes the video shown
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    album.findViewById(R.id.btn_delete).performClick();
    album.findViewById(R.id.btn_delete).performClick();
    // The deletion runs off the main thread, so the file is polled before the row is checked.
    waitFor(() -> !clip.exists());
    try (Cursor rows = app.getContentResolver().query(row, null, null, null, null)) {
      assertEquals(0, rows.getCount());
    }
    assertFalse(clip.exists());
  }

  @Test
  public void twoStickersFromThePanelTakeTheOpacityBarAndConfirmDrawsThemIntoThePicture() throws Exception {
    takePicture("stickered.jpg", System.currentTimeMillis());
    ActivityAlbum album = startAlbum(new Intent(app, ActivityAlbum.class).putExtra("isFromCamera", true));
    openPicture(album, 1);
    album.findViewById(R.id.btn_edit_sticker).performClick();
    waitFor(() -> album.findViewById(R.id.rv_sticker_list) != null
        && ((RecyclerView) album.findViewById(R.id.rv_sticker_list)).getChildCount() > 1);
    RecyclerView stickers = album.findViewById(R.id.rv_sticker_list);

    // the panel opens on screen with the first pack's stickers
    View panel = album.findViewById(R.id.ly_sticker);
    int[] at = new int[2];
    panel.getLocationInWindow(at);
    // The panel has a height and its bottom edge lies within the decor view, so it is fully on
    // screen.
    assertTrue(panel.getHeight() > 0 && at[1] + panel.getHeight() <= album.getWindow().getDecorView().getHeight());
    assertTrue(stickers.isShown());
    // Adds the first sticker of the first pack, taps the second pack tab through the window, then
    // adds that pack's second sticker, two in all.
    stickers.getChildAt(0).performClick();
    RecyclerView packs = album.findViewById(R.id.rv_package_list);
    tap(album, packs.getChildAt(1));
    stickers.getChildAt(1).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    StickerView layer = (StickerView) ((ViewGroup) album.findViewById(R.id.sticker_view)).getChildAt(0);
    assertEquals(2, layer.getStickerCount());

    // touches beside the stickers end the sticker's frame, then put the grid away; a tap chooses
    // the second sticker, a second tap brings the opacity bar, and dragging it to the middle halves
    // that sticker
    int[] l = new int[2];
    layer.getLocationInWindow(l);
    // x is 55% across the layer and y is its middle pushed down by 5% of its width; a 1000 by 800
    // layer at (0, 0) gives (550, 450).
    float x = l[0] + layer.getWidth() * 0.55f, y = l[1] + layer.getHeight() / 2f + layer.getWidth() * 0.05f;
    // Each point gets a down and an up followed by a second of looper time: two taps at (20, 60),
    // then two on the chosen sticker.
    for (float[] at2 : new float[][] {{20, 60}, {20, 60}, {x, y}, {x, y}}) {
      touch(album, MotionEvent.ACTION_DOWN, at2[0], at2[1]);
      touch(album, MotionEvent.ACTION_UP, at2[0], at2[1]);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
    View bar = album.findViewById(R.id.sb_alpha);
    assertTrue(bar.isShown());
    int[] b = new int[2];
    bar.getLocationInWindow(b);
    y = b[1] + bar.getHeight() / 2f;
    // The drag starts 2 px inside the bar's right end and moves through three quarters to the
    // middle. The expected alpha of 127 is about half of 255, with 20 either way allowed.
    touch(album, MotionEvent.ACTION_DOWN, b[0] + bar.getWidth() - 2, y);
    touch(album, MotionEvent.ACTION_MOVE, b[0] + bar.getWidth() * 0.75f, y);
    touch(album, MotionEvent.ACTION_MOVE, b[0] + bar.getWidth() / 2f, y);
    touch(album, MotionEvent.ACTION_UP, b[0] + bar.getWidth() / 2f, y);
    assertEquals(127, layer.getSelected().getAlpha(), 20);

    album.findViewById(R.id.btn_edit_ok).performClick();
    waitFor(() -> album.findViewById(R.id.sticker_view) != null && ((ViewGroup) album.findViewById(R.id.sticker_view)).getChildCount() == 0);
    // The pixel at (32, 24) is the centre of the 64 by 48 picture; green or blue above 60 there
    // shows a sticker was drawn onto the plain red picture.
    int middle = CameraConfig.thumbnailBitmap.getPixel(32, 24);
    assertTrue(Integer.toHexString(middle), Color.green(middle) > 60 || Color.blue(middle) > 60);
  }

  private static void touch(Activity activity, int action, float x, float y) {
    long now = android.os.SystemClock.uptimeMillis();
    // Down and event time are equal, and each event goes through the activity's window. The 100 ms
    // idle lets gesture handlers and their posted work run between events.
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  @Test
  public void theFolderSheetCountsEachFolderATapShowsItsPicturesAndALongPressRemovesIt() throws Exception {
    long now = System.currentTimeMillis();
    takePicture("home1.jpg", now - 3000);
    takePicture("home2.jpg", now - 2000);
    // beach.jpg goes into its own DCIM/Trip folder, so the sheet lists two folders after the
    // all-pictures row.
    File trip = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Trip/beach.jpg");
    takePicture(trip, now - 1000);
    ActivityAlbum album = startAlbum(new Intent(app, ActivityAlbum.class).putExtra("isFromCamera", true));

    album.findViewById(R.id.btn_title_header).performClick();
    waitFor(() -> album.findViewById(R.id.lv_folder) != null && ((RecyclerView) album.findViewById(R.id.lv_folder)).getChildCount() > 2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    RecyclerView folders = album.findViewById(R.id.lv_folder);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < folders.getChildCount(); i++) {
      View row = folders.getChildAt(i);
      shown.add(((TextView) row.findViewById(R.id.tv_folder)).getText() + " " + ((TextView) row.findViewById(R.id.tv_folder_count)).getText());
    }
    // The all-pictures row counts all three pictures, and each folder row counts only its own.
    assertEquals(List.of(album.getString(R.string.album_all) + " 3", "Trip 1", "CandyCam 2"), shown);

    // a long press asks, and the answer takes the folder off the list
    int[] at = new int[2];
    folders.getChildAt(1).getLocationInWindow(at);
    // Holding the finger down for a second of looper time before lifting makes the press a long
    // one.
    touch(album, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    touch(album, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // The confirm dialog's positive button removes the folder from the list.
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_posi).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Only the all-pictures row and one folder remain.
    assertEquals(2, folders.getAdapter().getItemCount());

    // a tap on CandyCam, now in its place, shows its pictures alone
    assertEquals("CandyCam", ((TextView) folders.getChildAt(1).findViewById(R.id.tv_folder)).getText().toString());
    // The same spot now falls on the folder that moved up into the removed folder's place.
    touch(album, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
    touch(album, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10);
    List<String> home = List.of(pathOf("home2.jpg"), pathOf("home1.jpg"));
    waitFor(() -> home.equals(paths(grid(album).getItems())));
    assertEquals(home, paths(grid(album).getItems()));
  }

  /** A finger's tap on the view, through the window (what lies above it gets it first). */
  private static void tap(Activity activity, View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    // The tap lands at the view's centre in window coordinates.
    float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
    long now = android.os.SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The colour the window shows in its middle. */
  /** The screen's pixel at a fraction of its width and height. */
  private static int pixelOf(Activity activity, float x, float y) {
    View decor = activity.getWindow().getDecorView();
    // Draws the whole decor view into a new bitmap on each call, so the colour reflects the
    // current frame. x and y are fractions below 1; for example, 0.5 and 0.15 on a 480 by 800
    // window read pixel (240, 120).
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new android.graphics.Canvas(bitmap));
    return bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y));
  }

  /** Waits (at most 15 s, a slow machine's time) for the app's worker threads to bring the condition about. */
  private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    // Returns without error on timeout, after about 15 s of sleeps; callers assert afterwards
    // where the outcome matters.
    for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * Depth-first search that returns the first TextView whose text equals the string, or null if
   * none matches.
   */
  private static View findText(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = findText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
