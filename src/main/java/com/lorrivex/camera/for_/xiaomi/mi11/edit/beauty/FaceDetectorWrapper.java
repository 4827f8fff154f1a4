package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs a face detector for the beauty tools and hands back the faces largest first, keyed 0, 1,
 * 2 ..., so that index 0 is always the main face of the picture.
 */
public class FaceDetectorWrapper {

    private FaceDetector detector;

    public FaceDetectorWrapper(FaceDetector detector) {
        this.detector = detector;
    }

    /** The faces in the frame, largest (by box area) first; empty when none or after release. */
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> ordered = new SparseArray<>();
        FaceDetector current = detector;
        if (current == null || frame == null || !current.isOperational()) {
            return ordered;
        }
        SparseArray<Face> found = current.detect(frame);
        List<Face> faces = new ArrayList<>(found.size());
        for (int i = 0; i < found.size(); i++) {
            faces.add(found.valueAt(i));
        }
        Collections.sort(faces, (a, b) -> Float.compare(b.getWidth() * b.getHeight(), a.getWidth() * a.getHeight()));
        for (int i = 0; i < faces.size(); i++) {
            ordered.put(i, faces.get(i));
        }
        return ordered;
    }

    /** Releases the detector; later calls to detect find nothing. */
    public void release() {
        if (detector != null) {
            detector.release();
            detector = null;
        }
    }
}
