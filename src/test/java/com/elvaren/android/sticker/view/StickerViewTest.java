package com.elvaren.android.sticker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerViewTest {
  /** The layer is 200 px wide and high; a new sticker's longer side is 35% of it: 70 px, centred. */
  private static final int LAYER = 200;
  private StickerView layer;

  @Before
  public void addARedSquare() {
    layer = new StickerView(RuntimeEnvironment.getApplication());
    Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    layer.addSticker(red, "sticker/red.png", null, LAYER, LAYER);
  }

  /** The stickers drawn onto a transparent picture of this size. */
  private Bitmap draw(int size) {
    Bitmap picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    layer.drawTo(new Canvas(picture), LAYER);
    return picture;
  }

  /** Asserts the picture is the colour inside the square [from, to) and untouched outside it, edges aside. */
  private static void assertSquare(Bitmap picture, int from, int to, int color) {
    for (int y = 0; y < picture.getHeight(); y++) {
      for (int x = 0; x < picture.getWidth(); x++) {
        boolean inside = x > from && x < to - 1 && y > from && y < to - 1;
        boolean outside = x < from - 1 || x > to || y < from - 1 || y > to;
        if (inside) {
          assertEquals("pixel " + x + "," + y, Integer.toHexString(color), Integer.toHexString(picture.getPixel(x, y)));
        } else if (outside) {
          assertEquals("pixel " + x + "," + y, 0, picture.getPixel(x, y));
        }
      }
    }
  }

  @Test
  public void drawToPaintsTheStickerWhereItStandsAndNowhereElseAtTheCanvasScale() {
    assertSquare(draw(LAYER), 65, 135, Color.RED);
    // a picture twice the layer's size gets it at twice the place and size
    assertSquare(draw(2 * LAYER), 130, 270, Color.RED);
  }

  @Test
  public void opacityIsDrawnAndTheDeleteHandleRemovesTheSticker() {
    layer.setAlphaImage(128);
    assertEquals(128, layer.getCurAlpha());
    assertSquare(draw(LAYER), 65, 135, Color.argb(128, 255, 0, 0));

    // a tap on the upper left corner, the delete handle of the selected sticker
    long now = SystemClock.uptimeMillis();
    layer.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 65, 65, 0));
    layer.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 65, 65, 0));
    assertEquals(0, layer.getStickerCount());
    assertNull(layer.getSelected());
    assertTrue(draw(LAYER).sameAs(Bitmap.createBitmap(LAYER, LAYER, Bitmap.Config.ARGB_8888)));
  }
}
