/*
 * Stand-in for the camera engine's camera manager (the engine is a renderer and a camera device,
 * not rebuilt here): opens android.hardware.Camera and, because no sensor delivers pixels here,
 * makes the frames itself from a picture the run supplies (the file named by the system
 * property engine.camera.picture) or, without one, from a generated gradient.
 */
package com.elvaren.android.engine.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvaren.android.engine.shader.ShaderGroup;
import com.elvaren.android.engine.view.event.CameraEvent;
import com.elvaren.base.util.RxBus;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Drives one camera and its {@link GLPreviewView}. The scene the camera looks at is the
 * supplied picture (or the gradient), upright as the user holds the phone in portrait; the
 * sensor sees it turned back by its mounting angle, as a real sensor does, so the app's own
 * rotation of a taken JPEG stands it upright again. All camera work runs on the main thread;
 * calls from other threads are passed there.
 */
public class CameraManager {

    /** Receives pictures taken from the preview: the unfiltered frame (or null) and the filtered one. */
    public interface CameraPreviewListener {
        boolean onImageCaptured(Bitmap originalBitmap, Bitmap filteredBitmap);

        boolean onImageCaptureColl(Bitmap originalBitmap, Bitmap filteredBitmap);
    }

    /** System property naming an image file to use as the scene the camera sees. */
    static final String PICTURE_PROPERTY = "engine.camera.picture";

    private static final String TAG = "CameraManager";
    private static final int SCENE_MAX_SIDE = 2048;

    private final Activity activity;
    private final CameraHelper helper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GLPreviewView preview;
    private Handler messageHandler;
    private boolean previewing;
    private boolean previewDisabled;
    private boolean checkOpenOverlap;
    private boolean stopped;
    private Bitmap scene;
    private boolean sceneLoaded;
    private Bitmap cachedFrame;
    private String cachedFrameKey;
    private byte[] cachedNv21;
    private String cachedNv21Key;

    public CameraManager(Activity activity, int cameraId) {
        this.activity = activity;
        this.helper = new CameraHelper(activity, cameraId);
    }

    public CameraHelper getCameraHelper() {
        return helper;
    }

    /** Shows this camera's frames in the view. */
    public void setPreview(GLPreviewView view) {
        if (preview != null && preview != view) {
            preview.attachManager(null);
        }
        preview = view;
        if (view != null) {
            view.attachManager(this);
        }
    }

    public GLPreviewView getPreview() {
        return preview;
    }

    /** The handler that gets the engine's messages (preview surface and frame events). */
    public void setHandler(Handler handler) {
        this.messageHandler = handler;
    }

    Handler getMessageHandler() {
        return messageHandler;
    }

    /** While set, startPreview refuses to start. */
    public void setDisablePreview(boolean disabled) {
        this.previewDisabled = disabled;
        if (disabled && previewing) {
            stopPreview();
        }
    }

    /** When set, opening the camera that is already open keeps it instead of opening it again. */
    public void setCheckCameraOpenOverlap(boolean check) {
        this.checkOpenOverlap = check;
    }

    /** Set while the camera is stopped on purpose (the screen paused): pending work is dropped. */
    public void setStopFlag(boolean stop) {
        this.stopped = stop;
    }

    /**
     * Opens the camera with the id (clearing the stop flag) and then posts a {@link CameraEvent}
     * on the RxBus. When the open fails the event is posted all the same, and the helper reports
     * the camera as not open.
     */
    public void openCamera(int cameraId) {
        runOnMain(() -> {
            stopped = false;
            if (!(checkOpenOverlap && helper.isCameraOpened() && helper.getCameraId() == cameraId)) {
                stopPreview();
                try {
                    helper.open(cameraId);
                } catch (RuntimeException e) {
                    Log.e(TAG, "open camera " + cameraId + " failed: " + e);
                }
                clearFrameCache();
            }
            mainHandler.post(() -> {
                if (!stopped) {
                    RxBus.getInstance().post(new CameraEvent());
                }
            });
        });
    }

    /** Starts the preview of the open camera; false when there is none or it may not start. */
    public boolean startPreview() {
        Camera camera = helper.getCamera();
        if (previewDisabled || stopped || camera == null) {
            return false;
        }
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "startPreview failed: " + e);
            return false;
        }
        previewing = true;
        if (preview != null) {
            preview.startFrames();
        }
        return true;
    }

    public void stopPreview() {
        if (preview != null) {
            preview.stopFrames();
        }
        Camera camera = helper.getCamera();
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.w(TAG, "stopPreview failed: " + e);
            }
        }
        previewing = false;
    }

    public void restartPreview() {
        runOnMain(() -> {
            stopPreview();
            startPreview();
        });
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /** Stops the preview and closes the camera; openCamera opens it again. */
    public void onStop() {
        stopPreview();
        helper.close();
    }

    /** Closes the camera and lets go of the preview view. */
    public void release() {
        onStop();
        setPreview(null);
        clearFrameCache();
        scene = null;
        sceneLoaded = false;
    }

    /**
     * Moves to the camera with the id: the same camera only restarts its preview; another one is
     * opened, and set up by whoever receives the {@link CameraEvent}. The callback, when given,
     * runs once the switch has been made.
     */
    public void changeCameraRatio(int cameraId, Runnable onChanged) {
        runOnMain(() -> {
            if (helper.isCameraOpened() && helper.getCameraId() == cameraId) {
                stopPreview();
                startPreview();
            } else {
                openCamera(cameraId);
            }
            if (onChanged != null) {
                onChanged.run();
            }
        });
    }

    /**
     * A collage cell from the preview: the sensor frame turned by the rotation and mirrored when
     * flip is set, filtered with the preview's shader, handed to onImageCaptureColl with the
     * unfiltered frame when keepOriginal is set (else null).
     */
    public void captureMuteModeColl(CameraPreviewListener listener, int rotation, boolean flip, boolean keepOriginal) {
        runOnMain(() -> {
            int[] size = captureSize();
            Bitmap frame = transform(sensorFrame(size[1], size[0]), rotation, flip);
            Bitmap[] result = filtered(frame, keepOriginal);
            if (listener != null) {
                listener.onImageCaptureColl(result[0], result[1]);
            }
        });
    }

    /**
     * A picture from the preview: the frame as the preview shows it (mirrored for the front
     * camera), mirrored back unless flip is set, turned by the device orientation, filtered with
     * the preview's shader and handed to onImageCaptured with the unfiltered frame when
     * keepOriginal is set (else null).
     */
    public void captureMuteMode(CameraPreviewListener listener, boolean keepOriginal, int orientation,
                                boolean front, boolean flip) {
        runOnMain(() -> {
            int[] size = captureSize();
            Bitmap frame = previewFrameCopy(size[0], size[1], front);
            if (front && !flip) {
                frame = transform(frame, 0, true);
            }
            frame = transform(frame, orientation, false);
            Bitmap[] result = filtered(frame, keepOriginal);
            if (listener != null) {
                listener.onImageCaptured(result[0], result[1]);
            }
        });
    }

    /**
     * Takes a picture with the camera. The JPEG handed to the callback is the sensor frame at
     * the camera's picture size (the camera gives no data of its own here). Without an open
     * camera the picture is taken from the preview instead and goes to the listener.
     */
    public void capture(CameraPreviewListener listener, Camera.PictureCallback callback) {
        runOnMain(() -> {
            Camera camera = helper.getCamera();
            if (camera == null) {
                captureMuteMode(listener, false, 0, helper.isFrontCamera(), false);
                return;
            }
            if (preview != null) {
                preview.setTakingPicture(true);
            }
            try {
                camera.takePicture(null, null, (data, cam) -> mainHandler.post(() -> {
                    byte[] jpeg = data != null && data.length > 0 ? data : pictureJpeg();
                    if (preview != null) {
                        preview.setTakingPicture(false);
                    }
                    if (callback != null) {
                        callback.onPictureTaken(jpeg, cam != null ? cam : helper.getCamera());
                    }
                }));
            } catch (RuntimeException e) {
                Log.e(TAG, "takePicture failed: " + e);
                if (preview != null) {
                    preview.setTakingPicture(false);
                }
                captureMuteMode(listener, false, 0, helper.isFrontCamera(), false);
            }
        });
    }

    /** The preview's snapshot: a picture as the preview shows it, to the activity if it listens. */
    void takeSnapshot() {
        if (activity instanceof CameraPreviewListener) {
            boolean front = helper.isFrontCamera();
            captureMuteMode((CameraPreviewListener) activity, false, 0, front, front);
        }
    }

    /**
     * The frame the preview shows, w x h (portrait when w &lt; h): the scene, mirrored for the
     * front camera. Kept and reused until the size or camera changes; do not recycle it.
     */
    Bitmap previewFrame(int width, int height) {
        boolean front = helper.isFrontCamera();
        String key = width + "x" + height + (front ? "f" : "b");
        if (cachedFrame == null || cachedFrame.isRecycled() || !key.equals(cachedFrameKey)) {
            cachedFrame = previewFrameCopy(width, height, front);
            cachedFrameKey = key;
        }
        return cachedFrame;
    }

    /**
     * The preview frame in NV21 at the camera's preview size, as a preview callback gets it;
     * null without an open camera.
     */
    byte[] previewNv21() {
        Camera.Size size = helper.getPreviewSize();
        if (size == null || size.width <= 0 || size.height <= 0) {
            return null;
        }
        String key = size.width + "x" + size.height + ":" + helper.getCameraId();
        if (cachedNv21 == null || !key.equals(cachedNv21Key)) {
            Bitmap frame = sensorFrame(size.width, size.height);
            cachedNv21 = toNv21(frame);
            cachedNv21Key = key;
            frame.recycle();
        }
        return cachedNv21;
    }

    ShaderGroup currentShader() {
        return preview != null ? preview.getShader() : null;
    }

    private Bitmap previewFrameCopy(int width, int height, boolean front) {
        Bitmap frame = sceneFrame(width, height);
        return front ? transform(frame, 0, true) : frame;
    }

    /** The sensor's image, w x h in the sensor's own (usually landscape) orientation. */
    private Bitmap sensorFrame(int width, int height) {
        int sensor = helper.getSensorOrientation();
        boolean turned = sensor % 180 != 0;
        Bitmap upright = sceneFrame(turned ? height : width, turned ? width : height);
        return transform(upright, (360 - sensor) % 360, false);
    }

    private byte[] pictureJpeg() {
        Camera.Size size = helper.getPictureSize();
        int width = size != null && size.width > 0 ? size.width : 1280;
        int height = size != null && size.height > 0 ? size.height : 960;
        Bitmap frame = sensorFrame(width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        frame.recycle();
        return out.toByteArray();
    }

    /** Output size of preview pictures: the preview's final size, its view size, or the preview size. */
    private int[] captureSize() {
        if (preview != null && preview.getFinalWidth() > 0 && preview.getFinalHeight() > 0) {
            return new int[]{preview.getFinalWidth(), preview.getFinalHeight()};
        }
        if (preview != null && preview.getWidth() > 0 && preview.getHeight() > 0) {
            return new int[]{preview.getWidth(), preview.getHeight()};
        }
        Camera.Size size = helper.getPreviewSize();
        if (size != null && size.width > 0 && size.height > 0) {
            return new int[]{Math.min(size.width, size.height), Math.max(size.width, size.height)};
        }
        return new int[]{720, 960};
    }

    /** [unfiltered copy or null, filtered] for a frame; the frame itself is handed on or recycled. */
    private Bitmap[] filtered(Bitmap frame, boolean keepOriginal) {
        ShaderGroup shader = currentShader();
        Bitmap result = frame;
        if (shader != null) {
            ShaderGroup work = shader.copy();
            result = work.apply(frame);
            work.destroy();
        }
        Bitmap original = null;
        if (keepOriginal) {
            original = result == frame ? frame.copy(Bitmap.Config.ARGB_8888, true) : frame;
        } else if (result != frame) {
            frame.recycle();
        }
        if (!result.isMutable()) {
            Bitmap mutable = result.copy(Bitmap.Config.ARGB_8888, true);
            if (result != original) {
                result.recycle();
            }
            result = mutable;
        }
        return new Bitmap[]{original, result};
    }

    /** Turns the bitmap clockwise by the degrees, then mirrors it left to right when asked. */
    private static Bitmap transform(Bitmap source, int degrees, boolean mirror) {
        int turn = ((degrees % 360) + 360) % 360;
        if (turn == 0 && !mirror) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(turn);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    /** The scene, w x h: the supplied picture scaled to cover and centred, else the gradient. */
    private Bitmap sceneFrame(int width, int height) {
        Bitmap picture = suppliedPicture();
        if (picture == null) {
            return gradient(width, height);
        }
        float scale = Math.max(width / (float) picture.getWidth(), height / (float) picture.getHeight());
        int cropWidth = Math.max(1, Math.min(picture.getWidth(), Math.round(width / scale)));
        int cropHeight = Math.max(1, Math.min(picture.getHeight(), Math.round(height / scale)));
        Bitmap crop = Bitmap.createBitmap(picture, (picture.getWidth() - cropWidth) / 2,
                (picture.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        Bitmap scaled = Bitmap.createScaledBitmap(crop, width, height, true);
        if (crop != picture && crop != scaled) {
            crop.recycle();
        }
        return scaled.isMutable() ? scaled : scaled.copy(Bitmap.Config.ARGB_8888, true);
    }

    private Bitmap suppliedPicture() {
        if (!sceneLoaded) {
            sceneLoaded = true;
            String path = System.getProperty(PICTURE_PROPERTY);
            if (path != null && new File(path).isFile()) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > SCENE_MAX_SIDE) {
                    options.inSampleSize *= 2;
                }
                scene = BitmapFactory.decodeFile(path, options);
                if (scene == null) {
                    Log.w(TAG, "cannot decode " + path + "; using a generated scene");
                }
            }
        }
        return scene != null && !scene.isRecycled() ? scene : null;
    }

    /**
     * A plain scene: sky blue at the top fading to warm orange at the bottom, darker towards
     * the right, so its orientation and any mirroring can be seen.
     */
    private static Bitmap gradient(int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            float v = height > 1 ? y / (float) (height - 1) : 0f;
            for (int x = 0; x < width; x++) {
                float h = width > 1 ? x / (float) (width - 1) : 0f;
                float shade = 1f - 0.35f * h;
                int r = (int) ((90 + 160 * v) * shade);
                int g = (int) ((160 - 30 * v) * shade);
                int b = (int) ((230 - 170 * v) * shade);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** NV21: the full-size Y plane, then V,U pairs for each 2x2 block. */
    private static byte[] toNv21(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int uvIndex = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                int lum = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                nv21[y * width + x] = (byte) Math.max(0, Math.min(255, lum));
                if (y % 2 == 0 && x % 2 == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    nv21[uvIndex++] = (byte) Math.max(0, Math.min(255, v));
                    nv21[uvIndex++] = (byte) Math.max(0, Math.min(255, u));
                }
            }
        }
        return nv21;
    }

    private void clearFrameCache() {
        cachedFrame = null;
        cachedFrameKey = null;
        cachedNv21 = null;
        cachedNv21Key = null;
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
