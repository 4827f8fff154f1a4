package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.lorrivex.camera.for_.xiaomi.mi11.ui.LocalWarp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Single;

/**
 * Auto beauty on one face: slims the cheeks (face lift), enlarges the eyes, narrows the nose and
 * lifts the mouth corners, each by its own amount, with local warps around the face's points. A
 * pass runs on a worker thread over a copy of the source; when it is done the result replaces the
 * previous one and the callback hears restoreResultView on the activity's thread. The big-eye
 * amount is read against the face-lift bar's range.
 */
public class BeautyProcessor {

    /** Hears that a pass is done and getResultBitmap holds its result. */
    public interface BeautyCallback {
        void restoreResultView();
    }

    private static final float MAX_SLIM = 0.4f;
    private static final float MAX_EYE = 0.45f;
    private static final float MAX_NOSE = 0.4f;
    private static final float MAX_SMILE_LIFT = 0.45f;
    private static final float MAX_SMILE_WIDEN = 0.12f;

    /** The four amounts as fractions of their bars. */
    private static final class Amounts {
        final float facelift;
        final float bigEye;
        final float nose;
        final float smile;

        Amounts(float facelift, float bigEye, float nose, float smile) {
            this.facelift = facelift;
            this.bigEye = bigEye;
            this.nose = nose;
            this.smile = smile;
        }
    }

    private final Activity activity;
    private Bitmap source;
    private int faceliftMax = 100;
    private int noseMax = 100;
    private int smileMax = 100;
    private BeautyCallback callback;
    private FaceFeatures features;
    private int facelift;
    private int bigEye;
    private int nose;
    private int smile;
    private Bitmap result;
    private Bitmap previousResult;
    private ExecutorService worker;
    private int passVersion;
    private boolean released;

    public BeautyProcessor(Activity activity) {
        this.activity = activity;
    }

    /** The source of every pass (not changed), the ranges of the bars and the callback. */
    public void init(Bitmap source, int faceliftMax, int noseMax, int smileMax, BeautyCallback callback) {
        this.source = source;
        this.faceliftMax = Math.max(1, faceliftMax);
        this.noseMax = Math.max(1, noseMax);
        this.smileMax = Math.max(1, smileMax);
        this.callback = callback;
    }

    /** The face the warps work on, in the source's pixels. */
    public void setFaceFeatures(FaceFeatures features) {
        this.features = features;
    }

    /** The face-lift amount; with applyNow a pass starts at once. */
    public void setFacelift(int value, boolean applyNow) {
        facelift = Math.max(0, value);
        if (applyNow) {
            apply();
        }
    }

    public void setBigEye(int value, boolean applyNow) {
        bigEye = Math.max(0, value);
        if (applyNow) {
            apply();
        }
    }

    public void setNose(int value, boolean applyNow) {
        nose = Math.max(0, value);
        if (applyNow) {
            apply();
        }
    }

    public void setSmile(int value, boolean applyNow) {
        smile = Math.max(0, value);
        if (applyNow) {
            apply();
        }
    }

    private Amounts amounts() {
        return new Amounts(Math.min(1f, facelift / (float) faceliftMax), Math.min(1f, bigEye / (float) faceliftMax),
                Math.min(1f, nose / (float) noseMax), Math.min(1f, smile / (float) smileMax));
    }

    /** Starts a pass with the current amounts; a later pass makes an earlier one's result moot. */
    public void apply() {
        if (released || source == null || source.isRecycled()) {
            return;
        }
        final Bitmap from = source;
        final FaceFeatures face = features;
        final Amounts values = amounts();
        final int version = ++passVersion;
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
        worker.execute(() -> {
            if (from.isRecycled()) {
                return;
            }
            final Bitmap out = from.copy(Bitmap.Config.ARGB_8888, true);
            render(out, face, values, 1f);
            Runnable deliver = () -> deliver(out, version);
            if (activity != null) {
                activity.runOnUiThread(deliver);
            } else {
                deliver.run();
            }
        });
    }

    private void deliver(Bitmap out, int version) {
        if (released || version != passVersion) {
            out.recycle();
            return;
        }
        // The result before the previous one is no longer on screen anywhere.
        if (previousResult != null && !previousResult.isRecycled()) {
            previousResult.recycle();
        }
        previousResult = result;
        result = out;
        if (callback != null) {
            callback.restoreResultView();
        }
    }

    /** The result of the last finished pass, or null before the first. */
    public Bitmap getResultBitmap() {
        return result;
    }

    /**
     * The current amounts applied to a copy of the bitmap (of the source's shape); runs when the
     * Single is subscribed to. Null without a face or a usable bitmap.
     */
    public Single<Bitmap> applyToBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || source == null || features == null) {
            return null;
        }
        final FaceFeatures face = features;
        final Amounts values = amounts();
        final float scale = bitmap.getWidth() / (float) source.getWidth();
        return Single.fromCallable(() -> {
            Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            render(out, face, values, scale);
            return out;
        });
    }

    private static void render(Bitmap out, FaceFeatures face, Amounts values, float scale) {
        if (face == null) {
            return;
        }
        if (values.facelift > 0f) {
            RectF box = face.getFaceBounds();
            float rx = box.width() * 0.3f * scale;
            float ry = box.height() * 0.32f * scale;
            float y = (box.top + box.height() * 0.72f) * scale;
            float push = values.facelift * MAX_SLIM * rx;
            LocalWarp.push(out, (box.left + box.width() * 0.14f) * scale, y, rx, ry, push, 0f);
            LocalWarp.push(out, (box.right - box.width() * 0.14f) * scale, y, rx, ry, -push, 0f);
        }
        float eyes = face.getEyeDistance();
        if (values.bigEye > 0f && face.supportsBigEye()) {
            float radius = eyes * 0.42f * scale;
            float k = values.bigEye * MAX_EYE;
            PointF left = face.getLeftEye();
            PointF right = face.getRightEye();
            LocalWarp.scale(out, left.x * scale, left.y * scale, radius, radius, k, k);
            LocalWarp.scale(out, right.x * scale, right.y * scale, radius, radius, k, k);
        }
        if (values.nose > 0f && face.supportsNose()) {
            PointF base = face.getNose();
            LocalWarp.scale(out, base.x * scale, (base.y - eyes * 0.25f) * scale, eyes * 0.34f * scale,
                    eyes * 0.55f * scale, -values.nose * MAX_NOSE, 0f);
        }
        if (values.smile > 0f && face.supportsSmile()) {
            PointF left = face.getLeftMouth();
            PointF right = face.getRightMouth();
            float mouth = (float) Math.hypot(right.x - left.x, right.y - left.y);
            float rx = mouth * 0.45f * scale;
            float ry = mouth * 0.4f * scale;
            float lift = -values.smile * MAX_SMILE_LIFT * ry;
            float widen = values.smile * MAX_SMILE_WIDEN * rx;
            LocalWarp.push(out, left.x * scale, left.y * scale, rx, ry, -widen, lift);
            LocalWarp.push(out, right.x * scale, right.y * scale, rx, ry, widen, lift);
        }
    }

    /** Stops the worker and frees the results; later passes do nothing. */
    public void release() {
        released = true;
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        if (result != null && !result.isRecycled()) {
            result.recycle();
        }
        if (previousResult != null && !previousResult.isRecycled()) {
            previousResult.recycle();
        }
        result = null;
        previousResult = null;
        callback = null;
    }
}
