/*
 * Draws an activity's whole window, its decor view, into an ARGB bitmap and writes it as a
 * full-quality PNG under the screens.dir folder (target/screens by default), returning the file so
 * callers can log its path.
 */
package com.lorrivex.camera.for_.xiaomi.mi11;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Draws an activity's decor view into a Bitmap and writes it as PNG (needs @GraphicsMode(NATIVE)). */
final class Screens {
  private Screens() {}

  static File shoot(Activity activity, String fileName) throws IOException {
    View decor = activity.getWindow().getDecorView();
    // Math.max(1, ...) keeps the bitmap at least 1x1, because a decor view that has not been laid
    // out reports 0 and createBitmap rejects a zero size.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
        Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File out = new File(System.getProperty("screens.dir", "target/screens"), fileName);
    out.getParentFile().mkdirs();
    try (OutputStream os = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    return out;
  }
}
