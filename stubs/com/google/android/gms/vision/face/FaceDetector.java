/*
 * Stand-in for the Play services vision face detector (outside code, not available here). It
 * finds plainly drawn, front-facing faces from the pixels: a skin-coloured region with two holes
 * of other colours in its upper half (the eyes) and one in its lower half (the mouth).
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Works on a copy at most 160 pixels across. Each skin-coloured region (the usual RGB skin rule)
 * of at least 1% of the picture is a face when non-skin holes inside its box give two eyes in the
 * upper half and a mouth in the lower half; the box is the region's, the eyes the holes' centres,
 * the mouth corners and bottom the mouth hole's ends, the nose base 60% of the way from the eyes
 * to the mouth. Tracking only numbers the faces of one detector from 0 on.
 */
public class FaceDetector {

    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;

    private static final int GRID = 160;
    // a region's results: box (inclusive), pixel count, sums of x and y, whether it touches the box it was filled in
    private static final int MIN_X = 0, MIN_Y = 1, MAX_X = 2, MAX_Y = 3, COUNT = 4, SUM_X = 5, SUM_Y = 6, EDGE = 7;

    private final boolean tracking;
    private final int landmarkType;
    private boolean released;
    private int nextId;
    private int[] stack;

    private FaceDetector(boolean tracking, int landmarkType) {
        this.tracking = tracking;
        this.landmarkType = landmarkType;
    }

    public boolean isOperational() {
        return !released;
    }

    /** The faces in the frame, keyed by id; empty when none is found or after release. */
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bitmap = frame != null ? frame.getBitmap() : null;
        if (released || bitmap == null || bitmap.isRecycled()) {
            return faces;
        }
        float scale = Math.min(1f, GRID / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        if (small != bitmap) {
            small.recycle();
        }
        boolean[] skin = new boolean[w * h];
        for (int i = 0; i < pixels.length; i++) {
            skin[i] = isSkin(pixels[i]);
        }
        float sx = bitmap.getWidth() / (float) w;
        float sy = bitmap.getHeight() / (float) h;
        boolean[] seen = new boolean[w * h];
        stack = new int[w * h];
        int firstId = tracking ? nextId : 0;
        int count = 0;
        for (int i = 0; i < skin.length; i++) {
            if (!skin[i] || seen[i]) {
                continue;
            }
            int[] region = fill(skin, true, seen, i, w, 0, 0, w - 1, h - 1);
            Face face = region[COUNT] * 100 >= w * h ? toFace(skin, region, w, sx, sy, firstId + count) : null;
            if (face != null) {
                faces.put(face.getId(), face);
                count++;
            }
        }
        if (tracking) {
            nextId = firstId + count;
        }
        return faces;
    }

    public void release() {
        released = true;
    }

    private static boolean isSkin(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        int spread = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
        // with more green than blue, so that red lips (as little green as blue) are not skin
        return r > 95 && g > 40 && b > 20 && spread > 15 && Math.abs(r - g) > 15 && r > g && r > b && g > b;
    }

    /** The face of a skin region, or null when its holes give no two eyes over a mouth. */
    private Face toFace(boolean[] skin, int[] region, int w, float sx, float sy, int id) {
        int midY = (region[MIN_Y] + region[MAX_Y]) / 2;
        int[] eye1 = null, eye2 = null, mouth = null;
        boolean[] seen = new boolean[skin.length];
        for (int y = region[MIN_Y]; y <= region[MAX_Y]; y++) {
            for (int x = region[MIN_X]; x <= region[MAX_X]; x++) {
                int i = y * w + x;
                if (skin[i] || seen[i]) {
                    continue;
                }
                int[] hole = fill(skin, false, seen, i, w, region[MIN_X], region[MIN_Y], region[MAX_X], region[MAX_Y]);
                if (hole[EDGE] != 0) {
                    continue;
                }
                if (hole[SUM_Y] / hole[COUNT] > midY) {
                    mouth = mouth == null || hole[COUNT] > mouth[COUNT] ? hole : mouth;
                } else if (eye1 == null || hole[COUNT] > eye1[COUNT]) {
                    eye2 = eye1;
                    eye1 = hole;
                } else if (eye2 == null || hole[COUNT] > eye2[COUNT]) {
                    eye2 = hole;
                }
            }
        }
        if (eye2 == null || mouth == null) {
            return null;
        }
        List<Landmark> landmarks = new ArrayList<>();
        if (landmarkType == ALL_LANDMARKS) {
            // named as seen from the person: the left eye is on the picture's right
            PointF right = centre(eye1[SUM_X] < eye2[SUM_X] ? eye1 : eye2, sx, sy);
            PointF left = centre(eye1[SUM_X] < eye2[SUM_X] ? eye2 : eye1, sx, sy);
            PointF lips = centre(mouth, sx, sy);
            landmarks.add(new Landmark(left, Landmark.LEFT_EYE));
            landmarks.add(new Landmark(right, Landmark.RIGHT_EYE));
            landmarks.add(new Landmark(new PointF((left.x + right.x) / 2f,
                    (left.y + right.y) / 2f * 0.4f + lips.y * 0.6f), Landmark.NOSE_BASE));
            landmarks.add(new Landmark(new PointF((mouth[MAX_X] + 0.5f) * sx, lips.y), Landmark.LEFT_MOUTH));
            landmarks.add(new Landmark(new PointF((mouth[MIN_X] + 0.5f) * sx, lips.y), Landmark.RIGHT_MOUTH));
            landmarks.add(new Landmark(new PointF(lips.x, (mouth[MAX_Y] + 0.5f) * sy), Landmark.BOTTOM_MOUTH));
        }
        return new Face(id, new PointF(region[MIN_X] * sx, region[MIN_Y] * sy),
                (region[MAX_X] - region[MIN_X] + 1) * sx, (region[MAX_Y] - region[MIN_Y] + 1) * sy, landmarks);
    }

    private static PointF centre(int[] region, float sx, float sy) {
        return new PointF((region[SUM_X] / (float) region[COUNT] + 0.5f) * sx, (region[SUM_Y] / (float) region[COUNT] + 0.5f) * sy);
    }

    /** Marks the 4-connected pixels whose mask is value, from start, within the box; returns the region's results. */
    private int[] fill(boolean[] mask, boolean value, boolean[] seen, int start, int w,
                              int left, int top, int right, int bottom) {
        int[] region = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1, 0, 0, 0, 0};
        int size = 0;
        stack[size++] = start;
        seen[start] = true;
        while (size > 0) {
            int i = stack[--size];
            int x = i % w, y = i / w;
            region[MIN_X] = Math.min(region[MIN_X], x);
            region[MIN_Y] = Math.min(region[MIN_Y], y);
            region[MAX_X] = Math.max(region[MAX_X], x);
            region[MAX_Y] = Math.max(region[MAX_Y], y);
            region[COUNT]++;
            region[SUM_X] += x;
            region[SUM_Y] += y;
            if (x == left || x == right || y == top || y == bottom) {
                region[EDGE] = 1;
            }
            int[] next = {x > left ? i - 1 : -1, x < right ? i + 1 : -1, y > top ? i - w : -1, y < bottom ? i + w : -1};
            for (int n : next) {
                if (n >= 0 && !seen[n] && mask[n] == value) {
                    seen[n] = true;
                    stack[size++] = n;
                }
            }
        }
        return region;
    }

    public static class Builder {
        private boolean tracking;
        private int landmarkType = NO_LANDMARKS;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context must not be null");
            }
        }

        public Builder setTrackingEnabled(boolean tracking) {
            this.tracking = tracking;
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            this.landmarkType = landmarkType;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(tracking, landmarkType);
        }
    }
}
