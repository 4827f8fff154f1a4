/*
 * Runs an image capture request from another app end to end. ExternCameraActivity is started with
 * ACTION_IMAGE_CAPTURE and a file target, and it hands over to CameraActivity for a result. The
 * test takes the shot there and feeds the camera's result back to the first activity. Robolectric
 * does not pass results between activities by itself, so the test builds CameraActivity from the
 * forwarded intent and calls receiveResult itself. The photo must end up as a JPEG at the caller's
 * file.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.Launch;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.host.MediaStoreProvider;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternCameraTest {

  @Test
  public void anImageCaptureRequestWritesThePhotoToTheCallersTargetAndReturnsOk() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK,
        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Registers MediaStoreProvider under the "media" authority, which is the one MediaStore
    // content uris use.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    // Registers a back camera and a front camera, with orientations 90 and 270, for the camera
    // screen.
    Launch.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    Launch.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

    // another app asks for a photo written to its own file
    File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "caller/shot.jpg");
    target.getParentFile().mkdirs();
    Intent request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .setClass(app, ExternCameraActivity.class)
        .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target));
    ExternCameraActivity extern = Robolectric.buildActivity(ExternCameraActivity.class, request).setup().get();
    // Two seconds of main-looper time let the activity's posted startup work run, including the
    // forward to the camera.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

    ShadowActivity.IntentForResult toCamera = shadowOf(extern).getNextStartedActivityForResult();
    assertEquals(CameraActivity.class.getName(), toCamera.intent.getComponent().getClassName());
    CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // Dismisses the dialog the camera screen shows on start through its negative button, so the
    // shutter click below is made with that dialog gone.
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_nega).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    camera.findViewById(R.id.btn_shot).performClick();
    // The capture completes asynchronously, so the loop alternates idling the main looper with 20
    // ms sleeps and gives up after 250 rounds, about 5 s. The assertion below then reports a
    // capture that never finished.
    for (int i = 0; i < 250 && !camera.isFinishing(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }

    assertTrue(camera.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    // Hands the camera's result code and intent to the waiting activity, as the system would.
    shadowOf(extern).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    assertTrue(extern.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(extern).getResultCode());
    // inJustDecodeBounds reads only the header, which is enough to confirm that a JPEG was written
    // at the target without decoding its pixels.
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(target.getPath(), bounds);
    assertEquals("image/jpeg", bounds.outMimeType);
  }
}
