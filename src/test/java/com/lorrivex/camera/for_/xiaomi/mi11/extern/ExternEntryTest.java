/*
 * Checks the ways other apps open this app's editor and camera: shared pictures and videos, edit
 * requests, video capture requests, and sharing back out of the editor. Each test launches its
 * activity through start, which runs the lifecycle and lets 500 ms of main-thread work happen. It
 * then inspects the edit fragment, the static CameraConfig.lastImageUri, toasts or the next
 * started activity. Pictures come from sharedFile, which writes a real file and a MediaStore row
 * for it, so an activity gets a content uri that maps back to a path.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import static org.junit.Assert.assertArrayEquals;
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.elvaren.android.engine.view.ImageRenderView;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.Launch;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.FragmentEditImage;
import com.lorrivex.camera.host.MediaStoreProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternEntryTest {
  /**
   * Set in host before each test, and used by sharedFile and the assertions.
   */
  private Application app;

  @Before
  public void host() throws ReflectiveOperationException {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Registers MediaStoreProvider under the "media" authority, so the inserts in sharedFile and
    // the lookups of their uris reach it.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    Launch.forgetFileProviderPaths();
  }

  /** A picture another app shares: a file in its folder and the MediaStore row that names it. */
  private Uri sharedFile(String name) throws IOException {
    // The file always holds a 64×48 blue JPEG, even when the name ends in .mp4. Only the name
    // decides which MediaStore table the row goes into, and the row's DATA column carries the path
    // that the uri must resolve back to.
    File file = new File(app.getExternalFilesDir(null), name);
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, file.getPath());
    boolean video = name.endsWith(".mp4");
    return app.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
  }

  private static <T extends FragmentActivity> T start(Class<T> type, Intent intent) {
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    // Half a second of main-looper time runs the work the activity posts after it resumes, such as
    // adding the editor fragment.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    return activity;
  }

  private static FragmentEditImage editor(FragmentActivity activity) {
    Fragment editor = activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT");
    // Fails unless the fragment is both added and has its view, so callers can read its arguments
    // and views.
    assertTrue(editor instanceof FragmentEditImage);
    assertTrue(editor.isAdded() && editor.getView() != null);
    return (FragmentEditImage) editor;
  }

  @Test
  public void eachSharedEditEntryOpensTheEditorOnTheSentPictureWithItsTool() throws Exception {
    Uri picture = sharedFile("sent.jpg");
    String path = new File(app.getExternalFilesDir(null), "sent.jpg").getPath();
    // Each activity class is paired with the navFunction argument its editor must receive. Map.of
    // has no fixed order, but every entry is checked on its own.
    Map<Class<? extends ActivityExternEditBase>, String> entries = Map.of(
        ActivityExternEdit.class, "nav_default_edit",
        ActivityExternBeautyEdit.class, "nav_face_edit",
        ActivityExternBodyEdit.class, "nav_body_edit",
        ActivityExternEditEffect.class, "nav_decoration light_effect",
        ActivityExternEditFilter.class, "nav_filter filter");
    for (Map.Entry<Class<? extends ActivityExternEditBase>, String> entry : entries.entrySet()) {
      // Cleared before each entry, so a uri left by the previous activity cannot satisfy the check
      // below.
      CameraConfig.lastImageUri = null;
      Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
      ActivityExternEditBase activity = start(entry.getKey(), send);

      String name = entry.getKey().getSimpleName();
      assertFalse(name, activity.isFinishing());
      assertEquals(name, entry.getValue(), editor(activity).getArguments().getString("navFunction"));
      // the content uri is resolved to the picture's file
      assertEquals(name, Uri.parse("file://" + path), CameraConfig.lastImageUri);
    }
  }

  @Test
  public void aSharedVideoIsRefusedWithAToastAndTheScreenCloses() throws Exception {
    Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, sharedFile("clip.mp4"));
    ActivityExternEdit activity = start(ActivityExternEdit.class, send);

    // The toast text starts with the file's extension, here "mp4", followed by the
    // image_not_supported string.
    assertEquals("mp4 " + app.getString(R.string.image_not_supported), ShadowToast.getTextOfLatestToast());
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAG_EDIT"));
    // The screen closes only after a delay: it is still open right after start and is finishing
    // once two more seconds have passed.
    assertFalse(activity.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aVideoCaptureRequestStartsTheCameraForVideoAndReturnsTheRecording() {
    // This target is only passed along and compared, and nothing opens it.
    Uri target = Uri.parse("content://caller/clip.mp4");
    ActivityExternVideo activity = start(ActivityExternVideo.class,
        new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, target));

    ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
    // The forwarded intent marks the camera session as a video capture, and the caller's target is
    // kept in CameraConfig.lastImageUri.
    assertTrue(camera.intent.getBooleanExtra("isVideoCaptureIntent", false));
    assertEquals(target, CameraConfig.lastImageUri);

    // A camera result that carries the target as its data must come back unchanged as this
    // activity's own result, after which the activity finishes.
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(target));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(target, shadowOf(activity).getResultIntent().getData());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void anEditRequestOpensTheEditorOnThePicture() throws Exception {
    Uri picture = sharedFile("edit.jpg");
    JPEditActivity activity = start(JPEditActivity.class, new Intent(Intent.ACTION_EDIT, picture));

    assertFalse(activity.isFinishing());
    assertNotNull(editor(activity));
    // The content uri from ACTION_EDIT is turned into a file uri for the same picture.
    assertEquals(Uri.fromFile(new File(app.getExternalFilesDir(null), "edit.jpg")), CameraConfig.lastImageUri);
  }

  @Test
  public void shareInTheEditorOpenedOnAFileSendsItThroughTheAppsFileProvider() throws Exception {
    sharedFile("out.jpg");
    File file = new File(app.getExternalFilesDir(null), "out.jpg");
    // Opened on a file uri directly, without going through a MediaStore row.
    JPEditActivity activity = start(JPEditActivity.class, new Intent(Intent.ACTION_EDIT, Uri.fromFile(file)));
    ImageRenderView picture = activity.findViewById(R.id.surfaceView);
    // Waits until the render view reports a non-zero final width, polling up to 250 times with 20
    // ms sleeps, so the share click comes after the picture has loaded.
    for (int i = 0; i < 250 && picture.getFinalWidth() == 0; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }

    activity.findViewById(R.id.btn_share).performClick();
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The shared uri must use the app's own provider authority, which is the package name plus
    // ".provider", not the file uri the editor was opened with.
    assertEquals(app.getPackageName() + ".provider", stream.getAuthority());
    try (InputStream in = app.getContentResolver().openInputStream(stream)) {
      // Reading through that uri must give the original file byte for byte, so the share sends the
      // unedited picture.
      assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
    }
  }
}
