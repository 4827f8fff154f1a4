/*
 * Checks how SizeCalculator derives an output size from the static CameraConfig.screenSize and a
 * PictureRatio, and how LineMode.fromOrdinal maps stored ordinals back. Each size test sets the
 * screen size first, since the calculator reads it when it is built or recomputed.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.LineMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SizeCalculatorTest {

  @Test
  public void eachRatioTakesTheScreenWidthAndItsOwnHeight() {
    // Worked: 4:3 on a 1080 wide screen is 1080 x 4 / 3 = 1440 high; 1:1 is 1080 high; full takes
    // the screen's 2340.
    CameraConfig.screenSize = new Point(1080, 2340);
    SizeCalculator size = new SizeCalculator(PictureRatio.PIC_4X3);
    assertEquals(1080, size.getWidth());
    assertEquals(1440, size.getHeight());

    size.computeSize(PictureRatio.PIC_1X1);
    assertEquals(1080, size.getHeight());

    size.computeSize(PictureRatio.PIC_FULL);
    assertEquals(2340, size.getHeight());
    assertEquals("3:4", PictureRatio.PIC_4X3.getRatioText());
  }

  @Test
  public void oddSidesAreRoundedUpToEven() {
    // Both odd sides, 721 and 1281, are rounded up by one to the next even number.
    CameraConfig.screenSize = new Point(721, 1281);
    SizeCalculator size = new SizeCalculator(PictureRatio.PIC_FULL);
    assertEquals(722, size.getWidth());
    assertEquals(1282, size.getHeight());
  }

  @Test
  public void aStoredLineModeOrdinalMapsBackAndUnknownFallsToUnit() {
    assertEquals(LineMode.ADD_WITH_LINE_FRONT_OF_HEADER, LineMode.fromOrdinal(CameraConfig.headerInsertMode));
    // 42 is treated as an unknown ordinal, so fromOrdinal falls back to ADD_WITH_UNIT instead of
    // failing.
    assertEquals(LineMode.ADD_WITH_UNIT, LineMode.fromOrdinal(42));
  }
}
