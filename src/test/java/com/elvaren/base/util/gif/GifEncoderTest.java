package com.elvaren.base.util.gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * GifEncoder as the album's "save as GIF" runs it (sample size 2, a frame every 400 ms over the
 * video's length). Robolectric's MediaMetadataRetriever decodes no video file: it hands out the
 * frames registered for a source, so the device's decoder is stood in for by registering the
 * frames of a 2 s clip. The GIF is read back with the JDK's own GIF decoder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEncoderTest {
  private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
  private static final int FRAMES = COLORS.length + 1;

  /** One of 256 colours GIF keeps exactly (channels of 5 bits scaled to 0..255), in no order. */
  private static int dot(int x, int y) {
    int n = (x * 7919 + y * 104729 + x * y * 31) & 255;
    return Color.rgb((n & 7) * 4 * 255 / 31, ((n >> 3) & 7) * 4 * 255 / 31, ((n >> 6) & 3) * 10 * 255 / 31);
  }

  @Test
  public void aClipBecomesALoopingGifWithOneFramePerStepAndAFrameLessTimeStepLengthensThePreviousOne()
      throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/CandyCam");
    Uri clip = Uri.fromFile(new File(folder, "clip01.mp4"));
    // a 200x160 frame at 0, 400, ... 1600 ms (the clip ends before the 2000 ms step): four plain
    // ones, then 2x2 dots of 256 colours in no order, which the LZW codes must carry exactly
    for (int i = 0; i < COLORS.length; i++) {
      Bitmap frame = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
      frame.eraseColor(COLORS[i]);
      ShadowMediaMetadataRetriever.addFrame(app, clip, i * 400_000L, frame);
    }
    Bitmap dots = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 160; y++) {
      for (int x = 0; x < 200; x++) {
        dots.setPixel(x, y, dot(x / 2, y / 2));
      }
    }
    ShadowMediaMetadataRetriever.addFrame(app, clip, COLORS.length * 400_000L, dots);
    List<int[]> progress = new ArrayList<>();
    GifEncoder encoder = new GifEncoder(2);
    encoder.setListener((done, total) -> progress.add(new int[] {done, total}));
    File gif = new File(folder, "clip01.gif");

    assertTrue(encoder.encode(app, clip, 0L, 2 * 1000, 400L, gif.getPath(), folder.getPath() + "/"));
    shadowOf(Looper.getMainLooper()).idle();

    assertArrayEquals(new int[] {1, 6}, progress.get(0));
    assertArrayEquals(new int[] {GifEncoder.DONE, 6}, progress.get(progress.size() - 1));
    assertEquals(1, folder.list().length); // no work file left
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
      reader.setInput(in);
      assertEquals(FRAMES, reader.getNumImages(true));
      for (int i = 0; i < FRAMES; i++) {
        BufferedImage image = reader.read(i);
        assertEquals(100, image.getWidth());
        assertEquals(80, image.getHeight());
        if (i < COLORS.length) {
          int rgb = image.getRGB(50, 40);
          assertEquals(Color.red(COLORS[i]), (rgb >> 16) & 0xff, 8);
          assertEquals(Color.green(COLORS[i]), (rgb >> 8) & 0xff, 8);
          assertEquals(Color.blue(COLORS[i]), rgb & 0xff, 8);
        } else {
          for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 100; x++) {
              assertEquals(x + "," + y, dot(x, y), image.getRGB(x, y));
            }
          }
        }
        IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
        // hundredths of a second; the last frame also covers the 2000 ms step
        assertEquals(i < FRAMES - 1 ? "40" : "80", control.getAttribute("delayTime"));
      }
    } finally {
      reader.dispose();
    }

    // a video that yields no frame writes nothing
    File none = new File(folder, "none.gif");
    assertFalse(new GifEncoder(2).encode(app, Uri.fromFile(new File(folder, "none.mp4")), 0L, 2000L, 400L,
        none.getPath(), folder.getPath()));
    assertFalse(none.exists());
    assertEquals(1, folder.list().length);
  }
}
