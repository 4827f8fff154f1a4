/*
 * Runs camera actions, setting toggles, capture post-processing, saving and asset loading as
 * RxJava Singles and Completables, most of them working on a computation or io scheduler and
 * delivering on the main thread. The only instance state is the CameraManager given to the
 * constructor. Many steps read or write static fields on CameraConfig and EngineConfig, such as
 * displayRotation, saveOriginal, flipFront and collageShotIndex, so those act as shared state
 * between calls. The bitmap helpers chain by type: decodeBytes yields a CapturedImage,
 * applyPictureRatio and createCapturedImage reshape it, the collage helpers place it into frames,
 * and saveCapturedImage writes the final bitmap. Many of these steps recycle the bitmaps they
 * receive, so callers must go on with the returned ones only.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.joeware.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineConstants;
import com.elvaren.android.engine.config.EngineConfig;
import com.elvaren.android.engine.filter.GLFilter;
import com.elvaren.android.engine.view.CameraManager;
import com.elvaren.base.ui.TextDrawableFactory.TextDrawable;
import com.elvaren.base.util.DeviceUtils;
import com.elvaren.base.util.BaseMessageHandler;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.directory.SAFFileWriter;
import com.lorrivex.camera.for_.xiaomi.mi11.util.AppUtil;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every camera-facing method goes through cameraManager.getCameraHelper(). emitFlashMode,
 * applyFlashMode and emitCameraReady check for null first, but the capture, collage, rotation and
 * save paths dereference it directly, so those need a non-null manager with a helper.
 */
public class CameraWorker {
    /**
     * Set once by the constructor and never reassigned here, so all calls on one worker act on the
     * same camera.
     */
    private CameraManager cameraManager;

    /**
     * The manager is stored as given; a null here is only tolerated by the methods that test for
     * it.
     */
    public CameraWorker(CameraManager cameraManager) { this.cameraManager = cameraManager; }

    // 콜라쥬 준비
    public Single<CameraStates.ConfigPair> prepareCollage(PictureRatio pictureRatio, RegionInfo collage) {
        // Nothing is computed; the pair is built on the computation scheduler only so it reaches
        // subscribers on the main thread like the other toggles.
        return Single.<CameraStates.ConfigPair>create
                (emitter -> emitCollage(pictureRatio, collage, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Both values pass through unchecked, so a null ratio or region arrives unchanged in the
     * emitted pair.
     */
    private static void emitCollage(PictureRatio pictureRatio, RegionInfo collage, SingleEmitter emitter) throws Exception {
        emitter.onSuccess(new CameraStates.ConfigPair(pictureRatio, collage));
    }

    // 비디오 지원 여부
    public Single<CaptureMode> checkVideoSupport(CaptureMode mode) {
        // Only VIDEO is checked; every other mode is emitted back as it came in.
        return Single.<CaptureMode>create
                (emitter -> emitVideoSupport(mode, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Signals an error with the message "arm" when the primary ABI does not contain that text, and
     * otherwise returns the mode unchanged.
     */
    private static void emitVideoSupport(CaptureMode mode, SingleEmitter emitter) throws Exception {

        if(mode == CaptureMode.VIDEO) {

            // 비디오가 arm에서만 지원되는 기능이므로 체크
            String abi = "";
            try {
                // SUPPORTED_ABIS exists only from API 21, so older releases fall back to the
                // single CPU_ABI field.
                if (Build.VERSION.SDK_INT < 21) {
                    abi = Build.CPU_ABI;
                } else {
                    // The first entry of SUPPORTED_ABIS is the device's preferred ABI. For
                    // example, "arm64-v8a" and "armeabi-v7a" both pass the check below, while
                    // "x86_64" fails it.
                    abi = Build.SUPPORTED_ABIS[0];
                }
            } catch (Exception e) {
                // If reading the ABI throws, abi keeps its initial value, the contains test below
                // is false, and VIDEO is refused.
                e.printStackTrace();
            }
            // This is a plain substring match, so any ABI name containing "arm" counts as
            // supported.
            if(!abi.contains("arm")) {
                emitter.onError(new Throwable("arm"));
            } else {
                emitter.onSuccess(mode);
            }
        } else {
            emitter.onSuccess(mode);
        }

    }

    // 프리뷰 사진 설정/해제
    public Single<Boolean> setPreviewPicture(boolean isPreviewPicture2, SharedPreferences pref) {
        return Single.<Boolean>create
                (emitter -> savePreviewPicture(isPreviewPicture2, pref, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * The emitted and stored value is the negation of the argument, so callers pass the current
     * state and get the new one back.
     */
    private static void savePreviewPicture(boolean isPreviewPicture2, SharedPreferences pref, SingleEmitter emitter) throws Exception {
        boolean newisPreviewPicture2 = !isPreviewPicture2;
        if (pref != null) {
            // A null pref only skips persisting; the new value is still emitted.
            pref.edit().putBoolean("isPreviewPicture2", newisPreviewPicture2).apply();
        }
        emitter.onSuccess(newisPreviewPicture2);
    }
    
    // 플래시 변경
    public Single<FlashMode> cycleFlashMode(FlashMode currentMode, SharedPreferences pref) {
        return Single.<FlashMode>create
                (emitter -> emitFlashMode(currentMode, pref, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Acts only when cameraManager is set; otherwise no signal reaches the emitter from here.
     */
    private void emitFlashMode(FlashMode currentMode, SharedPreferences pref, SingleEmitter emitter) throws Exception {
        // The helper is not null-checked here, so a manager without a helper throws, and RxJava
        // turns that into the Single's error.
        if (cameraManager != null) {
            FlashMode flashMode = currentMode;
            // The camera whose id equals CAMERA_FACING_FRONT is treated as the front camera.
            boolean isFront = cameraManager.getCameraHelper().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT;

            // The front camera toggles OFF and TORCH, skipping AUTO. Any mode not named in either
            // branch is emitted unchanged.
            if (isFront) {
                if (currentMode == FlashMode.OFF) flashMode = FlashMode.TORCH;
                else if (currentMode == FlashMode.TORCH) flashMode = FlashMode.OFF;
            } else {
                // The back camera cycles OFF to AUTO to TORCH and back to OFF.
                if (currentMode == FlashMode.OFF) flashMode = FlashMode.AUTO;
                else if (currentMode == FlashMode.AUTO) flashMode = FlashMode.TORCH;
                else if (currentMode == FlashMode.TORCH) flashMode = FlashMode.OFF;
            }

            // "flash_save" defaults to true, so the mode is kept unless it was turned off. The key
            // carries the camera id, for example "flash_1", and the value is the enum ordinal, so
            // reordering FlashMode changes what stored values mean.
            if (pref != null && pref.getBoolean("flash_save", true)) {
                pref.edit().putInt("flash_" + cameraManager.getCameraHelper().getCameraId(), flashMode.ordinal()).apply();
            }

            // The boolean result is not checked, so the new mode is saved and emitted even when
            // the camera does not list it.
            applyFlashMode(flashMode);

            emitter.onSuccess(flashMode);
        }
    }
    /**
     * Returns false without touching the camera when the helper or its supported list is missing,
     * or when newMode.toParam() is not in that list. Only a listed mode is passed to setFlashMode.
     */
    public boolean applyFlashMode(FlashMode newMode) {
        if (cameraManager == null || cameraManager.getCameraHelper() == null ||
                cameraManager.getCameraHelper().getSupportedFlashModes() == null ||
                !cameraManager.getCameraHelper().getSupportedFlashModes().contains(newMode.toParam())) {
            return false;
        } else {
            cameraManager.getCameraHelper().setFlashMode(newMode.toParam());
            return true;
        }
    }

    // 타이머 변경
    public Single<Integer> setTimer(int newTimer, boolean multicapture, SharedPreferences pref) {
        return Single.<Integer>create
                ((emitter) -> emitTimer(newTimer, multicapture, pref, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * The argument is the current timer, and the next value in the cycle is stored under "timer"
     * and emitted.
     */
    private static void emitTimer(int newTimer, boolean multicapture, SharedPreferences pref, SingleEmitter emitter) throws Exception {
        // The cycle is 0, 3, 5, 10, 15, then back to 0. Any other value falls through every case
        // and is kept as it is.
        switch(newTimer) {
            case 0: newTimer = 3; break;
            case 3: newTimer = 5; break;
            case 5: newTimer = 10; break;
            case 10:
                // With multicapture, 15 is skipped, so 10 wraps straight to 0.
                if (multicapture) newTimer = 0;
                else newTimer = 15;
                break;
            case 15: newTimer = 0; break;
        }
        if (pref != null) pref.edit().putInt("timer", newTimer).apply();
        emitter.onSuccess(newTimer);
    }

    // 명도 visible 여부 설정
    public Single<Boolean> setBrightnessVisible(boolean brightnessVisible, SharedPreferences pref) {
        return Single.<Boolean>create
                ((emitter) -> emitBrightnessVisible(brightnessVisible, pref, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Like the preview toggle, this stores and emits the negation of the value passed in, under
     * "isBrightnessVisible".
     */
    private static void emitBrightnessVisible(boolean brightnessVisible, SharedPreferences pref, SingleEmitter emitter) throws Exception {
        boolean newBrightnessVisible = !brightnessVisible;
        if (pref != null) pref.edit().putBoolean("isBrightnessVisible", newBrightnessVisible).apply();
        emitter.onSuccess(newBrightnessVisible);
    }

    // 그리드 종류 변경
    public Single<Integer> setGridType(int newGridType, SharedPreferences pref) {
        return Single.<Integer>create
                ((emitter) -> emitGridType(newGridType, pref, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * The argument is the current grid type; the next one is stored under "mGridType".
     */
    private static void emitGridType(int newGridType, SharedPreferences pref, SingleEmitter emitter) throws Exception {
        // The cycle is -1, 0, 1, then -1 again; any other value is stored unchanged.
        switch (newGridType) {
            case -1: newGridType = 0; break;
            case 0: newGridType = 1; break;
            case 1: newGridType = -1; break;
        }

        if (pref != null) pref.edit().putInt("mGridType", newGridType).apply();
        emitter.onSuccess(newGridType);
    }

    // 카메라가 준비되었는지 확인 (스레드)
    public Single<Boolean> checkCameraReady(final Context context, final CaptureMode mode, final int waitTime) {
        // context is not used by the emitting method; only mode and waitTime affect the result.
        return Single.<Boolean>create((emitter) -> emitCameraReady(mode, waitTime, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Errors name the first missing link in the chain: manager, then helper, then camera.
     */
    private void emitCameraReady(CaptureMode mode, int waitTime, SingleEmitter emitter) throws Exception {
        if (cameraManager == null || cameraManager.getCameraHelper() == null || cameraManager.getCameraHelper().getCamera() == null) {
            if (cameraManager != null) {
                if (cameraManager.getCameraHelper() != null)
                    emitter.onError(new Exception("camera is null"));
                else emitter.onError(new Exception("camera helper is null"));
            } else {
                emitter.onError(new Exception("cameraManager is null"));
            }
        } else {
            // ensureReady currently does nothing, so video mode takes the same path as photo mode.
            if (mode.isVideo()) ensureReady();

            // Only a waitTime of 0 reaches onSuccess; for any other value the Single gets no
            // signal from this method.
            if (waitTime == 0) {
                boolean isArcSoft = false;
                // The emitted flag is true when split mode is on, when the preview is wider than
                // it is tall (previewX greater than previewY), or when the quality level is
                // NORMAL.
                if (CameraConfig.splitEnabled || CameraConfig.previewX > CameraConfig.previewY) {
                    isArcSoft = true;
                } else {
                    if (CameraConfig.qualityLevel == CameraConfig.QualityLevel.NORMAL) isArcSoft = true;
                }

                try {
                    // Front cameras on devices matched by AppUtil.isSolPrimeDevice also set the
                    // flag. An exception from that check is ignored and leaves the flag as it was.
                    if (cameraManager.getCameraHelper().isFrontCamera() && AppUtil.isSolPrimeDevice()) {
                        isArcSoft = true;
                    }
                } catch (Exception e) {
                }

                // Freezes the current device orientation into displayRotation. mergeCollage,
                // applyPictureRatio and rotateBitmap's callers read that field later, so this has
                // to run before those steps.
                CameraConfig.displayRotation= CameraConfig.deviceOrientation;

                emitter.onSuccess(isArcSoft);
            }
        }
    }

    // 현재 별도의 준비 작업 없음
    private void ensureReady() {
    }

    // 무음 촬영
    public Single<CapturedImage> captureMute(CameraManager.CameraPreviewListener photoListener, final int sensorOrientation) {
        // No schedulers are attached, so the work runs on whichever thread subscribes.
        return Single.<CapturedImage>create((emitter) -> emitCaptureMute(photoListener, sensorOrientation, emitter));
    }
    /**
     * The emitter receives no signal here; the method only starts a silent capture through
     * cameraManager with the given listener.
     */
    private void emitCaptureMute(CameraManager.CameraPreviewListener photoListener, final int sensorOrientation, SingleEmitter emitter) throws Exception {
        boolean flip=false;
        // The mirror flag is taken from flipFront only for the front camera. If the check throws,
        // flip stays false.
        try {
            if (cameraManager.getCameraHelper().isFrontCamera()) {
                flip=CameraConfig.flipFront;
            }
        } catch (Exception e) {

        }

        // isFrontCamera is called again outside the try block, so an exception here escapes and
        // becomes the Single's error.
        cameraManager.captureMuteMode(photoListener, CameraConfig.saveOriginal, sensorOrientation,cameraManager.getCameraHelper().isFrontCamera(),flip);
    }

    public Observable<Object> capturePicture(CameraManager.CameraPreviewListener photoListener, Camera.PictureCallback callback) {
        // The Observable only triggers cameraManager.capture; nothing is emitted on it from this
        // code, and results go to the given listener and callback.
        return Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            emitCapture(photoListener, callback, emitter);
        });
    }
    private void emitCapture(CameraManager.CameraPreviewListener photoListener, Camera.PictureCallback callback, ObservableEmitter emitter) throws Exception {
        cameraManager.capture(photoListener, callback);
    }

    // 이미지의 바이트를 Bitmap으로 변환하고 리사이즈
    public Single<CapturedImage> decodeBytes(byte[] bytes, final PictureRatio pictureRatio, Bitmap edited) {
        // No schedulers are attached, so decoding and resizing run on the subscribing thread.
        return Single.<CapturedImage>create((emitter) -> emitDecodedBitmap(bytes, edited, pictureRatio, emitter));
    }
    /**
     * Null or empty bytes yield a null result. Otherwise the result has been through
     * limitBitmapSize and, for PIC_1X1, a centre crop, with isMute starting false.
     */
    private void emitDecodedBitmap(byte[] bytes, Bitmap edited, final PictureRatio pictureRatio, SingleEmitter emitter) throws Exception {
        // Logs whether decoding is running on the main thread, which helps trace where the
        // subscriber placed this work.
        Logger.info("kiwi7 유음 create " +
                (Looper.getMainLooper().getThread() == Thread.currentThread()));

        CapturedImage capturedImage = null;
        if (bytes == null || bytes.length == 0) {
            emitter.onSuccess(null);
            return;
        }

        Logger.info("kiwi7 유음 change bytes -> bitmap " +
                (Looper.getMainLooper().getThread() == Thread.currentThread()));

        try {
            Bitmap bmpscreen = null;
            //Bitmap 원본 생성
            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(bytes);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inMutable makes the decoded bitmap mutable, which is required if it later backs a
            // Canvas for drawing.
            options.inMutable=true;
            // decodeStream returns null when the bytes cannot be decoded as an image.
            Bitmap bitmap = BitmapFactory.decodeStream(arrayInputStream, null, options);

            //원본 저장 여부
            if (CameraConfig.saveOriginal) {
                // With saveOriginal set, an ARGB_8888 copy is kept as the screen image; otherwise it
                // stays null.
                bmpscreen=bitmap.copy(Bitmap.Config.ARGB_8888,true);
            }
            // 4 is the number of bytes per ARGB_8888 pixel, so a 4000×3000 decode is counted as
            // 48,000,000 bytes.
            AppUtil.checkBitmapFitsInMemory(bitmap.getWidth(), bitmap.getHeight(), 4);
            // isBitmapValid frees the copy when the decode failed, and the NullPointerException
            // thrown next is caught below and sent to onError.
            if (!isBitmapValid(bmpscreen, bitmap)) {
                new Throwable("checkPreConditionBitmap false");
                throw new NullPointerException();
            }
            // The result is given the edited bitmap as its third bitmap, and later steps read it
            // back as overlayBitmap.
            capturedImage = new CapturedImage(bmpscreen, bitmap, edited);
            capturedImage.isMute = false;
            // cropForCollage may recycle both decoded bitmaps, so only the returned object is
            // valid after this.
            capturedImage = cropForCollage(pictureRatio, capturedImage, edited);
        } catch (Exception e) {
            emitter.onError(e);
        }

        emitter.onSuccess(capturedImage);
    }

    /**
     * Returns false only when the decoded bitmap is null. In that case it also recycles the screen
     * copy, so the copy does not outlive the failed decode.
     */
    public boolean isBitmapValid(Bitmap bmpscreen, Bitmap bitmap) {
        if (bitmap == null) {
            if (bmpscreen != null && !bmpscreen.isRecycled()) {
                bmpscreen.recycle();
            }
            return false;
        } else return true;

    }

    /**
     * Both bitmaps are first run through limitBitmapSize, which may recycle and replace them. If
     * the filtered bitmap is then null or recycled, the object passed in is returned as is.
     * Otherwise a new CapturedImage holding the new bitmaps is returned.
     */
    public CapturedImage cropForCollage(PictureRatio pictureRatio, CapturedImage capturedImage, Bitmap edited) {
        // The screen bitmap is a copy of the same decode, so it has the same size as the filtered
        // one, and the offsets computed from the filtered bitmap below fit it as well.
        Bitmap bmpscreen = limitBitmapSize(capturedImage.originalBitmap);
        Bitmap bitmap = limitBitmapSize(capturedImage.filteredBitmap);
        if (bitmap == null || bitmap.isRecycled()) {
            return capturedImage;
        }
        if (pictureRatio == PictureRatio.PIC_1X1) {
            // For a landscape frame the centre square takes the full height. For example,
            // 4000×3000 gives cutX (4000 − 3000) / 2 = 500, so columns 500 to 3500 are copied into
            // a 3000×3000 bitmap.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                final int cutX = (int) ((bitmap.getWidth() - bitmap.getHeight()) / (float) 2);
                // The screen copy is cut the same way only when it exists and is still usable;
                // with saveOriginal off it is null and stays null.
                if (bmpscreen != null && !bmpscreen.isRecycled()) {
                    Bitmap cutBmpScreen = Bitmap.createBitmap(bmpscreen.getHeight(), bmpscreen.getHeight(), Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(cutBmpScreen);
                    canvas.drawBitmap(bmpscreen, new Rect(cutX, 0, bmpscreen.getWidth() - cutX, bmpscreen.getHeight()), new Rect(0, 0, cutBmpScreen.getWidth(), cutBmpScreen.getHeight()), null);
                    // The source is recycled as soon as the square has been drawn, so only one
                    // full-size copy of each bitmap is held at a time.
                    bmpscreen.recycle();

                    bmpscreen = cutBmpScreen;
                }

                Bitmap cutbmp = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cutbmp);
                canvas.drawBitmap(bitmap, new Rect(cutX, 0, bitmap.getWidth() - cutX, bitmap.getHeight()), new Rect(0, 0, cutbmp.getWidth(), cutbmp.getHeight()), null);
                bitmap.recycle();

                bitmap = cutbmp;
            } else {
                // Portrait and square frames come here. For example, 3000×4000 gives cutY 500, so
                // rows 500 to 3500 form a 3000×3000 square. A square input gives cutY 0 and is
                // copied whole.
                final int cutY = (int) ((bitmap.getHeight() - bitmap.getWidth()) / (float) 2);

                if (bmpscreen != null && !bmpscreen.isRecycled()) {
                    Bitmap cutBmpScreen = Bitmap.createBitmap(bmpscreen.getWidth(), bmpscreen.getWidth(), Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(cutBmpScreen);
                    canvas.drawBitmap(bmpscreen, new Rect(0, cutY, bmpscreen.getWidth(), bmpscreen.getHeight() - cutY), new Rect(0, 0, cutBmpScreen.getWidth(), cutBmpScreen.getHeight()), null);
                    bmpscreen.recycle();

                    bmpscreen = cutBmpScreen;
                }

                Bitmap cutbmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cutbmp);
                canvas.drawBitmap(bitmap, new Rect(0, cutY, bitmap.getWidth(), bitmap.getHeight() - cutY), new Rect(0, 0, cutbmp.getWidth(), cutbmp.getHeight()), null);
                bitmap.recycle();

                bitmap = cutbmp;
            }
        }

        // The new object holds the possibly replaced bitmaps. Bitmaps referenced by the old
        // capturedImage may already be recycled at this point.
        CapturedImage capturedImage1 = new CapturedImage(bmpscreen, bitmap, edited);
        // isMute is carried over so later steps know whether the image is already oriented.
        capturedImage1.isMute = capturedImage.isMute;
        return capturedImage1;
    }

    // 콜라주 좌표 구하기
    public CropInfo computeCollageRect(RegionInfo collage, SizeCalculator sizeCalculator, Point pictureSize, int pictureWidth, int pictureHeight) {
        // Returns null when collage is null, its rect list is null, collageShotIndex is past the
        // list's end, or any step throws, which is logged. Rects are fractions of the whole
        // picture, taken from collages.json.
        if (collage != null) {
            try {
                ArrayList<RectF> rList = collage.rects;
                if (rList != null && CameraConfig.collageShotIndex < rList.size()) {
                    int demandWidth = sizeCalculator.getWidth();
                    int demanedHeight = sizeCalculator.getHeight();

                    // preRatio is the preview's width over its height, which is what the cell's
                    // ratio is compared with.
                    float preRatio = demandWidth / (float) demanedHeight;
                    RectF r = rList.get(CameraConfig.collageShotIndex);

                    // The two factors of 100 cancel, so ratio is the cell's width times the
                    // region's scale, divided by the cell's height. For the cell 0,0,0.5,1 with
                    // scale 1, ratio is 0.5.
                    float ratio = (r.width() * (collage.scale * 100)) / (r.height() * 100);

                    int cutX, cutY, targetWidth, targetHeight;
                    cutX = cutY = 0;

                    // The 0.001 margin keeps rounding noise from causing a crop of a pixel or two.
                    // A cell wider than the preview loses height: a 1080×1440 preview (preRatio
                    // 0.75) and ratio 1.0 give cutY 1440 − 1080 = 360, so the target is 1080×1080.
                    if (ratio > preRatio + 0.001f) { // 세로로 자른다.
                        cutY = (int) (demanedHeight - demandWidth / ratio);

                        targetWidth = demandWidth;
                        targetHeight = demanedHeight - cutY;
                    } else if (ratio < preRatio - 0.001f) { // 가로로 자른다.
                        cutX = (int) (demandWidth - demanedHeight * ratio);

                        targetWidth = demandWidth - cutX;
                        targetHeight = demanedHeight;
                    } else {
                        targetWidth = demandWidth;
                        targetHeight = demanedHeight;
                    }

                    // Without a given size, the whole picture is sized so that this cell's
                    // fraction matches the target. In the example above, 720 / 0.5 and 1440 / 1
                    // give 1440×1440, which then goes through ImageUtils.clampPictureSize.
                    if (pictureSize == null) {
                        int pictureBitmapWidth = (int) (targetWidth / r.width());
                        int pictureBitmapHeight = (int) (targetHeight / r.height());

                        pictureSize = new Point(pictureBitmapWidth, pictureBitmapHeight);

                        ImageUtils.clampPictureSize(pictureSize);
                    }
                    // Half the cut is taken from each side, so the source window stays centred; a
                    // cutX of 360 starts it 180 pixels in.
                    int targetx = (int) cutX / 2;
                    int targety = (int) cutY / 2;

                    Rect src = new Rect();
                    Rect dst = new Rect();

                    int pictureW = pictureSize.x;
                    int pictureH = pictureSize.y;

                    // The source window is the same for both cameras, but the front camera's
                    // destination is mirrored across the picture. The left-half cell 0 to 0.5
                    // lands on pictureW × 0.5 to pictureW.
                    if (cameraManager.getCameraHelper().isFrontCamera()) {
                        src.set(targetx, targety, pictureWidth - targetx, pictureHeight - targety);
                        dst.set((int) (pictureW * (1 - r.right)), (int) (pictureH * r.top),
                                (int) (pictureW * (1 - r.left)), (int) (pictureH * r.bottom));

                    } else {
                        src.set(targetx, targety, pictureWidth - targetx, pictureHeight - targety);
                        dst.set((int) (pictureW * r.left), (int) (pictureH * r.top),
                                (int) (pictureW * r.right), (int) (pictureH * r.bottom));
                    }
                    Logger.debug("jordan targetX : " + (int) (pictureW * r.left) + " / " + r.left + " / " + pictureW);

                    // The CropInfo carries the cell, both rects, the final picture size and the
                    // centring offsets, so callers do not need to redo this arithmetic.
                    return new CropInfo(r, src, dst, pictureSize, targetx, targety);
                }

            } catch (Exception e) {
                Logger.info("collague error : " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Bitmap filtering smooths the scaling between the crop and target rects, and dithering is
     * turned off. The filtered image always goes to edit; the original goes to screenCanvas only
     * when saveOriginal is set and the original bitmap is still usable, and otherwise screenCanvas
     * is left untouched.
     */
    public void drawCollageFrames(CapturedImage capturedImage, CropInfo cropInfo, Canvas edit, Canvas screenCanvas) {
        Paint mCanvasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCanvasPaint.setAntiAlias(true);
        mCanvasPaint.setFilterBitmap(true);
        mCanvasPaint.setDither(false);

        edit.drawBitmap(capturedImage.filteredBitmap, cropInfo.getCropRect(), cropInfo.getTargetRect(), mCanvasPaint);
        if(CameraConfig.saveOriginal && capturedImage.originalBitmap != null && !capturedImage.originalBitmap.isRecycled()) {
            screenCanvas.drawBitmap(capturedImage.originalBitmap, cropInfo.getCropRect(), cropInfo.getTargetRect(), mCanvasPaint);
        }
    }

    /**
     * The passed bitmap is recycled before returning on both paths, so callers must not use it
     * afterwards; it must also be non-null.
     */
    public void drawMirroredBitmap(Canvas edit, Bitmap bitmap, CropInfo cropInfo) {
        if (cameraManager.getCameraHelper().isFrontCamera()) {
            Matrix matrix =new Matrix();
            // A rotation of 0 makes this matrix the identity, so the createBitmap below produces
            // an unrotated copy.
            matrix.postRotate(0);
            Bitmap rotatedbmp=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
            Logger.info("jordan 0");
            Matrix look =new Matrix();
            Bitmap dst = Bitmap.createBitmap(rotatedbmp.getWidth(), rotatedbmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas leftcanvas =new Canvas(dst);
            Paint paint =new Paint(Paint.ANTI_ALIAS_FLAG);
            // A scale of −1 on x about the centre mirrors the copy left to right into dst.
            look.setScale(-1, 1, dst.getWidth() / 2, dst.getHeight() / 2);
            leftcanvas.drawBitmap(rotatedbmp, look, paint);
            edit.drawBitmap(dst, cropInfo.getCropRect(), cropInfo.getTargetRect(), null);
            // Both temporary bitmaps are freed right after being drawn into edit, because only the
            // canvas keeps the pixels.
            if (rotatedbmp != null && !rotatedbmp.isRecycled()) {
                rotatedbmp.recycle();
            }
            if (dst != null && !dst.isRecycled()) {
                dst.recycle();
            }

        } else {
            edit.drawBitmap(bitmap, cropInfo.getCropRect(), cropInfo.getTargetRect(), null);
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    // 콜라주 합치기 (전면카메라 좌우 반전)
    public CapturedImage mergeCollage(Bitmap origin, Bitmap captured, Bitmap collage) {
        // Any exception is logged and turns into a null result. Each input bitmap is copied into
        // an ImageNativeLibrary and recycled straight away, which lowers the number of full-size
        // copies held at once.
        try {
            ImageNativeLibrary library = new ImageNativeLibrary(captured);
            Logger.info("COLLAGUE drawBitmap 1111");
            if(captured!=null && !captured.isRecycled()) {
                captured.recycle();
            }
            ImageNativeLibrary collagueLibrary = null;
            if(collage !=null && !collage.isRecycled()) {
                collagueLibrary=new ImageNativeLibrary(collage);
                collage.recycle();
            }
            ImageNativeLibrary originimage = null;
            Logger.info("collagueorigin post " + (origin != null) + " " + (origin!=null && !origin.isRecycled()));
            // The original is moved into native memory only when saveOriginal is set. Otherwise
            // origin is not touched, and the bitmap passed in goes into the result as it is.
            if(CameraConfig.saveOriginal && origin!=null && !origin.isRecycled()) {
                originimage = new ImageNativeLibrary(origin);
                origin.recycle();
            }
            Logger.info("COLLAGUE drawBitmap 2222");
            // Called after the Java-side bitmaps have been released and before the native
            // rotations run.
            MemoryUtil.cleanUp();
            Logger.info("COLLAGUE drawBitmap 3333");


            // The front camera rotates by displayRotation itself: 90 uses rotate90 and 270 uses
            // rotate270. All three images get the same turn and, when flipFront is set, the same
            // horizontal flip, so the overlay stays aligned with the photo.
            if (cameraManager.getCameraHelper().isFrontCamera()) {
                if(CameraConfig.displayRotation != 0 ) {
                    if (CameraConfig.displayRotation == 90) {
                        library.rotate90();
                        if (originimage != null) {
                            originimage.rotate90();
                        }
                        if (collagueLibrary != null) {
                            collagueLibrary.rotate90();
                        }
                    } else if (CameraConfig.displayRotation == 180) {
                        library.rotate180();
                        if (originimage != null) {
                            originimage.rotate180();
                        }
                        if (collagueLibrary != null) {
                            collagueLibrary.rotate180();
                        }
                    } else if (CameraConfig.displayRotation == 270) {
                        library.rotate270();
                        if (originimage != null) {
                            originimage.rotate270();
                        }
                        if (collagueLibrary != null) {
                            collagueLibrary.rotate270();
                        }
                    }
                }
                if (CameraConfig.flipFront) {
                    library.flipHorizontal();
                    if (originimage!=null)
                        originimage.flipHorizontal();
                    if (collagueLibrary != null) {
                        collagueLibrary.flipHorizontal();
                    }

                }
            } else {
                // The back camera turns the other way for the quarter turns: 90 uses rotate270 and
                // 270 uses rotate90, while 180 is the same for both cameras. Any rotation value
                // other than 0, 90, 180 or 270 leaves the images unturned.
                if(CameraConfig.displayRotation != 0 ) {
                    if (CameraConfig.displayRotation == 90) {
                        library.rotate270();
                        if(originimage != null) {
                            originimage.rotate270();
                        }
                        if (collagueLibrary != null) {
                            collagueLibrary.rotate270();
                        }

                    } else if (CameraConfig.displayRotation == 180) {
                        library.rotate180();
                        if(originimage != null) {
                            originimage.rotate180();
                        }
                        if (collagueLibrary != null) {
                            collagueLibrary.rotate180();
                        }

                    } else if (CameraConfig.displayRotation == 270) {
                        library.rotate90();
                        if (originimage != null) {
                            originimage.rotate90();
                        }
                        if (collagueLibrary != null) {
                            collagueLibrary.rotate90();
                        }

                    }
                }
            }

            Logger.info("COLLAGUE drawBitmap 4444");

            // Each library is read back into a Bitmap exactly once, at this point.
            Bitmap result = library.getBitmapAndFree();
            if (originimage!=null) {
                origin = originimage.getBitmapAndFree();
            }
            if (collagueLibrary != null) {
                Bitmap collgaueresult = collagueLibrary.getBitmapAndFree();
                if (collgaueresult != null) {
                    Canvas canvas = new Canvas(result);
                    Paint paint =new Paint(Paint.ANTI_ALIAS_FLAG);
                    // A null source rect draws the whole collage bitmap, stretched to cover the
                    // result.
                    canvas.drawBitmap(collgaueresult, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
                    if (collgaueresult != null && !collgaueresult.isRecycled()) {
                        collgaueresult.recycle();
                    }
                }
            }

            CapturedImage capturedImage1 = new CapturedImage(origin, result, null);
            return capturedImage1;
        } catch (Exception e) {
            Logger.info("kiwi7 collague post error : " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Bitmaps with both sides within EngineConstants.RESIZE_SIZE are returned as they are. Larger
     * ones are scaled to 0.703125 of the limit, measured on width if the width is over the limit
     * and on height otherwise. With a limit of 4096 the target is 2880, so 5000×3750 becomes
     * 2880×2160. In that case the input is recycled; use only the returned bitmap, which may be
     * null.
     */
    private Bitmap limitBitmapSize(Bitmap src) {
        // A null input gives a null result.
        if (src == null) return null;
        Logger.info("GGGG checkNResizeBitmap resized bitmap before " + src.getWidth() + " " + src.getHeight()
                        + " MAX PIC SIZE "+EngineConstants.MAX_PIC_SIZE+" MAX_RESIZE_SIZE "+EngineConstants.RESIZE_SIZE
        );
        //Bitmap 지정 사이즈 이상 리사이즈
        int max_resize_size = EngineConstants.RESIZE_SIZE;
        int src_width = src.getWidth();
        int src_height = src.getHeight();
        if (src_width <= max_resize_size && src_height <= max_resize_size) {
            return src;
        }

        int hqsize = (int) (max_resize_size * 0.703125f);
        float r;
        // When only the height is over the limit, the scale is measured on the height. For
        // example, 3000×5000 with a limit of 4096 gives r = 2880 / 5000 = 0.576, so the result is
        // 1728×2880.
        if (src_width > max_resize_size) {
            r = (float)hqsize / src_width;
        } else {
            r = (float)hqsize / src_height;
        }

        float resized_width = src_width * r;
        float resized_height = src_height * r;

        Logger.info("GGGG checkNResizeBitmap resized bitmap before " + src_width + " " + src_height + " after : " + resized_width + " " + resized_height);
        ImageNativeLibrary library = new ImageNativeLibrary(src);
        // The Java bitmap is recycled once its pixels are in native memory, before scaling, so the
        // two full-size copies do not stay alive together.
        src.recycle();
        MemoryUtil.cleanUp();
        // Sizes are truncated to whole pixels, and bilinear interpolation is used for the
        // downscale.
        library.scale((int)resized_width, (int)resized_height, ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
        src = library.getBitmapAndFree();

        Logger.info("GGGG checkNResizeBitmap resized bitmap result " + (src != null));
        return src;
    }

    /**
     * When both source sides are smaller than the target, the source object itself is returned;
     * applyPictureRatio relies on that identity to avoid recycling its own result. Otherwise the
     * window is centred on any side that is larger than the target.
     */
    private Bitmap cropCenter(Bitmap src, int dstWidth, int dstHeight) {
        if (src == null)return null;
        int x, y;
        int srcw = src.getWidth();
        int srch = src.getHeight();
        if(srcw < dstWidth &&  srch < dstHeight) return src;
        x =(srcw>dstWidth)?(srcw-dstWidth)/2:0;
        y = (srch>dstHeight)?(srch-dstHeight)/2:0;

        if (dstWidth > srcw) {
            dstWidth = srcw;
        }

        // When the target is taller than the source, the height is clamped and the width is scaled
        // down by the same factor. For example, a 3000×4000 source with a target of 2800×4500
        // starts at x 100 and y 0, and the window becomes 2666×4000.
        if (dstHeight > srch) {
            dstWidth = (int) ((float) srcw / ((float) dstHeight / srch));
            dstHeight = srch;
        }

        Bitmap cut = Bitmap.createBitmap(src,
                x,
                y,
                dstWidth,
                dstHeight);
        return cut;
    }

    /**
     * Computes the same centred offsets as cropCenter but returns a Rect instead of a bitmap. Its
     * last two values go into Rect's right and bottom slots.
     */
    private Rect computeCropRect(Bitmap src, int dstWidth, int dstHeight) {
        if (src == null)return null;
        int x, y;
        int srcw = src.getWidth();
        int srch = src.getHeight();
        // When both sides are smaller than the target, the whole source bounds are returned.
        if(srcw < dstWidth &&  srch < dstHeight) return new Rect(0, 0, srcw, srch);
        x =(srcw>dstWidth)?(srcw-dstWidth)/2:0;
        y = (srch>dstHeight)?(srch-dstHeight)/2:0;

        if (dstWidth > srcw) {
            dstWidth = srcw;
        }

        if (dstHeight > srch) {
            dstWidth =  (int) ((float) srcw * ((float) dstHeight / srch));
            dstHeight = srch;
        }

        // Logs the offsets, the window size and the source size used for this rect.
        Logger.info("Marcus : " + x + " / " + y + " / " + dstWidth + " / " + dstHeight + " / " + srcw + " / " + srch);

        Rect cutRect = new Rect(x,
                y,
                dstWidth,
                dstHeight);
        return cutRect;
    }

    /**
     * Returns null for a null or recycled input. src is never recycled here, so the caller still
     * owns it as well as the returned bitmap.
     */
    private Bitmap rotateBitmap(Bitmap src, int orientation, boolean isFront) {
        if (src != null && !src.isRecycled()) {
            // A front camera with EngineConfig.flipFront off gets a rotated and then mirrored
            // copy; every other case gets a rotation only.
            if (isFront && !EngineConfig.flipFront) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap rotatedbmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                Matrix look = new Matrix();
                Bitmap dst = Bitmap.createBitmap(rotatedbmp.getWidth(), rotatedbmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas leftcanvas = new Canvas(dst);
                Paint paint =new Paint(Paint.ANTI_ALIAS_FLAG);
                look.setScale(-1, 1, dst.getWidth() / 2, dst.getHeight() / 2);
                leftcanvas.drawBitmap(rotatedbmp, look, paint);
                if (rotatedbmp != null && !rotatedbmp.isRecycled()) {
                    rotatedbmp.recycle();
                }
                return dst;
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap rotatedbmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                return rotatedbmp;
            }
        }
        return null;
    }

    /**
     * Only PIC_FULL crops anything; every other ratio leaves the bitmaps untouched. Returns false
     * only for a null capturedImage. Replaced bitmaps are recycled, so earlier references to
     * filteredBitmap or originalBitmap must not be used afterwards.
     */
    public boolean applyPictureRatio(PictureRatio pictureRatio, CapturedImage capturedImage) {
        // The centre crop is sized from the live preview, so CameraConfig.previewSize and
        // previewTop must match the picture being cropped.
        if(capturedImage == null) return false;
        if (pictureRatio == PictureRatio.PIC_FULL) {
            // 1.77777777777778 is 16/9, so this compares the visible preview height with a 16:9
            // height. For example, a 1080×2400 preview with top 0 gives 2400 / 1920 = 1.25.
            float bottomRatio = (float) (CameraConfig.previewSize.y + CameraConfig.previewTop) / (int) (CameraConfig.previewSize.x * 1.77777777777778);

            if(capturedImage.filteredBitmap != null && !capturedImage.filteredBitmap.isRecycled()) {
                int cutbmpX;
                int cutbmpY;
                // A silent capture is cut to the preview size itself, with the sides swapped to
                // match the bitmap's orientation.
                if (capturedImage.isMute) {
                    if (capturedImage.filteredBitmap.getHeight() > capturedImage.filteredBitmap.getWidth()) {
                        cutbmpX = CameraConfig.previewSize.x;
                        cutbmpY = CameraConfig.previewSize.y;
                    } else {
                        cutbmpX = CameraConfig.previewSize.y;
                        cutbmpY = CameraConfig.previewSize.x;
                    }
                } else {
                    // Other captures widen the target by bottomRatio and shorten it by the same
                    // factor. With ratio 1.25, a 3000×4000 bitmap targets 3750×3200, and
                    // cropCenter then keeps 3000×3200 starting at row 400.
                    cutbmpX = (int) (capturedImage.filteredBitmap.getWidth() * bottomRatio);
                    cutbmpY = (int) (capturedImage.filteredBitmap.getHeight() / bottomRatio);
                }

                Bitmap cutbmp2 = cropCenter(capturedImage.filteredBitmap, cutbmpX, cutbmpY);

                // Only silent captures get the overlay drawn here. It is then recycled and set to
                // null, so a later createCapturedImage on the same object finds no overlay and
                // does not draw it a second time.
                if ((capturedImage.isMute) && capturedImage.overlayBitmap != null && !capturedImage.overlayBitmap.isRecycled() && cutbmp2 != null && !cutbmp2.isRecycled()) {
                    Canvas canvas = new Canvas(cutbmp2);
                    Paint paint =new Paint(Paint.ANTI_ALIAS_FLAG);
                    capturedImage.overlayBitmap = rotateBitmap(capturedImage.overlayBitmap, CameraConfig.displayRotation, cameraManager.getCameraHelper().isFrontCamera());
                    canvas.drawBitmap(capturedImage.overlayBitmap, null, computeCropRect(cutbmp2, cutbmpX, cutbmpY), paint);
                    capturedImage.overlayBitmap.recycle();
                    capturedImage.overlayBitmap = null;
                }

                // cropCenter can hand back the same bitmap, and recycling it in that case would
                // destroy the result.
                if(cutbmp2 != capturedImage.filteredBitmap) {
                    capturedImage.filteredBitmap.recycle();
                    capturedImage.filteredBitmap = cutbmp2;
                }
            }


            // The original is cut by the same rules, using its own size.
            if(capturedImage.originalBitmap != null && !capturedImage.originalBitmap.isRecycled()) {
                int cutbmpX;
                int cutbmpY;
                if (capturedImage.isMute) {
                    if (capturedImage.originalBitmap.getHeight() > capturedImage.originalBitmap.getWidth()) {
                        cutbmpX = CameraConfig.previewSize.x;
                        cutbmpY = CameraConfig.previewSize.y;
                    } else {
                        cutbmpX = CameraConfig.previewSize.y;
                        cutbmpY = CameraConfig.previewSize.x;
                    }
                } else {
                    cutbmpX = (int) (capturedImage.originalBitmap.getWidth() * bottomRatio);
                    cutbmpY = (int) (capturedImage.originalBitmap.getHeight() / bottomRatio);
                }

                Bitmap cutbmp2 = cropCenter(capturedImage.originalBitmap, cutbmpX, cutbmpY);

                if(cutbmp2 != capturedImage.originalBitmap) {
                    capturedImage.originalBitmap.recycle();
                    capturedImage.originalBitmap = cutbmp2;
                }
            }
        }
        return true;
    }

    // 캡쳐된 이미지 오리엔테이션 확인해서 돌리기 및 Look 적용
    public Single<Bitmap> createCapturedImage(final boolean isOneShotMute, final CapturedImage capturedImage, final GLFilter filterSettings) {
        // The filtered bitmap in capturedImage is replaced by the result, and the overlay is
        // recycled, so the CapturedImage should not be reused for another render.
        return Single.<Bitmap>create((emitter) -> emitCapturedImage(capturedImage, isOneShotMute, filterSettings, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * The rotation starts from EngineConfig.displayRotation, while the overlay below is turned
     * using CameraConfig.displayRotation.
     */
    private void emitCapturedImage(CapturedImage capturedImage, boolean isOneShotMute, GLFilter filterSettings, SingleEmitter emitter) throws Exception {
        int degree = EngineConfig.displayRotation;
        boolean flipFront = CameraConfig.flipFront;

        Logger.warn("trace crash createCapturedImage0");
        boolean isFrontCamera = cameraManager.getCameraHelper().isFrontCamera();
        // Silent captures count as already rotated, and so do front-camera shots on devices
        // matched by AppUtil.isSolPrimeDevice. An exception from that check is ignored.
        boolean rotated = capturedImage.isMute;
        try {
            if(isFrontCamera) {
                if (AppUtil.isSolPrimeDevice()) {
                    rotated = true;
                }
            }
        } catch (Exception e) {
        }
        // Display rotation is turned into the sensor-relative angle. The back camera adds 90 (0
        // becomes 90, 270 becomes 0), and the front camera subtracts 90 (0 becomes 270, 90 becomes
        // 0). Values not listed are kept.
        if (!isOneShotMute && !rotated) {
            switch (degree) {
                case 0:
                    degree = (isFrontCamera) ? 270 : 90;
                    break;

                case 90:
                    degree = (isFrontCamera) ? 0 : 180;
                    break;

                case 180:
                    degree = (isFrontCamera) ? 90 : 270;
                    break;

                case 270:
                    degree = (isFrontCamera) ? 180 : 0;
                    break;
            }

            // 카메라 반전 모델 대응
            if(isFrontCamera && EngineConfig.flipFront) {
                flipFront=true;
            }
            // Models flagged as having a flipped sensor get a further half turn. For example, a
            // back camera at display rotation 270 goes to 0 and then to 180.
            if(isFrontCamera && AppUtil.isFrontCameraFlipModel()) {
                degree+=180;
                degree%=360;
            }
            if(!isFrontCamera && AppUtil.isBackCameraFlipModel())
            {
                degree+=180;
                degree%=360;
            }
        }

        Bitmap result = null;

        Logger.warn("trace crash createCapturedImage1 : " + rotated + " / " + (isOneShotMute));

        // The filter and rotation run only for a fresh full capture. Rotated or one-shot silent
        // captures are passed through as they are.
        if (!rotated && !isOneShotMute) {
            result = ImageUtils.applyFilter(capturedImage.filteredBitmap, degree, isFrontCamera, flipFront, filterSettings);
            capturedImage.filteredBitmap = result;
        } else {
            Logger.info("SaveTaskConshot isOneShotMute or collague ");
            result = capturedImage.filteredBitmap;
        }

        Logger.warn("trace crash createCapturedImage2 : " + (capturedImage.overlayBitmap==null));

        if (capturedImage.overlayBitmap != null) {
            // One-shot silent overlays are used as they are; any other overlay gets a rotated (and
            // possibly mirrored) copy, which is then stretched over the whole result.
            Bitmap captureWithLook = (isOneShotMute) ? capturedImage.overlayBitmap : rotateBitmap(capturedImage.overlayBitmap,
                    CameraConfig.displayRotation, isFrontCamera);
            Canvas canvas = new Canvas(result);
            Paint paint =new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(captureWithLook, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
            if (!captureWithLook.isRecycled()) {
                captureWithLook.recycle();
            }
            // Both the copy and the stored overlay are recycled once they have been drawn; when
            // the copy is the overlay itself, the first recycle frees both.
            if(!capturedImage.overlayBitmap.isRecycled()) {
                capturedImage.overlayBitmap.recycle();
            }
        }

        Logger.warn("trace crash createCapturedImage3");

        emitter.onSuccess(result);
    }

    // 캡쳐된 이미지 저장
    public Single<CameraStates.ShareUris> saveCapturedImage(Context context, BaseMessageHandler sysMessageHandler, final long startTime, Bitmap originbmp, Bitmap modifiedbmp, boolean saveEditedRecipeFile, Location location, SizeCalculator sizeCalculator, boolean rotated, boolean fromUri) {
        // No schedulers are attached, so file and media work runs on the subscribing thread.
        // modifiedbmp is recycled by the time the Single completes on most paths.
        return Single.<CameraStates.ShareUris>create((emitter) -> emitSavedImage(context, sysMessageHandler, startTime, fromUri, rotated, saveEditedRecipeFile, originbmp, location, modifiedbmp, sizeCalculator, emitter));
    }

    /**
     * Signalled when the edited bitmap is null or already recycled, so nothing could be written.
     */
    public static class SaveResultFailedException extends Exception {
        public SaveResultFailedException (String msg) { super(msg); };
    }
    /**
     * Thrown internally when a target directory cannot be created; it is caught and routed to the
     * next fallback location instead of reaching the subscriber.
     */
    public static class SaveMkdirFailedException extends Exception {
        public SaveMkdirFailedException (String msg) { super(msg); };
    }
    /**
     * Reaches the subscriber when no output stream could be opened, or when the default-directory
     * fallback itself fails.
     */
    public static class SaveOutputstreamFailedException extends Exception {
        public SaveOutputstreamFailedException (String msg) { super(msg); };
    }
    /**
     * Reaches the subscriber when writing the bitmap, EXIF, logo info or the MediaStore row
     * throws; the original stack trace is kept.
     */
    public static class SavingFailedException extends Exception {
        public SavingFailedException (String msg) { super(msg); };
    }


    /**
     * Saves in this order: the optional original, the logo, then the edited image. Without fromUri
     * it tries the chosen directory as a plain path or a SAF document, falls back to a plain path,
     * and finally falls back to the default directory. With fromUri it writes to the URI from the
     * last image, first as a file and then through the content resolver.
     */
    private void emitSavedImage(Context context, BaseMessageHandler sysMessageHandler, final long startTime, boolean fromUri,
                                boolean rotated, boolean saveEditedRecipeFile,
                                Bitmap originbmp, Location location, Bitmap modifiedbmp, SizeCalculator sizeCalculator, SingleEmitter emitter) throws Exception {

        ImageSaver imageSaver = ImageSaver.create(context, sysMessageHandler);

        Uri uri = null;
        LogoManager manage = null;
        LogoManager.LogoSaveInfo saveInfo = null;
        TextDrawable logoItem = null;

        try {
            // A logo is tagged only when a filter id is active and burst mode is on, and the list
            // is long enough for that index. Otherwise the saved info is cleared. Failures here
            // are only printed, and the save goes ahead with whatever saveInfo holds.
            manage = LogoManager.getInstance(context);
            saveInfo = manage.getSaveInfo();
            if(CameraConfig.activeFilterId > -1 && CameraConfig.burstMode) {
                if(manage != null && manage.getLogoList() != null && manage.getLogoList().size() > CameraConfig.activeFilterId) {
                    logoItem = (TextDrawable) manage.getLogoList().get(CameraConfig.activeFilterId);
                    if(logoItem != null) {
                        saveInfo.setDate(logoItem);
                        saveInfo.setTagged(true);
                    }
                }
            } else {
                saveInfo.setDate(null);
                saveInfo.setTagged(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The logo that is drawn is always the one held by saveInfo, so clearing it above means no
        // logo is applied.
        if (saveInfo != null) {
            logoItem = saveInfo.getDate();
        }

        boolean isFront = cameraManager.getCameraHelper().isFrontCamera();

        // The display rotation is passed only to the original-image save below.
        int orientation = cameraManager.getCameraHelper().getDisplayRotation();
        // Names come from startTime, so two saves with the same start time get the same file name.
        String mFileName = ImageSaver.generateFileName(startTime);
        String fullName = mFileName + ".jpg";
        Uri shareUri = null;
        String savedPath = CameraConfig.saveDir;
        // With fromUri the target is the last image URI written as a string, and the file name is
        // left empty because the URI names the file itself.
        if(fromUri) {
            savedPath = CameraConfig.lastImageUri.toString();
            fullName="";
        } else {
            savedPath=CameraConfig.saveDir;
        }
        boolean isPermission = true;
        // The permission result is never used to block the save; it only appears in error
        // messages.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            isPermission = true;
        } else {
            isPermission = false;
        }
        OutputStream outputStream = null;

        // The original is saved first, only with saveOriginal set and only when not fromUri. A failure
        // here is only logged and leaves uri null; the edited image is still saved.
        if(!fromUri) {
            //원본이미지 저장
            if(CameraConfig.saveOriginal) {
                try {
                    Logger.info("SaveTaskConshot saveOrigImage start " + isFront + " " + ((rotated || saveEditedRecipeFile) && originbmp != null));
                    ContentResolver resolver = context.getContentResolver();
                    // A rotated or recipe-backed capture with an original saves that original
                    // through saveOriginalImage. Otherwise saveImage gets the original, or the
                    // edited bitmap when there is no original.
                    if ((rotated || saveEditedRecipeFile) && originbmp != null) {
                        uri = imageSaver.saveOriginalImage(startTime, originbmp, resolver, savedPath, location);
                    } else {
                        Bitmap toSave = (originbmp != null) ? originbmp : modifiedbmp;

                        uri = imageSaver.saveImage(startTime, toSave, resolver, isFront, rotated, saveEditedRecipeFile, orientation, savedPath, location);
                    }
                    Logger.info("SaveTaskConshot saveOrigImage end - origin - " + (originbmp != null && !originbmp.isRecycled()));
                } catch (Exception e) {
                    String error="SaveTaskConshot saveOrigImage error : " + e.getLocalizedMessage();
                    Logger.warn(error);
                }
            }
        }

        // The logo is scaled to how large the image appears on screen. For example, a display
        // width of 540 against a calculator width of 1080 gives 0.5. Without a calculator or a
        // usable bitmap, the scale stays 1.
        float displayScale=1.f;
        if(sizeCalculator!=null && modifiedbmp!=null && !modifiedbmp.isRecycled()) {
            Point displaySize=AppUtil.adjustImageScaling(sizeCalculator.getWidth(), sizeCalculator.getHeight(),modifiedbmp.getWidth(),modifiedbmp.getHeight());
            if(displaySize!=null) {
                displayScale = (float) displaySize.x / sizeCalculator.getWidth();
            }
        }
        boolean applied = false;
        if(logoItem != null) {
            // applied records whether the logo went onto the bitmap, and is stored later with the
            // logo info.
            applied = imageSaver.applyLogo(modifiedbmp, logoItem, displayScale, true);
        }

        if(modifiedbmp!=null && !modifiedbmp.isRecycled()) {
            Logger.info("SaveTaskConshot Uri On mFileName : " + fullName);
            if(!fromUri) {
                String fullPath = savedPath + "/" + fullName;
                // 0: 일반 파일 경로, 1: SAF 문서 경로
                int saveType = 1;
                // A document URI means the directory is a SAF location and cannot be opened as a
                // plain File.
                boolean isDocument = false;
                Exception saveError = null;
                try {
                    Logger.info("SaveTaskConshot kk " + savedPath + " / " + androidx.documentfile.provider.DocumentFile.isDocumentUri(context, Uri.parse(savedPath)));
                    isDocument = androidx.documentfile.provider.DocumentFile.isDocumentUri(context, Uri.parse(savedPath));
                    if (!isDocument) {
                        File file = new File(savedPath);
                        if (!file.exists()) {
                            // A failed mkdirs ends up in the catch block below, which sends the
                            // save to the default-directory fallback.
                            if (!file.mkdirs()) {
                                Logger.warn("saveImage custom mkdir failed : " + file.getPath());
                                throw new SaveMkdirFailedException("mkdir failed");
                            }
                        }
                        File mfile=new File(savedPath, fullName);
                        Logger.info("SaveTaskConshot Uri On normal path : " + mfile.getAbsolutePath());

                        outputStream = new FileOutputStream(mfile);
                        saveType = 0;
                    }
                } catch (Exception e) {
                    // Any failure on the plain-path route skips the SAF route and moves on to the
                    // default-directory fallback.
                    saveError = e;
                    isDocument = false;
                    saveType = 0;
                }

                if (isDocument) {
                    Exception documentError = null;
                    androidx.documentfile.provider.DocumentFile documentFile = null;
                    try {
                        // Resolves the app's SAF directory, creates a JPEG document in it and
                        // opens a stream through the content resolver. saveType stays 1 when this
                        // works, so the EXIF and MediaStore steps below are skipped for this
                        // route.
                        documentFile = SAFFileWriter.getInstance(context).getAppDirectory(
                                savedPath);
                        Logger.info("SaveTaskConshot Uri On custom path1 : ");

                        documentFile = SAFFileWriter.getInstance(context).createFile(documentFile, fullName, "image/jpeg");

                        Logger.info("SaveTaskConshot Uri On custom path : " + documentFile.getUri());
                        outputStream = context.getContentResolver().openOutputStream(documentFile.getUri());
                    } catch (Exception e) {
                        documentError = e;
                        saveType = 0;
                    }
                    if (documentError == null) {
                        try {
                            // On SAF success, the share URI comes from the document rather than
                            // from a MediaStore insert.
                            shareUri = ImageSaver.toContentUri(context, documentFile.getUri());
                        } catch (Exception e) {
                            documentError = e;
                        }
                    }
                    // SAF 저장 실패 시 일반 경로로 다시 시도
                    if (documentError != null) {
                        // A stream that opened before the failure is closed first, so it does not
                        // leak when the plain-path retry replaces it.
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Exception e) {
                            }
                            outputStream = null;
                        }
                        try {
                            File file = new File(savedPath);
                            if (!file.exists()) {
                                if (!file.mkdirs()) {
                                    Logger.warn("saveImage custom mkdir failed : " + file.getPath());
                                    throw new SaveMkdirFailedException("mkdir failed");
                                }
                            }
                            File mfile = new File(savedPath, fullName);
                            Logger.warn("SaveTaskConshot Uri custom path error On normal path : " + mfile.getAbsolutePath() + " " + documentError.getLocalizedMessage());
                            outputStream = new FileOutputStream(mfile);
                            shareUri = null;
                        } catch (Exception e) {
                            saveError = e;
                        }
                    }
                }

                // 모두 실패하면 기본 저장 경로 사용
                if (saveError != null) {
                    // The last resort is CameraConfig.saveDirPath. If even that directory cannot
                    // be created, the first error is emitted and the stream and bitmap are
                    // released.
                    Logger.info("SaveTaskConshot Uri error On all, try default : " + saveError.getLocalizedMessage());
                    try {
                        File file = new File(CameraConfig.saveDirPath);
                        if (!file.exists()) {
                            if (!file.mkdirs()) {
                                Logger.warn("saveImage default mkdir finally failed : " + file.getPath() + ". isPermission ? " + isPermission);
                                emitter.onError(saveError);
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                                if (modifiedbmp != null && !modifiedbmp.isRecycled()) {
                                    modifiedbmp.recycle();
                                }
                                return;
                            }
                        }
                        outputStream = new FileOutputStream(new File(CameraConfig.saveDirPath, fullName));

                        // fullPath is moved to the default location, so the EXIF and MediaStore
                        // steps below act on the file that was really written.
                        fullPath = CameraConfig.saveDirPath + "/" + fullName;
                        Logger.warn("SaveTaskConshot Uri On default path : " + fullPath + " / errorMsg :  " + saveError.getLocalizedMessage());
                        shareUri = null;
                    } catch (Exception e) {

                        boolean isPermission2 = true;
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            isPermission2 = true;
                        } else {
                            isPermission2 = false;
                        }

                        SaveOutputstreamFailedException localException = new SaveOutputstreamFailedException("saveImage default mkdir finally failed. permission ? " + isPermission + " / " + isPermission2);
                        // The wrapper keeps the failing call's stack trace, while its message
                        // carries the permission state from before and after the failure.
                        localException.setStackTrace(e.getStackTrace());
                        emitter.onError(localException);
                        if (modifiedbmp != null && !modifiedbmp.isRecycled()) {
                            modifiedbmp.recycle();
                        }
                        return;
                    }
                }

                if(outputStream != null) {
                    try {
                        imageSaver.writeBitmap(modifiedbmp, outputStream);
                        outputStream.close();
                        outputStream = null;
                        // Plain-file saves whose directory string holds no percent-encoded ':',
                        // '/' or '?' get EXIF data, logo info and a MediaStore row, and that row
                        // becomes the share URI.
                        if(saveType == 0 && !(savedPath.contains("%3A") || savedPath.contains("%2F") || savedPath.contains("%3F"))) {
                            File file = new File(fullPath);
                            imageSaver.writeExif(file, ImageSaver.getDate(startTime), 0, location);
                            imageSaver.writeLogoInfo(fullPath, saveInfo, applied);
                            long fileSize = file.length();
                            shareUri = imageSaver.insertMediaStore(context.getContentResolver(), mFileName, fullName, startTime, 0, fullPath, fileSize, location);
                        } else {
                            // Otherwise the post-processing runs only when the file landed under
                            // the default directory, as it does after a fallback.
                            if(fullPath.contains(CameraConfig.saveDirPath)) {
                                File file = new File(fullPath);
                                imageSaver.writeExif(file, ImageSaver.getDate(startTime), 0, location);
                                imageSaver.writeLogoInfo(fullPath, saveInfo, applied);
                                long fileSize = file.length();
                                shareUri = imageSaver.insertMediaStore(context.getContentResolver(), mFileName, fullName, startTime, 0, fullPath, fileSize, location);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure after the stream opened is reported as
                        // SavingFailedException; the bitmap is recycled and the stream is closed.
                        SavingFailedException localException = new SavingFailedException("saving failed. isPermission? " + isPermission);
                        localException.setStackTrace(e.getStackTrace());
                        emitter.onError(localException);
                        if (modifiedbmp != null && !modifiedbmp.isRecycled()) {
                            modifiedbmp.recycle();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        return;
                    }

                    // uri is where the original was saved, and stays null unless the saveOriginal step
                    // above wrote it. shareUri is where the edited image was saved.
                    emitter.onSuccess(new CameraStates.ShareUris(uri, shareUri));
                }
                else {
                    // Reached when no route produced a stream, for example when the resolver
                    // returned none.
                    Logger.warn("!!saveImage outputStream is null!!");
                    emitter.onError(new SaveOutputstreamFailedException("outputStream is null"));
                    if (modifiedbmp != null && !modifiedbmp.isRecycled()) {
                        modifiedbmp.recycle();
                    }
                    return;
                }

            }
            else {
                // When the stored URI string is empty, the file goes to saveDir under the
                // generated name. Otherwise the URI string is first used directly as a file path.
                boolean isCustomPath = false;
                String fullPath;
                if(savedPath.equals("")) {
                    fullPath = CameraConfig.saveDir + "/" + mFileName + ".jpg";
                } else {
                    fullPath= savedPath;
                    isCustomPath = true;
                }
                Logger.info("SaveTaskConshot Uri On filePath : " + savedPath + " " + fullPath);
                File checkFile = new File(fullPath);
                //try to save other camera
                try {
                    // This branch writes only the bitmap and logo info; it adds no EXIF data and
                    // no MediaStore row.
                    outputStream = new FileOutputStream(checkFile);
                    imageSaver.writeBitmap(modifiedbmp, outputStream);
                    outputStream.close();

                    imageSaver.writeLogoInfo(fullPath, saveInfo, applied);
                } catch (Exception e) {
                    Logger.warn("SaveTaskConshot other app save image error : " + e.getLocalizedMessage());
                    Logger.warn("Save failed. Use content resolver");
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e2) {
                        }
                        outputStream = null;
                    }
                    try {
                        // The retry opens the same string as a content URI. If that also fails,
                        // the error emitted is the first one, from the file attempt.
                        Uri saveUri = Uri.parse(savedPath);
                        outputStream = context.getContentResolver().openOutputStream(saveUri);
                        imageSaver.writeBitmap(modifiedbmp, outputStream);
                        outputStream.close();
                    } catch (Exception e1) {
                        Logger.warn("Save externCamera failed : " + e1.getLocalizedMessage());
                        emitter.onError(e);
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Exception e2) {
                            }
                        }
                        return;
                    }
                }

                // This result is built with Uri.fromFile of the attempted path and a flag telling
                // whether a stored URI was used, even when the content-resolver retry did the
                // write.
                emitter.onSuccess(new CameraStates.ShareUris(Uri.fromFile(checkFile), isCustomPath));
            }

        } else {
            // A null or already recycled edited bitmap leaves nothing to save.
            Logger.warn("bitmap result is null");
            emitter.onError(new SaveResultFailedException("bitmap result is null"));
            return;
        }

        // On the success paths the stream is closed if still open, the edited bitmap is recycled
        // and memory cleanup runs, so callers must not reuse modifiedbmp.
        if (outputStream != null) {
            outputStream.close();
        }
        if (modifiedbmp != null && !modifiedbmp.isRecycled()) {
            modifiedbmp.recycle();
        }
        MemoryUtil.cleanUp();
    }

    // collages.json 에서 콜라주 목록 로드
    public Completable loadCollages(Context context) {
        // Asset reading and JSON parsing run on the io scheduler; any exception becomes the
        // Completable's error.
        return Completable.create(emitter -> emitLoadCollages(context, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Loaded once into CameraConfig.collages. Each rect is a "left,top,right,bottom" string of
     * fractions, e.g. "0,0,0.5,1" for the left half, and "tratio" becomes the scale.
     */
    private static void emitLoadCollages(Context context, CompletableEmitter emitter) throws Exception {
        // The list is built only while CameraConfig.collages is null, so later calls complete at
        // once with the cached regions. The list is assigned before parsing, so a parse failure
        // leaves a partly filled list that later calls keep.
        if (CameraConfig.collages == null) {
            CameraConfig.collages = new ArrayList<>();
            JSONArray collages = new JSONArray(DeviceUtils.readAssetText(context, "collages.json"));
            for (int i = 0; i < collages.length(); i++) {
                JSONObject item = (JSONObject) collages.get(i);
                RegionInfo collage = new RegionInfo();
                collage.type = item.getInt("type");
                collage.subtype = item.getInt("subtype");
                collage.scale = (float) item.getDouble("tratio");
                collage.rects = new ArrayList<>();
                JSONArray rects = item.getJSONArray("rects");
                for (int j = 0; j < rects.length(); j++) {
                    // Each rect string must hold at least four comma-separated numbers; fewer
                    // throws and ends the load with an error.
                    String[] values = ((JSONObject) rects.get(j)).getString("rect").split(",");
                    collage.rects.add(new RectF(Float.parseFloat(values[0]), Float.parseFloat(values[1]),
                            Float.parseFloat(values[2]), Float.parseFloat(values[3])));
                }
                CameraConfig.collages.add(collage);
            }
        }
        emitter.onComplete();
    }

    // 로고 목록 로드
    public Completable loadLogos(Context context) {
        // Logo loading runs on the io scheduler, and completion is delivered on the main thread.
        return Completable.create(emitter -> emitLoadLogos(context, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Completes once LogoManager has refreshed; a failure in the refresh becomes the Completable's
     * error.
     */
    private static void emitLoadLogos(Context context, CompletableEmitter emitter) throws Exception {
        LogoManager.getInstance(context).refreshLogos();
        emitter.onComplete();
    }

    // ad_gif.json 파싱
    public Completable loadAdGifConfig(Context context) {
        return Completable.create(emitter -> emitAdGifConfig(context, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * The asset is parsed and then discarded, so the Completable only reports whether ad_gif.json
     * could be read and parsed.
     */
    private static void emitAdGifConfig(Context context, CompletableEmitter emitter) throws Exception {
        new JSONObject(DeviceUtils.readAssetText(context, "ad_gif.json"));
        emitter.onComplete();
    }

    /**
     * Deletion runs on the computation scheduler and completes on the main thread even when
     * neither file existed.
     */
    public Completable deleteImageFiles(Context context, String imgPath, String thumbPath) {
        return Completable.create((emitter) -> emitDeleteImageFiles(imgPath, context, thumbPath, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * A MediaStore row is removed only after the matching file existed and its delete succeeded.
     * The "_data=?" selection matches the row by its file path, and a null context skips the
     * MediaStore step.
     */
    private static void emitDeleteImageFiles(String imgPath, Context context, String thumbPath, CompletableEmitter emitter) throws Exception {

        //  이미지 및 썸네일 모두 삭제
        File dstFile = new File(imgPath);
        if (dstFile.exists() && dstFile.delete()) {
            if (context != null && context.getContentResolver() != null) {
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{imgPath});
            }
        }
        // The thumbnail is handled the same way, on its own; a failure to delete the image does
        // not stop this step.
        dstFile = new File(thumbPath);
        if (dstFile.exists() && dstFile.delete()) {
            if (context != null && context.getContentResolver() != null){
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{thumbPath});
            }
        }
        emitter.onComplete();
    }

    // 카메라 화면으로 시작할지 여부 저장
    public Single<Boolean> setStartAtCamera(boolean oldPreferCameraMode, SharedPreferences mPref) {
        return Single.<Boolean>create((emitter) -> emitStartAtCamera(mPref, oldPreferCameraMode, emitter))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Unlike the other toggles, the value is stored and emitted exactly as passed in, without
     * negation.
     */
    private static void emitStartAtCamera(SharedPreferences mPref, boolean oldPreferCameraMode, SingleEmitter emitter) throws Exception {
        boolean isStartAtCamera = oldPreferCameraMode;

        if (mPref != null) {
            mPref.edit().putBoolean("isStartAtCamera", isStartAtCamera).apply();
        }
        emitter.onSuccess(isStartAtCamera);
    }

}
