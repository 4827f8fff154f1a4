/*
 * Saves an edited picture through ImageSaver and checks the result, and checks how capture file
 * names are built. The save goes through a MediaStore provider registered in the Robolectric
 * sandbox. Saving finishes asynchronously, so the test drains the main looper until the listener
 * reports a Uri. It then reads that Uri's row back and decodes the JPEG to see where the logo
 * altered pixels.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.host.MediaStoreProvider;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSaverTest {

  @Test
  public void anEditedPictureIsSavedAsAJpegWithItsRowAndTheLogoStampedInItsCorner() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Registers the provider under the "media" authority, so the content resolver can reach it
    // when the image is inserted and when its Uri is queried below.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    // the date logo the user picked, as the editor hands it over
    LogoManager logos = LogoManager.getInstance(app);
    // Logos are loaded first so that getLogoList has an entry at index 0 to pick.
    logos.refreshLogos();
    LogoManager.LogoSaveInfo logo = logos.getSaveInfo();
    logo.setDate(logos.getLogoList().get(0));
    logo.setTagged(true);
    int gray = Color.rgb(128, 128, 128);
    Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    picture.eraseColor(gray);
    long time = System.currentTimeMillis();
    // Wrapping the path in a File normalises it, so it matches the form the saver uses when it
    // builds the row's DATA path.
    String dir = new File(CameraConfig.saveDirPath).getPath();

    AtomicReference<Uri[]> saved = new AtomicReference<>();
    // The save completes asynchronously. Only onImageSaved stores a result, and the wait loop
    // below watches nothing else.
    ImageSaver.create(app, null).saveImage(picture, app.getContentResolver(), null, time, null, dir, null,
        new ImageSaver.EditResultListener() {
          @Override
          public void onImageSaved(Uri uri, Bitmap bitmap) {
            saved.set(new Uri[] {uri});
          }

          @Override
          public void onUriSaved(Uri uri, boolean hasPath) {
          }
        }, logo, 1f, true);
    // Waits up to 250 rounds of 20 ms, about 5 s. Each round runs any callbacks posted to the main
    // looper. If it times out, saved.get() stays null and the query fails.
    for (int i = 0; i < 250 && saved.get() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }

    // The expected file uses the same timestamp that was passed to saveImage, so the names must
    // match.
    File file = new File(dir, ImageSaver.generateFileName(time) + ".jpg");
    try (Cursor row = app.getContentResolver().query(saved.get()[0], new String[] {MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.MIME_TYPE}, null, null, null)) {
      assertNotNull(row);
      assertTrue(row.moveToFirst());
      assertEquals(file.getAbsolutePath(), row.getString(0));
      assertEquals("image/jpeg", row.getString(1));
    }
    Bitmap written = BitmapFactory.decodeFile(file.getPath());
    assertEquals(400, written.getWidth());
    // the logo sits in the bottom-left corner; the rest of the picture is as it was
    int stampedLeftBottom = 0;
    int changedElsewhere = 0;
    // Samples every second pixel, 200 by 150 samples. A sample counts as changed when its RGB
    // distance from the original gray exceeds 30 in total, which tolerates JPEG noise.
    for (int y = 0; y < 300; y += 2) {
      for (int x = 0; x < 400; x += 2) {
        int p = written.getPixel(x, y);
        boolean changed = Math.abs(Color.red(p) - 128) + Math.abs(Color.green(p) - 128) + Math.abs(Color.blue(p) - 128) > 30;
        if (!changed) continue;
        if (x < 200 && y >= 150) stampedLeftBottom++;
        else changedElsewhere++;
      }
    }
    assertTrue("stamped pixels: " + stampedLeftBottom, stampedLeftBottom > 50);
    assertEquals(0, changedElsewhere);
  }

  @Test
  public void aCaptureIsNamedByItsLocalTimeToTheMillisecond() {
    // GregorianCalendar uses the default time zone, so the name reflects local time. The extra 45
    // ms appears as the three digits 045.
    long time = new GregorianCalendar(2024, Calendar.MARCH, 5, 19, 8, 9).getTimeInMillis() + 45;
    assertEquals("IMG_20240305_190809045", ImageSaver.generateFileName(time));
  }
}
