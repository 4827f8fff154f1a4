package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.joeware.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.EngineTypes;
import com.elvaren.android.engine.filter.AdjustFilter;
import com.elvaren.android.engine.filter.FilterGroup;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.filter.OriginalFilter;
import com.elvaren.android.engine.view.GlImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.event.EditResultListener;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FragmentEditImage extends EditFragment implements EditResultListener, StartPointSeekBar.OnSeekBarChangeListener {
    private AcceptDismissCallback acceptDismissCallback;

    private View rootView;
    private GlImageView glView;
    private ConstraintLayout containerLayout;
    private ScaleGestureDetector scaleGestureDetector;
    private MoveGestureDetector moveGestureDetector;

    private float drawScale;
    private int[] imageSize;
    private int[] displaySize;
    private boolean previewReady;
    private boolean bottomPanelOpen;

    private boolean fromCamera = false;
    private int currentPosition = -1;
    private boolean effectApplied;
    private boolean bitmapLoaded;
    private Uri pendingUri;

    private ScaleTextView leftLabel;
    private ScaleTextView rightLabel;
    private ScaleTextView centerLabel;
    private AdjustFilter primaryAdjustFilter;
    private AdjustFilter secondaryAdjustFilter;
    private FilterGroup filterGroup;
    private StartPointSeekBar startPointSeekBar;
    private ProgressBar progressBar;

    private DisposableObserver externalLoadDisposable;
    private DisposableObserver imageLoadDisposable;
    private boolean gpuReady = false;

    public interface AnimationCallback {
        void onConfirm();

        void onCancel();
    }

    public interface OnResultListener {
        void onResult(boolean success);
    }

    public interface OnActionListener {
        void onAction();
    }

    /**
     * Resets the view to the pass-through filter. It does nothing if the view does not exist.
     */
    private void resetShader() {
        GlImageView view = glView;
        if (view != null) {
            view.setShader(new FilterShader(new OriginalFilter()));
        }
    }

    /**
     * Decodes bounds only. The result is true when either side is exactly 512. A file that cannot
     * be decoded gives -1 sizes and so returns false. Every caller detaches the fragment when this
     * is true.
     */
    protected boolean hasSize512(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o.outWidth == 512 || o.outHeight == 512;
    }

    // Shrinks bitmaps larger than the engine limit to even dimensions
    private Bitmap resizeBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int maxResolution = EngineConfig.maxTextureSize;
        if (maxResolution == 0) maxResolution = 3000;
        int currentWidth = bitmap.getWidth();
        int currentHeight = bitmap.getHeight();
        if (currentWidth > maxResolution || currentHeight > maxResolution) {
            // The bitmap is scaled to a fixed fraction of the limit, not to the limit itself. For
            // example, a 4096 limit gives a target of 2880, so a 5000x3750 bitmap becomes
            // 2880x2160. With the 3000 fallback, the target is 2109.
            int targetSize = (int) (maxResolution * 0.703125f);
            float scale;
            // When the width is over the limit, the scale is taken from the width, even if the
            // height is also over. The height decides only when the width fits.
            if (currentWidth > maxResolution) {
                scale = (float) targetSize / (float) currentWidth;
            } else {
                scale = (float) targetSize / (float) currentHeight;
            }
            float scaledWidth = currentWidth * scale;
            float scaledHeight = currentHeight * scale;
            Logger.e("GGGG checkNResizeBitmap resized bitmap before " + currentWidth + " " + currentHeight + " after : " + scaledWidth + " " + scaledHeight);
            // The pixels are copied into the native image before the bitmap is recycled. From here
            // on, the native copy is the only source, and the new bitmap comes from it.
            ImageNativeLibrary ins = new ImageNativeLibrary(bitmap);
            bitmap.recycle();
            MemoryUtil.cleanUp();
            int newWidth = (int) scaledWidth;
            int newHeight = (int) scaledHeight;
            // Odd sizes are rounded down by one pixel, so 2161 becomes 2160. This happens only on
            // the resize path. Bitmaps already within the limit are returned unchanged, possibly
            // with odd sizes.
            if (newWidth % 2 == 1) {
                newWidth--;
            }
            if (newHeight % 2 == 1) {
                newHeight--;
            }
            ins.scale(newWidth, newHeight, ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
            bitmap = ins.getBitmap();
            Logger.e("GGGG checkNResizeBitmap resized bitmap result " + (bitmap != null));
        }
        return bitmap;
    }

    private int getExifRotation(ExifInterface exif) throws IOException {
        // Only the three pure rotations are mapped. A missing tag, or a flipped or transposed
        // orientation, gives 0, and the image is left as decoded.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }

    public void setEditBitmap(Bitmap bitmap) {
        // A null or recycled bitmap, a missing tempUri, or a 512-sized source all detach the
        // fragment instead of editing.
        if (bitmap != null && !bitmap.isRecycled()) {
            if (CameraConfig.tempUri == null) {
                detachFragment();
            } else if (hasSize512(CameraConfig.tempUri.getPath())) {
                detachFragment();
            } else {
                imageSize = new int[]{bitmap.getWidth(), bitmap.getHeight()};
                bitmapLoaded = true;
                // Scaling is animated only after layout. Before that, only the size and the loaded
                // flag are recorded.
                if (mIsLayoutComplete) {
                    animateToScale((int) drawScale, false);
                }
                fromCamera = false;
                dispatchMenuAction(currentPosition);
                // The shared thumbnail is released once the full bitmap has been accepted. Both
                // the recycle and the null assignment are needed so that later readers see null
                // rather than a recycled bitmap.
                if (CameraConfig.thumbnailBitmap != null) {
                    if (!CameraConfig.thumbnailBitmap.isRecycled()) {
                        CameraConfig.thumbnailBitmap.recycle();
                    }
                    CameraConfig.thumbnailBitmap = null;
                }
            }
        } else {
            detachFragment();
        }
    }

    private void reloadImage() {
        loadImage(null);
    }

    private void loadImage(AnimationCallback callback) {
        // Nothing is loaded, and no callback fires, unless the bottom panel is open.
        if (!bottomPanelOpen) {
            return;
        }
        // onAccept is called before the URI and layout checks, so it fires even when the fragment
        // ends up detached.
        AcceptDismissCallback acceptDismissCallback = this.acceptDismissCallback;
        if (acceptDismissCallback != null) {
            acceptDismissCallback.onAccept();
        }
        if (CameraConfig.tempUri != null && mIsLayoutComplete) {
            // Any earlier external load is disposed, so only the newest request delivers a result.
            if (externalLoadDisposable != null && !externalLoadDisposable.isDisposed()) {
                Logger.e("from extern exist task cancel try : ");
                externalLoadDisposable.dispose();
            }
            if (!hasSize512(CameraConfig.tempUri.getPath())) {
                Logger.e("from extern");
                externalLoadDisposable = new DisposableObserver() {
                    @Override
                    public void onNext(Object mResultState) {
                        handleResult((Boolean) mResultState);
                    }

                    public void handleResult(Boolean result) {
                        Logger.e("roakkk interval onNext " + result + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                        // Results arriving after the fragment is detached are dropped, and the
                        // callback is not invoked.
                        if (isDetached()) {
                            return;
                        }
                        // On failure, the content is hidden, the progress bar is cleared, and the
                        // caller's cancel path runs.
                        if (!result) {
                            hideContent();
                            if (getActivity() != null) {
                                showToast(true, getString(R.string.fail_load_external_picture));
                            }
                            if (progressBar != null) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                            if (callback != null) {
                                callback.onCancel();
                            }
                            return;
                        }
                        Logger.e("");
                        checkSmallImage();
                        if (!bottomPanelOpen) {
                            setEditUri(CameraConfig.tempUri);
                        } else {
                            // The thumbnail is pushed to the GL view only once the preview is
                            // ready and no effect has been applied. Otherwise the current render
                            // is left in place.
                            if (previewReady && !effectApplied) {
                                // The message handler is passed only in video mode.
                                if (CameraConfig.videoMode) {
                                    glView.setImage(CameraConfig.thumbnailBitmap, messageHandler, new FilterShader(new OriginalFilter()), EngineTypes.RenderMode.NORMAL, false, false);
                                } else {
                                    glView.setImage(CameraConfig.thumbnailBitmap, null, new FilterShader(new OriginalFilter()), EngineTypes.RenderMode.NORMAL, false, false);
                                }
                            }
                            // displaySize is captured once, from the first valid thumbnail, and is
                            // not updated by later loads.
                            if (displaySize == null && CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                                displaySize = new int[]{CameraConfig.thumbnailBitmap.getWidth(), CameraConfig.thumbnailBitmap.getHeight()};
                            }
                            gpuReady = true;
                        }
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }

                    @Override
                    public void onComplete() {
                        Logger.e("roakkk interval onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());

                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                };
                if (callback != null && !bottomPanelOpen) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                // The decode runs on the io scheduler, and the result is handled on the main
                // thread.
                Observable.create(new ObservableOnSubscribe<Boolean>() {

                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        // The field is read on the io thread when the subscription runs. A
                        // disposed task emits nothing, so neither onNext nor onComplete reaches
                        // the observer.
                        if (externalLoadDisposable != null) {
                            if (externalLoadDisposable.isDisposed()) {
                                return;
                            }
                            final boolean loaded = decodeEditImage(externalLoadDisposable);
                            emitter.onNext(loaded);
                            emitter.onComplete();
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(externalLoadDisposable);
            } else {
                detachFragment();
            }
        } else {
            detachFragment();
        }
    }

    private boolean decodeEditImage(DisposableObserver task) {
        try {
            // The previous shared thumbnail is recycled before the new one exists. Readers must
            // check isRecycled until this method stores the replacement.
            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                CameraConfig.thumbnailBitmap.recycle();
            }
            Logger.e("setEditImgFromUri pre : " + CameraConfig.tempUri + " " + CameraConfig.lastVideoPath);
            InputStream is = null;
            // A non-null lastVideoPath takes precedence over tempUri for both opens and for the
            // EXIF read.
            if (CameraConfig.lastVideoPath != null) {
                is = new FileInputStream(CameraConfig.lastVideoPath);
            }
            if (CameraConfig.lastVideoPath == null) {
                is = getActivity().getContentResolver().openInputStream(CameraConfig.tempUri);
            }
            // Cancellation is checked after each costly step: opening, decoding and resizing. A
            // cancelled task returns false and releases any bitmaps made so far.
            if (task != null && task.isDisposed()) {
                if (is != null) {
                    is.close();
                }
                return false;
            }
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, bitmapOptions);
            if (is != null) {
                is.close();
            }
            // The bounds-only pass has consumed the stream, so the source is opened again below
            // for the real decode.
            Logger.e("setEditImgFromUri pre : " + bitmapOptions.outWidth + " " + bitmapOptions.outHeight + " " + EngineConfig.maxTextureSize);

            //decode as mutable bitmap
            if (CameraConfig.lastVideoPath != null) {
                is = new FileInputStream(CameraConfig.lastVideoPath);
            }
            if (CameraConfig.lastVideoPath == null) {
                is = getActivity().getContentResolver().openInputStream(CameraConfig.tempUri);
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inMutable = true;
            decodeOptions.inPreferQualityOverSpeed = true;
            int maxResolution = EngineConfig.maxTextureSize;
            // This fallback is 4000, while resizeBitmap falls back to 3000, so an unknown limit
            // can both sample and then resize.
            if (maxResolution == 0) maxResolution = 4000;
            // Sampling uses >=, so an image exactly at the limit is also halved. For example, with
            // a 4096 limit, 8000x6000 decodes at 4000x3000, and resizeBitmap then brings it under
            // the limit.
            if (bitmapOptions.outWidth >= maxResolution || bitmapOptions.outHeight >= maxResolution) {
                Logger.e("setEditImgFromUri sampling 2 : " + bitmapOptions.outWidth + " " + bitmapOptions.outHeight + " " + EngineConfig.maxTextureSize);
                decodeOptions.inSampleSize = 2;
            }
            Bitmap decodedBitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
            if (is != null) {
                is.close();
            }
            if (task != null && task.isDisposed()) {
                if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                    decodedBitmap.recycle();
                }
                return false;
            }

            Bitmap bitmap = resizeBitmap(decodedBitmap);
            // A second even-size pass is needed because resizeBitmap returns in-limit bitmaps as
            // they are. For example, 1001x750 becomes 1000x750. If the decode returned null, this
            // call throws, and the outer catch turns that into false.
            if (bitmap.getWidth() % 2 != 0 || bitmap.getHeight() % 2 != 0) {
                Logger.e("setEditImgFromUri size % 2 is not , resizing");
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        bitmap.getWidth() - bitmap.getWidth() % 2,
                        bitmap.getHeight() - bitmap.getHeight() % 2, false);
            }
            if (task != null && task.isDisposed()) {
                if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                    decodedBitmap.recycle();
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                MemoryUtil.cleanUp();
                return false;
            }

            try {
                Logger.e("setEditImgFromUri post : " + bitmap.getWidth() + " " + bitmap.getHeight());
                ExifInterface exif = null;
                if (CameraConfig.lastVideoPath != null) {
                    exif = new ExifInterface(CameraConfig.lastVideoPath);
                }
                if (CameraConfig.lastVideoPath == null) {
                    exif = new ExifInterface(CameraConfig.tempUri.getPath());
                }
                int rotate = getExifRotation(exif);
                if (rotate != 0) {
                    // Rotation goes through the native image, and the source bitmap is recycled
                    // first. Only ins.getBitmap() is stored as the thumbnail.
                    ImageNativeLibrary ins = new ImageNativeLibrary(bitmap);
                    bitmap.recycle();
                    bitmap = null;
                    MemoryUtil.cleanUp();
                    switch (rotate) {
                        case 90:
                            ins.rotateCw90();
                            break;
                        case 180:
                            ins.rotate180();
                            break;
                        case 270:
                            ins.rotateCcw90();
                            break;
                    }
                    CameraConfig.thumbnailBitmap = ins.getBitmap();
                } else {
                    CameraConfig.thumbnailBitmap = bitmap;
                }
            } catch (IOException e) {
                CameraConfig.thumbnailBitmap = bitmap;
                e.printStackTrace();
            }
            return true;
        } catch (Exception e) {
            Logger.e("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            e.printStackTrace();
        }
        return false;
    }

    public boolean setImageUri(Uri uri) {
        if (uri == null) {
            detachFragment();
            return false;
        }

        // Before layout completes, the URI is only stored for later. The method still returns
        // true, and nothing is loaded.
        if (!mIsLayoutComplete) {
            pendingUri = uri;
        } else {
            // The 512 check runs only after layout, and detaching returns false.
            if (hasSize512(uri.getPath())) {
                detachFragment();
                return false;
            } else {
                // The loaded flag is cleared here and is set only by setEditBitmap.
                bitmapLoaded = false;

                if (CameraConfig.collageMode) {
                    Logger.e("from collage");
                    loadBitmapFromUri(uri);
                } else {
                    // A running load is disposed so that a stale decode cannot overwrite a newer
                    // one.
                    if (imageLoadDisposable != null && !imageLoadDisposable.isDisposed()) {
                        Logger.e("setImage cancel try : ");
                        imageLoadDisposable.dispose();
                    }
                    imageLoadDisposable = new DisposableObserver() {
                        @Override
                        public void onNext(Object mResultState) {
                            handleResult((Boolean) mResultState);
                        }

                        public void handleResult(Boolean result) {
                            Logger.e("roakkk setImage onNext " + result + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                            if (isDetached()) {
                                return;
                            }
                            if (!result) {
                                hideContent();
                                if (getActivity() != null) {
                                    showToast(true, getString(R.string.fail_load_external_picture));
                                }
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                                return;
                            }
                            Logger.e("");
                            checkSmallImage();
                            if (!bottomPanelOpen) {
                                setEditUri(CameraConfig.tempUri);
                            } else {
                                if (previewReady && !effectApplied) {
                                    if (CameraConfig.videoMode) {
                                        glView.setImage(CameraConfig.thumbnailBitmap, messageHandler, new FilterShader(new OriginalFilter()), EngineTypes.RenderMode.NORMAL, false, false);
                                    } else {
                                        glView.setImage(CameraConfig.thumbnailBitmap, null, new FilterShader(new OriginalFilter()), EngineTypes.RenderMode.NORMAL, false, false);
                                    }
                                }
                                if (displaySize == null && CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                                    displaySize = new int[]{CameraConfig.thumbnailBitmap.getWidth(), CameraConfig.thumbnailBitmap.getHeight()};
                                }
                                gpuReady = true;
                                // Unlike loadImage, this path applies navigation after a
                                // successful load and takes no callback.
                                applyNavigation();
                            }
                        }

                        @Override
                        public void onComplete() {
                            Logger.e("roakkk setImage onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                        }

                        @Override
                        public void onError(Throwable t) {

                        }
                    };
                    Observable.create((ObservableOnSubscribe<Object>) emitter -> emitDecodeResult(emitter))
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(imageLoadDisposable);
                }
            }
        }
        return true;
    }

    private void emitDecodeResult(ObservableEmitter emitter) throws Exception {
        // If no task is set, nothing is emitted, and the observer never receives a result.
        DisposableObserver task = this.imageLoadDisposable;
        if (task != null) {
            if (task.isDisposed()) {
                return;
            }
            emitter.onNext(Boolean.valueOf(decodeEditImage(this.imageLoadDisposable)));
            emitter.onComplete();
        }
    }

    public interface AcceptDismissCallback {
        public void onAccept();

        public void onApply();
    }

    public static class EditItem {
        private String label;
        private int width;
        private int height;

        public EditItem(String label, int width, int height) {
            this.label = label;
            this.width = width;
            this.height = height;
        }

        public String getLabel() {
            return label;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }
}
