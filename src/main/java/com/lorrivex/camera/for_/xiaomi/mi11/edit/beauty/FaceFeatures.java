package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

/**
 * The points of one detected face that the beauty warps work on (eyes, nose, mouth corners, face
 * box), in the pixels of the bitmap they are applied to. The matrix maps the detector's
 * coordinates to that bitmap (for a face found on a scaled copy); null when the face was found on
 * the bitmap itself. A feature counts as supported when its landmarks were found inside the
 * bitmap.
 */
public class FaceFeatures {

    private final RectF faceBounds;
    private PointF leftEye;
    private PointF rightEye;
    private PointF nose;
    private PointF leftMouth;
    private PointF rightMouth;
    private final int bitmapWidth;
    private final int bitmapHeight;

    public FaceFeatures(Face face, Bitmap bitmap, Matrix toBitmap) {
        bitmapWidth = bitmap != null ? bitmap.getWidth() : 0;
        bitmapHeight = bitmap != null ? bitmap.getHeight() : 0;
        PointF position = face.getPosition();
        RectF bounds = new RectF(position.x, position.y, position.x + face.getWidth(), position.y + face.getHeight());
        if (toBitmap != null) {
            toBitmap.mapRect(bounds);
        }
        faceBounds = bounds;
        for (Landmark landmark : face.getLandmarks()) {
            PointF point = map(landmark.getPosition(), toBitmap);
            switch (landmark.getType()) {
                case Landmark.LEFT_EYE:
                    leftEye = point;
                    break;
                case Landmark.RIGHT_EYE:
                    rightEye = point;
                    break;
                case Landmark.NOSE_BASE:
                    nose = point;
                    break;
                case Landmark.LEFT_MOUTH:
                    leftMouth = point;
                    break;
                case Landmark.RIGHT_MOUTH:
                    rightMouth = point;
                    break;
                default:
                    break;
            }
        }
        // The detector names the eyes as seen from the person; the warps want them by image side.
        if (leftEye != null && rightEye != null && leftEye.x > rightEye.x) {
            PointF swap = leftEye;
            leftEye = rightEye;
            rightEye = swap;
        }
        if (leftMouth != null && rightMouth != null && leftMouth.x > rightMouth.x) {
            PointF swap = leftMouth;
            leftMouth = rightMouth;
            rightMouth = swap;
        }
    }

    private static PointF map(PointF point, Matrix matrix) {
        if (point == null) {
            return null;
        }
        if (matrix == null) {
            return new PointF(point.x, point.y);
        }
        float[] xy = {point.x, point.y};
        matrix.mapPoints(xy);
        return new PointF(xy[0], xy[1]);
    }

    private boolean inside(PointF point) {
        return point != null && point.x >= 0 && point.y >= 0 && point.x < bitmapWidth && point.y < bitmapHeight;
    }

    public boolean supportsBigEye() {
        return inside(leftEye) && inside(rightEye);
    }

    public boolean supportsNose() {
        return inside(nose);
    }

    public boolean supportsSmile() {
        return inside(leftMouth) && inside(rightMouth);
    }

    public RectF getFaceBounds() {
        return new RectF(faceBounds);
    }

    /** The eye on the image's left, or null. */
    public PointF getLeftEye() {
        return copy(leftEye);
    }

    public PointF getRightEye() {
        return copy(rightEye);
    }

    public PointF getNose() {
        return copy(nose);
    }

    /** The mouth corner on the image's left, or null. */
    public PointF getLeftMouth() {
        return copy(leftMouth);
    }

    public PointF getRightMouth() {
        return copy(rightMouth);
    }

    /** The distance between the eyes, or 40% of the face width when the eyes were not found. */
    public float getEyeDistance() {
        if (leftEye != null && rightEye != null) {
            return (float) Math.hypot(rightEye.x - leftEye.x, rightEye.y - leftEye.y);
        }
        return faceBounds.width() * 0.4f;
    }

    private static PointF copy(PointF point) {
        return point == null ? null : new PointF(point.x, point.y);
    }
}
