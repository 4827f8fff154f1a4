/*
 * Checks that ControllerView blends a body overlay onto a picture only inside the overlay's frame,
 * scaled by its opacity setting. One controller is set up on a black 200×200 picture. Its resource
 * and alpha are then changed between applyEffect calls, so each result reflects the state set just
 * before it. A 400×400 copy checks that the overlay's placement scales with the picture.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControllerViewTest {

  @Test
  public void theOverlayIsBlendedWithItsOpacityInsideItsFrameOnly() {
    Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.BLACK);
    ControllerView controller = new ControllerView(RuntimeEnvironment.getApplication());
    controller.setup(picture, new int[] {200, 200}, null);
    // Before any resource is set, the effect leaves the picture unchanged.
    assertTrue(controller.applyEffect(picture).sameAs(picture));

    // the abs overlay as FragmentAbs shows it: 80 px wide (40%) around (100, 110)
    controller.setResource(R.drawable.abs_male_01);
    controller.setAbsAlpha(100);
    Bitmap full = controller.applyEffect(picture);
    controller.setAbsAlpha(50);
    Bitmap half = controller.applyEffect(picture);

    // The brightest pixel is kept as one index, y * 200 + x, so (70, 110) is stored as 22070 and
    // recovered below with % 200 and / 200.
    int brightest = -1;
    int brightestValue = 0;
    for (int y = 0; y < 200; y++) {
      for (int x = 0; x < 200; x++) {
        int c = full.getPixel(x, y);
        // Columns 59 to 140 take in the 80 px width centred on x = 100, which runs from 60 to 140,
        // plus one spare column on the left.
        boolean inFrame = x >= 59 && x <= 140;
        if (!inFrame) {
          assertEquals(x + "," + y, Color.BLACK, c);
          assertEquals(x + "," + y, Color.BLACK, half.getPixel(x, y));
        }
        int value = Color.red(c) + Color.green(c) + Color.blue(c);
        if (value > brightestValue) {
          brightestValue = value;
          brightest = y * 200 + x;
        }
      }
    }
    // Requires a clearly bright overlay pixel, so the opacity checks below do not compare black
    // with black.
    assertTrue(brightestValue > 150);
    int overlay = full.getPixel(brightest % 200, brightest / 200);
    int blended = half.getPixel(brightest % 200, brightest / 200);
    // half the opacity over black: half of each channel
    assertEquals(Color.red(overlay) / 2f, Color.red(blended), 3);
    assertEquals(Color.green(overlay) / 2f, Color.green(blended), 3);
    assertEquals(Color.blue(overlay) / 2f, Color.blue(blended), 3);

    controller.setAbsAlpha(0);
    assertTrue(controller.applyEffect(picture).sameAs(picture));
    // a picture of twice the size gets the overlay in the same place, scaled
    controller.setAbsAlpha(100);
    Bitmap large = controller.applyEffect(Bitmap.createScaledBitmap(picture, 400, 400, false));
    // Doubling both coordinates finds the same spot on the larger picture, and the wider tolerance
    // of 24 allows for resampling of the scaled overlay.
    int scaled = large.getPixel(brightest % 200 * 2, brightest / 200 * 2);
    assertEquals(Color.red(overlay), Color.red(scaled), 24);
    assertEquals(Color.green(overlay), Color.green(scaled), 24);
    assertEquals(Color.blue(overlay), Color.blue(scaled), 24);
    // (20, 20) lies outside the scaled frame and must stay black.
    assertEquals(Color.BLACK, large.getPixel(20, 20));
  }
}
