package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.elvaren.android.engine.base.type.Rotation;
import com.elvaren.android.engine.filter.BaseFilter;
import com.elvaren.android.engine.filter.BlurFilter;
import com.elvaren.android.engine.filter.ColorAdjustFilter;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.filter.ImageSelectHelper;
import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.analytics.AnalyticsManager.EventType;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.FragmentLogo;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker.FragmentStickerEdit;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.FragmentAlbumDetail;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class FragmentEditImage extends EditFragment implements ImageSaver.EditResultListener,
        StartPointSeekBar.OnSeekBarChangeListener {

    private com.elvaren.android.engine.view.ImageRenderView glView;
    /**
     * While true, confirmCurrentEdit returns at once without applying anything.
     */
    private boolean busy = false;
    private TextView hintText;
    private TextView titleText;
    private ProgressBar progressBar;
    private CustomHorizontalScrollView toolScroll;
    private CustomHorizontalScrollView beautyScrollView;
    private CustomHorizontalScrollView adjustScrollView;
    private ConstraintLayout bottomBar2;
    private ConstraintLayout bottomBar3;
    private View bottomBar4;

    private ConstraintLayout beautyLayout;
    private ConstraintLayout adjustLayout;
    private ConstraintLayout bottomPanel;
    private ConstraintLayout toolPanel;

    private ImageSaver beautyController;
    /**
     * When false, confirming neither re-enables the ripple listeners nor changes the global logo
     * settings.
     */
    private boolean autoApply = true;
    private int barHeight = 120;
    private MoveGestureDetector moveDetector;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private View rootView;
    private String currentFilterName;
    private View bottomView;
    private boolean bottomPanelOpen = false;
    private boolean exitPending;

    /**
     * An int pair fixed at construction, with no setters.
     */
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

    /**
     * The confirmed logo is translated by half of this offset, with y negated. It stays null when
     * there is no offset.
     */
    private PointF logoOffset = null;
    private PointF bottomInset = null;
    private boolean hasLogo = false;
    /**
     * -1 means no logo is selected, and hasLogo is derived from it.
     */
    private int logoIndex = -1;
    private ImageView logoImage;
    private FragmentLogo logoFragment = null;
    private ConstraintLayout softeningPanel;
    private TextView leftLabel;
    private ConstraintLayout whiteningPanel;
    private ScaleTextView btnWhitening;
    private ConstraintLayout focusPanel;
    private ScaleTextView btnOutfocusing;
    private ImageSelectHelper cropHelper;
    private ScaleTextView btnSpring;


    private ScaleTextView blurLabel;
    private ScaleTextView autoBeautyText;
    private ScaleTextView btnLiquifyBody;
    private ScaleTextView brightLabel;
    private ScaleTextView btnRemoveMean;
    private ScaleTextView btnMosaic;
    private ScaleTextView bodyLabel;
    private ColorAdjustFilter colorAdjusterA;
    private ScaleTextView blurLabel2;
    private ScaleTextView btnBulgeEye;
    private ScaleTextView extraLabel;
    private ScaleTextView toolLabel;
    private StartPointSeekBar blurSeekBar;
    private BlurFilter blurYFilter;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;

    // Applies the result of the open edit tool, or finishes editing when no tool is open.
    private void confirmCurrentEdit() {
        // Confirm is ignored while busy is set, so nothing is applied and no event is logged.
        if (busy) {
            return;
        }

        // The adjust result lives in the view's shader, so without a renderer and shader there is
        // nothing to reload.
        if (isAdjustMenuShowing()) {
            if (glView == null || glView.getShader() == null) {
                return;
            }
            try {
                // Analytics failures are swallowed here and at every other logEvent, so logging
                // can never stop an edit from being applied.
                AnalyticsManager.getInstance(getContext()).logEvent("edit_finish", EventType.ACTION, "sub_category", "adjust");
            } catch (Exception e) {
            }
            reloadBitmap();
            // The menu state is read again after reloadBitmap, and hide runs only if the menu
            // still reports as showing.
            if (isAdjustMenuShowing()) {
                adjustFragment.hide();
            }
        } else if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
            // When shouldCancelEdit says so, confirm acts as back. Nothing is applied and no
            // finish event is logged.
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            if (glView == null || glView.getShader() == null) {
                return;
            }
            try {
                AnalyticsManager.getInstance(getContext()).logEvent("beauty_finish", EventType.ACTION, "sub_category", "whitening");
            } catch (Exception e) {
            }
            reloadBitmap();
            animateGuideView(false, whiteningPanel);
        } else if (focusPanel != null && focusPanel.getVisibility() == View.VISIBLE) {
            if (glView == null || glView.getShader() == null) {
                return;
            }
            try {
                AnalyticsManager.getInstance(getContext()).logEvent("edit_finish", EventType.ACTION, "sub_category", "focusing");
            } catch (Exception e) {
            }
            reloadBitmap();
            animateGuideView(false, focusPanel);
        } else if (softeningPanel != null && softeningPanel.getVisibility() == View.VISIBLE) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            // In this branch the event is logged before the renderer check. It is therefore sent
            // even when the method then returns without reloading.
            try {
                AnalyticsManager.getInstance(getContext()).logEvent("beauty_finish", EventType.ACTION, "sub_category", "softening");
            } catch (Exception e) {
            }
            if (glView == null || glView.getShader() == null) {
                return;
            }
            reloadBitmap();
            animateGuideView(false, softeningPanel);
        } else if (getFaceLiftFragment() != null) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            try {
                // Exceptions thrown while building the Single are printed and leave the image
                // unchanged. Failures during the work itself arrive in onError instead.
                Single<Bitmap> observable = getFaceLiftFragment().apply(CameraConfig.thumbnailBitmap);
                if (observable != null) {

                    // The work runs on the scheduler given to subscribeOn. Results come back on
                    // the Android main thread, so the callbacks can touch views and glView.
                    observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // The progress bar is shown on subscribe and hidden in both onSuccess
                            // and onError, so it never stays up after either outcome.
                            if (progressBar != null)
                                progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(Bitmap localBitmap) {

                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);

                            // The event label is picked only after success, from the mode the face
                            // lift fragment is in at that moment.
                            if (getFaceLiftFragment().isLiquifyMode()) {
                                Logger.e("robin liquify end");
                                try {
                                    AnalyticsManager.getInstance(getContext()).logEvent("beauty_finish", EventType.ACTION, "sub_category", "liquify");
                                } catch (Exception e) {
                                }
                            } else {
                                try {
                                    AnalyticsManager.getInstance(getContext()).logEvent("beauty_finish", EventType.ACTION, "sub_category", "facelift");
                                } catch (Exception e) {
                                }
                            }

                            // In this branch the reference is replaced without recycling the
                            // previous bitmap. The nose, blur, dark circle, skin tone, smile,
                            // waist, pelvis, rotate, mosaic and auto branches do the same.
                            CameraConfig.thumbnailBitmap = localBitmap;
                            glView.setImage(CameraConfig.thumbnailBitmap);

                            // The fragment is removed before prepareSave, so the next confirm no
                            // longer matches this branch.
                            getFaceLiftFragment().remove();
                            prepareSave();
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);

                            e.printStackTrace();
                            // On failure the fragment stays open and editBitmap is untouched, so
                            // the user can retry or back out.
                            showToast(true, getString(R.string.error_edit_bitmap_recycle));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getSpringFragment() != null) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getSpringFragment().apply();
            if (observable != null) {
                observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {

                        // This recycles whatever editBitmap held, so it depends on apply returning
                        // a different object. The abs branches below check identity first for the
                        // case where it is the same.
                        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                            CameraConfig.thumbnailBitmap.recycle();
                            CameraConfig.thumbnailBitmap = null;
                        }
                        CameraConfig.thumbnailBitmap = bitmap;

                        // beautyController gets the new bitmap in the spring, crop, auto and
                        // sticker branches. Other branches only update editBitmap and the view.
                        beautyController.updateBitmap(bitmap);

                        glView.setImage(bitmap);

                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("body_finish", EventType.ACTION, "sub_category", "spring");
                        } catch (Exception e) {
                        }

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);

                        getSpringFragment().remove();
                        prepareSave();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);

                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));
                    }
                });
            }
        } else if (getNoseFragment() != null) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            try {
                Single<Bitmap> observable = getNoseFragment().apply(CameraConfig.thumbnailBitmap);
                if (observable != null) {
                    observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            if (progressBar != null)
                                progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {

                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);

                            CameraConfig.thumbnailBitmap = bitmap;
                            glView.setImage(CameraConfig.thumbnailBitmap);
                            getNoseFragment().remove();
                            prepareSave();
                            try {
                                AnalyticsManager.getInstance(getContext()).logEvent("beauty_finish", EventType.ACTION, "sub_category", "nose");
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);

                            e.printStackTrace();
                            showToast(true, getString(R.string.not_saved_error));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getEyeFragment() != null) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getEyeFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);

                        // Same rule as the spring branch: the previous bitmap is recycled before
                        // the reference moves, which assumes the result is a new object.
                        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                            CameraConfig.thumbnailBitmap.recycle();
                            CameraConfig.thumbnailBitmap = null;
                        }

                        CameraConfig.thumbnailBitmap = bitmap;
                        glView.setImage(CameraConfig.thumbnailBitmap);

                        getEyeFragment().remove();
                        prepareSave();
                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("beauty_finish", EventType.ACTION, "sub_category", "eye");
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);

                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));
                    }
                });
            }
        } else if (getBreastFragment() != null) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getBreastFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {

                        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                            CameraConfig.thumbnailBitmap.recycle();
                            CameraConfig.thumbnailBitmap = null;
                        }

                        CameraConfig.thumbnailBitmap = bitmap;
                        glView.setImage(bitmap);

                        getBreastFragment().remove();
                        prepareSave();

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("body_finish", EventType.ACTION, "sub_category", "sexy");
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } else if (getBlurFragment() != null) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getBlurFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {

                        CameraConfig.thumbnailBitmap = bitmap;
                        glView.setImage(bitmap);

                        getBlurFragment().remove();
                        prepareSave();
                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("beauty_finish", EventType.ACTION, "sub_category", "blemish");
                        } catch (Exception e) {
                        }

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } else if (getDarkCircleFragment() != null) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getDarkCircleFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraConfig.thumbnailBitmap = bitmap;
                        glView.setImage(bitmap);
                        getDarkCircleFragment().remove();
                        prepareSave();

                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("beauty_finish", EventType.ACTION, "sub_category", "darkcircle");
                        } catch (Exception e) {
                        }

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } else if (getSkintoneFragment() != null) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getSkintoneFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraConfig.thumbnailBitmap = bitmap;
                        glView.setImage(bitmap);
                        getSkintoneFragment().remove();
                        prepareSave();

                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("beauty_finish", EventType.ACTION, "sub_category", "skintone");
                        } catch (Exception e) {
                        }

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } else if (getSmileFragment() != null) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getSmileFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraConfig.thumbnailBitmap = bitmap;
                        glView.setImage(bitmap);
                        getSmileFragment().remove();
                        prepareSave();

                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("beauty_finish", EventType.ACTION, "sub_category", "smile");
                        } catch (Exception e) {
                        }

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } else if (getWaistFragment() != null) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getWaistFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraConfig.thumbnailBitmap = bitmap;
                        glView.setImage(bitmap);
                        getWaistFragment().remove();
                        prepareSave();

                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("body_finish", EventType.ACTION, "sub_category", "waist");
                        } catch (Exception e) {
                        }

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } else if (getPelvisFragment() != null) {
            if (shouldCancelEdit()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getPelvisFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraConfig.thumbnailBitmap = bitmap;
                        glView.setImage(bitmap);
                        getPelvisFragment().remove();
                        prepareSave();

                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("body_finish", EventType.ACTION, "sub_category", "pelvis");
                        } catch (Exception e) {
                        }

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } else if (getTiltFragment() != null) {
            // Tilt, crop, rotate, mosaic, auto and the abs tools have no shouldCancelEdit check,
            // so confirm always runs apply for them.
            Single<Bitmap> observable = getTiltFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {

                            @Override
                            public void onSubscribe(Disposable d) {
                                if (progressBar != null)
                                    progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {

                                // The tilt result replaces editBitmap, and the old bitmap is
                                // recycled first under the same new-object assumption.
                                if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                                    CameraConfig.thumbnailBitmap.recycle();
                                    CameraConfig.thumbnailBitmap = null;
                                }

                                CameraConfig.thumbnailBitmap = bitmap;
                                glView.setImage(CameraConfig.thumbnailBitmap);
                                getTiltFragment().remove();
                                prepareSave();
                                try {
                                    AnalyticsManager.getInstance(getContext()).logEvent("edit_finish", EventType.ACTION, "sub_category", "tilt");
                                } catch (Exception e) {
                                }

                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.not_saved_error));
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                            }

                        });
            }
        } else if (getCropFragment() != null) {
            Single<Bitmap> observable = getCropFragment().applyCrop(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {


                        // Crop recycles the old bitmap first and then hands the new one to
                        // beautyController, so later beauty passes start from the cropped image.
                        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                            CameraConfig.thumbnailBitmap.recycle();
                            CameraConfig.thumbnailBitmap = null;
                        }

                        beautyController.updateBitmap(bitmap);
                        CameraConfig.thumbnailBitmap = bitmap;
                        glView.setImage(CameraConfig.thumbnailBitmap);

                        getCropFragment().remove();
                        prepareSave();
                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("edit_finish", EventType.ACTION, "sub_category", "crop");
                        } catch (Exception e) {
                        }

                        // Crop can shrink the image, so its size is checked again after the new
                        // bitmap is in place.
                        checkSmallImage();

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } else if (getRotateFragment() != null) {
            Single<Bitmap> observable = getRotateFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Bitmap>() {

                            @Override
                            public void onSubscribe(Disposable d) {
                                if (progressBar != null)
                                    progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {

                                CameraConfig.thumbnailBitmap = bitmap;
                                glView.setImage(CameraConfig.thumbnailBitmap);
                                // Once the rotated bitmap is shown, the view rotation goes back to
                                // NORMAL so the preview does not rotate it again.
                                glView.setRotation(Rotation.NORMAL, false, false);
                                getRotateFragment().remove();
                                prepareSave();
                                try {
                                    AnalyticsManager.getInstance(getContext()).logEvent("edit_finish", EventType.ACTION, "sub_category", "rotate");
                                } catch (Exception e) {
                                }

                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                showToast(true, getString(R.string.not_saved_error));
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                            }

                        });
            }
        } else if (getMosaicFragment() != null) {
            Single<Bitmap> observable = getMosaicFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraConfig.thumbnailBitmap = bitmap;
                        glView.setImage(CameraConfig.thumbnailBitmap);
                        getMosaicFragment().remove();
                        prepareSave();
                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("edit_finish", EventType.ACTION, "sub_category", "mosaic");
                        } catch (Exception e) {
                        }

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } else if (getAutoBeautyFragment() != null) {
            Single<Bitmap> o = getAutoBeautyFragment().apply(CameraConfig.thumbnailBitmap);
            if (o != null) {
                o.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraConfig.thumbnailBitmap = bitmap;
                        beautyController.updateBitmap(CameraConfig.thumbnailBitmap);
                        glView.setImage(CameraConfig.thumbnailBitmap);

                        getAutoBeautyFragment().remove();
                        prepareSave();

                        try {
                            AnalyticsManager.getInstance(getContext()).logEvent("beauty_finish", EventType.ACTION, "sub_category", "auto");
                        } catch (Exception e) {
                        }

                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(true, getString(R.string.not_saved_error));
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } else if (isStickerMenuShowing()) {

            // With no stickers there is nothing to bake, so the sticker menu just closes and
            // prepareSave is not called.
            if (stickerFragment.hasStickers()) {
                if (glView == null || glView.getShader() == null) {
                    // Without a renderer or shader the stickers cannot be baked yet, so the state
                    // is only marked NEED_SAVE and the menu stays open.
                    setSaveState(SaveState.NEED_SAVE);
                    return;
                }

                try {
                    AnalyticsManager.getInstance(getActivity()).sendEvent("Sticker_Ok", "Sticker", "Click", "true");
                } catch (Exception e) {
                    Logger.e("sendFirebaseAnalytics error");
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // The current shader's filter is passed in, so the result already carries the
                // on-screen filter before the stickers are drawn over it.
                beautyController.applyFilter(CameraConfig.thumbnailBitmap, new ImageSaver.OnBitmapReadyListener() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        Rect src;
                        Rect dst;

                        if (bitmap != null && !bitmap.isRecycled()) {

                            CameraConfig.thumbnailBitmap = bitmap;
                            beautyController.updateBitmap(bitmap);
                            // These offsets centre the shown image inside the view. Half the spare
                            // width gives the left edge and half the spare height gives the top
                            // edge.
                            int offset = glView.getWidth() - glView.getFinalWidth();
                            offset = offset / 2;
                            int left = offset;
                            offset = (glView.getHeight() - glView.getFinalHeight()) / 2;
                            int top = offset;
                            // This holds the bottom edge of the shown image, finalHeight plus top,
                            // even though it is named right. The src rect below uses it as its
                            // bottom.
                            int right = glView.getFinalHeight() + top;

                            // Draw the stickers at screen size, then copy the area over the image onto the edited bitmap.
                            Bitmap new_img = Bitmap.createBitmap(CameraConfig.screenSize.x, CameraConfig.screenSize.y - CameraConfig.statusBarHeight - CameraConfig.navigationBarHeight, Bitmap.Config.ARGB_8888);
                            Canvas holder = new Canvas(new_img);

                            stickerFragment.drawStickers(holder);

                            // Canvas(Bitmap) throws IllegalStateException for an immutable bitmap,
                            // so the bitmap from applyFilter must be mutable for the stickers to
                            // be drawn onto it.
                            Canvas canvas = new Canvas(CameraConfig.thumbnailBitmap);
                            // The bottom expression reduces to right, so src spans left to width
                            // minus left across and top to finalHeight plus top down. With a
                            // 1080x1920 view showing a 1080x1440 image this gives left 0, top 240
                            // and src (0, 240, 1080, 1680).
                            src = new Rect(left, top, new_img.getWidth() - left, (new_img.getHeight() - ((new_img.getHeight() - right) + top)) + top);
                            dst = new Rect(0, 0, CameraConfig.thumbnailBitmap.getWidth(), CameraConfig.thumbnailBitmap.getHeight());
                            Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);

                            // drawBitmap scales src to fill dst, so stickers placed in screen
                            // pixels land at image scale. A 1080x1440 src drawn onto a 3000x4000
                            // bitmap grows about 2.78 times each way.
                            canvas.drawBitmap(new_img, src, dst, pp);

                            if (CameraConfig.thumbnailBitmap != null) {
                                // The bitmap came from applyFilter with the view's current filter,
                                // so the view switches to a plain BaseFilter shader. Keeping the
                                // old shader would show that filter applied a second time.
                                glView.setShader(new FilterShader(new BaseFilter()));
                                glView.setImage(CameraConfig.thumbnailBitmap);
                            }

                            stickerFragment.close();
                            // The ripple listeners are turned back on only in autoApply mode, both
                            // after baking stickers and after closing an empty sticker menu.
                            if (autoApply) {
                                setRippleListeners(true);
                            }
                            prepareSave();
                        } else {
                            // A null or recycled result leaves the stickers open and only marks
                            // the image as needing a save.
                            setSaveState(SaveState.NEED_SAVE);
                        }
                    }
                }, glView.getShader().getFilter());
            } else {
                stickerFragment.close();
                if (autoApply) {
                    setRippleListeners(true);
                }
            }
        } else if (getFilterFragment() != null) {
            if (glView == null || glView.getShader() == null) {
                setSaveState(SaveState.NEED_SAVE);
                return;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // The filter is committed through reloadBitmap. The progress bar shown just before is
            // not hidden in this method.
            reloadBitmap();
            setSliderPanelVisible(false);
            getFilterFragment().remove();
        } else if (isLogoMenuShowing()) {
            try {
                AnalyticsManager.getInstance(getContext()).logEvent("edit_finish", EventType.ACTION, "sub_category", "watermark");
            } catch (Exception e) {
            }
            if (logoFragment != null) {

                if (logoImage != null && logoImage.getVisibility() == View.VISIBLE) {
                    // The selected logo index is read only while the logo image is visible.
                    // Otherwise logoIndex keeps its previous value.
                    logoIndex = logoFragment.getSelectedIndex();
                    if (logoIndex > -1) {
                        // Globals change only when the bottom panel is closed and autoApply is on.
                        // Otherwise just hasLogo and the view are updated.
                        if (!bottomPanelOpen && autoApply) {
                            CameraConfig.activeFilterId = logoIndex;
                            // burstMode mirrors whether a logo id is set: index 2 gives true, and
                            // -1 gives false.
                            CameraConfig.burstMode = CameraConfig.activeFilterId > -1;

                        }
                    }
                }

                if (!bottomPanelOpen && autoApply) {
                    // This runs after the block above and overwrites burstMode, so its final value
                    // is always the negation of isDisabled. A disabled logo also resets both ids
                    // to -1.
                    CameraConfig.burstMode = !logoFragment.isDisabled();
                    if (!CameraConfig.burstMode) {
                        CameraConfig.activeFilterId = -1;
                        logoIndex = -1;
                    }
                }
                // hasLogo is true exactly when logoIndex is not -1.
                hasLogo = logoIndex == -1 ? false : true;

            }

            updateLogoView();


            if (logoFragment != null) {
                logoFragment.hide();
            }

            float x = 0;
            float y = 0;

            if (getActivity() != null) {
                // The lookup depends on the album detail fragment having been added under the tag
                // "frag_album_detail". If it is missing, its header is simply left where it is.
                FragmentAlbumDetail fragmentAlbumDetail = ((FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail"));
                if (fragmentAlbumDetail != null && fragmentAlbumDetail.getHeaderView() != null) {
                    // The header, the render view and bottomBar2 all slide back to y 0 over 250
                    // ms, undoing the shift made while the logo menu was open.
                    fragmentAlbumDetail.getHeaderView().animate().y(0).setDuration(250).start();
                }
            }
            if (glView != null) {
                ((View) glView).animate().y(0).setDuration(250).start();
            }
            if (bottomBar2 != null) {
                bottomBar2.animate().y(0).setDuration(250).start();
            }

            // The logo is shifted by half the stored offset, with y negated. An offset of (40, 60)
            // gives a translation of (20, -30). With no offset the logo returns to (0, 0).
            if (logoOffset != null) {
                x = logoOffset.x / 2;
                y = logoOffset.y / 2;
            }

            if (logoImage != null) {
                logoImage.setTranslationX(x);
                logoImage.setTranslationY(-y);
            }

            // prepareSave runs even when logoFragment is null, so closing the logo menu always
            // updates the save state.
            prepareSave();
        } else if (getMaleAbsFragment() != null) {
            // The abs branches subscribe to the result of apply directly, with no null check like
            // the branches above.
            Single<Bitmap> observable = getMaleAbsFragment().apply(CameraConfig.thumbnailBitmap);
            observable.subscribeOn(Schedulers.a())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            // A tool may hand back editBitmap itself. The old bitmap is recycled
                            // only when the result is a different object, because otherwise the
                            // image about to be shown would be recycled.
                            if (bitmap != CameraConfig.thumbnailBitmap) {

                                if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                                    CameraConfig.thumbnailBitmap.recycle();
                                    CameraConfig.thumbnailBitmap = null;
                                }

                                CameraConfig.thumbnailBitmap = bitmap;
                            }

                            glView.setImage(CameraConfig.thumbnailBitmap);
                            getMaleAbsFragment().remove();

                            prepareSave();

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            try {
                                AnalyticsManager.getInstance(getContext()).logEvent("body_finish", EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(R.string.not_saved_error));
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
        } else if (getFemaleAbsFragment() != null) {
            Single<Bitmap> observable = getFemaleAbsFragment().apply(CameraConfig.thumbnailBitmap);
            observable.subscribeOn(Schedulers.a())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != CameraConfig.thumbnailBitmap) {
                                if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                                    CameraConfig.thumbnailBitmap.recycle();
                                    CameraConfig.thumbnailBitmap = null;
                                }

                                CameraConfig.thumbnailBitmap = bitmap;
                            }

                            glView.setImage(CameraConfig.thumbnailBitmap);
                            getFemaleAbsFragment().remove();

                            prepareSave();

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            try {
                                AnalyticsManager.getInstance(getContext()).logEvent("body_finish", EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(R.string.not_saved_error));
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
        } else if (getChestAbsFragment() != null) {
            Single<Bitmap> observable = getChestAbsFragment().apply(CameraConfig.thumbnailBitmap);
            observable.subscribeOn(Schedulers.a())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != CameraConfig.thumbnailBitmap) {
                                if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                                    CameraConfig.thumbnailBitmap.recycle();
                                    CameraConfig.thumbnailBitmap = null;
                                }

                                CameraConfig.thumbnailBitmap = bitmap;
                            }

                            glView.setImage(CameraConfig.thumbnailBitmap);
                            getChestAbsFragment().remove();

                            prepareSave();

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            try {
                                AnalyticsManager.getInstance(getContext()).logEvent("body_finish", EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(R.string.not_saved_error));
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
        } else if (getFemaleBreastAbsFragment() != null) {
            Single<Bitmap> observable = getFemaleBreastAbsFragment().apply(CameraConfig.thumbnailBitmap);
            observable.subscribeOn(Schedulers.a())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != CameraConfig.thumbnailBitmap) {
                                if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                                    CameraConfig.thumbnailBitmap.recycle();
                                    CameraConfig.thumbnailBitmap = null;
                                }

                                CameraConfig.thumbnailBitmap = bitmap;
                            }

                            glView.setImage(CameraConfig.thumbnailBitmap);
                            getFemaleBreastAbsFragment().remove();

                            prepareSave();

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            try {
                                AnalyticsManager.getInstance(getContext()).logEvent("body_finish", EventType.ACTION, "sub_category", "sexy");
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            showToast(true, getString(R.string.not_saved_error));
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
        } else {
            // With no tool or panel open, confirm saves the image and tells the hosting JPActivity
            // that editing is finished. The activity is skipped if the fragment is detached.
            saveImageDefault();
            if (getActivity() != null) {
                ((JPActivity) getActivity()).onEditFinished();
            }
        }
    }

    /**
     * A label with a width and height, fixed at construction.
     */
    public static class EditItem {
        private String label;
        private int width;
        private int height;

        public EditItem(String label, int w, int h) {
            this.label = label;
            width = w;
            height = h;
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

    public interface DoneListener {
        void onDone();
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public interface ToggleListener {
        void onToggle(boolean on);
    }

    public interface AnimationCallback {
        void onConfirm();

        void onCancel();
    }

    public interface AcceptDismissCallback {
        void onAccept();

        void onApply();
    }

}
