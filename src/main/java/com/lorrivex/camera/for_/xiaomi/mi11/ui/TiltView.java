package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.elvaren.base.util.log.Logger;

import io.reactivex.Single;

/**
 * Straightens the picture and corrects its perspective. Three values, one per {@link Mode}, each
 * -45..45: STRAIGHTEN turns the picture by that many degrees; HORIZONTAL narrows its right edge
 * (positive) or its left edge (negative), as if the picture were turned about its upright axis;
 * VERTICAL narrows the top edge (positive) or the bottom edge (negative). The turned and narrowed
 * picture is then enlarged about its centre just enough to fill the frame again, so the result has
 * the picture's size and no empty corners. The preview and the saved picture go through the same
 * transform.
 */
public class TiltView extends View {

    public enum Mode {
        STRAIGHTEN, HORIZONTAL, VERTICAL
    }

    private static final int RANGE = 45;
    /** How much of an edge's length a full perspective value takes away. */
    private static final float MAX_NARROWING = 0.35f;

    private Bitmap preview;
    private ProgressBar progressBar;
    private Mode mode = Mode.STRAIGHTEN;
    private int straighten;
    private int horizontal;
    private int vertical;
    private boolean showOriginal;
    private boolean hidden;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TiltView(Context context) {
        super(context);
    }

    public TiltView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The picture, the size to show it at (width, height), the tool's progress bar and the mode (ordinal). */
    public void setData(Bitmap bitmap, int[] size, ProgressBar bar, int modeOrdinal) {
        progressBar = bar;
        setMode(modeOrdinal);
        straighten = 0;
        horizontal = 0;
        vertical = 0;
        if (preview != null && !preview.isRecycled()) {
            preview.recycle();
        }
        preview = null;
        if (bitmap == null || bitmap.isRecycled()) {
            Logger.e("TiltView", "no picture to straighten");
        } else {
            int width = size != null && size.length >= 2 && size[0] > 0 ? size[0] : bitmap.getWidth();
            int height = size != null && size.length >= 2 && size[1] > 0 ? size[1] : bitmap.getHeight();
            preview = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (preview == bitmap) {
                preview = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        invalidate();
    }

    /** The mode the next setProgress changes, as a {@link Mode} ordinal. */
    public void setMode(int modeOrdinal) {
        Mode[] modes = Mode.values();
        if (modeOrdinal >= 0 && modeOrdinal < modes.length) {
            mode = modes[modeOrdinal];
        }
    }

    /** Sets the present mode's value, -45..45. */
    public void setProgress(int value) {
        int clamped = Math.max(-RANGE, Math.min(RANGE, value));
        switch (mode) {
            case HORIZONTAL:
                horizontal = clamped;
                break;
            case VERTICAL:
                vertical = clamped;
                break;
            default:
                straighten = clamped;
                break;
        }
        invalidate();
    }

    public int getStraightenProgress() {
        return straighten;
    }

    public int getHorizontalProgress() {
        return horizontal;
    }

    public int getVerticalProgress() {
        return vertical;
    }

    /** Shows the picture untransformed while set. */
    public void showOriginalBitmap(boolean show) {
        showOriginal = show;
        invalidate();
    }

    /** Hides the picture (while the tool's exit animation runs). */
    public void setHideStatus(boolean hide) {
        hidden = hide;
        invalidate();
    }

    /**
     * Applies the three values to a copy of source (the full-size picture) when subscribed; the
     * result has source's size. Null when the view has no picture. The progress bar is hidden when
     * the work ends.
     */
    public Single<Bitmap> saveBitmap(Bitmap source) {
        if (preview == null || preview.isRecycled()) {
            return null;
        }
        final int s = straighten;
        final int h = horizontal;
        final int v = vertical;
        return Single.fromCallable(() -> {
            if (source == null || source.isRecycled()) {
                throw new IllegalStateException("the picture to save is gone");
            }
            return transform(source, s, h, v);
        }).doFinally(() -> mainHandler.post(() -> {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hidden || preview == null || preview.isRecycled()) {
            return;
        }
        RectF frame = frameOnView();
        canvas.save();
        canvas.clipRect(frame);
        canvas.translate(frame.left, frame.top);
        float scale = frame.width() / preview.getWidth();
        canvas.scale(scale, scale);
        if (!showOriginal) {
            float w = preview.getWidth();
            float h = preview.getHeight();
            float[] src = {0f, 0f, w, 0f, w, h, 0f, h};
            float[] dst = quad(w, h, straighten, horizontal, vertical);
            matrix.setPolyToPoly(src, 0, dst, 0, 4);
            canvas.concat(matrix);
        }
        canvas.drawBitmap(preview, 0f, 0f, paint);
        canvas.restore();
    }

    /** Where the picture's frame lies in the view: fitted and centred. */
    private RectF frameOnView() {
        float scale = Math.min((float) getWidth() / preview.getWidth(), (float) getHeight() / preview.getHeight());
        if (getWidth() == 0 || getHeight() == 0) {
            scale = 1f;
        }
        float w = preview.getWidth() * scale;
        float h = preview.getHeight() * scale;
        float left = (getWidth() - w) / 2f;
        float top = (getHeight() - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    /**
     * Where the corners of a w by h picture go (top left, top right, bottom right, bottom left;
     * x, y pairs), in the same frame.
     */
    static float[] quad(float w, float h, int straightenValue, int horizontalValue, int verticalValue) {
        float[] q = {0f, 0f, w, 0f, w, h, 0f, h};
        float hn = MAX_NARROWING * horizontalValue / RANGE;
        float vn = MAX_NARROWING * verticalValue / RANGE;
        if (hn > 0f) {
            q[3] += h * hn / 2f;
            q[5] -= h * hn / 2f;
        } else if (hn < 0f) {
            q[1] += h * -hn / 2f;
            q[7] -= h * -hn / 2f;
        }
        if (vn > 0f) {
            q[0] += w * vn / 2f;
            q[2] -= w * vn / 2f;
        } else if (vn < 0f) {
            q[6] += w * -vn / 2f;
            q[4] -= w * -vn / 2f;
        }
        float cx = w / 2f;
        float cy = h / 2f;
        double angle = Math.toRadians(straightenValue);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        for (int i = 0; i < 8; i += 2) {
            float x = q[i] - cx;
            float y = q[i + 1] - cy;
            q[i] = cx + x * cos - y * sin;
            q[i + 1] = cy + x * sin + y * cos;
        }
        float fill = fillScale(q, w, h);
        for (int i = 0; i < 8; i += 2) {
            q[i] = cx + (q[i] - cx) * fill;
            q[i + 1] = cy + (q[i + 1] - cy) * fill;
        }
        return q;
    }

    /**
     * The least enlargement of the quad about the frame's centre after which it covers the whole
     * w by h frame.
     */
    private static float fillScale(float[] q, float w, float h) {
        float cx = w / 2f;
        float cy = h / 2f;
        float[] corners = {0f, 0f, w, 0f, w, h, 0f, h};
        float need = 0f;
        for (int e = 0; e < 4; e++) {
            float ax = q[e * 2];
            float ay = q[e * 2 + 1];
            float bx = q[((e + 1) % 4) * 2];
            float by = q[((e + 1) % 4) * 2 + 1];
            // Inward normal of the edge a-b: the one pointing at the centre.
            float nx = -(by - ay);
            float ny = bx - ax;
            float towardCentre = nx * (cx - ax) + ny * (cy - ay);
            if (towardCentre < 0f) {
                nx = -nx;
                ny = -ny;
                towardCentre = -towardCentre;
            }
            if (towardCentre <= 0f) {
                continue;
            }
            for (int c = 0; c < 8; c += 2) {
                float reach = nx * (corners[c] - cx) + ny * (corners[c + 1] - cy);
                // The corner lies on the inner side of the edge enlarged by scale when
                // reach + scale * towardCentre >= 0.
                if (reach < 0f) {
                    need = Math.max(need, -reach / towardCentre);
                }
            }
        }
        return need > 0f ? need : 1f;
    }

    /** The picture with the three values applied, at its own size (bilinear sampling). */
    static Bitmap transform(Bitmap source, int straightenValue, int horizontalValue, int verticalValue) {
        int w = source.getWidth();
        int h = source.getHeight();
        if (straightenValue == 0 && horizontalValue == 0 && verticalValue == 0) {
            return source.copy(Bitmap.Config.ARGB_8888, true);
        }
        float[] q = quad(w, h, straightenValue, horizontalValue, verticalValue);
        float[] corners = {0f, 0f, w, 0f, w, h, 0f, h};
        // Maps a pixel of the result back to the place in the source it shows.
        double[] back = homography(q, corners);
        int[] in = new int[w * h];
        source.getPixels(in, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            double py = y + 0.5;
            for (int x = 0; x < w; x++) {
                double px = x + 0.5;
                double d = back[6] * px + back[7] * py + back[8];
                double sx = (back[0] * px + back[1] * py + back[2]) / d - 0.5;
                double sy = (back[3] * px + back[4] * py + back[5]) / d - 0.5;
                out[y * w + x] = sample(in, w, h, sx, sy);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    private static int sample(int[] in, int w, int h, double x, double y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int x1 = Math.min(w - 1, x0 + 1);
        int y1 = Math.min(h - 1, y0 + 1);
        double fx = x - x0;
        double fy = y - y0;
        int c00 = in[y0 * w + x0];
        int c10 = in[y0 * w + x1];
        int c01 = in[y1 * w + x0];
        int c11 = in[y1 * w + x1];
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            double top = ((c00 >>> shift) & 0xff) * (1 - fx) + ((c10 >>> shift) & 0xff) * fx;
            double bottom = ((c01 >>> shift) & 0xff) * (1 - fx) + ((c11 >>> shift) & 0xff) * fx;
            int value = (int) Math.round(top * (1 - fy) + bottom * fy);
            result |= Math.max(0, Math.min(255, value)) << shift;
        }
        return result;
    }

    /**
     * The projective map (row-major 3x3, last entry 1) taking the four points from (x, y pairs)
     * onto the four points to.
     */
    static double[] homography(float[] from, float[] to) {
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = from[i * 2];
            double y = from[i * 2 + 1];
            double u = to[i * 2];
            double v = to[i * 2 + 1];
            a[i * 2] = new double[]{x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            a[i * 2 + 1] = new double[]{0, 0, 0, x, y, 1, -v * x, -v * y, v};
        }
        // Gaussian elimination with partial pivoting on the 8 by 8 system.
        for (int col = 0; col < 8; col++) {
            int pivot = col;
            for (int r = col + 1; r < 8; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
                    pivot = r;
                }
            }
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            double p = a[col][col];
            if (Math.abs(p) < 1e-12) {
                throw new IllegalArgumentException("the four points do not span a plane");
            }
            for (int c = col; c < 9; c++) {
                a[col][c] /= p;
            }
            for (int r = 0; r < 8; r++) {
                if (r != col && a[r][col] != 0) {
                    double f = a[r][col];
                    for (int c = col; c < 9; c++) {
                        a[r][c] -= f * a[col][c];
                    }
                }
            }
        }
        double[] m = new double[9];
        for (int i = 0; i < 8; i++) {
            m[i] = a[i][8];
        }
        m[8] = 1;
        return m;
    }
}
