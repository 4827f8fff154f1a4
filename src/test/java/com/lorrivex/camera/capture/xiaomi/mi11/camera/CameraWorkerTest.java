/*
 * Drives CameraWorker under Robolectric with synthetic JPEGs whose coloured bands or quadrants
 * show where a crop cut and how a picture was turned. Each test builds a worker around a
 * CameraManager for a camera registered through Launch. It then checks one of three things:
 * decodeBytes and applyPictureRatio sizes, computeCollageRect cells, or the bitmap that
 * createCapturedImage emits. The worker reads static CameraConfig fields (screen and preview size,
 * display rotation, front flip, collage shot index). Tests set these before each call, and every
 * field is saved before a test and written back after it.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import com.elvaren.android.engine.view.CameraManager;
import com.lorrivex.camera.for_.xiaomi.mi11.Launch;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules CameraWorker shapes a capture by: ratio crops, collage cells and the turn to upright. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraWorkerTest {
  private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, WHITE = Color.WHITE;
  private Activity activity;
  /**
   * Values of the static CameraConfig fields from before the test, written back in restoreConfig
   * so that one test's settings do not carry into the next.
   */
  private Point screenSize;
  private Point previewSize;
  private int previewTop;
  private int displayRotation;
  private boolean flipFront;
  private int collageShotIndex;

  @Before
  public void cameras() {
    // Registers a back camera mounted at 90 degrees and a front one at 270; the orientation test
    // derives its expected turns from these two angles.
    Launch.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    Launch.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    // The started activity is the context every CameraManager made by worker() is built with.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    screenSize = CameraConfig.screenSize;
    previewSize = CameraConfig.previewSize;
    previewTop = CameraConfig.previewTop;
    displayRotation = CameraConfig.displayRotation;
    flipFront = CameraConfig.flipFront;
    collageShotIndex = CameraConfig.collageShotIndex;
  }

  @After
  public void restoreConfig() {
    CameraConfig.screenSize = screenSize;
    CameraConfig.previewSize = previewSize;
    CameraConfig.previewTop = previewTop;
    CameraConfig.displayRotation = displayRotation;
    CameraConfig.flipFront = flipFront;
    CameraConfig.collageShotIndex = collageShotIndex;
  }

  private CameraWorker worker(int cameraId) {
    // Each worker wraps its own CameraManager, so cameraId's facing is what the collage and
    // orientation tests vary between workers.
    return new CameraWorker(new CameraManager(activity, cameraId));
  }

  /** A JPEG as the camera hands it over. */
  private static byte[] jpeg(Bitmap picture) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Quality 100 keeps colour edges close enough to the drawn colours that colorAt still finds
    // the right one near a cut.
    picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
    return out.toByteArray();
  }

  /** w x h, a band of the colour on the left and right `band` columns, green between. */
  private static Bitmap bands(int w, int h, int band) {
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(GREEN);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setColor(RED);
    canvas.drawRect(0, 0, band, h, paint);
    canvas.drawRect(w - band, 0, w, h, paint);
    return bitmap;
  }

  /** A scene of four quadrants: red top left, green top right, blue bottom right, white bottom left. */
  private static Bitmap scene() {
    // 80 x 60 with 40 x 30 quadrants, so any quarter turn or mirror moves every colour to a
    // different corner, and odd turns also swap width and height.
    Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    int[] colors = {RED, GREEN, BLUE, WHITE};
    Rect[] quadrants = {new Rect(0, 0, 40, 30), new Rect(40, 0, 80, 30), new Rect(40, 30, 80, 60), new Rect(0, 30, 40, 60)};
    for (int i = 0; i < 4; i++) {
      paint.setColor(colors[i]);
      canvas.drawRect(quadrants[i], paint);
    }
    return bitmap;
  }

  private static Bitmap turned(Bitmap source, int clockwise, boolean mirror) {
    Matrix matrix = new Matrix();
    // The rotation is applied first, then the mirror, both about the origin; createBitmap with a
    // matrix sizes the output to the transformed bounds, so a 90 degree turn of w x h yields h x
    // w.
    matrix.postRotate(clockwise);
    if (mirror) matrix.postScale(-1, 1);
    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
  }

  /** The nearest of the four scene colours at the point (the JPEG blurs them a little). */
  private static int colorAt(Bitmap bitmap, float fx, float fy) {
    // fx and fy are fractions of the size; on the 80 x 60 scene, 0.25, 0.25 reads pixel (20, 15),
    // inside the red quadrant.
    int p = bitmap.getPixel((int) (bitmap.getWidth() * fx), (int) (bitmap.getHeight() * fy));
    int best = 0;
    long bestDistance = Long.MAX_VALUE;
    // Takes the colour with the smallest squared RGB distance, ignoring alpha, so a pixel shifted
    // by the JPEG still snaps to one of the four.
    for (int c : new int[] {RED, GREEN, BLUE, WHITE}) {
      long dr = Color.red(p) - Color.red(c), dg = Color.green(p) - Color.green(c), db = Color.blue(p) - Color.blue(c);
      long d = dr * dr + dg * dg + db * db;
      if (d < bestDistance) {
        bestDistance = d;
        best = c;
      }
    }
    return best;
  }

  /** The four quadrant colours, clockwise from the top left. */
  private static String corners(Bitmap bitmap) {
    // The size is part of the string, so a picture left a quarter turn off (60 x 80) never matches
    // the upright 80 x 60, even if its colours did.
    return bitmap.getWidth() + "x" + bitmap.getHeight() + " " + Integer.toHexString(colorAt(bitmap, .25f, .25f))
        + " " + Integer.toHexString(colorAt(bitmap, .75f, .25f)) + " " + Integer.toHexString(colorAt(bitmap, .75f, .75f))
        + " " + Integer.toHexString(colorAt(bitmap, .25f, .75f));
  }

  @Test
  public void ratioCropsKeepTheCentreOfTheShot() {
    CameraWorker worker = worker(Camera.CameraInfo.CAMERA_FACING_BACK);

    // 4:3 keeps the whole picture
    CapturedImage fourThree = worker.decodeBytes(jpeg(bands(400, 300, 50)), PictureRatio.PIC_4X3, null).blockingGet();
    // decodeBytes with PIC_4X3 leaves the 400 x 300 frame as it is; applyPictureRatio then reports
    // true and keeps that size.
    assertEquals(new Point(400, 300), size(fourThree.filteredBitmap));
    assertTrue(worker.applyPictureRatio(PictureRatio.PIC_4X3, fourThree));
    assertEquals(new Point(400, 300), size(fourThree.filteredBitmap));

    // 1:1 cuts the long side evenly on both ends, whichever side is long
    CapturedImage square = worker.decodeBytes(jpeg(bands(400, 300, 50)), PictureRatio.PIC_1X1, null).blockingGet();
    // Worked: going from 400 x 300 to 1:1 leaves 100 surplus columns, 50 cut from each end; those
    // are exactly the red bands, so both edges read green.
    assertEquals(new Point(300, 300), size(square.filteredBitmap));
    assertEquals(GREEN, colorAt(square.filteredBitmap, 0.02f, 0.5f));
    assertEquals(GREEN, colorAt(square.filteredBitmap, 0.98f, 0.5f));
    // Turned to 300 x 400, the bands lie along the top and bottom, and the same cut moves to the
    // rows.
    Bitmap upright = turned(bands(400, 300, 50), 90, false);
    CapturedImage squareUpright = worker.decodeBytes(jpeg(upright), PictureRatio.PIC_1X1, null).blockingGet();
    assertEquals(new Point(300, 300), size(squareUpright.filteredBitmap));
    assertEquals(GREEN, colorAt(squareUpright.filteredBitmap, 0.5f, 0.02f));
    assertEquals(GREEN, colorAt(squareUpright.filteredBitmap, 0.5f, 0.98f));

    // full: a 16:9 sensor picture is cut to the screen's 9:20 once turned upright (1080 x 2400)
    CameraConfig.previewSize = new Point(1080, 2400);
    CameraConfig.previewTop = 0;
    // 180 x 320 with 18 pixel bands, turned to 320 x 180, so the red bands run along the top and
    // bottom rows.
    CapturedImage full = worker.decodeBytes(jpeg(turned(bands(180, 320, 18), 90, false)), PictureRatio.PIC_FULL, null)
        .blockingGet();
    // Unlike PIC_1X1, decodeBytes does not cut for PIC_FULL; the cut is made by applyPictureRatio.
    assertEquals(new Point(320, 180), size(full.filteredBitmap));
    worker.applyPictureRatio(PictureRatio.PIC_FULL, full);
    // Worked: the ratio is 1080 / 2400 = 0.45, so a 320 wide picture keeps 320 x 0.45 = 144 of its
    // 180 rows; the 36 removed rows split 18 and 18, which are the two red bands.
    assertEquals(new Point(320, 144), size(full.filteredBitmap));
    assertEquals(GREEN, colorAt(full.filteredBitmap, 0.5f, 0.02f));
    assertEquals(GREEN, colorAt(full.filteredBitmap, 0.5f, 0.98f));
  }

  private static Point size(Bitmap bitmap) {
    return new Point(bitmap.getWidth(), bitmap.getHeight());
  }

  @Test
  public void collageCellsComeFromCollagesJsonAndAreMirroredForTheFrontCamera() throws Exception {
    // Both facings read the same collages from CameraConfig once they are loaded; only their
    // target rectangles differ.
    CameraWorker back = worker(Camera.CameraInfo.CAMERA_FACING_BACK);
    CameraWorker front = worker(Camera.CameraInfo.CAMERA_FACING_FRONT);
    AtomicReference<Boolean> loaded = new AtomicReference<>(false);
    back.loadCollages(activity).subscribe(() -> loaded.set(true));
    // Runs queued main-looper work and sleeps so that other threads can finish; it gives up after
    // 250 rounds, about five seconds, leaving loaded false.
    for (int i = 0; i < 250 && !loaded.get(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertEquals(6, CameraConfig.collages.size());
    // a 1080 px wide screen: the 3:4 shot is 1080 x 1440
    CameraConfig.screenSize = new Point(1080, 1920);
    // PIC_4X3 on a 1080 wide screen gives a 1080 x 1440 shot, the same size passed as the last two
    // arguments below.
    SizeCalculator shot = new SizeCalculator(PictureRatio.PIC_4X3);

    // collage 1: two halves side by side ("0,0,0.5,1", "0.5,0,1,1", tratio 0.75)
    RegionInfo sideBySide = CameraConfig.collages.get(1);
    CameraConfig.collageShotIndex = 0;
    // For the first shot no earlier size is given, and the result's size is the whole 1080 x 1440
    // canvas.
    CropInfo first = back.computeCollageRect(sideBySide, shot, null, 1080, 1440);
    assertEquals(new Point(1080, 1440), first.getSize());
    // Worked: a half cell is 540 x 1440; keeping the shot's full 1440 height leaves a width of
    // 540, centred at (1080 - 540) / 2 = 270, so columns 270 to 810 are used.
    assertEquals(new Rect(270, 0, 810, 1440), first.getCropRect());
    assertEquals(new Rect(0, 0, 540, 1440), first.getTargetRect());
    // The front camera puts the same first shot into the right half, the mirror of the back
    // camera's left half.
    assertEquals(new Rect(540, 0, 1080, 1440), front.computeCollageRect(sideBySide, shot, null, 1080, 1440).getTargetRect());
    CameraConfig.collageShotIndex = 1;
    // Later shots pass the first result's size, and shot 1 fills the half the first shot left
    // free.
    assertEquals(new Rect(540, 0, 1080, 1440), back.computeCollageRect(sideBySide, shot, first.getSize(), 1080, 1440).getTargetRect());
    assertEquals(new Rect(0, 0, 540, 1440), front.computeCollageRect(sideBySide, shot, first.getSize(), 1080, 1440).getTargetRect());
    // no third cell
    CameraConfig.collageShotIndex = 2;
    // A two-cell collage has no cell for index 2, so the call returns null.
    assertNull(back.computeCollageRect(sideBySide, shot, first.getSize(), 1080, 1440));

    // collage 0: two halves one above the other: cut top and bottom of the shot
    RegionInfo stacked = CameraConfig.collages.get(0);
    CameraConfig.collageShotIndex = 1;
    CropInfo lower = back.computeCollageRect(stacked, shot, null, 1080, 1440);
    // Worked: a stacked cell is 1080 x 720, so the shot keeps its full width and 720 of its 1440
    // rows, centred from (1440 - 720) / 2 = 360 to 1080.
    assertEquals(new Rect(0, 360, 1080, 1080), lower.getCropRect());
    assertEquals(new Rect(0, 720, 1080, 1440), lower.getTargetRect());
  }

  /** The saved picture for a scene shot with the camera at the device orientation. */
  private Bitmap shoot(int cameraId, int sensorTurn, int orientation) throws Exception {
    CameraWorker worker = worker(cameraId);
    // what the sensor delivers: the scene turned back by the sensor's and the device's angles
    CapturedImage image = worker.decodeBytes(jpeg(turned(scene(), (360 - sensorTurn) % 360, false)),
        PictureRatio.PIC_4X3, null).blockingGet();
    // The turn is checked on what createCapturedImage emits, so the orientation is set before that
    // call.
    CameraConfig.displayRotation = orientation;
    AtomicReference<Bitmap> result = new AtomicReference<>();
    // The emitted bitmap lands in result; the loop below polls for it like the collage load, and a
    // null left after 250 rounds fails the corners comparison.
    worker.createCapturedImage(false, image, null).subscribe(result::set);
    for (int i = 0; i < 250 && result.get() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    return result.get();
  }

  @Test
  public void aShotIsTurnedUprightByTheDeviceOrientationForEitherCamera() throws Exception {
    // Expected strings: the untouched scene, and the scene mirrored left to right, which swaps red
    // with green and white with blue.
    String upright = corners(scene());
    String mirrored = corners(turned(scene(), 0, true));
    int back = Camera.CameraInfo.CAMERA_FACING_BACK;
    int front = Camera.CameraInfo.CAMERA_FACING_FRONT;
    CameraConfig.flipFront = false;
    // back camera mounted at 90: the picture needs (90 + orientation) clockwise
    for (int orientation : new int[] {0, 90, 180, 270}) {
      // Worked: at orientation 90 the back picture needs (90 + 90) % 360 = 180 degrees, so the
      // sensor hands over the scene turned 180.
      assertEquals("back at " + orientation, upright, corners(shoot(back, (90 + orientation) % 360, orientation)));
    }
    // front camera mounted at 270: (270 - orientation) clockwise, kept unmirrored by default
    for (int orientation : new int[] {0, 90, 270}) {
      // Worked: at orientation 90 the front picture needs (270 - 90 + 360) % 360 = 180 degrees;
      // with flipFront false, no mirror is added.
      assertEquals("front at " + orientation, upright, corners(shoot(front, (270 - orientation + 360) % 360, orientation)));
    }
    // the user's mirror setting saves selfies as the preview shows them
    CameraConfig.flipFront = true;
    // The same front shot at orientation 0 now comes out mirrored left to right.
    assertEquals("mirrored front", mirrored, corners(shoot(front, 270, 0)));
  }
}
