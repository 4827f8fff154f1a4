package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pixel rules of the editor's tool views, driven with the calls and touches their tools use;
 * results are read from saveBitmap / getCroppedImage on a full-size picture, as the editor does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditToolViewsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void cropKeepsTheChosenRatioItsInverseAndItWhileACornerIsDragged() {
    CropImageView crop = new CropImageView(context);
    // shown at 1:1 with a 16 px margin on every side (mdpi)
    layout(crop, 332, 232);
    crop.setImageBitmap(gradient(300, 200), false, false);
    crop.setGuidelines(2);
    Bitmap full = gradient(600, 400);

    crop.setFixedAspectRatio(true);
    crop.setAspectRatio(40, 50);
    assertCrop(full, crop.getCroppedImage(full).blockingGet(), 140, 0, 320, 400);
    // the same button again: 5 : 4
    crop.setAspectRatio(50, 40);
    assertCrop(full, crop.getCroppedImage(full).blockingGet(), 50, 0, 500, 400);

    // 4 : 5 again (window 70,0-230,200); its bottom right corner pulled to 190,150 keeps 4 : 5
    crop.setAspectRatio(40, 50);
    drag(crop, 230 + 16, 200 + 16, 190 + 16, 150 + 16);
    assertCrop(full, crop.getCroppedImage(full).blockingGet(), 140, 0, 240, 300);

    // free: the window stays, and its right side (at 190) moves on its own to 250
    crop.setFixedAspectRatio(false);
    drag(crop, 190 + 16, 75 + 16, 250 + 16, 75 + 16);
    assertCrop(full, crop.getCroppedImage(full).blockingGet(), 140, 0, 360, 300);
  }

  @Test
  public void straighteningTurnsAboutTheCentreAndEnlargesToFillTheFrame() {
    // white, a red mark in the middle and a black one 50 px right of it
    Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.WHITE);
    square(picture, 100, 100, Color.RED);
    square(picture, 150, 100, Color.BLACK);
    TiltView tilt = new TiltView(context);
    tilt.setData(picture, new int[] {100, 100}, null, TiltView.Mode.STRAIGHTEN.ordinal());

    assertTrue(tilt.saveBitmap(picture).blockingGet().sameAs(picture));
    // 30 degrees clockwise, enlarged by cos 30 + sin 30 = 1.366 so that no corner is empty:
    // the mark 50 px right of the centre lands at 50 * 1.366 * (cos 30, sin 30) from it
    tilt.setProgress(30);
    Bitmap turned = tilt.saveBitmap(picture).blockingGet();
    assertEquals(200, turned.getWidth());
    assertEquals(200, turned.getHeight());
    assertEquals(Color.RED, turned.getPixel(100, 100));
    assertEquals(Color.BLACK, turned.getPixel(159, 134));
    assertEquals(Color.WHITE, turned.getPixel(150, 100));
    assertEquals(Color.WHITE, turned.getPixel(143, 125)); // where it would be without the enlargement
    tilt.setProgress(-30);
    assertEquals(Color.BLACK, tilt.saveBitmap(picture).blockingGet().getPixel(159, 66));
    // the value is kept per mode; 99 is held at 45
    tilt.setMode(TiltView.Mode.VERTICAL.ordinal());
    tilt.setProgress(99);
    assertEquals(-30, tilt.getStraightenProgress());
    assertEquals(45, tilt.getVerticalProgress());
  }

  @Test
  public void theMosaicBrushTurnsOnlyThePixelsUnderItsStrokeIntoBlocksAndUndoRedoRestoreThem() {
    Bitmap full = gradient(400, 400);
    MosaicImageView mosaic = new MosaicImageView(context);
    layout(mosaic, 200, 200);
    mosaic.setData(full, new int[] {200, 200}, null, null, null);
    mosaic.setBubbleSize(20); // 20 dp brush: 10 px radius on the preview, 20 on the full picture
    assertFalse(mosaic.isCanUndo());

    touch(mosaic, MotionEvent.ACTION_DOWN, 50, 100);
    touch(mosaic, MotionEvent.ACTION_MOVE, 100, 100);
    touch(mosaic, MotionEvent.ACTION_UP, 150, 100);
    waitFor(mosaic::isCanUndo);
    Bitmap done = mosaic.saveBitmap(full).blockingGet();

    // the stroke runs along y = 200 from x = 100 to 300 on the full picture; blocks are 10 px
    int block = 400 / 40;
    assertEquals(blockMean(full, 200, 200, block), done.getPixel(200, 200));
    assertEquals(done.getPixel(200, 200), done.getPixel(209, 209));
    assertNotEquals(full.getPixel(200, 200), done.getPixel(200, 200));
    // every pixel beyond the brush's reach keeps its colour, even in a block the stroke touched
    for (int y = 0; y < 400; y++) {
      for (int x = 0; x < 400; x++) {
        double fromPath = Math.hypot(x + 0.5 - Math.max(100, Math.min(300, x + 0.5)), y + 0.5 - 200);
        if (fromPath > 21) {
          assertEquals(x + "," + y, full.getPixel(x, y), done.getPixel(x, y));
        }
      }
    }

    mosaic.undo();
    assertTrue(mosaic.isCanRedo());
    assertTrue(mosaic.saveBitmap(full).blockingGet().sameAs(full));
    mosaic.redo();
    assertTrue(mosaic.saveBitmap(full).blockingGet().sameAs(done));
  }

  @Test
  public void bigEyesBulgeOnlyInsideTheEyeCirclesShareTheBalanceAndUndoRedoRestoreThem() {
    Bitmap picture = gradient(200, 200);
    BulgeEyeView eyes = new BulgeEyeView(context);
    eyes.setData(picture, new int[] {200, 200}, null, null);
    waitFor(eyes::isReady);
    // no face on the picture: the eyes are at (84, 80) and (116, 80), each in a 14 px circle
    eyes.processBulgeEye(100);
    Bitmap both = eyes.saveBitmap(picture).blockingGet();
    assertChangedOnlyWithin(picture, both, 84, 80, 14, true);
    assertChangedOnlyWithin(picture, both, 116, 80, 14, true);

    // the balance all to the right leaves the left eye as it was
    eyes.setBalance(50);
    eyes.processBulgeEye(100);
    Bitmap right = eyes.saveBitmap(picture).blockingGet();
    assertChangedOnlyWithin(picture, right, 116, 80, 14, true);
    assertChangedOnlyWithin(picture, right, 84, 80, 14, false);

    eyes.undo();
    assertTrue(eyes.saveBitmap(picture).blockingGet().sameAs(both));
    eyes.undo();
    assertFalse(eyes.isUndo());
    assertTrue(eyes.saveBitmap(picture).blockingGet().sameAs(picture));
    eyes.redo();
    eyes.redo();
    assertFalse(eyes.isRedo());
    assertTrue(eyes.saveBitmap(picture).blockingGet().sameAs(right));
  }

  @Test
  public void springStretchesOnlyTheBandBetweenItsHandlesWithinTheRoomAbove() {
    // row y has red = y
    Bitmap picture = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 200; y++) {
      for (int x = 0; x < 100; x++) {
        picture.setPixel(x, y, Color.rgb(y, x, 0));
      }
    }
    SpringImageView spring = new SpringImageView(context);
    // a frame of 200 * 1.3 rows: the picture's top at 60, handles 20 px high
    layout(spring, 100, 260);
    spring.setData(picture, 10, new int[] {100, 200}, 0, Color.CYAN, null, null);
    // handle centres at 140 and 180: the picture's rows 80 to 120
    spring.setPosition(130, 170, 10);
    spring.initSpring(50);
    spring.afterMove();
    Bitmap stretched = spring.saveBitmap().blockingGet();

    assertEquals(220, stretched.getHeight());
    for (int x = 0; x < 100; x += 9) {
      for (int y = 0; y < 80; y++) {
        assertEquals(picture.getPixel(x, y), stretched.getPixel(x, y));
      }
      for (int y = 120; y < 200; y++) {
        assertEquals(picture.getPixel(x, y), stretched.getPixel(x, y + 20));
      }
    }
    // the band's 40 rows now fill 60: row 110 shows the picture's row 100
    assertEquals(100, Color.red(stretched.getPixel(50, 110)), 1);

    spring.undo();
    assertTrue(spring.saveBitmap().blockingGet().sameAs(picture));
    spring.redo();
    assertTrue(spring.saveBitmap().blockingGet().sameAs(stretched));

    // the whole picture as the band at full strength grows only by the room above it (60 rows)
    spring.setData(picture, 10, new int[] {100, 200}, 0, Color.CYAN, null, null);
    spring.setPosition(50, 250, 10);
    spring.initSpring(100);
    assertEquals(260, spring.saveBitmap().blockingGet().getHeight());
  }

  /** Red = x, green = y (both modulo 256). */
  private static Bitmap gradient(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        pixels[y * width + x] = Color.rgb(x & 255, y & 255, (x * 7 + y * 3) & 255);
      }
    }
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    return bitmap;
  }

  private static void square(Bitmap bitmap, int cx, int cy, int color) {
    for (int y = cy - 4; y < cy + 4; y++) {
      for (int x = cx - 4; x < cx + 4; x++) {
        bitmap.setPixel(x, y, color);
      }
    }
  }

  private static void assertCrop(Bitmap full, Bitmap cropped, int left, int top, int width, int height) {
    assertEquals(width, cropped.getWidth());
    assertEquals(height, cropped.getHeight());
    assertEquals(full.getPixel(left, top), cropped.getPixel(0, 0));
    assertEquals(full.getPixel(left + width - 1, top + height - 1), cropped.getPixel(width - 1, height - 1));
  }

  private static int blockMean(Bitmap bitmap, int left, int top, int block) {
    long r = 0, g = 0, b = 0;
    for (int y = top; y < top + block; y++) {
      for (int x = left; x < left + block; x++) {
        int c = bitmap.getPixel(x, y);
        r += Color.red(c);
        g += Color.green(c);
        b += Color.blue(c);
      }
    }
    int n = block * block;
    return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
  }

  /** Pixels outside the circle are untouched; inside, some changed (changed) or none (!changed). */
  private static void assertChangedOnlyWithin(Bitmap before, Bitmap after, int cx, int cy, int radius, boolean changed) {
    boolean anyChanged = false;
    for (int y = 0; y < before.getHeight(); y++) {
      for (int x = 0; x < before.getWidth(); x++) {
        boolean same = before.getPixel(x, y) == after.getPixel(x, y);
        if (Math.hypot(x - cx, y - cy) < radius) {
          anyChanged |= !same;
        } else if (Math.hypot(x - 84, y - 80) >= 14 && Math.hypot(x - 116, y - 80) >= 14) {
          assertTrue(x + "," + y, same);
        }
      }
    }
    assertEquals(changed, anyChanged);
  }

  private static void layout(View view, int width, int height) {
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, width, height);
  }

  private static void drag(View view, float fromX, float fromY, float toX, float toY) {
    touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
    touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
    touch(view, MotionEvent.ACTION_MOVE, toX, toY);
    touch(view, MotionEvent.ACTION_UP, toX, toY);
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  /** Waits (at most 5 s) for the view's worker thread. */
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
