/*
 * Stand-in for the Play services vision face detector (outside code, not available here): hands
 * the work to android.media.FaceDetector, which finds faces by the eyes.
 */
package com.ixvabex.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.SparseArray;

import com.ixvabex.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds faces with android.media.FaceDetector. That detector gives the point between the eyes
 * and the eye distance; the face box and the landmarks are laid out from them by the usual face
 * proportions. Tracking only numbers the faces of one detector from 0 on.
 */
public class FaceDetector {

    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;

    private static final int MAX_FACES = 8;

    private final boolean tracking;
    private final int landmarkType;
    private boolean released;
    private int nextId;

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
        if (released || bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) {
            return faces;
        }
        int width = bitmap.getWidth() & ~1;
        Bitmap rgb565 = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(rgb565).drawBitmap(bitmap, 0, 0, null);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, rgb565.getHeight(), MAX_FACES).findFaces(rgb565, found);
        rgb565.recycle();
        int firstId = tracking ? nextId : 0;
        for (int i = 0; i < count; i++) {
            android.media.FaceDetector.Face face = found[i];
            if (face == null) {
                continue;
            }
            int id = firstId + i;
            faces.put(id, toFace(face, id));
        }
        if (tracking) {
            nextId = firstId + count;
        }
        return faces;
    }

    public void release() {
        released = true;
    }

    private Face toFace(android.media.FaceDetector.Face found, int id) {
        PointF mid = new PointF();
        found.getMidPoint(mid);
        float eyes = found.eyesDistance();
        float width = eyes * 2.2f;
        float height = eyes * 2.6f;
        PointF topLeft = new PointF(mid.x - width / 2f, mid.y - eyes * 1.1f);
        List<Landmark> landmarks = new ArrayList<>();
        if (landmarkType == ALL_LANDMARKS) {
            landmarks.add(new Landmark(new PointF(mid.x - eyes / 2f, mid.y), Landmark.LEFT_EYE));
            landmarks.add(new Landmark(new PointF(mid.x + eyes / 2f, mid.y), Landmark.RIGHT_EYE));
            landmarks.add(new Landmark(new PointF(mid.x, mid.y + eyes * 0.8f), Landmark.NOSE_BASE));
            landmarks.add(new Landmark(new PointF(mid.x - eyes * 0.45f, mid.y + eyes * 1.2f), Landmark.LEFT_MOUTH));
            landmarks.add(new Landmark(new PointF(mid.x + eyes * 0.45f, mid.y + eyes * 1.2f), Landmark.RIGHT_MOUTH));
            landmarks.add(new Landmark(new PointF(mid.x, mid.y + eyes * 1.35f), Landmark.BOTTOM_MOUTH));
        }
        return new Face(id, topLeft, width, height, landmarks);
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
