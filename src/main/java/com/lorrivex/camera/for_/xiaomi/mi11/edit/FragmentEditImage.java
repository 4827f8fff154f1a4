package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elvaren.android.engine.base.model.Rotation;
import com.elvaren.android.engine.config.EngineConfig;
import com.elvaren.android.engine.core.EngineResources;
import com.elvaren.android.engine.filter.BlurFilter;
import com.elvaren.android.engine.filter.ColorAdjustFilter;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.android.engine.filter.GLFilter;
import com.elvaren.android.engine.filter.SkinSmoothFilter;
import com.elvaren.android.engine.filter.TextureFilter;
import com.elvaren.android.engine.filter.TintFilter;
import com.elvaren.android.engine.filter.WarmthFilter;
import com.elvaren.android.engine.shader.BlendShader;
import com.elvaren.android.engine.shader.ShaderGroup;
import com.elvaren.android.engine.view.ImageRenderView;
import com.elvaren.android.filter.manager.FilterPackManager;
import com.elvaren.android.sticker.base.StickerCallback;
import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.analytics.AnalyticsManager.EventType;
import com.elvaren.base.animation.core.AnimationComposer;
import com.elvaren.base.animation.core.AnimationType;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.TextDrawableFactory;
import com.elvaren.base.ui.TextDrawableFactory.TextDrawable;
import com.elvaren.base.ui.flexibleadapter.items.AdapterItem;
import com.elvaren.base.ui.popup.PopupHelper;
import com.elvaren.base.util.BaseMessageHandler;
import com.elvaren.base.util.DeviceUtils;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.joeware.android.jni.ImageNativeLibrary;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraStates;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraStates.LabelState;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraStates.MediaAction;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandySnackbarFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.camera.event.EngineReleaseEvent;
import com.lorrivex.camera.for_.xiaomi.mi11.camera.event.FilterReadyEvent;
import com.lorrivex.camera.for_.xiaomi.mi11.camera.event.SeekValueEvent;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentAutoBeauty;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentBlur;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentDarkCircle;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentEye;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentFaceLift;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentNose;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.FragmentSmile;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentAbs;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentBreast;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentPelvis;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentSkintone;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentSpring;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.body.FragmentWaist;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.FragmentLogo;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker.FragmentStickerEdit;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterEngine;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterFactory;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.FragmentAlbumDetail;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.FragmentGridAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.NativeAdItem;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.StorageUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.EditDrawView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.AppUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image edit screen. It reacts to save results and seekbar changes, and to events posted on RxBus
 * while resumed.
 */
public class FragmentEditImage extends EditFragment implements ImageSaver.EditResultListener,
        StartPointSeekBar.OnSeekBarChangeListener {

    /**
     * Carries a label and a width and height over RxBus; onSaveRequested passes them to
     * showGuideOnce.
     */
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

    /**
     * Two ints posted over RxBus; onBlurChanged passes them to playGuideVideo in order.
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
     * Called with the new on or off state.
     */
    public interface ToggleListener {
        void onToggle(boolean enabled);
    }

    /**
     * The interface Accept dismiss callback.
     */
    public interface AcceptDismissCallback {
        void onAccept();

        void onApply();
    }

    /**
     * The interface Done listener.
     */
    public interface DoneListener {
        void onDone();
    }

    /**
     * The interface On dismiss listener.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * A start callback paired with a completion callback.
     */
    public interface TaskListener {
        void onStart();

        void onComplete();
    }

    public interface CompleteListener {
        void onComplete();
    }

    public interface OnActionListener {
        void onAction();
    }

    /**
     * Callback for loadImage. Both of this class's implementations hide the progress bar shown
     * before loading, whichever method runs.
     */
    public interface AnimationCallback {
        void onConfirm();

        void onCancel();
    }

    public interface OnCompleteListener {
        void onComplete(boolean success);
    }

    public interface ResultCallback {
        void onSuccess();

        void onFailure();
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public interface OnResultListener {
        void onResult(boolean success);
    }

    /**
     * touch listener
     */
    private class EditGestureListener extends GestureDetector.SimpleOnGestureListener {

        public EditGestureListener() {}

        @Override
        public boolean onDown(MotionEvent event) {

            // The down event is claimed while processing runs, or while the panel is open with the
            // filter fragment or adjust menu showing.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (!isFromAlbum) {
                return super.onDown(event);
            }
            if (getFilterFragment() != null) {
                return true;
            }
            if (isAdjustMenuShowing()) {
                Logger.e("1");
                return true;
            }
            return super.onDown(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            if (isFromAlbum) {

            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Logger.e("morgan back");
            Logger.e("");
            // Taps are ignored while processing runs or while an effect panel is visible.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (focusPanel != null && focusPanel.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (softeningPanel != null && softeningPanel.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (!isAdjustMenuShowing() &&
                    (getFaceLiftFragment() == null) &&
                    (getSpringFragment() == null) &&
                    (getNoseFragment() == null) &&
                    (getEyeFragment() == null) &&
                    (getBlurFragment() == null) &&
                    (getDarkCircleFragment() == null) &&
                    (getSmileFragment() == null) &&
                    (getTiltFragment() == null) &&
                    (getCropFragment() == null) &&
                    (getRotateFragment() == null) &&
                    (getMosaicFragment() == null) &&
                    (getBreastFragment() == null) &&
                    (getMaleAbsFragment() == null) &&
                    (getFemaleAbsFragment() == null) &&
                    (getChestAbsFragment() == null) &&
                    (getFemaleBreastAbsFragment() == null) &&
                    (getSkintoneFragment() == null) &&
                    (getWaistFragment() == null) &&
                    (getPelvisFragment() == null)) {
            }

            // Every other tap is passed to the hosting activity and left unhandled.
            if (getActivity() != null)
                ((JPActivity) getActivity()).onImageTouched();
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Logger.e("");
            try {
                // The axis with the larger travel decides the direction. Only travel over
                // barHeight counts as a fling.
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    // Fling left
                    if (e1.getX() - e2.getX() > barHeight) {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        if ((focusPanel == null || focusPanel.getVisibility() != View.VISIBLE) &&
                                (softeningPanel == null || softeningPanel.getVisibility() != View.VISIBLE) &&
                                (whiteningPanel == null || whiteningPanel.getVisibility() != View.VISIBLE) &&
                                (getFaceLiftFragment() == null) &&
                                (getSpringFragment() == null) &&
                                (getNoseFragment() == null) &&
                                (getEyeFragment() == null) &&
                                (getBlurFragment() == null) &&
                                (getDarkCircleFragment() == null) &&
                                (getSmileFragment() == null) &&
                                (getTiltFragment() == null) &&
                                (getCropFragment() == null) &&
                                (getRotateFragment() == null) &&
                                (getMosaicFragment() == null) &&
                                (getBreastFragment() == null) &&
                                (getMaleAbsFragment() == null) &&
                                (getFemaleAbsFragment() == null) &&
                                (getChestAbsFragment() == null) &&
                                (getFemaleBreastAbsFragment() == null) &&
                                (getSkintoneFragment() == null) &&
                                (getWaistFragment() == null) &&
                                (getPelvisFragment() == null)) {
                            // A horizontal fling changes the filter only while the filter fragment
                            // is open and a controller exists. Otherwise, with autoApply on and no
                            // auto-beauty fragment, the touch goes to the activity (only while the
                            // bottom panel is closed), and the fling is reported unhandled.
                            if (getFilterFragment() != null && filterController != null) {
                                filterController.nextFilter();
                            } else if (getAutoBeautyFragment() == null && autoApply) {
                                if (!isFromAlbum && getActivity() != null)
                                    ((JPActivity) getActivity()).onImageTouched();
                                return false;
                            }
                        }
                    } else if (e2.getX() - e1.getX() > barHeight) {
                        // Fling right
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        if ((focusPanel == null || focusPanel.getVisibility() != View.VISIBLE) &&
                                (softeningPanel == null || softeningPanel.getVisibility() != View.VISIBLE) &&
                                (whiteningPanel == null || whiteningPanel.getVisibility() != View.VISIBLE) &&
                                (getFaceLiftFragment() == null) &&
                                (getSpringFragment() == null) &&
                                (getNoseFragment() == null) &&
                                (getEyeFragment() == null) &&
                                (getBlurFragment() == null) &&
                                (getDarkCircleFragment() == null) &&
                                (getSmileFragment() == null) &&
                                (getTiltFragment() == null) &&
                                (getCropFragment() == null) &&
                                (getRotateFragment() == null) &&
                                (getMosaicFragment() == null) &&
                                (getBreastFragment() == null) &&
                                (getMaleAbsFragment() == null) &&
                                (getFemaleAbsFragment() == null) &&
                                (getChestAbsFragment() == null) &&
                                (getFemaleBreastAbsFragment() == null) &&
                                (getSkintoneFragment() == null) &&
                                (getWaistFragment() == null) &&
                                (getPelvisFragment() == null)) {
                            if (getFilterFragment() != null && filterController != null) {
                                filterController.previousFilter();
                            } else if (getAutoBeautyFragment() == null && autoApply) {
                                if (!isFromAlbum && getActivity() != null)
                                    ((JPActivity) getActivity()).onImageTouched();
                                return false;
                            }
                        }
                    }
                } else if (e1.getY() - e2.getY() > barHeight) {
                    // Fling up
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        return true;
                    }
                    // An up fling over an open effect panel only logs. The bottom panel opens only
                    // when no tool fragment, filter or auto-beauty fragment is showing and
                    // adjustLayout exists but is hidden.
                    if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                        Logger.e("layout_effect_whitenning_bottom pass");
                    } else if (focusPanel != null && focusPanel.getVisibility() == View.VISIBLE) {
                        Logger.e("layout_effect_outfocusing_bottom pass");
                    } else if (softeningPanel != null && softeningPanel.getVisibility() == View.VISIBLE) {
                        Logger.e("layout_effect_smoothskin_bottom pass");
                    } else if (getFaceLiftFragment() == null &&
                            (getSpringFragment() == null) &&
                            (getNoseFragment() == null) &&
                            (getEyeFragment() == null) &&
                            (getBlurFragment() == null) &&
                            (getDarkCircleFragment() == null) &&
                            (getSmileFragment() == null) &&
                            (getTiltFragment() == null) &&
                            (getCropFragment() == null) &&
                            (getRotateFragment() == null) &&
                            (getMosaicFragment() == null) &&
                            (getBreastFragment() == null) &&
                            (getMaleAbsFragment() == null) &&
                            (getFemaleAbsFragment() == null) &&
                            (getChestAbsFragment() == null) &&
                            (getFemaleBreastAbsFragment() == null) &&
                            (getSkintoneFragment() == null) &&
                            (getWaistFragment() == null) &&
                            (getPelvisFragment() == null) &&
                            (getAutoBeautyFragment() == null) &&
                            (getFilterFragment() == null) &&
                            adjustLayout != null && adjustLayout.getVisibility() != View.VISIBLE) {
                        showBottomPanel(true);
                    }
                } else if (e2.getY() - e1.getY() > barHeight) {
                    // Fling down
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        // Unlike the other directions, a down fling during processing reports the
                        // event unhandled.
                        return false;
                    }
                    // A down fling closes the first open layer in this order through
                    // onBackPressed.
                    if (getFilterFragment() != null) {
                        onBackPressed();
                    } else if (adjustLayout != null && adjustLayout.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    } else if (isAdjustMenuShowing()) {
                        onBackPressed();
                    } else if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    } else if (softeningPanel != null && softeningPanel.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    } else if ((focusPanel == null || focusPanel.getVisibility() != View.VISIBLE) &&
                            (getFaceLiftFragment() == null) &&
                            (getSpringFragment() == null) &&
                            (getNoseFragment() == null) &&
                            (getEyeFragment() == null) &&
                            (getBlurFragment() == null) &&
                            (getDarkCircleFragment() == null) &&
                            (getSmileFragment() == null) &&
                            (getTiltFragment() == null) &&
                            (getCropFragment() == null) &&
                            (getRotateFragment() == null) &&
                            (getMosaicFragment() == null) &&
                            (getBreastFragment() == null) &&
                            (getMaleAbsFragment() == null) &&
                            (getFemaleAbsFragment() == null) &&
                            (getChestAbsFragment() == null) &&
                            (getFemaleBreastAbsFragment() == null) &&
                            (getSkintoneFragment() == null) &&
                            (getWaistFragment() == null) &&
                            (getPelvisFragment() == null) &&
                            (getAutoBeautyFragment() == null) &&
                            autoApply && getActivity() != null) {
                        if (!isFromAlbum && getActivity() != null)
                            ((JPActivity) getActivity()).onImageTouched();
                        return false;
                    }
                    return true;
                }
            } catch (Exception e) {
                // Any exception while reading the events is logged, and the fling is still
                // reported handled.
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * A pinch resizes the outfocus blur and moves the blur slider to match, only while the focus
     * panel is visible.
     */
    private class OutFocusScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Returning false while the focus panel is hidden keeps the scale gesture from starting,
         * so onScale is not called.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Logger.e("scalee1!!!!!!!!!");
            if (focusPanel != null && focusPanel.getVisibility() == View.VISIBLE && drawView != null) {
                drawView.showFadeGuide();
                return true;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (focusPanel != null && focusPanel.getVisibility() == View.VISIBLE) {
                if (drawView != null) {
                    drawView.hideFadeGuide();
                }

            }

            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Span changes under 4 px are ignored. Returning false makes ScaleGestureDetector keep
            // accumulating the change until an event is handled, so slow pinches still take
            // effect.
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4.0f) {
                return false;
            }
            if (focusPanel != null && focusPanel.getVisibility() == View.VISIBLE) {
                if (blurXFilter != null) {

                    float scale = detector.getScaleFactor();

                    // The scale factor is clamped to [0.8, 1.2], so one scale event moves the
                    // slider by at most 20 points; a factor of 1.05 adds 5 and 0.9 subtracts 10.
                    float dprog = 100.0f * (Math.max(Math.min(scale, 1.2f), 0.80f) - 1.0f);
                    // The new value is kept in the slider's 0..100 range, so pinching past either
                    // end saturates.
                    float per = Math.max(Math.min(blurSeekBar.getProgress() + dprog, 100f), 0f);

                    blurSeekBar.setValue((int) per);

                    if (blurXFilter != null) {
                        // zoomP runs from 0.1 to 0.5 and reaches its cap at per 80, so slider
                        // values 80..100 all give the same blur. For example, per 60 gives zoomP
                        // 0.4 and a filter radius of 0.5.
                        float zoomP = Math.min((per / 200f) + 0.1f, 0.5f);
                        blurXFilter.setRadius(zoomP + 0.1f);
                        blurYFilter.setRadius(zoomP + 0.1f);
                        glView.requestRender();

                        if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                            // The guide circle is sized in view pixels from zoomP alone, without
                            // the extra 0.1 given to the filters. For example, zoomP 0.4 on a 1080
                            // x 1920 view gives 432 px.
                            int radius = (int) (zoomP * Math.min(drawView.getWidth(), drawView.getHeight()));
                            drawView.setFadeRadius(radius);
                            drawView.invalidate();
                        }
                    }

                    Logger.e("SCALE EDIT PRE " + per);

                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A drag moves the shared center of both blur passes while the focus panel is visible.
     */
    private class OutFocusMoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            if (focusPanel != null && focusPanel.getVisibility() == View.VISIBLE) {
                PointF d = detector.getFocusDelta();
                bottomInset = blurXFilter.getCenter();
                PointF centerY = blurYFilter.getCenter();
                // The drag delta in pixels becomes a fraction of the GL view; a 108 px drag on a
                // 1080 px wide view moves the center by 0.1. y is subtracted because the center's
                // y axis runs opposite to screen y, as the 1 - y used for the guide below shows.
                bottomInset.x += d.x / glView.getWidth();
                bottomInset.y -= d.y / glView.getHeight();
                // Both coordinates are kept in [0, 1] so the blur center never leaves the image.
                bottomInset.x = Math.max(Math.min(bottomInset.x, 1.0f), 0.0f);
                bottomInset.y = Math.max(Math.min(bottomInset.y, 1.0f), 0.0f);

                // Center use is switched on for both blur passes before the new center is set.
                blurXFilter.setCenterEnabled(true);
                blurYFilter.setCenterEnabled(true);

                blurXFilter.setCenter(bottomInset);
                // The Y pass gets the same coordinates as the X pass so both passes blur around
                // one point.
                centerY.set(bottomInset.x, bottomInset.y);
                blurYFilter.setCenter(centerY);

                if (drawView != null) {
                    // The guide is drawn in view pixels, with y flipped back to screen
                    // orientation.
                    drawView.drawFadeGuide(drawView.getWidth() * bottomInset.x, drawView.getHeight() * (1.0F - bottomInset.y));
                }
                Logger.d("OUTFOCUS MOVE " + String.valueOf(bottomInset) + " " + d);
            }
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            // onMove only updates the filter centers; the render is requested here, once the drag
            // ends.
            super.onMoveEnd(detector);
            if (blurXFilter != null && drawView != null) {
                drawView.hideFadeGuide();
                glView.requestRender();
            }
        }
    }

    private TextView titleText;
    private ScaleTextView filterMenuText;
    private ScaleTextView adjustMenuText;
    private ScaleTextView beautyMenuText;
    private ScaleTextView stickerMenuText;
    private ScaleTextView logoMenuText;
    private ScaleTextView drawMenuText;
    private ScaleTextView cropMenuText;
    private ScaleTextView rotateMenuText;
    private ScaleTextView blurMenuText;
    private ScaleTextView vignetteMenuText;
    private ScaleTextView brightnessMenuText;
    private ScaleTextView contrastMenuText;
    private ScaleTextView saturationMenuText;
    private ScaleTextView sharpenMenuText;
    private ScaleTextView temperatureMenuText;
    private ScaleTextView tintMenuText;
    private ScaleTextView highlightMenuText;
    private ScaleTextView shadowMenuText;
    private ScaleTextView fadeMenuText;
    private ScaleTextView grainMenuText;
    private ScaleTextView exposureMenuText;
    private ScaleTextView mosaicMenuText;
    private ScaleTextView frameMenuText;
    private ScaleTextView mirrorMenuText;
    private ScaleTextView flipMenuText;
    private ScaleConstraintLayout adLayout;
    private ScaleConstraintLayout adClickLayout;

    // AD
    private ImageView adIcon = null;
    private ImageView adCloseIcon;
    private FilterAdjuster brightnessFilter;
    private FilterAdjuster contrastFilter;
    private FilterAdjuster saturationFilter;
    private FilterAdjuster sharpenFilter;
    private FilterAdjuster temperatureFilter;
    private FilterAdjuster tintFilter;
    private FilterAdjuster exposureFilter;
    private ConstraintLayout blendLayout;
    private StartPointSeekBar blendSeekBar;
    private BlendShader blendFilter;
    private Bitmap blendBitmap;
    private ConstraintLayout focusLayout;
    private StartPointSeekBar focusSeekBar;
    private BlurFilter focusFilter;
    private BlurFilter focusPreviewFilter;
    private PointF focusPoint;
    private ConstraintLayout levelLayout;
    private FilterAdjuster levelFilter;
    private StartPointSeekBar levelSeekBar;
    private int imageWidth;
    private int imageHeight;
    private EditDrawView drawView;
    private ScaleTextView resetText;
    private ScaleTextView intensityText;
    private ScaleTextView valueText;
    private TextView guideText;
    private ScaleTextView cancelText;
    private ScaleTextView applyText;
    private ConstraintLayout topBar;
    private ConstraintLayout bottomBar;
    private ScaleImageView backButton;
    private ScaleImageView saveButton;
    private ScaleImageView shareButton;
    private ScaleImageView compareButton;
    private ScaleImageView undoButton;
    private ScaleImageView redoButton;
    private ScaleImageView closeButton;
    private ScaleTextView tooltipText;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;
    private ConstraintLayout menuLayout;
    private ConstraintLayout subMenuLayout;
    private TextView hintText;
    private TextView hintSubtitle;
    private TextView sizeText;
    private TextView ratioText;
    private boolean resumePending;
    private String currentFilterName;
    private boolean bitmapChanged;
    private Uri savedUri;
    private boolean isLoading;
    private boolean isFromAlbum = false;
    private boolean gpuReady = false;

    /**
     * Guards the one-time image push in setEditBitmap2.
     */
    private boolean imageSet;
    private boolean firstViewCreated;
    private boolean isAnimating = false;

    /**
     * Chooses between the liquify and face lift variants of "frag_facelift". It is reset to false
     * when the tool opens and when no usable bitmap exists.
     */
    private boolean liquifyMode;
    private Uri shareUri;
    private float touchStartX;
    private float touchStartY;
    private int screenWidth;
    private boolean canSave;
    private boolean isPreviewShown;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation slideUpAnimation;
    private boolean menuShown;
    private boolean subMenuShown;

    /**
     * True while the edit has a result that is not saved yet. It decides the save state reported
     * after back, and whether the GPU view is released.
     *
     * It also decides, when the sticker tool closes, between showing the edited result again and
     * releasing the GPU view.
     */
    private boolean finishOnResume = false;

    /**
     * Index 0 holds the width and index 1 the height.
     */
    private int[] displaySize;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ImageSaver imageSaver;
    private ImageView previewImage;
    private PopupHelper popupHelper;
    private PointF touchPoint;
    private NumberSeekbar primarySeekbar;
    private NumberSeekbar secondarySeekbar;
    private ConstraintLayout seekbarLayout;
    private float startScale;
    private ImageView logoImage;
    private LogoManager logoManager;
    private boolean isLogoChanged;
    private ConstraintLayout logoLayout;
    private CameraLayoutHelper layoutHelper;
    private FilterController filterController;
    private Uri preloadUri;
    private DisposableObserver imageLoadDisposable;
    private DisposableObserver externalLoadDisposable;
    private int[] imageSize;
    private boolean bitmapLoaded = false;
    private String navFunction;
    private boolean navigated;
    private boolean filterChanged;
    private boolean adjustChanged;
    private boolean beautyChanged;
    private boolean drawChanged;
    private JPBeautyFragment beautyFragment;
    private AcceptDismissCallback callback;
    private TextView videoTitleText;
    private TextView videoDescText;
    private ConstraintLayout videoGuideLayout;
    private ImageView videoCloseButton;
    private ConstraintLayout videoLayout;
    private VideoView guideVideoView;
    private TextView videoSkipText;
    private FilterEngine filterLoader;
    public OnDismissListener detachCallback;
    private CompositeDisposable disposables;
    private UriListener editListener;
    private View overlayView;
    private ConstraintLayout containerLayout;
    private ImageRenderView glView;
    private View touchLayerView;
    private ConstraintLayout previewLayout;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private MoveGestureDetector moveGestureDetector;
    private ConstraintLayout editMenuLayout;
    private ScaleTextView saveText;
    private View menuDivider;
    private CustomHorizontalScrollView filterScrollView;
    private CustomHorizontalScrollView adjustScrollView;
    private CustomHorizontalScrollView effectScrollView;
    private View bottomShadow;
    private ConstraintLayout adjustLayout;
    private ConstraintLayout beautyLayout;

    /**
     * A new screen counts as saved until an edit changes the state.
     *
     * Starts as SAVED. The beauty and body entry point shows the recycled-bitmap toast only when
     * this is NEED_SAVE.
     *
     * A new fragment starts as SAVED, meaning there is nothing to save yet.
     */
    private EditFragment.SaveState editState = EditFragment.SaveState.SAVED;
    private boolean stateChanged = false;

    /**
     * Used as the minimum fling travel in pixels, not as a layout height.
     */
    private int barHeight = 120;
    private FragmentLogo logoFragment = null;
    private boolean isLogoEditing = false;
    private float logoScale = 1.0F;
    private boolean logoHidden = false;
    private boolean hasLogo = false;
    private boolean logoAvailable = true;

    /**
     * -1 means no logo is selected, and hasLogo is derived from it.
     *
     * -1 means no logo is selected; otherwise it indexes the logo manager's list.
     */
    private int logoIndex = -1;
    private float logoCropRatio = 0.0F;
    private boolean logoLaidOut = false;

    // 스티커
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean adjustOpened = false;

    /**
     * Defaults to true. While true, clicks are ignored during animations and before the bitmap has
     * loaded. While false, the watermark check applies even outside the album.
     *
     * When false, confirming neither re-enables the ripple listeners nor changes the global logo
     * settings.
     *
     * When true, results are kept in place and leaving with an unsaved edit shows the save alert.
     * When false, leaving applies through the callback or finishes the activity.
     *
     * When false, the progress bar is hidden after every bitmap set.
     *
     * Gates whether horizontal and down flings on the bare image are passed to the activity.
     */
    private boolean autoApply = true;
    private boolean isFirstUse = false;
    private boolean navHandled = false;

    /**
     * Set elsewhere. Read only by back handling, which releases all tools and detaches at once
     * when it is true.
     */
    private boolean pendingDetach = false;
    private boolean blocking = false;

    /**
     * -1 until onCreate reads the arguments.
     *
     * Passed to dispatchMenuAction each time the beauty or body panel opens, so -1 reaches it
     * until a position is chosen.
     */
    private int navigation = -1;
    private boolean videoShown = false;

    /**
     * -1 marks a video size that is not known yet.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;

    /**
     * Dispatches on message.what; unknown codes are ignored.
     */
    private BaseMessageHandler messageHandler = new BaseMessageHandler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 806:
                    // With autoApply off this message does nothing. On a first run the progress is
                    // hidden and init is scheduled; otherwise the edit view is shown again.
                    if (autoApply) {
                        if (CameraConfig.firstRun) {
                            hideProgressAndScheduleInit();
                        } else {
                            Logger.e("refresh_state : show ui");
                            refreshEditView();
                        }
                    }
                    break;

                case 4000:
                    // The callback is told first, even on the front-camera path that finishes the
                    // activity.
                    if (callback != null) {
                        callback.onApply();
                    }

                    // On the front-camera path the activity finishes with RESULT_OK and returns
                    // before message.obj is read, so the ratio, flags and save state below keep
                    // their old values.
                    if (CameraConfig.frontCamera) {
                        if (getActivity() != null) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                        return;
                    }

                    if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
                        ((ActivityAlbum) getActivity()).loadAlbum(new ActivityAlbum.AlbumLoadCallback() {
                            @Override
                            public void onAlbumLoaded() {
                                // Album loading completes later, so the fragment may have lost its
                                // activity by then; both lookups are checked again.
                                if (getActivity() == null) {
                                    return;
                                } else if (getActivity().getSupportFragmentManager() == null) {
                                    return;
                                }

                                FragmentGridAlbum grid = (FragmentGridAlbum) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");

                                if (grid != null) {
                                    grid.refreshAll();
                                    List items = grid.getItems();
                                    // The copy lets entries be removed without changing the grid's
                                    // own list.
                                    ArrayList arr = new ArrayList<>(items);
                                    // keep only enabled items that are not draggable ad entries
                                    for (int i = arr.size() - 1; i >= 0; i--) {
                                        if (!((AdapterItem) arr.get(i)).isEnabled()) {
                                            arr.remove(i);
                                        } else if (arr.get(i) instanceof NativeAdItem && ((NativeAdItem) arr.get(i)).isDraggable()) {
                                            arr.remove(i);
                                        }
                                    }

                                    FragmentAlbumDetail detail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                    if (detail != null) {
                                        detail.setItems(arr, 0);
                                        detail.refreshPager();
                                        // After the list is replaced the detail view starts again
                                        // at the first item.
                                        detail.setCurrentPage(0);
                                    }
                                }
                            }
                        });
                    }

                    // message.obj carries the save time as a Long; it is stored as its decimal
                    // text, so 42L becomes "42".
                    if (message.obj instanceof Long) CameraConfig.ratioSetting = "" + message.obj;
                    // Clearing this makes a later onEditError report SAVED instead of NEED_SAVE.
                    finishOnResume = false;
                    CameraConfig.showLevel = true;
                    canSave = false;

                    setRippleListeners(true);

                    // Open panels are closed only when they are visible, so hidden ones are left
                    // untouched.
                    if (adjustLayout != null && adjustLayout.getVisibility() == View.VISIBLE) {
                        showBottomPanel(false);
                    }
                    if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                        showBeautyPanel(false, false);
                    }

                    setEditState(EditFragment.SaveState.SAVED);

                    hideGpuImage();

                    // getString needs an attached fragment; any failure is swallowed so the
                    // remaining save handling still runs.
                    try {
                        showToast(getString(com.lorrivex.camera.for_.xiaomi.mi11.R.string.saved));
                    } catch (Exception e) {
                    }

                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // Listeners receive CameraConfig.tempUri, not savedUri.
                    if (editListener != null) {
                        editListener.onImageSaved(CameraConfig.tempUri);
                    }
                    break;

                // gpuReady is set even when the image cannot be set yet.
                case 5859:
                    Logger.e("gpuimage surface changed");
                    gpuReady = true;
                    // The image is set at most once, and only after the bitmap is loaded. A null
                    // or recycled thumbnailBitmap leaves imageSet false, so a later surface change can
                    // still set it.
                    if (glView != null && !imageSet && bitmapLoaded) {
                        Logger.e("gpuimage set data "
                                + (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()));
                        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                            imageSet = true;
                            glView.setImage(CameraConfig.thumbnailBitmap, messageHandler, new ShaderGroup(new GLFilter()),
                                    Rotation.NORMAL, false, false);
                            // Images opened from the album appear without the fade-in.
                            if (!isFromAlbum) {
                                ((View) glView).setAlpha(1.0F);
                                ((View) glView).startAnimation(AnimationUtils.loadAnimation(getActivity(), com.lorrivex.camera.for_.xiaomi.mi11.R.anim.fade_in));
                            }
                        }
                        // This runs whether or not an image was set just above.
                        if (!autoApply) {
                            applyNavigation();
                        }
                    }
                    break;

                case 5863:
                    if (getActivity() != null) getActivity().finishAffinity();
                    break;

                // Ends the blocking period started elsewhere.
                case 9911:
                    Logger.d("DEV", "blocking End");
                    blocking = false;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Requires the host activity to be an ActivityAlbum; the album view is restored before the
     * back press is forwarded.
     */
    private Animator.AnimatorListener backAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
            // The animation can end after the fragment has detached, so nothing is done without an
            // activity.
            if (getActivity() == null) {
                return;
            }
            ((ActivityAlbum) getActivity()).restoreAlbumView();
            getActivity().onBackPressed();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
    };
    private boolean isSaving = false;
    private boolean isSharing = false;
    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;

    /**
     * One listener is shared by every tool that takes toggles; each toggle goes to animateHint
     * with the tool's enabled state.
     */
    private ToggleListener toggleListener = new ToggleListener() {
        @Override
        public void onToggle(boolean enabled) {
            animateHint(enabled);
        }
    };
    private FailureListener bitmapCallback;
    private PageChangeListener panelCallback;
    private View rootView;
    private CustomHorizontalScrollView toolScroll;
    private ConstraintLayout mSub_Menu_Group_Adjust;
    private View mSub_Menu_Group_Magic;
    private GLFilter mParam;
    private GLFilter mParam2;
    private Bitmap mBitmap;
    private String tag;
    private float logoPadding;

    /**
     * The confirmed logo is translated by half of this offset, with y negated. It stays null when
     * there is no offset.
     */
    private PointF logoOffset = null;
    private boolean isTagged = false;
    private boolean showAD = true;
    private boolean isLoadAD = false;
    private float baseScale = 0;
    private int subMenuHeight = 120;
    private ImageView adIconBeauty = null;
    private ImageView firstLogoHint;
    private TextView mFilterInfo;
    private ScaleTextView btnEditBody;
    private ScaleTextView btnLiquify;
    private ScaleTextView mMinus;
    private StartPointSeekBar seekbar;
    private StartPointSeekBar seekbarSat;
    private StartPointSeekBar seekbarVignet;
    private String mCurrentFilterName;
    private ScaleTextView drawOn;
    private ScaleTextView drawOff;
    private ScaleTextView drawClear;
    private boolean hasUpdate;
    private boolean hasAct;
    private boolean hasInited;
    private boolean hasEdited;
    private View layoutCamera;
    private ConstraintLayout layoutStickerView;
    private ConstraintLayout bottomBar3;
    private View bottomView;

    private ConstraintLayout softeningPanel;

    /**
     * Outfocusing UI
     */
    private ConstraintLayout focusPanel;

    private ConstraintLayout whiteningPanel;
    private CustomHorizontalScrollView beautyScrollView;
    private ScaleTextView btnEditFilter;

    // navigation bar
    private ScaleTextView btnEditEdit;
    private ScaleTextView btnEditBeauty;
    private ScaleTextView btnEditSticker;
    private ConstraintLayout layoutFilterFavor;
    private TextView tvFilterFavor;
    private TextView tvFilterFavorSub;
    private TextView tvFilterLabelSub;
    private ConstraintLayout layoutFilterLabel;
    private TextView tvFilterLabel;
    private ImageView beautyIcon;
    private ScaleTextView btnColorSetting;
    private ScaleTextView btnWhitening;
    private ScaleTextView btnOutfocusing;
    private ScaleTextView btnFacelift;
    private ScaleTextView btnSpring;
    private ScaleTextView btnBulgeEye;
    private ScaleTextView btnAutoBeauty;
    private ScaleTextView btnSmoothskin;
    private ScaleTextView btnDarkcircle;
    private ScaleTextView btnMosaic;
    private ScaleTextView btnRemoveMean;
    private ScaleTextView btnRotate;
    private ScaleTextView btnNoselift;
    private ScaleTextView btnCrop;
    private ScaleTextView btnSmile;
    private ScaleTextView btnWaist;
    private ScaleTextView btnPelvis;
    private ScaleTextView btnSexy;
    private ScaleTextView btnFemaleAbs;
    private ScaleTextView btnMaleAbs;
    private ScaleTextView btnPecs;
    private ScaleTextView btnSkintone;
    private ScaleTextView btnLiquifyBody;
    private ScaleTextView btnFemaleBreast;
    private ScaleTextView btnWatermark;
    private ScaleTextView btnSave;
    private NumberSeekbar sbBeauty;
    private NumberSeekbar sbStrength;
    private ConstraintLayout layoutSb;
    private ConstraintLayout layoutLogoWrapper;
    private int swipeDistance = 120;
    private boolean shareEnabled = true;
    private TextView hintView;
    private ScaleTextView btnEditTilt;
    private ScaleImageView btnEditCancel;
    private ScaleImageView btnEditOk;
    private ScaleImageView btnTitleBeauty;
    private ScaleImageView btnTitleRandom;
    private ScaleImageView btnEdit;
    private boolean isEditMode;
    private StartPointSeekBar sbWhitenning;
    private StartPointSeekBar blurSeekBar;
    private StartPointSeekBar sbSmoothskin;
    private int thumbDrawableId;
    private int progressDrawableRes;
    private TextureFilter whitenFilter;
    private BlurFilter blurXFilter;

    private BlurFilter blurYFilter;

    private SkinSmoothFilter skinSmoothFilter;
    private TextView beautyTitleLabel;
    private ConstraintLayout beautyPanel;
    private ConstraintLayout guideLayer;
    private boolean hasShared = false;
    private FilterAdjuster brightnessAdjuster;
    private FilterAdjuster contrastAdjuster;
    private FilterAdjuster vignetteAdjuster;
    private FilterAdjuster warmthAdjuster;
    private FilterAdjuster tintAdjuster;
    private FilterAdjuster saturationAdjuster;
    private FilterAdjuster sharpenAdjuster;
    private Animation animationA;
    private Animation animationB;
    private View bottomBar4;
    private ConstraintLayout bottomPanel;
    private TextView greetingText;
    private ObjectAnimator animator;
    private ObjectAnimator fadeAnimatorA;
    private ConstraintLayout editPanel;
    private ScaleImageView blemishIcon;
    private ScaleImageView bodyIconFull;
    private Uri pendingUri;

    private boolean exitPending = false;
    private boolean pendingSave;
    private boolean pendingFlag;
    private boolean fromCamera = false;
    private ScaleTextView rightLabel;
    private ScaleTextView editTabText;
    private ScaleTextView beautyTabText;
    private ScaleTextView bodyTabText;
    private ScaleTextView filterTabText;
    private ScaleTextView stickerTabText;
    private ScaleTextView adjustLabel;
    private ScaleTextView focusLabel;
    private ScaleTextView mosaicLabel;
    private ScaleTextView watermarkLabel;
    private ScaleTextView guideLabel;
    private ScaleImageView btnUndo;
    private ScaleImageView btnRedo;
    private ScaleImageView btnCompare;
    private ScaleImageView btnReset;
    private ScaleImageView btnClose;
    private ScaleTextView saveLabel;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;

    /**
     * While true, confirmCurrentEdit returns at once without applying anything.
     *
     * Set through setExitRequested while a tool is processing.
     */
    private boolean busy = false;
    private boolean logoApplied = false;
    private boolean adLoading = false;

    /**
     * guideX and guideY start at -1, so a title tap posts (-1, -1) until they are assigned.
     *
     * -1 means no guide resource has been set yet; playGuideVideo refuses to start while either id
     * is -1.
     */
    private int guideX = -1;
    private int guideY = -1;
    private ScaleImageView bodyIcon;
    private ScaleTextView topLabel;
    private ScaleTextView titleLabel;
    private ScaleTextView hintLabel;
    private ScaleImageView breastIcon;
    private boolean isWorking;
    private ScaleImageView bottomImage;
    private ScaleTextView resetButton;
    private ConstraintLayout bottomBar2;
    private ConstraintLayout toolPanel;

    /**
     * Center of the outfocusing blur, in normalized image coordinates.
     */
    private PointF bottomInset = null;
    private ScaleTextView toolLabel;
    private ScaleTextView topTitleText;
    private ScaleTextView subTitleText;
    private ScaleTextView menuTitleText;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView valueTextView;
    private TextView hintTextView;
    private Bitmap previewBitmap;
    private boolean pendingApply;
    private boolean uiReady;
    private float rotation;
    private boolean isFilterShowing = false;
    private boolean isStickerShowing;
    private boolean isAdjustShowing = false;
    private TextDrawableFactory.TextDrawable logoDrawable;
    private GLFilter baseFilter;
    private GLFilter overlayFilter;
    private ShaderGroup filterChain;
    private StartPointSeekBar seekBar;
    private Animation animationC;
    private boolean isFragmentVisible = false;
    private ScaleTextView centerLabel;
    private FilterAdjuster primaryAdjustFilter;
    private FilterAdjuster secondaryAdjustFilter;
    private ShaderGroup filterGroup;
    private StartPointSeekBar startPointSeekBar;
    private boolean pendingInit;
    private ScaleTextView btnOutfocusPoint;
    private boolean navigating = false;
    private boolean smallImage;
    ScaleTextView btnSoftening;
    ScaleTextView btnBlurBackGrd;
    ScaleTextView humanEditText;
    private ScaleTextView tagAdjustLabel;
    protected ConstraintLayout adjustLayout2;

    /**
     * The callbacks are bound here because they call instance methods.
     */
    public FragmentEditImage() {
        bitmapCallback = () -> ensureBitmapValid();
        panelCallback = () -> hideEffectPanel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.e("");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments isFromAlbum, navFunction and isFirstUse keep their defaults.
        if (getArguments() != null) {
            isFromAlbum = getArguments().getBoolean("isFromAlbum", false);
            navFunction = getArguments().getString("navFunction", null);
            if (navFunction != null) {
                // isFirstUse is read only when a navFunction is given; otherwise it keeps false.
                isFirstUse = getArguments().getBoolean("isFirstUse");
            }
            // With arguments present, a missing "navigation" key yields 0. Without arguments the
            // field keeps its initial -1.
            navigation = getArguments().getInt("navigation");
        }
        // Created here so the subscriptions added in onResume have a container.
        disposables = new CompositeDisposable();
        loadMenuConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(com.lorrivex.camera.for_.xiaomi.mi11.R.layout.layout_edit_fragment, group, false);
        layoutHelper = CameraLayoutHelper.getInstance(getContext());
        screenWidth = CameraConfig.screenSize.x;
        // FilterEngine reports readiness through postFilterReady, so the event is only handled
        // while the onResume subscriptions are registered.
        filterLoader = FilterEngine.Factory.create(() -> postFilterReady());
        filterLoader.init(getContext());
        bindViews(view);
        adjustEditLayout();
        layoutBottomMenus();
        // The overlay is hidden before the image is initialised.
        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }
        resetShader();
        return view;
    }

    /**
     * Being static, the lambda that calls this captures no fragment reference; the ready signal
     * reaches the fragment only through the FilterReadyEvent subscription made in onResume.
     */
    private static void postFilterReady() {
        RxBus.getInstance().post(new FilterReadyEvent());
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        try {
            AnalyticsManager.getInstance(getActivity())
                    .sendEvent("AdBox_Imp", "AdBox", "Imp", isFromAlbum ? "Gallery_detail" : "Unknown", "Value1",
                            0 != 0 ? "Unknown" : null);
        } catch (Exception e) {
            Logger.e("sendFirebaseAnalytics error");
        }
        // Both branches refresh the view; the only effect of the branch is that firstViewCreated
        // flips on every view creation.
        if (firstViewCreated) {
            refreshEditView();
            firstViewCreated = false;
        } else {
            refreshEditView();
            firstViewCreated = true;
        }
        // A URI requested before the view existed is applied only now, once the views are bound.
        if (preloadUri != null) {
            Logger.info("mRequestPreLoadingUri setImage!!");
            setImageUri(preloadUri);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Logger.e("");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.e("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e("");
        // A pending detach turns this resume into a back press and skips the subscriptions and the
        // video restart.
        if (pendingDetach) {
            onBackPressed();
            return;
        }
        if (resumePending) {
            resumePending = false;
        }
        // Each resume adds a fresh set of bus subscriptions to disposables.
        disposables.add(RxBus.getInstance().register(IntPair.class, pair -> onBlurChanged(pair)));
        disposables.add(RxBus.getInstance().register(EditItem.class, item -> onSaveRequested(item)));
        disposables.add(RxBus.getInstance().register(LabelState.class, label -> onToastRequested(label)));
        disposables.add(RxBus.getInstance().register(EditHelper.Placeholder.class, placeholder -> onPlaceholderRequested(placeholder)));
        disposables.add(RxBus.getInstance().register(SeekValueEvent.class, event -> onSeekValueChanged(event)));
        disposables.add(RxBus.getInstance().register(FilterReadyEvent.class, event -> restoreFilterState()));
        disposables.add(RxBus.getInstance().register(EngineReleaseEvent.class, event -> onEngineRelease(event)));
        if (getActivity() != null) getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The guide video resumes only when its guide is visible and the view is bound.
        if (isGuideVisible()) {
            if (guideVideoView != null) {
                guideVideoView.start();
            }
        }
    }

    private void onBlurChanged(IntPair pair) throws Exception {
        playGuideVideo(pair.getFirst(), pair.getSecond());
    }

    private void onSaveRequested(EditItem item) throws Exception {
        showGuideOnce(item.getLabel(), item.getWidth(), item.getHeight());
    }

    private void onToastRequested(LabelState label) throws Exception {
        showToast(label.isSelected(), label.getLabel());
    }

    /**
     * The error handling is posted to containerLayout so it runs on the UI thread after the
     * current work. containerLayout must already be bound.
     */
    private void onPlaceholderRequested(EditHelper.Placeholder placeholder) throws Exception {
        containerLayout.post(this::onEditError);
    }

    /**
     * The first child fragment, when there is one, is removed before the save state is reset.
     */
    private void onEditError() {
        if (!getChildFragmentManager().getFragments().isEmpty())
            getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().getFragments().get(0)).commitAllowingStateLoss();

        // finishOnResume picks the state: true gives NEED_SAVE, false gives SAVED. A completed
        // save (message 4000) sets it to false.
        if (finishOnResume) {
            setEditState(EditFragment.SaveState.NEED_SAVE);
        } else {
            setEditState(EditFragment.SaveState.SAVED);
        }

        if (bottomBar != null) {
            // INVISIBLE keeps the bar's layout space, so surrounding views do not shift.
            bottomBar.setVisibility(View.INVISIBLE);
        }

        showToast(true, getString(com.lorrivex.camera.for_.xiaomi.mi11.R.string.error_edit));
    }

    /**
     * The seekbar can be null before views are bound; in that case the value is dropped.
     */
    private void onSeekValueChanged(SeekValueEvent event) throws Exception {
        if (secondarySeekbar != null) {
            secondarySeekbar.setValue(event.getItem().getValue());
        }
    }

    private void onEngineRelease(EngineReleaseEvent event) throws Exception {
        EngineResources.release();
    }

    @Override
    public void onPause() {
        Logger.e("");

        disposables.clear();

        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.e("");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.e("");
        if (filterController != null)
            filterController.release();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.e("");
        stopLandingAnimations();

        if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
            drawView.setVisibility(View.INVISIBLE);
        }

        // Recycling here and dropping the reference means later isRecycled checks never see a
        // bitmap from a destroyed view.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        // With the handler gone, hideProgressAndScheduleInit posts nothing after the view is
        // destroyed. glView is cleared so onHiddenChanged skips pauseRender.
        this.messageHandler = null;
        this.glView = null;

        ViewUtil.release(rootView);

        // Memory is cleared before super so the views released above can already be collected.
        MemoryUtil.cleanUp();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.e("");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.e(hidden + " " + (CameraConfig.thumbnailBitmap != null) + " " + (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()));

        // When on the edit screen
        if (!hidden) {
            if (rootView != null) {
                // The root stays invisible while the refresh below rebuilds the screen.
                rootView.setVisibility(View.INVISIBLE);
            }

            // A pending update from refreshEditView runs here, because that method returns early
            // while the fragment is hidden.
            if (hasUpdate || isFromAlbum) {
                refreshEditView();

                hasUpdate = false;
            }

            // analytics log
            try {
                AnalyticsManager.getInstance(getActivity())
                        .sendEvent("AdBox_Imp", "AdBox", "Imp", isFromAlbum ? "Gallery_detail" : "Unknown", "Value1",
                                0 != 0 ? "Unknown" : null);
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }

        } else {
            // When leaving the edit screen outside the gallery, pause rendering
            if (!isFromAlbum && glView != null) {
                glView.pauseRender();
            }

            stopLandingAnimations();
        }
    }

    public void setUriListener(UriListener listener) {
        editListener = listener;
    }

    private void stopLandingAnimations() {
        try {
            if (adIcon != null) {
                // A background that is not an AnimationDrawable throws ClassCastException here,
                // which the outer catch logs, so hiding never fails.
                AnimationDrawable adIconAni = (AnimationDrawable) adIcon.getBackground();
                if (adIconAni != null) {
                    if (adIconAni.isRunning()) {
                        adIconAni.stop();
                    }
                }
            }

            if (adIconBeauty != null) {
                AnimationDrawable adIconAni = (AnimationDrawable) adIconBeauty.getBackground();
                if (adIconAni != null) {
                    if (adIconAni.isRunning()) {
                        adIconAni.stop();
                    }
                }
            }
        } catch (Exception e) {
            try {
                Logger.e("robin landing error : " + e.toString());
                e.printStackTrace();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    public void refreshEditView() {
        // Both early returns only set hasUpdate. The refresh is redone on the next show, and a
        // second request before then just sets the same flag again.
        if (!mIsLayoutComplete) {
            hasUpdate = true;
            return;
        }

        if (isHidden()) {
            hasUpdate = true;
            return;
        }

        applyThumbsAndLabels();
        resetFlags();

        // Only an image with a tag is reloaded or navigated. isLoadAD chooses between the two.
        if (isFromAlbum && tag != null) {
            if (!isLoadAD) {
                reloadImage();
            } else {
                applyNavigation();
            }
        }
        showUI();

        //logo
        if (getContext() != null) {
            logoManager = LogoManager.getInstance(getContext());
            logoManager.refreshLogos();

            // The logo overlay is handled only in the gallery or when ads are off. updateLogoState
            // applies the same rule.
            if (isFromAlbum || !showAD) {
                if (logoManager != null) {
                    logoManager.loadExifInfo(new LogoManager.OnLoadDoneListener() {
                        @Override
                        public void onLoadDone() {
                            if (!logoManager.isTagged()) {
                                isTagged = false;
                            } else {
                                isTagged = true;
                            }

                            updateLogoState();
                        }
                    });
                }
            }
        }
    }

    public void clearLogo() {
        if (logoImage != null) {
            logoImage.setImageBitmap(null);
            logoImage.setVisibility(View.INVISIBLE);
            logoIndex = -1;
        }

        if (logoManager != null) {
            logoManager.loadExifInfo(new LogoManager.OnLoadDoneListener() {
                @Override
                public void onLoadDone() {
                    if (logoManager != null) {
                        isTagged = logoManager.isTagged();

                        // The untagged case applies the hidden state at once, before
                        // updateLogoState runs. That method returns without changes if screenSize
                        // is still null.
                        if (!isTagged) {
                            applyLogoState(false);
                        }

                        updateLogoState();
                    }
                }
            });
        }
    }

    public void updateLogoState() {
        // Without a screen size the logo cannot be placed, so the state is left as it is.
        if (CameraConfig.screenSize == null) {
            return;
        }

        if (isFromAlbum || !showAD) {
            logoHidden = false;
            if (logoManager != null) {
                if (logoManager.isTagged()) {
                    applyLogoState(true);
                    if (firstLogoHint != null) {
                        firstLogoHint.setVisibility(View.GONE);
                    }

                } else {
                    applyLogoState(false);

                    // The first-logo hint shows until "isFirstLogo" is stored as false. A missing
                    // key counts as true.
                    if (prefs != null && prefs.getBoolean("isFirstLogo", true) && firstLogoHint != null) {
                        firstLogoHint.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void restoreFilterState() {
        if (getContext() == null) {
            return;
        }

        // logoLaidOut is set only by layoutLogo, so this restore runs at most once per successful
        // layout.
        if (!logoLaidOut) {
            LogoManager m = LogoManager.getInstance(getContext());
            LogoManager.LogoSaveInfo info = m.getSaveInfo();

            TextDrawable drawable = null;
            if (CameraConfig.activeFilterId > -1) {
                if (CameraConfig.burstMode && m != null) {
                    // activeFilterId indexes the logo list directly. The size check keeps an id
                    // past the list end from throwing.
                    if (m.getLogoList() != null && m.getLogoList().size() > CameraConfig.activeFilterId) {
                        drawable = (TextDrawable) m.getLogoList().get(CameraConfig.activeFilterId);
                        if (drawable != null)
                            info.setDate(drawable);
                    }
                }
            }

            if (drawable != null) {
                info.setTagged(true);
            }

            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                // The ratio is negative and is computed only when the space below the preview is
                // shorter than the thumbnail. Otherwise the previous value, initially 0, is kept.
                // For example, screen height 2400, previewBottom 2000 and thumbnail height 800
                // give (400 - 800) / 800 = -0.5.
                if (CameraConfig.screenSize.y - CameraConfig.previewBottom < CameraConfig.thumbnailBitmap.getHeight()) {
                    logoCropRatio = (float) (CameraConfig.screenSize.y - (CameraConfig.previewBottom) - CameraConfig.thumbnailBitmap.getHeight()) / CameraConfig.thumbnailBitmap.getHeight();
                }
                layoutLogoForActivity(CameraConfig.thumbnailBitmap.getWidth(), CameraConfig.thumbnailBitmap.getHeight(), true, true);
            }
        }
    }

    /**
     * Fits the image into the screen minus the sub menu and places the logo at the fitted image's
     * bottom-left. In fullscreen, a ratio of -0.5 widens 1000 px to 1500 px.
     * CameraConfig.screenSize and toolScroll must be non-null.
     */
    public void layoutLogo(int width, int height, Context c, boolean resetPosition, boolean fullscreen) {
        // in fullscreen the width is widened by the overflow ratio of the thumbnail
        int bmpW = fullscreen ? (int) (width * (Math.abs(logoCropRatio) + 1.0F)) : width;

        if (c != null) {
            logoManager = LogoManager.getInstance(c);
        }

        if (logoOffset == null) {
            logoOffset = new PointF();
        }

        Point drawSize = AppUtil.adjustImageScaling(
                CameraConfig.screenSize.x, CameraConfig.screenSize.y - toolScroll.getHeight(),
                bmpW, height);
        Point originSize = AppUtil.adjustImageScaling(
                CameraConfig.screenSize.x, CameraConfig.screenSize.y - toolScroll.getHeight(),
                width, height);

        if (drawSize != null && originSize != null) {
            if (logoOffset != null) {
                // This is the screen area left over around the fitted image. With a 1080x2280 area
                // and a 1080x1440 image it is (0, 840).
                logoOffset.set(
                        CameraConfig.screenSize.x - originSize.x,
                        CameraConfig.screenSize.y - toolScroll.getHeight() - originSize.y
                );

                // The scale relates the image's shorter fitted side to the screen width, so a
                // full-width portrait image gives 1.0.
                if (originSize.x < originSize.y) {
                    logoScale = (float) originSize.x / CameraConfig.screenSize.x;
                } else {
                    logoScale = (float) originSize.y / CameraConfig.screenSize.x;
                }
            }
        }

        // Half the leftover is the margin on each side of a centred image. In the example, (0,
        // 420) lifts the logo by 420 px onto the image's bottom edge.
        float right = logoOffset != null ? logoOffset.x / 2.0F : 0.0F;
        float bot = logoOffset != null ? logoOffset.y / 2.0F : 0.0F;

        // Only a reset picks the logo from the active filter id. Otherwise the previous
        // logoIndex is kept, and -1 means no logo.
        if (resetPosition) {
            logoIndex = CameraConfig.activeFilterId;
        }

        if (logoManager != null) {
            logoManager.loadExifInfo(new LogoManager.OnLoadDoneListener() {
                @Override
                public void onLoadDone() {
                    updateLogoState();
                }
            });

            if (c != null) {
                // The margin is 10 dp scaled with the image. The bottom margin below is twice
                // that.
                logoPadding = (CameraLayoutHelper.getInstance(c).dpToPx(10)) * logoScale;
            }

            if (logoImage != null) {
                // The size check keeps a stale logoIndex from indexing past the current logo
                // list.
                if (logoIndex > -1 && logoManager.getLogoList().size() > logoIndex) {
                    TextDrawable d = ((TextDrawable) logoManager.getLogoList().get(logoIndex));

                    if (d != null) {
                        // ignore filter
                        d.clearColorFilter();
                        // The drawable is drawn at its natural size. Scaling is done by the view,
                        // so the bounds never carry an earlier scale.
                        d.reset();
                        d.setBounds(new Rect(0, 0, (int) d.getLogoWidth(), (int) d.getLogoHeight()));
                        CameraLayoutHelper.setSize((int) d.getLogoWidth(), (int) d.getLogoHeight(), logoImage);
                        logoImage.setImageDrawable(d);
                        // The pivot at the bottom-left keeps that corner fixed while logoScale
                        // shrinks or grows the logo.
                        logoImage.setPivotX(0);
                        logoImage.setPivotY(d.getLogoHeight());
                        logoImage.setScaleX(logoScale);
                        logoImage.setScaleY(logoScale);
                    }
                }

                logoImage.setTranslationX(right);
                logoImage.setTranslationY(-bot);
                CameraLayoutHelper.setMargins((int) (logoPadding), 0, 0, (int) (logoPadding * 2), logoImage);
            }
            // This flag is set only when a manager exists, so a missing context leaves
            // restoreFilterState able to run again.
            logoLaidOut = true;
        }
    }

    public void layoutLogoForActivity(int width, int height, boolean position, boolean firm) {
        if (getActivity() != null) {
            layoutLogo(width, height, getContext(), position, firm);
        }
    }

    private void applyThumbsAndLabels() {
        try {
            if (seekbar != null) {
                seekbar.setThumb(ContextCompat.getDrawable(getContext(),
                        com.lorrivex.camera.for_.xiaomi.mi11.R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (seekbarSat != null) {
                seekbarSat.setThumb(ContextCompat.getDrawable(getContext(),
                        com.lorrivex.camera.for_.xiaomi.mi11.R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (btnLiquify != null) {
            btnLiquify.setVisibility(View.VISIBLE);
        }

        // hidden for very small images
        if (btnEditBody != null && CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled() && (CameraConfig.thumbnailBitmap.getWidth() < 50 || CameraConfig.thumbnailBitmap.getHeight() < 50)) {
            btnEditBody.setVisibility(View.GONE);
        }
    }

    private void resetFlags() {
        hasAct = false;
        hasEdited = false;
        hasInited = false;
        // Each refresh clears the per-image edit flags before the ad views are set up again.
        setupAdViews();
    }

    private void hideProgressAndScheduleInit() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // The 100 ms delay lets the progress bar hide before the GPU image is shown. Nothing is
        // posted once the handler is cleared in onDestroyView.
        if (messageHandler != null) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGpuImage();
                }
            }, 100L);
        }
    }

    public void setBaseScale(float baseScale) {
        this.baseScale = baseScale;
    }

    /**
     * Binds every view, wires the listeners and applies the seekbar, font and menu-order setup.
     * The fields set here are read by the touch and seek listeners, so this must run before those
     * listeners fire.
     */
    private void bindViews(View rootView) {
        // Without an activity nothing is set up and every view field stays null. Code reached
        // after this must tolerate that.
        if (getActivity() == null) {
            Logger.e("start get acitivity is null");
            return;
        } else {
            Logger.e("start");

        }

        // Preferences are opened in MODE_PRIVATE under CameraConfig.PREF_NAME, and one shared
        // editor is kept for later writes.
        prefs = getActivity().getSharedPreferences(CameraConfig.PREF_NAME, getActivity().MODE_PRIVATE);
        prefsEditor = prefs.edit();
        imageSaver = new ImageSaver(getActivity(), messageHandler);
        this.rootView = rootView;

        layout_toast = rootView.findViewById(R.id.layout_toast);

        layoutFilterLabel = rootView.findViewById(R.id.layout_filter_label);
        layoutFilterFavor = rootView.findViewById(R.id.layout_filter_favor);

        tvFilterFavor = rootView.findViewById(R.id.tv_filter_favor);
        tvFilterFavor.setTypeface(FontUtil.getTypeface(getContext()));
        tvFilterFavorSub = rootView.findViewById(R.id.tv_filter_favor_sub);
        tvFilterFavorSub.setTypeface(FontUtil.getTypeface(getContext()));

        tvFilterLabel = rootView.findViewById(R.id.tv_filter_label);
        tvFilterLabel.setTypeface(FontUtil.getTypeface(getContext()));
        tvFilterLabelSub = rootView.findViewById(R.id.tv_filter_label_sub);
        tvFilterLabelSub.setTypeface(FontUtil.getTypeface(getContext()));

        progressBar = this.rootView.findViewById(R.id.pb_save);
        progressBar.setVisibility(View.GONE);
        containerLayout = this.rootView.findViewById(R.id.layout_filter);


        beautyLayout = this.rootView.findViewById(R.id.layout_edit_beauty);
        glView = this.rootView.findViewById(R.id.surfaceView);
        //canvas rgbk 全部设置为1
        ((ImageRenderView) glView).setClearColor(1.0f, 1.0f, 1.0f);
        ((View) glView).setVisibility(View.VISIBLE);
        ((View) glView).setAlpha(0.0f);
        ((ImageRenderView) glView).setHandler(messageHandler);


        layoutCamera = this.rootView.findViewById(R.id.layout_camera);
        layoutCamera.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a save is in progress, touches are not consumed here and the gesture
                // detector never sees them.
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    return false;
                }

                try {
                    // The gesture detector receives every event first. The checks below can only
                    // widen its result to true, never narrow it.
                    boolean output = gestureDetector.onTouchEvent(event);
                    Logger.e("reval " + output + " " + event.getAction());
                    // In edit mode the touch is kept when the whitening or smoothskin panel is
                    // visible, when the rotate fragment exists, or when the GL view is fully
                    // opaque and visible. Outside edit mode every touch is consumed.
                    if (isEditMode) {

                        if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                            output = true;
                        } else if (softeningPanel != null && softeningPanel.getVisibility() == View.VISIBLE) {
                            output = true;
                        }

                        if (getRotateFragment() != null) {
                            output = true;
                        }

                        // Since the GL view is left VISIBLE at alpha 0 during setup, alpha 1.0 is
                        // the real sign that it is on screen.
                        if (glView != null && ((View) glView).getAlpha() == 1.0f
                                && ((View) glView).getVisibility() == View.VISIBLE) {
                            output = true;
                        }

                        return output;
                    } else {
                        return true;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return false;
                }

            }
        });

        layoutStickerView = this.rootView.findViewById(R.id.sticker_view);
        gestureDetector = new GestureDetector(getActivity(), new EditGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(getActivity(), new OutFocusScaleListener());

        moveGestureDetector = new MoveGestureDetector(getActivity(), new OutFocusMoveListener());

        // The field default of 120 is replaced by the dimension resource, so the swipe threshold
        // scales with screen density.
        swipeDistance = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);


        adjustLayout = this.rootView.findViewById(R.id.layout_edit);


        adjustLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        bottomBar3 = this.rootView.findViewById(R.id.layout_bottom_top);
        btnSave = this.rootView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        Drawable background = btnSave.getBackground();
        if (background != null) {
            // SRC_ATOP keeps the background's own shape and alpha and recolours only its drawn
            // pixels with main_color. A missing background is left alone.
            background.setColorFilter(getActivity().getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        }


        this.overlayView = this.rootView.findViewById(R.id.view_background);


        bottomView = this.rootView.findViewById(R.id.layout_edit_bottom_dummy);


        bottomBar = this.rootView.findViewById(R.id.layout_bottom_ox);

        editMenuLayout = this.rootView.findViewById(R.id.layout_bottom);

        editMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        btnEditCancel = this.rootView.findViewById(R.id.btn_edit_cancel);
        btnEditCancel.setOnClickListener(this);
        btnEditOk = this.rootView.findViewById(R.id.btn_edit_ok);
        btnEditOk.setOnClickListener(this);
        btnTitleBeauty = this.rootView.findViewById(R.id.btn_title_beauty);
        btnTitleBeauty.setOnClickListener(this);
        btnTitleRandom = this.rootView.findViewById(R.id.btn_title_random);
        btnTitleRandom.setOnClickListener(this);
        btnShare = this.rootView.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);

        btnDelete = this.rootView.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(this);
        btnEdit = this.rootView.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(this);

        // Share stays visible unless shareEnabled has been cleared.
        if (!shareEnabled)
            btnShare.setVisibility(View.GONE);


        try {
            getResources().getDimension(R.dimen.btn_guide_margin_album);
        } catch (Exception e) {

        }


        toolScroll = this.rootView.findViewById(R.id.layout_edit_scroll);
        // The three scroll rows are set up alike: no arrows, no fading edges, and bounce
        // over-scroll only when the content can scroll.
        toolScroll.setShowArrow(false);
        toolScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        toolScroll.setFadingEdgeLength(0);
        toolScroll.setHorizontalFadingEdgeEnabled(false);
        toolScroll.setVerticalFadingEdgeEnabled(false);
        toolScroll.setEnableBounceOverScroll(true);



        btnEditFilter = editMenuLayout.findViewById(R.id.btn_edit_filter);
        btnEditFilter.setOnClickListener(this);
        btnEditEdit = editMenuLayout.findViewById(R.id.btn_edit_edit);
        btnEditEdit.setOnClickListener(this);
        btnEditBeauty = editMenuLayout.findViewById(R.id.btn_edit_beauty);
        btnEditBeauty.setOnClickListener(this);
        btnEditBody = editMenuLayout.findViewById(R.id.btn_edit_body);
        btnEditBody.setOnClickListener(this);
        btnEditSticker = editMenuLayout.findViewById(R.id.btn_edit_sticker);
        btnEditSticker.setOnClickListener(this);

        adLayout = this.rootView.findViewById(R.id.layout_iconAdPresent);
        adClickLayout = this.rootView.findViewById(R.id.layout_iconAdPresent_beauty);


        // Both ad-present icons follow CameraConfig.adsEnabled together.
        adLayout.setVisibility(CameraConfig.adsEnabled ? View.VISIBLE : View.GONE);
        adClickLayout.setVisibility(CameraConfig.adsEnabled ? View.VISIBLE : View.GONE);

        btnColorSetting = adjustLayout.findViewById(R.id.btn_color_setting);
        btnColorSetting.setOnClickListener(this);
        btnColorSetting.setTypeface(getMainFont());

        btnOutfocusing = adjustLayout.findViewById(R.id.btn_outfocusing);
        btnOutfocusing.setOnClickListener(this);
        btnOutfocusing.setTypeface(getMainFont());

        btnRotate = adjustLayout.findViewById(R.id.btn_rotate);
        btnRotate.setTypeface(getMainFont());
        btnRotate.setOnClickListener(this);
        btnCrop = adjustLayout.findViewById(R.id.btn_crop);
        btnCrop.setTypeface(getMainFont());
        btnCrop.setOnClickListener(this);
        btnWatermark = adjustLayout.findViewById(R.id.btn_watermark);
        btnWatermark.setTypeface(getMainFont());
        btnWatermark.setOnClickListener(this);
        btnMosaic = adjustLayout.findViewById(R.id.btn_mosaic);
        btnMosaic.setTypeface(getMainFont());
        btnMosaic.setOnClickListener(this);

        btnEditTilt = adjustLayout.findViewById(R.id.btn_edit_tilt);
        btnEditTilt.setTypeface(getMainFont());
        btnEditTilt.setOnClickListener(this);

        beautyScrollView = beautyLayout.findViewById(R.id.layout_beauty_scroll);
        beautyScrollView.setShowArrow(false);
        beautyScrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        beautyScrollView.setFadingEdgeLength(0);
        beautyScrollView.setHorizontalFadingEdgeEnabled(false);
        beautyScrollView.setVerticalFadingEdgeEnabled(false);
        beautyScrollView.setEnableBounceOverScroll(true);


        adjustScrollView = beautyLayout.findViewById(R.id.layout_body_scroll);
        adjustScrollView.setShowArrow(false);
        adjustScrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        adjustScrollView.setFadingEdgeLength(0);
        adjustScrollView.setHorizontalFadingEdgeEnabled(false);
        adjustScrollView.setVerticalFadingEdgeEnabled(false);
        adjustScrollView.setEnableBounceOverScroll(true);


        btnRemoveMean = beautyLayout.findViewById(R.id.btn_remove_mean);
        // Each beauty and body button gets a string tag, which identifies the tool by name rather
        // than by view id.
        btnRemoveMean.setTag("remove_mean");
        btnRemoveMean.setTypeface(getMainFont());
        btnRemoveMean.setOnClickListener(this);
        btnWhitening = beautyLayout.findViewById(R.id.btn_whitenning);
        btnWhitening.setTag("whitenning");
        btnWhitening.setTypeface(getMainFont());
        btnWhitening.setOnClickListener(this);

        btnSmoothskin = beautyLayout.findViewById(R.id.btn_smoothskin);
        btnSmoothskin.setTag("smoothskin");
        btnSmoothskin.setTypeface(getMainFont());
        btnSmoothskin.setOnClickListener(this);
        btnFacelift = beautyLayout.findViewById(R.id.btn_facelift);
        btnFacelift.setTag("facelift");
        btnFacelift.setTypeface(getMainFont());
        btnFacelift.setOnClickListener(this);


        btnSpring = beautyLayout.findViewById(R.id.btn_spring);
        btnSpring.setTag("spring");
        btnSpring.setTypeface(getMainFont());
        btnSpring.setOnClickListener(this);
        btnBulgeEye = beautyLayout.findViewById(R.id.btn_bulge_eye);
        btnBulgeEye.setTag("bulge_eye");
        btnBulgeEye.setTypeface(getMainFont());
        btnBulgeEye.setOnClickListener(this);
        btnAutoBeauty = beautyLayout.findViewById(R.id.btn_beauty_automation);
        btnAutoBeauty.setTag("auto_beauty");
        btnAutoBeauty.setTypeface(getMainFont());
        btnAutoBeauty.setOnClickListener(this);

        btnDarkcircle = beautyLayout.findViewById(R.id.btn_darkcircle);
        btnDarkcircle.setTag("darkcircle");
        btnDarkcircle.setTypeface(getMainFont());
        btnDarkcircle.setOnClickListener(this);
        btnNoselift = beautyLayout.findViewById(R.id.btn_noselift);
        btnNoselift.setTag("noselift");
        btnNoselift.setTypeface(getMainFont());
        btnNoselift.setOnClickListener(this);
        btnSmile = beautyLayout.findViewById(R.id.btn_smile);
        btnSmile.setTag("smile");
        btnSmile.setTypeface(getMainFont());
        btnSmile.setOnClickListener(this);

        btnWaist = beautyLayout.findViewById(R.id.btn_waist);
        btnWaist.setTag("waist");
        btnWaist.setTypeface(getMainFont());
        btnWaist.setOnClickListener(this);

        btnPelvis = beautyLayout.findViewById(R.id.btn_pelvis);
        btnPelvis.setTag("pelvis");
        btnPelvis.setTypeface(getMainFont());
        btnPelvis.setOnClickListener(this);
        btnLiquify = beautyLayout.findViewById(R.id.btn_liquify);
        btnLiquify.setTag("liquify");
        btnLiquify.setTypeface(getMainFont());
        btnLiquify.setOnClickListener(this);

        btnSexy = beautyLayout.findViewById(R.id.btn_sexy);
        btnSexy.setTag("sexy");
        btnSexy.setTypeface(getMainFont());
        btnSexy.setOnClickListener(this);
        btnFemaleAbs = beautyLayout.findViewById(R.id.btn_female_abs);
        btnFemaleAbs.setTag("female_abs");
        btnFemaleAbs.setTypeface(getMainFont());
        btnFemaleAbs.setOnClickListener(this);
        btnMaleAbs = beautyLayout.findViewById(R.id.btn_male_abs);
        btnMaleAbs.setTag("male_abs");
        btnMaleAbs.setTypeface(getMainFont());
        btnMaleAbs.setOnClickListener(this);
        btnPecs = beautyLayout.findViewById(R.id.btn_pecs);
        btnPecs.setTag("pecs");
        btnPecs.setTypeface(getMainFont());
        btnPecs.setOnClickListener(this);
        btnSkintone = beautyLayout.findViewById(R.id.btn_skintone);
        btnSkintone.setTag("skintone");
        btnSkintone.setTypeface(getMainFont());
        btnSkintone.setOnClickListener(this);

        btnLiquifyBody = beautyLayout.findViewById(R.id.btn_liquify_body);
        btnLiquifyBody.setTag("liquify_body");
        btnLiquifyBody.setTypeface(getMainFont());
        btnLiquifyBody.setOnClickListener(this);

        btnFemaleBreast = beautyLayout.findViewById(R.id.btn_female_breast);
        btnFemaleBreast.setTag("female_abs");
        btnFemaleBreast.setTypeface(getMainFont());
        btnFemaleBreast.setOnClickListener(this);

        hintView = containerLayout.findViewById(R.id.tv_move);
        if (hintView != null) {
            hintView.setText(getString(R.string.beauty_move_mode));
            layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_move_text_size,
                    new TextView[]{hintView});
            hintView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        beautyTitleLabel = containerLayout.findViewById(R.id.tv_beauty_title);
        beautyPanel = containerLayout.findViewById(R.id.ly_beauty_title);
        beautyPanel.setOnClickListener(this);
        beautyIcon = containerLayout.findViewById(R.id.btn_guide);

        // move the listed menu items to the front, keeping the list's order
        if (beautyScrollView != null && beautyMenuNames != null && beautyMenuNames.size() > 0) {
            ViewGroup beautyMenuScroll = beautyScrollView.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
            for (int i = beautyMenuNames.size() - 1; i >= 0; i--) {
                String category = beautyMenuNames.get(i);
                for (int j = 0; j < beautyMenuScroll.getChildCount(); j++) {
                    View view = beautyMenuScroll.getChildAt(j);
                    if (view instanceof RippleConstraintLayout && view.getTag() != null &&
                            view.getTag().toString().equalsIgnoreCase(category)) {
                        beautyMenuScroll.removeView(view);
                        beautyMenuScroll.addView(view, 0);
                        break;
                    }
                }
            }
            beautyMenuScroll.requestLayout();
        }

        // Same reordering as the beauty menu. Walking backwards and inserting at index 0 leaves
        // the body items in the list's order at the front, and the other children keep their
        // relative order behind them. A null or empty list leaves the layout as inflated.
        if (adjustScrollView != null && bodyMenuNames != null && bodyMenuNames.size() > 0) {
            ViewGroup bodyMenuScroll = adjustScrollView.findViewById(R.id.layout_body_bottom_scroll_wrapper);
            for (int i = bodyMenuNames.size() - 1; i >= 0; i--) {
                String category = bodyMenuNames.get(i);
                for (int j = 0; j < bodyMenuScroll.getChildCount(); j++) {
                    View view = bodyMenuScroll.getChildAt(j);
                    if (view instanceof RippleConstraintLayout && view.getTag() != null &&
                            view.getTag().toString().equalsIgnoreCase(category)) {
                        bodyMenuScroll.removeView(view);
                        bodyMenuScroll.addView(view, 0);
                        break;
                    }
                }
            }
            bodyMenuScroll.requestLayout();
        }


        thumbDrawableId = R.drawable.draw_thumb_zoom;
        progressDrawableRes = R.drawable.progress_horizon;
        layoutHelper.getDimension(R.dimen.seekbar_thumb_offset);
        int seekbar_thumb_offset_padding = (int) layoutHelper.getDimension(R.dimen.seekbar_thumb_offset_padding);
        int seekbar_margin_lr = (int) layoutHelper.getDimension(R.dimen.seekbar_margin_lr);

        // whitenning
        whiteningPanel = rootView.findViewById(R.id.layout_effect_whitenning_bottom);
        // An empty click listener makes the panel clickable, so taps on it are consumed instead of
        // reaching the views underneath. The empty listeners on adjustLayout, editMenuLayout, hintView
        // and the other panels rely on this too.
        whiteningPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The panel height comes from CameraConfig.editPanelHeight. The same rule applies to the
        // outfocusing and smoothskin panels below.
        ConstraintLayout.LayoutParams lp_whitenning_bottom = (ConstraintLayout.LayoutParams) whiteningPanel.getLayoutParams();
        lp_whitenning_bottom.height = CameraConfig.editPanelHeight;

        TextView tv_whitenning_amount = containerLayout.findViewById(R.id.tv_whitenning_amount);
        layoutHelper.applyTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size,
                new TextView[]{tv_whitenning_amount});

        sbWhitenning = setupSeekBar(whiteningPanel, R.id.sb_effect_whitenning_one, seekbar_margin_lr, seekbar_thumb_offset_padding, 50);

        if (CameraConfig.previewSize != null) {
            // The seekbar takes 60% of the preview width and is centred by constraining both sides
            // to the parent. For a preview 1080 px wide it is 648 px. Without a preview size, the
            // width from setupSeekBar stays.
            ConstraintLayout.LayoutParams seekbarLayoutParams = (ConstraintLayout.LayoutParams) sbWhitenning.getLayoutParams();
            seekbarLayoutParams.width = (int) (CameraConfig.previewSize.x * 0.6f);
            seekbarLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            seekbarLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            sbWhitenning.setLayoutParams(seekbarLayoutParams);
        }

        sbWhitenning.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (whitenFilter != null) {
                    // Strength is progress / 100 plus a floor of 0.3, so 0 still gives 0.3 and 50
                    // gives 0.8.
                    whitenFilter.setIntensity((float) value / 100.0f + 0.3f);
                    if (glView != null) {
                        glView.requestRender();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });

        // outfocusing
        focusPanel = rootView.findViewById(R.id.layout_effect_outfocusing_bottom);
        focusPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        ConstraintLayout.LayoutParams lp_outfocus_bottom = (ConstraintLayout.LayoutParams) focusPanel.getLayoutParams();
        lp_outfocus_bottom.height = CameraConfig.editPanelHeight;

        TextView tv_outfocusing_amount = containerLayout.findViewById(R.id.tv_outfocusing_amount);
        layoutHelper.applyTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size,
                new TextView[]{tv_outfocusing_amount});

        blurSeekBar = setupSeekBar(focusPanel, R.id.sb_effect_outfocusing_one, seekbar_margin_lr, seekbar_thumb_offset_padding, 30);
        if (CameraConfig.previewSize != null) {
            ConstraintLayout.LayoutParams seekbarLayoutParams = (ConstraintLayout.LayoutParams) blurSeekBar.getLayoutParams();
            seekbarLayoutParams.width = (int) (CameraConfig.previewSize.x * 0.6f);
            seekbarLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            seekbarLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            blurSeekBar.setLayoutParams(seekbarLayoutParams);
        }
        blurSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

                // The fade guide is shown only while a drag is in progress and only if the draw
                // view is visible. onStopTrackingTouch hides it again.
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.showFadeGuide();
                }
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (blurXFilter != null) {
                    // The size grows by half a unit per 100 of progress and is capped at 0.5. For
                    // example, 30 gives 0.25 and a filter size of 0.35. From 80 upward the cap
                    // holds, so the filter size never passes 0.6. The guide radius uses the same
                    // capped value, without the extra 0.1.
                    float val = Math.min((float) value / 200.0f + 0.1f, 0.5f);
                    blurXFilter.setRadius(val + 0.1f);
                    blurYFilter.setRadius(val + 0.1f);
                    glView.requestRender();
                    if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                        // The guide circle is scaled to the shorter side of the view, so it fits
                        // in both directions. For a 1080 x 1920 view at val 0.25 the radius is 270
                        // px.
                        float maxVal = Math.min(drawView.getWidth(), drawView.getHeight());
                        int fadeRadius = (int) (maxVal * val);
                        drawView.setFadeRadius(fadeRadius);
                        drawView.invalidate();
                    }
                }

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.hideFadeGuide();
                }
            }
        });

        // smoothskin
        softeningPanel = rootView.findViewById(R.id.layout_effect_smoothskin_bottom);
        softeningPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        ConstraintLayout.LayoutParams lp_smoothskin_bottom = (ConstraintLayout.LayoutParams) softeningPanel.getLayoutParams();
        lp_smoothskin_bottom.height = CameraConfig.editPanelHeight;

        sbSmoothskin = setupSeekBar(softeningPanel, R.id.sb_effect_smoothskin_one, seekbar_margin_lr, seekbar_thumb_offset_padding, 50);
        if (CameraConfig.previewSize != null) {
            ConstraintLayout.LayoutParams seekbarLayoutParams = (ConstraintLayout.LayoutParams) sbSmoothskin.getLayoutParams();
            seekbarLayoutParams.width = (int) (CameraConfig.previewSize.x * 0.6f);
            seekbarLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            seekbarLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            sbSmoothskin.setLayoutParams(seekbarLayoutParams);
        }

        TextView tv_smoothskin_amount = containerLayout.findViewById(R.id.tv_smoothskin_amount);
        layoutHelper.applyTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size,
                new TextView[]{tv_smoothskin_amount});
        sbSmoothskin.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double px) {
                if (skinSmoothFilter != null) {
                    int val = (int) px;
                    // Zero switches the filter off outright rather than running it at zero
                    // strength. Any other value re-enables it before the strength is set.
                    if (val == 0) {
                        skinSmoothFilter.setEnabled(false);
                    } else {
                        skinSmoothFilter.setEnabled(true);
                        float valf = interpolate(val, 0.0f, 1.0f);
                        skinSmoothFilter.setStrength(valf);
                    }
                    if (glView != null) {
                        glView.requestRender();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });

        layoutLogoWrapper = rootView.findViewById(R.id.layout_logo_wrapper);
        logoImage = layoutLogoWrapper.findViewById(R.id.iv_date);


        // The draw view starts INVISIBLE, so it receives no touches until it is shown.
        drawView = rootView.findViewById(R.id.mEditDrawView);
        drawView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        drawView.setVisibility(View.INVISIBLE);

        drawView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are refused while the save progress bar is on screen, so the effect
                // cannot change mid-save.
                if (progressBar.isShown()) {
                    return false;
                }

                try {
                    // The scale detector is fed every event before the panel check, so it keeps a
                    // consistent view of the gesture. Its result is still only used when the
                    // method returns true.
                    scaleGestureDetector.onTouchEvent(event);
                    if (focusPanel != null && focusPanel.getVisibility() == View.VISIBLE) {
                        // While the outfocus panel is up, both outfocus filters are turned off on
                        // finger down and back on at finger up. A drag therefore shows the image
                        // without the blur, and the two filters always change state together.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (blurXFilter != null) {
                                blurXFilter.setEnabled(false);
                                blurYFilter.setEnabled(false);
                                glView.requestRender();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (blurXFilter != null) {
                                blurXFilter.setEnabled(true);
                                blurYFilter.setEnabled(true);
                                glView.requestRender();
                            }
                        }
                        // The move detector only gets events while the outfocus panel is visible.
                        // Returning true keeps the rest of that gesture on this view.
                        moveGestureDetector.onTouchEvent(event);
                        return true;
                    } else {
                        return false;
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                    return false;
                }
            }
        });

        layoutSb = rootView.findViewById(R.id.layout_sb);
        sbStrength = rootView.findViewById(R.id.sb_strength);
        sbStrength.setTypeface(FontUtil.getTypeface(getContext()));
        sbStrength.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb_b));
        sbStrength.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        sbStrength.setSuffix("%");
        sbStrength.setMagnetic(false);
        sbStrength.setRangeColor(0xff454545);
        sbStrength.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                FilterEngine filterEngine = FilterEngine.Holder.getInstance();
                if (filterEngine != null) {
                    // The bar's own value is set to the integer progress, and the intensity goes
                    // to the engine (the picture is drawn again) and the controller on every move.
                    // All of this is skipped when no FilterEngine instance exists.
                    sbStrength.setValue((int) progress, false);
                    filterEngine.setIntensity((int) progress);
                    if (glView != null) {
                        glView.requestRender();
                    }
                    if (filterController != null) {
                        filterController.setIntensity((int) progress);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                // Commit runs once, when the drag ends, not on each progress step.
                if (filterController != null) {
                    filterController.commit();
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }
        });


        titleText = rootView.findViewById(R.id.tv_beauty);
        sbBeauty = rootView.findViewById(R.id.sb_beauty);
        sbBeauty.setTypeface(FontUtil.getTypeface(getContext()));
        sbBeauty.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
                // Intensity is applied only while the bar is actually on screen (isShown), so
                // value changes made while it is hidden do not reach the filter.
                if (sbBeauty != null && sbBeauty.isShown()) {
                    applyFilterIntensity((int) progress);
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });
        // Zero is labelled "OFF", and magnetic mode is on, unlike sbStrength.
        sbBeauty.setZero("OFF");
        sbBeauty.setMagnetic(true);
        sbBeauty.setRangeColor(0xff454545);
        sbBeauty.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        sbBeauty.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb_b));
        sbBeauty.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek_b));

        guideLayer = rootView.findViewById(R.id.ly_guide);
        if (guideLayer != null) {
            guideLayer.setOnClickListener(this);
        }
        guideVideoView = rootView.findViewById(R.id.video_guide);
        guideText = rootView.findViewById(R.id.tv_guide);

        Logger.e("end");

    }

    /**
     * Returns the bar after hiding its panel, setting the thumb and applying the default value. On
     * tall screens the panel loses its vertical padding. startMargin is used as both the left and
     * right margin, and endMargin becomes the bar's horizontal padding.
     */
    private StartPointSeekBar setupSeekBar(ViewGroup panel, int seekBarId, int startMargin, int endMargin, int defaultValue) {
        panel.setVisibility(View.INVISIBLE);
        StartPointSeekBar seekBar = panel.findViewById(seekBarId);
        seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), thumbDrawableId, null));
        seekBar.setValue(defaultValue);
        if (layoutHelper.isTallScreen()) {
            panel.setPadding(panel.getPaddingLeft(), 0, panel.getPaddingRight(), 0);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
            params.leftMargin = startMargin;
            params.rightMargin = startMargin;
            seekBar.setLayoutParams(params);
            seekBar.setPadding(endMargin, 0, endMargin, 0);
        }
        return seekBar;
    }

    private void adjustEditLayout() {
        Logger.e("FragmentEditImage adjustEditLayout");
        if (editMenuLayout != null) {
            ViewGroup.LayoutParams params = editMenuLayout.getLayoutParams();
            params.height = CameraConfig.contentHeight;
            editMenuLayout.setLayoutParams(params);
            // When editMenuLayout is present, the three panels are dereferenced without checks, so
            // they must have been found as well.
            whiteningPanel.setMinimumHeight(CameraConfig.menuMinHeight);
            focusPanel.setMinimumHeight(CameraConfig.menuMinHeight);
            softeningPanel.setMinimumHeight(CameraConfig.menuMinHeight);
        }

        if (bottomView != null) {
            ViewGroup.LayoutParams params = bottomView.getLayoutParams();
            params.height = CameraConfig.contentHeight;
        }
        if (bottomBar4 != null) {
            // The fourth bottom bar starts hidden but still takes space.
            bottomBar4.setVisibility(View.INVISIBLE);
        }

        if (bottomBar != null) {
            ViewGroup.LayoutParams params = bottomBar.getLayoutParams();
            params.height = CameraConfig.bottomBarHeight;
            // The bottom bar is shifted down by its own height, so it starts below its resting
            // position.
            bottomBar.setTranslationY(CameraConfig.bottomBarHeight);
        }

        if (bottomBar3 != null) {
            ViewGroup.LayoutParams params = bottomBar3.getLayoutParams();
            params.height = CameraConfig.contentHeight;
        }

        if (adjustLayout != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adjustLayout.getLayoutParams();
            params.height = CameraConfig.contentHeight;
            adjustLayout.setLayoutParams(params);
        }

        if (beautyLayout != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) beautyLayout.getLayoutParams();
            params.height = CameraConfig.contentHeight;
            beautyLayout.setLayoutParams(params);
        }

        if (bodyIconFull != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bodyIconFull.getLayoutParams();
            params.height = CameraConfig.contentHeight;
            bodyIconFull.setLayoutParams(params);
        }

        if (btnDelete != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) btnDelete.getLayoutParams();
            params.height = CameraConfig.contentHeight;
            btnDelete.setLayoutParams(params);
        }

        if (blemishIcon != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) blemishIcon.getLayoutParams();
            params.height = CameraConfig.contentHeight;
            blemishIcon.setLayoutParams(params);
        }

        if (adLayout != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adLayout.getLayoutParams();
            params.height = CameraConfig.contentHeight;
            adLayout.setLayoutParams(params);
        }
    }

    private void showHint(String text, String subtext) {
        hintText.setText(text);
        // A null or empty subtitle hides the second line; any other value is shown in parentheses.
        if (subtext == null || subtext.isEmpty()) {
            hintSubtitle.setVisibility(View.GONE);
        } else {
            hintSubtitle.setText("(" + subtext + ")");
            hintSubtitle.setVisibility(View.VISIBLE);
        }

        // The animator is built once and reused. Its starting alpha is captured from editPanel at
        // creation, so later runs start from that value. The five keyframes split 1000 ms into
        // four 250 ms steps: rise to 1, hold for two steps, then fade to 0 in the last 250 ms.
        if (animator == null) {
            animator = ObjectAnimator.ofFloat(editPanel, View.ALPHA, editPanel.getAlpha(), 1.0F,
                    1.0F, 1.0F, 0.0F);
            animator.setDuration(1000);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (editPanel != null)
                        editPanel.setVisibility(View.GONE);
                }
            });
        } else if (animator.isRunning()) {
            // Cancelling runs onAnimationEnd, which sets the panel to GONE. The VISIBLE below must
            // therefore come after the cancel.
            animator.cancel();
        }
        editPanel.setVisibility(View.VISIBLE);
        animator.start();
    }

    private void animateGreeting(boolean isHello) {
        if (bottomPanel == null)
            return;

        if (isHello) {
            if (greetingText != null)
                greetingText.setText("Hello, ");
        } else {
            if (greetingText != null)
                greetingText.setText("Bye, ");
        }
        // Any view animation still attached to editPanel is cleared before the greeting fade
        // starts.
        if (editPanel != null && editPanel.getAnimation() != null)
            editPanel.clearAnimation();
        // Same pattern as the hint animator: created once, with its start alpha fixed at first
        // creation, and the panel made visible before each run.
        if (fadeAnimatorA == null) {
            bottomPanel.setVisibility(View.VISIBLE);
            fadeAnimatorA = ObjectAnimator.ofFloat(bottomPanel, View.ALPHA, bottomPanel.getAlpha(),
                    1.0F, 1.0F, 1.0F, 0.0F);
            fadeAnimatorA.setDuration(1000);
            fadeAnimatorA.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (bottomPanel != null)
                        bottomPanel.setVisibility(View.GONE);
                }
            });
            fadeAnimatorA.start();
        } else {
            bottomPanel.setVisibility(View.VISIBLE);
            fadeAnimatorA.start();
        }
    }

    @Override
    protected void showEditMenu(final boolean isShow) {
        Logger.e("FragmentEditImage showEditMenu " + isShow);
        if (isShow) {
            // isAnimating is also shared by all three panels. A show or hide request that arrives
            // while any of them is sliding is dropped, not queued.
            if (!isAnimating) {
                editMenuLayout.setVisibility(View.VISIBLE);
                if (animationA == null && getActivity() != null) {
                    animationA = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                    // The 250 ms duration applies only if this method creates the shared animation
                    // first. If showBottomPanel or showBeautyPanel loads it first, it keeps the
                    // duration from the resource.
                    animationA.setDuration(250);
                }
                // animationA and animationB are shared by the edit menu, adjust and beauty panels.
                // The listener is rebound on every call so the callbacks act on the layout being
                // animated now; it must be set before startAnimation.
                animationA.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isAnimating = true;
                        editMenuLayout.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        editMenuLayout.setVisibility(View.VISIBLE);
                        Logger.e("SHOW EDIT ANI SHOE END");
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                editMenuLayout.clearAnimation();
                editMenuLayout.startAnimation(animationA);
            }
        } else {
            if (getActivity() != null) {
                if (!isAnimating) {
                    if (animationB == null) {
                        animationB = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                        animationB.setDuration(250);
                    }
                    animationB.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isAnimating = false;
                            // The menu stays visible during the slide down and is removed only
                            // when it ends.
                            editMenuLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    editMenuLayout.clearAnimation();
                    editMenuLayout.startAnimation(animationB);
                }
            } else {
                // With no activity the animation cannot be loaded, so the menu is hidden at once.
                // The flag is cleared so later calls are not blocked.
                isAnimating = false;
                if (editMenuLayout != null) {
                    editMenuLayout.clearAnimation();
                    editMenuLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showBottomPanel(final boolean isShow) {
        // While the beauty layout is visible, show and hide requests for the adjust layout are
        // ignored.
        if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        if (isShow) {
            if (!isAnimating) {
                adjustLayout.setVisibility(View.VISIBLE);
                if (animationA == null && getActivity() != null) {
                    animationA = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                }
                animationA.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isAnimating = true;
                        adjustLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        adjustLayout.setVisibility(View.VISIBLE);
                        Logger.e("SHOW EDIT ANI SHOW END");
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                adjustLayout.clearAnimation();
                adjustLayout.startAnimation(animationA);

                // The tool strip scrolls back to its start each time the adjust layout is shown.
                if (toolScroll != null)
                    toolScroll.setScrollX(0);
            }
        } else {
            if (getActivity() != null) {
                if (!isAnimating) {
                    if (animationB == null) {
                        animationB = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                    }
                    animationB.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isAnimating = false;
                            adjustLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    adjustLayout.clearAnimation();
                    adjustLayout.startAnimation(animationB);
                }
            } else {
                isAnimating = false;
                if (adjustLayout != null) {
                    adjustLayout.clearAnimation();
                    adjustLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showBeautyPanel(final boolean isShow, boolean isFemale) {
        if (isShow) {
            // isFemale picks which strip is visible: the beauty strip when true, the adjust strip
            // otherwise. Both scroll back to the start even if the slide is skipped because
            // another panel is animating.
            if (beautyScrollView != null) {
                beautyScrollView.setScrollX(0);
                beautyScrollView.setVisibility(isFemale ? View.VISIBLE : View.GONE);
            }
            if (adjustScrollView != null) {
                adjustScrollView.setScrollX(0);
                adjustScrollView.setVisibility(isFemale ? View.GONE : View.VISIBLE);
            }
            if (!isAnimating) {
                beautyLayout.setVisibility(View.VISIBLE);
                if (animationA == null && getActivity() != null) {
                    animationA = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                }
                animationA.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isAnimating = true;
                        beautyLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        beautyLayout.setVisibility(View.VISIBLE);
                        isAnimating = false;
                        Logger.e("SHOW BEAUTY ANI SHOW END");
                        // An analytics failure is logged and swallowed so it cannot break the end
                        // of the slide.
                        try {
                            AnalyticsManager.getInstance(getActivity()).sendEvent("AdBox_Imp", "AdBox", "Imp", "Gallery_Beauty", "Value1", 0 != 0 ? "Unknown" : null);
                        } catch (Exception e) {
                            Logger.e("sendFirebaseAnalytics error");
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                beautyLayout.clearAnimation();
                beautyLayout.startAnimation(animationA);
            }
        } else {

            if (!isAnimating) {
                if (animationB == null && getActivity() != null) {
                    animationB = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                }
                animationB.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        beautyLayout.setVisibility(View.GONE);
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                beautyLayout.clearAnimation();
                beautyLayout.startAnimation(animationB);
            }

        }
    }

    @Override
    public void onProgressChanged(StartPointSeekBar seekBar, double progress) {

        // Each listed bar maps to its adjuster level as 50 plus the progress, so a centred bar (0)
        // gives level 50 and -20 gives 30. The (int) cast truncates toward zero, so 12.7 becomes
        // 12 and -12.7 becomes -12. A missing adjuster is skipped quietly.
        switch (seekBar.getId()) {
            case R.id.sb_saturation:
                if (saturationAdjuster != null)
                    saturationAdjuster.setLevel(50 + (int) progress);
                break;
            case R.id.sb_contrast:
                if (contrastAdjuster != null)
                    contrastAdjuster.setLevel(50 + (int) progress);
                break;
            case R.id.sb_brightness:
                if (brightnessAdjuster != null)
                    brightnessAdjuster.setLevel(50 + (int) progress);
                break;
            case R.id.sb_white_balance:
                if (warmthAdjuster != null)
                    warmthAdjuster.setLevel(50 + (int) progress);
                break;
            case R.id.sb_vibrance:
                if (tintAdjuster != null)
                    tintAdjuster.setLevel(50 + (int) progress);
                break;
            case R.id.sb_noise:
                if (sharpenAdjuster != null)
                    sharpenAdjuster.setLevel(50 + (int) progress);
                break;
            case R.id.sb_vinet:
                // vignette uses the raw value without the 50 offset
                if (vignetteAdjuster != null)
                    vignetteAdjuster.setLevel((int) progress);
                break;
        }

        // A render is requested after every change, including bars whose id matches no case, so
        // the GL view always redraws.
        if (glView != null)
            glView.requestRender();
    }

    private void shareImage() {
        if (getActivity() == null)
            return;

        if (currentFilterName == null) currentFilterName = "...";
        if (savedUri == null) return;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        if (!currentFilterName.equals("...")) {
            sendIntent.setPackage(currentFilterName);
        }
        Uri uri = this.savedUri;
        if (!uri.toString().contains("content://"))
            uri = toShareUri(savedUri);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            // Request code 1001 is used for both the share and the store fallback, so the result
            // handler cannot tell them apart by code.
            startActivityForResult(sendIntent, 1001);
            // hasShared changes only when the send activity actually starts. With autoApply true
            // it becomes false.
            hasShared = !autoApply;
        } catch (Exception e) {
            // target app is missing: open its store page instead
            Intent goMarket = new Intent(Intent.ACTION_VIEW);
            goMarket.setData(Uri.parse("market://details?id=" + currentFilterName));
            startActivityForResult(goMarket, 1001);
            e.printStackTrace();
        }
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The file at the uri's path is copied in 1024-byte chunks into the cache as "sharedPicture"
     * plus the extension, replacing any file of that name.
     */
    @TargetApi(24)
    private boolean copyFile(Context context, Uri uri, String extension) {
        String originFile = uri.getPath();
        String tmpFile = context.getCacheDir() + "/sharedPicture"+extension;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        // Any earlier copy with the same name is deleted first, so the cache holds one
        // "sharedPicture" file per extension.
        File toRemove = new File(context.getCacheDir(),"sharedPicture"+extension);
        if(toRemove.exists()) {
            Logger.e("alex delete old shared file");
            toRemove.delete();
        }
        try {
            in = new BufferedInputStream(
                    new FileInputStream(originFile));
            out = new BufferedOutputStream(
                    new FileOutputStream(tmpFile, false));
            byte buffer[] = new byte[1024];
            int count;
            // read returns -1 at end of stream and may fill only part of the buffer, so only count
            // bytes are written each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    /**
     * Below API 24 the uri is returned unchanged. From API 24 it becomes a FileProvider content
     * uri with the authority "<packageName>.provider". Files on the secondary storage are first
     * copied into the cache, and the content uri points at that copy.
     */
    private Uri toShareUri(Uri fileUri) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String secondPath = StorageUtil.getSecondaryStoragePath(getActivity());
            boolean isFromSd = fileUri.toString().contains(secondPath);
            Logger.e("alex Nougat file share, is from Sd ? "+isFromSd);
            if(isFromSd) {
                // The extension is ".jpg" unless the uri ends in ".png". It picks the cache file
                // name, so a ".jpg" copy and a ".png" copy have separate names.
                String extension = ".jpg";
                if(fileUri.toString().endsWith(".png")) {
                    extension=".png";
                }
                if(copyFile(getActivity(), fileUri, extension)) {
                    fileUri = FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName()+".provider",
                            new File(getActivity().getCacheDir(), "/sharedPicture"+extension));
                }else {
                    Logger.e("alex fail to create file");
                }

            }else {
                String[] splittedArray = fileUri.toString().split(Environment.getExternalStorageDirectory().toString());
                if(splittedArray!=null && splittedArray.length>0) {

                    fileUri = FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName()+".provider",
                            new File(Environment.getExternalStorageDirectory(), splittedArray[splittedArray.length-1]));
                }
                else {
                    Logger.e("alex fail to make content uri");
                }
            }
            Logger.e("alex converted uri : "+fileUri);

        }
        return fileUri;
    }

    /**
     * With the bottom panel open or autoApply off, the save dialog is shown instead of saving
     * directly.
     */
    private void saveOrFinish(){
        if(isFromAlbum || !autoApply) {
            showSaveDialog(false);
            return;
        }

        saveImageDefault();
    }

    /**
     * Only with the bottom panel open or autoApply off is the long saveImage overload called.
     * Otherwise this just hides the progress bar and turns the ripple listeners back on.
     */
    private void saveEditedBitmap() {
        if (CameraConfig.lastImagePath != null) {
            savedUri = Uri.fromFile(new File(CameraConfig.lastImagePath));
        }
        if(isFromAlbum || !autoApply) {
            Logger.e("start " + (CameraConfig.thumbnailBitmap != null && CameraConfig.thumbnailBitmap.isRecycled()));

            // This condition reduces to: the thumbnail is non-null and not recycled.
            if (CameraConfig.thumbnailBitmap != null && !(CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled())) {

                long dataTaken = System.currentTimeMillis();
                Logger.e("datataken : " + dataTaken);

                // With autoApply off, the save reuses the last image's own path and file name, and
                // ratioSetting gets the new timestamp. The MediaStore _ID is looked up by matching
                // the _data column to that path, and only the first row is read.
                if(!autoApply) {
                    File f = new File(CameraConfig.lastImageUri.getPath());
                    CameraConfig.lastImagePath = f.getPath();
                    CameraConfig.currentRatio = f.getName();
                    CameraConfig.ratioSetting = String.valueOf(dataTaken);
                    String filePath = Uri.parse(f.getPath()).getPath();
                    Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{filePath}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToNext();
                        CameraConfig.lastImageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        cursor.close();
                    }
                }

                // The album overwrites the picture it opened (tempUri).
                imageSaver.saveImage(getActivity(), dataTaken, CameraConfig.thumbnailBitmap,
                        getActivity().getContentResolver(), (CameraConfig.locationEnabled) ? CameraConfig.location : null,
                        isFromAlbum ? CameraConfig.tempUri.getPath() : CameraConfig.lastImagePath, CameraConfig.currentRatio, logoManager != null ? logoManager.getSaveInfo() : null,
                        logoScale, CameraConfig.ratioSetting, (logoImage!=null && logoImage.getVisibility()==View.VISIBLE));

            } else {
                Logger.d("TAG", "!#!# C.imgBitmap is null");
            }

        }
        else {
            if(progressBar!=null && progressBar.getVisibility()==View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            setRippleListeners(true);

        }
    }

    private void saveImage() {
        Logger.e("saveImage start " + (CameraConfig.thumbnailBitmap != null && CameraConfig.thumbnailBitmap.isRecycled()));

        if (glView == null) {
            Logger.d("TAG", "!#!# saveImage() mGPUImageView is null");
            // onImageSaved is posted to messageHandler instead of being called directly, so it
            // runs on a later pass of that handler's loop, never inside saveImage.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onImageSaved(null, CameraConfig.thumbnailBitmap);
                }
            });
            return;
        }

        if (CameraConfig.thumbnailBitmap != null && !(CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled())) {

            if(progressBar!=null) {
                progressBar.setVisibility(View.VISIBLE);
            }


            long dataTaken = System.currentTimeMillis();
            String fileName = ImageSaver.generateFileName(dataTaken);
            Logger.e("datataken : " +dataTaken);
            // A name with neither ".png" nor ".jpg" at the end gets ".jpg" appended, so "IMG_1"
            // becomes "IMG_1.jpg". A null or empty name is passed on unchanged.
            if (fileName != null && !fileName.isEmpty() &&
                    !fileName.endsWith(".png") && !fileName.endsWith(".jpg")) {
                fileName = fileName + ".jpg";
            }
            // The two calls differ only in the location argument, which is passed only when
            // locationEnabled is set.
            if (CameraConfig.locationEnabled) {
                imageSaver.saveImage(CameraConfig.thumbnailBitmap, getActivity().getContentResolver(), fileName,
                        dataTaken,  CameraConfig.location, CameraConfig.saveDir, fileName, this,
                        logoManager != null ? logoManager.getSaveInfo() : null, logoScale,
                        (logoImage!=null && logoImage.getVisibility()==View.VISIBLE));
            } else {
                imageSaver.saveImage(CameraConfig.thumbnailBitmap, getActivity().getContentResolver(), fileName,
                        dataTaken, null,
                        CameraConfig.saveDir, fileName, this,
                        logoManager != null ? logoManager.getSaveInfo() : null, logoScale,
                        (logoImage!=null && logoImage.getVisibility()==View.VISIBLE));
            }
            MemoryUtil.cleanUp();
        } else {
            Logger.d("TAG", "!#!# saveImage() C.imgBitmap is null");
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onImageSaved(null, CameraConfig.thumbnailBitmap);
                }
            });
        }
    }

    private void saveImageDefault(){
        saveImage();
    }

    @Override
    public void onImageSaved(final Uri uri, final Bitmap bt) {
        if (uri != null) {
            CameraConfig.tempUri = uri;

        }

        if(progressBar!=null && progressBar.getVisibility()==View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        if(adjustLayout!=null && adjustLayout.getVisibility()==View.VISIBLE ) {
            showBottomPanel(false);
        }

        if(beautyLayout !=null && beautyLayout.getVisibility()==View.VISIBLE ) {
            showBeautyPanel(false, false);
        }
        // With autoApply on and no navFunction, or with an exit pending, handling ends here. If the
        // layout is not complete yet, the uri and the bitmap check are kept in pendingUri,
        // pendingFlag and pendingSave. Otherwise the state is set to SAVED right away.
        if ((autoApply && navFunction == null) || exitPending) {
            if(!mIsLayoutComplete) {
                pendingSave = true;
                // A result counts as having a path only when the bitmap is non-null and not
                // recycled. The same test is repeated in the immediate branch below.
                pendingFlag = bt!=null && !bt.isRecycled();
                pendingUri = uri;
            }else {
                setEditState(EditFragment.SaveState.SAVED);
                onSaveFinished(uri, bt != null && !bt.isRecycled());
            }

            return;
        }
        if (getActivity() == null) return;

        boolean proceedToCheckFileName = true;
        // When the front camera flag is set and the edit was not opened from the camera, the
        // activity finishes with RESULT_OK, and no toast is shown and no further step runs.
        if(CameraConfig.frontCamera) {
            if (!fromCamera) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                proceedToCheckFileName = false;
            }
        }
        if (proceedToCheckFileName) {
            //set file save path here

            final String savePath = prefs.getString("imageSavePathVisible",
                    CameraConfig.saveDirPath);
            // Buttons are disabled and saving is set before the chain below is started. Only its
            // onComplete acts: it finishes the activity if the fragment is still attached.
            setButtonEnabled(false);
            saving = true;
            showToast(getString(R.string.edit_save_noti).replace("%", savePath));
            Observable.timer(3000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.computation())
                    .subscribe(new Observer() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Object o) {
                            onTimerTick((Long) o);
                        }
                        public void onTimerTick(Long ms) {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {
                            if (getActivity() == null) return;
                            getActivity().finish();
                        }
                    });
        }
    }

    private void onSaveFinished(final Uri uri, boolean hasPath) {
        Logger.e("result bitmap : "+hasPath);
        if(callback!=null) {
            callback.onApply();
        }

        // When there is no path, the user sees the error toast, and none of the album refresh,
        // thumbnail recycling or sharing below runs.
        if(!hasPath) {
            if (getActivity() != null) {
                showToast(true, getString(R.string.not_saved_error));
            }
            if(progressBar!=null) {
                progressBar.setVisibility(View.GONE);
            }
        }else {
            showToast(getString(R.string.saved));
            CameraConfig.showLevel = true;
            // savedUri is replaced only by a non-null uri, so a save without one keeps the earlier
            // value.
            if (uri != null) {
                savedUri = uri;
            }
            if(progressBar!=null) {
                progressBar.setVisibility(View.GONE);
            }
            // With the bottom panel open, the shared thumbnail is recycled and set to null here.
            // Later save calls then find no bitmap and take their null branches.
            if(isFromAlbum) {
                if (editListener != null) {
                    editListener.onImageSaved(uri);
                }
                if (fromCamera) {
                    ((ActivityAlbum) getActivity()).loadAlbum(new ActivityAlbum.AlbumLoadCallback() {
                        @Override
                        public void onAlbumLoaded() {
                            if (getActivity() == null) {
                                return;
                            }
                            if (getActivity().getSupportFragmentManager() == null) {
                                return;
                            }
                            FragmentGridAlbum grid = (FragmentGridAlbum) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                            if (grid != null) {
                                grid.refreshAll();
                                List tempList = grid.getItems();
                                ArrayList categoryImages = new ArrayList<>(tempList);
                                // The loop runs from the end so that remove(index) only shifts
                                // entries already visited. It keeps an item only when isEnabled() returns
                                // true, and it also drops every NativeAdItem whose isDraggable()
                                // is true.
                                for (int index = categoryImages.size() - 1; index >= 0; index--) {
                                    if (!((com.elvaren.base.ui.flexibleadapter.items.AdapterItem) categoryImages.get(index)).isEnabled()) {
                                        categoryImages.remove(index);
                                    } else if (categoryImages.get(index) instanceof NativeAdItem) {
                                        if (((NativeAdItem) categoryImages.get(index)).isDraggable()) {
                                            categoryImages.remove(index);
                                        }
                                    }
                                }
                                FragmentAlbumDetail fragAlbumDetail =
                                        (FragmentAlbumDetail) getActivity()
                                                .getSupportFragmentManager()
                                                .findFragmentByTag("frag_album_detail");

                                if (fragAlbumDetail != null) {
                                    fragAlbumDetail.setItems(categoryImages, 0);
                                    fragAlbumDetail.refreshPager();
                                    fragAlbumDetail.selectPosition(0);
                                }
                            }
                        }
                    });

                }

                finishOnResume = false;

                if (CameraConfig.thumbnailBitmap != null) {
                    if (!CameraConfig.thumbnailBitmap.isRecycled()) {
                        CameraConfig.thumbnailBitmap.recycle();
                    }
                    CameraConfig.thumbnailBitmap = null;
                }
                hideGpuImage();

            }
            // Sharing happens only after a successful save. The flag is cleared after shareImage
            // so the share is not repeated.
            if (exitPending) {
                shareImage();
                exitPending = false;
            }
        }
    }

    /**
     * The uri must be non-null, because its path is read for the log line before any check. The
     * thumbnail is recycled here but the field is not cleared.
     */
    @Override
    public void onUriSaved(final Uri uri, boolean hasPath) {

        Logger.e("alex");
        Logger.e("onCallSaved uri : " + new File(uri.getPath()).length()+" hasPath : "+hasPath);
        if (getActivity() == null) return;

        if (CameraConfig.thumbnailBitmap != null) {
            if (!CameraConfig.thumbnailBitmap.isRecycled()) {
                CameraConfig.thumbnailBitmap.recycle();
            }
        }
        MemoryUtil.cleanUp();
        getActivity().finish();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(View view) {
        // The guards run in order, and any one of them swallows the click. A visible progress bar
        // means a load or fragment switch is in flight, so a second tap cannot start another one.
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (this.isAnimating && this.autoApply) {
            return;
        }
        // busy blocks clicks only while one of the listed tool fragments is open. With none of
        // them open, busy has no effect here.
        if (this.busy && (getMosaicFragment() != null || getFaceLiftFragment() != null || getNoseFragment() != null || getBlurFragment() != null || getEyeFragment() != null || getBreastFragment() != null || getDarkCircleFragment() != null || getSpringFragment() != null || getSmileFragment() != null || getWaistFragment() != null || getPelvisFragment() != null)) {
            return;
        }
        // Before the bitmap has loaded, clicks pass only when autoApply is off or an ad is
        // loading.
        if (!this.bitmapLoaded && this.autoApply && !this.adLoading) {
            return;
        }
        // A watermark that is already applied is not added twice. The user gets a toast and
        // nothing opens.
        if (view.getId() == R.id.btn_watermark && (this.isFromAlbum || !this.autoApply) && this.logoManager != null && this.logoApplied) {
            showToast(getContext().getString(R.string.watermark_already_applied_in_edit));
            return;
        }
        if (view != null) {
            try {
                // Analytics is sent only for ripple layouts and reads the label from child 0,
                // expected to be a TextView. Any failure, including a wrong cast, is logged and
                // swallowed so the click is still handled below.
                if (view instanceof RippleConstraintLayout) {
                    TextView childAt = (TextView) ((RippleConstraintLayout) view).getChildAt(0);
                    AnalyticsManager.getInstance(getActivity()).sendEvent("Edit_Click", childAt.getText().toString(), "Click", this.isFromAlbum ? "album" : "extern");
                    Logger.e("sendFirebaseAnalytics send success edit click " + childAt.getText().toString() + " / " + (this.isFromAlbum ? "album" : "extern"));
                }
            } catch (Exception e2) {
                Logger.e("sendFirebaseAnalytics error " + e2.getLocalizedMessage());
            }
        }
        switch (view.getId()) {
            // Tool cases follow one pattern. They need a live thumbnail bitmap and open only if
            // their fragment is not already showing. They log an analytics event whose failure is
            // ignored, then set the shared title bar. beautyIcon is shown for face tools such as
            // eye, dark circle and smile, and hidden for edit tools.
            case R.id.btn_crop:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getCropFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "crop");
                    } catch (Exception unused) {
                    }
                    if (this.beautyPanel != null) {
                        this.beautyTitleLabel.setText(R.string.crop);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyPanel.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_crop", false);
                    return;
                }
                return;
            // Beauty and body share one panel. The boolean passed to showBeautyPanel is true for
            // beauty and false for body. Tapping either while the panel is open closes it.
            case R.id.btn_edit_beauty:
            case R.id.btn_edit_body:
                if (this.beautyLayout == null) {
                    return;
                }
                // Ignored while the bottom overlay is visible.
                View bottom = this.bottomBar4;
                if (bottom != null && bottom.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (this.beautyLayout.getVisibility() == View.VISIBLE) {
                    showBeautyPanel(false, false);
                    return;
                }
                try {
                    AnalyticsManager.getInstance(getActivity()).logEvent(view.getId() == R.id.btn_edit_beauty ? "beauty_click" : "body_click", AnalyticsManager.EventType.ACTION);
                } catch (Exception unused2) {
                }
                // Shown before either branch below. Each branch, including the cancel path of the
                // reload, hides it again.
                ProgressBar progress = this.progressBar;
                if (progress != null && progress.getVisibility() != View.VISIBLE) {
                    this.progressBar.setVisibility(View.VISIBLE);
                }
                // With no usable thumbnail the image is reloaded asynchronously, and the panel
                // opens only from onConfirm.
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    if (this.editState == EditFragment.SaveState.NEED_SAVE) {
                        showToast(true, getString(R.string.error_edit_bitmap_recycle));
                    }
                    loadImage(new AnimationCallback() {
                        @Override
                        public void onCancel() {
                            // 0 and 8 are View.VISIBLE and View.GONE.
                            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                                FragmentEditImage.this.progressBar.setVisibility(8);
                            }
                        }

                        @Override
                        public void onConfirm() {
                            // The clicked view's id is captured from the enclosing call and still
                            // tells beauty from body after the async load.
                            FragmentEditImage.this.showBeautyPanel(true, view.getId() == R.id.btn_edit_beauty);
                            FragmentEditImage.this.dispatchMenuAction(FragmentEditImage.this.navigation);
                            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                                FragmentEditImage.this.progressBar.setVisibility(8);
                            }
                        }
                    });
                } else {
                    showGpuImage();
                    showBeautyPanel(true, view.getId() == R.id.btn_edit_beauty);
                    dispatchMenuAction(this.navigation);
                    ProgressBar progress2 = this.progressBar;
                    if (progress2 != null && progress2.getVisibility() == 0) {
                        this.progressBar.setVisibility(8);
                    }
                }
                // Stops the ad icon animation and starts the one on the beauty panel. The casts
                // expect AnimationDrawable backgrounds, and any exception here only prints a
                // trace. Each path returns so control never falls into the next case.
                try {
                    if (this.adIcon != null) {
                        AnimationDrawable animationDrawable = (AnimationDrawable) this.adIcon.getBackground();
                        if (animationDrawable != null && animationDrawable.isRunning()) {
                            animationDrawable.stop();
                        }
                    }
                    if (this.adIconBeauty != null) {
                        AnimationDrawable animationDrawable2 = (AnimationDrawable) this.adIconBeauty.getBackground();
                        if (animationDrawable2 != null && !animationDrawable2.isRunning()) {
                            animationDrawable2.start();
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    return;
                }
            case R.id.btn_mosaic:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getMosaicFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "mosaic");
                    } catch (Exception unused3) {
                    }
                    if (this.beautyPanel != null) {
                        this.beautyTitleLabel.setText(R.string.mosaic);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyPanel.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_mosaic", false);
                    return;
                }
                return;
            case R.id.btn_outfocusing:
                // Out-focusing also needs the GL view, because it renders through its filters.
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled() || this.glView == null) {
                    return;
                }
                ConstraintLayout constraintLayout = this.focusPanel;
                // Only opens when the focus panel exists and is hidden, so a repeat tap does
                // nothing.
                if (constraintLayout != null && constraintLayout.getVisibility() != View.VISIBLE) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "focusing");
                    } catch (Exception unused4) {
                    }
                    setRippleListeners(false);
                    if (this.beautyPanel != null) {
                        this.beautyTitleLabel.setText(R.string.focusing);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyPanel.setVisibility(View.VISIBLE);
                    }
                    animateGuideView(true, this.focusPanel);
                    // Kept ahead of the setBlurSize calls, which use blurXFilter and blurYFilter
                    // right after.
                    setOutfocusFilter();
                    this.blurSeekBar.setValue(30.0d);
                    // min is 0.4. It sets both the blur size (0.4 + 0.1 = 0.5) and the fraction of
                    // the view's shorter side used as the fade radius.
                    float min = Math.min(0.4f, 0.5f);
                    this.blurXFilter.setRadius(min + 0.1f);
                    this.blurYFilter.setRadius(min + 0.1f);
                    this.glView.requestRender();
                    if (this.drawView != null) {
                        this.drawView.setVisibility(View.VISIBLE);
                        // Sized to the GL view's final image dimensions so the draw overlay
                        // matches the rendered image.
                        this.drawView.setMode(this.glView.getFinalWidth(), this.glView.getFinalHeight());
                        // Example: a 1080 x 1920 draw view gives a radius of (int)(1080 * 0.4) =
                        // 432.
                        int min2 = (int) (((float) Math.min(this.drawView.getWidth(), this.drawView.getHeight())) * min);
                        EditDrawView editDrawView = this.drawView;
                        // The fade is centred on the view, using integer halves. For example, 1080
                        // x 1920 gives (540, 960).
                        editDrawView.setFadeXY(editDrawView.getWidth() / 2, this.drawView.getHeight() / 2);
                        this.drawView.setFadeRadius(min2);
                        return;
                    }
                    return;
                }
                return;
            case R.id.btn_skintone:
                openSkinToneMenu("frag_skintone");
                return;
            case R.id.btn_title_beauty:
                // Toggles the value display based on whether the title text is currently on
                // screen.
                if (this.titleText != null && this.titleText.isShown()) {
                    setValueVisible(false);
                    return;
                }
                setValueVisible(true);
                return;
            case R.id.btn_waist:
                openWaistMenu();
                return;
            case R.id.btn_watermark:
                // Ignored while the logo menu is already showing.
                if (isLogoMenuShowing()) {
                    return;
                }
                ProgressBar progress3 = this.progressBar;
                if (progress3 != null && progress3.getVisibility() != 0) {
                    this.progressBar.setVisibility(0);
                }
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "watermark");
                } catch (Exception unused5) {
                }
                // Same reload path as the beauty panel. The logo fragment opens only after the
                // image is loaded again.
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    loadImage(new AnimationCallback() {
                        @Override
                        public void onCancel() {
                            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                                FragmentEditImage.this.progressBar.setVisibility(8);
                            }
                        }

                        @Override
                        public void onConfirm() {
                            FragmentEditImage.this.showFragment("frag_logo", false);
                            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                                FragmentEditImage.this.progressBar.setVisibility(8);
                            }
                        }
                    });
                    return;
                }
                if (this.beautyPanel != null) {
                    this.beautyTitleLabel.setText(R.string.edit_watermark);
                    this.beautyIcon.setVisibility(View.GONE);
                    this.beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_logo", false);
                ProgressBar progress4 = this.progressBar;
                if (progress4 != null && progress4.getVisibility() == 0) {
                    this.progressBar.setVisibility(8);
                    return;
                }
                return;
            // Title taps act only while the help icon is visible. Whitening and softening play
            // their guide videos. Any other tool gets the guide coordinates as an event.
            case R.id.ly_beauty_title:
                if (this.beautyIcon != null && this.beautyIcon.getVisibility() == View.VISIBLE) {
                    ConstraintLayout constraintLayout2 = this.whiteningPanel;
                    if (constraintLayout2 != null && constraintLayout2.getVisibility() == View.VISIBLE) {
                        playGuideVideo(R.raw.guide_whitening, R.string.guide_whitening);
                        return;
                    }
                    ConstraintLayout constraintLayout3 = this.softeningPanel;
                    if (constraintLayout3 != null && constraintLayout3.getVisibility() == View.VISIBLE) {
                        playGuideVideo(R.raw.guide_softening, R.string.guide_softning);
                        return;
                    }
                    RxBus.getInstance().post(new IntPair(this.guideX, this.guideY));
                    return;
                }
                return;
            case R.id.ly_guide:
                // Tapping the guide overlay dismisses it the same way as the back key.
                onBackPressed();
                return;
            case R.id.btn_bulge_eye:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getEyeFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "eye");
                    } catch (Exception unused6) {
                    }
                    if (this.beautyPanel != null) {
                        this.beautyTitleLabel.setText(R.string.bulge_eye);
                        this.beautyIcon.setVisibility(View.VISIBLE);
                        this.beautyPanel.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_eye", false);
                    return;
                }
                return;
            case R.id.btn_color_setting:
                // Adjust renders through the GL view, so it needs one as well as a live bitmap.
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled() || this.glView == null) {
                    return;
                }
                if (!isAdjustMenuShowing()) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "adjust");
                    } catch (Exception unused7) {
                    }
                    if (this.beautyPanel != null) {
                        this.beautyTitleLabel.setText(R.string.adjust);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyPanel.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_adjust", false);
                    // A fresh filter chain is built on every opening. Starting values are
                    // brightness 0, contrast and saturation 1, and sharpness 0. Vignette, warmth
                    // and tint keep their filters' own defaults.
                    ColorAdjustFilter mVar = new ColorAdjustFilter();
                    mVar.addType(ColorAdjustFilter.Type.SHARPEN);
                    mVar.addType(ColorAdjustFilter.Type.BRIGHTENESS);
                    mVar.addType(ColorAdjustFilter.Type.SATURATION);
                    mVar.addType(ColorAdjustFilter.Type.CONTRAST);
                    mVar.addType(ColorAdjustFilter.Type.VIGNETTE);
                    mVar.setBrightness(0.0f);
                    mVar.setContrast(1.0f);
                    mVar.setSaturation(1.0f);
                    mVar.setSharpness(0.0f);
                    WarmthFilter zVar = new WarmthFilter();
                    TintFilter aaVar = new TintFilter();
                    this.glView.setShader(new ShaderGroup(mVar, zVar, aaVar));
                    Logger.e("button color setting : " + (CameraConfig.thumbnailBitmap != null) + " " + (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()));
                    // All seven adjusters are created together, so a null brightnessAdjuster means
                    // none exist yet.
                    if (this.brightnessAdjuster == null) {
                        this.brightnessAdjuster = new FilterAdjuster(mVar, ColorAdjustFilter.Type.BRIGHTENESS);
                        this.contrastAdjuster = new FilterAdjuster(mVar, ColorAdjustFilter.Type.CONTRAST);
                        this.saturationAdjuster = new FilterAdjuster(mVar, ColorAdjustFilter.Type.SATURATION);
                        this.sharpenAdjuster = new FilterAdjuster(mVar, ColorAdjustFilter.Type.SHARPEN);
                        this.vignetteAdjuster = new FilterAdjuster(mVar, ColorAdjustFilter.Type.VIGNETTE);
                        this.warmthAdjuster = new FilterAdjuster(zVar);
                        this.tintAdjuster = new FilterAdjuster(aaVar);
                        return;
                    }
                    // Existing adjusters are re-pointed at the new filter instances, because the
                    // chain set on the GL view is the one just built. Warmth and tint pass no
                    // type, matching their single-argument constructors.
                    this.brightnessAdjuster.setFilter(mVar, ColorAdjustFilter.Type.BRIGHTENESS);
                    this.contrastAdjuster.setFilter(mVar, ColorAdjustFilter.Type.CONTRAST);
                    this.saturationAdjuster.setFilter(mVar, ColorAdjustFilter.Type.SATURATION);
                    this.sharpenAdjuster.setFilter(mVar, ColorAdjustFilter.Type.SHARPEN);
                    this.vignetteAdjuster.setFilter(mVar, ColorAdjustFilter.Type.VIGNETTE);
                    this.warmthAdjuster.setFilter(zVar, null);
                    this.tintAdjuster.setFilter(aaVar, null);
                    return;
                }
                return;
            case R.id.btn_darkcircle:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getDarkCircleFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "darkcircle");
                    } catch (Exception unused8) {
                    }
                    if (this.beautyPanel != null) {
                        this.beautyTitleLabel.setText(R.string.darkcircle);
                        this.beautyIcon.setVisibility(View.VISIBLE);
                        this.beautyPanel.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_darkcircle", false);
                    return;
                }
                return;
            case R.id.btn_delete:
                deleteItem(false);
                return;
            case R.id.btn_edit:
                if (this.editMenuLayout.getVisibility() != View.VISIBLE) {
                    showEditMenu(true);
                    return;
                } else {
                    showEditMenu(false);
                    return;
                }
            case R.id.btn_edit_cancel:
                // getActivity is null once the fragment is detached. The cast expects a JPActivity
                // host.
                if (getActivity() != null) {
                    ((JPActivity) getActivity()).goBack();
                    return;
                }
                return;
            case R.id.btn_edit_edit:
                toggleEditPanel();
                return;
            case R.id.btn_edit_filter:
                openFilterMenu();
                return;
            case R.id.btn_edit_ok:
                // A zero-alpha apply button makes this tap act as cancel. It is re-dispatched
                // through onClickView, so the guards above run again.
                if (this.btnEditOk.getAlpha() > 0.0f) {
                    openMiscMenu();
                    return;
                } else {
                    onClickView(this.btnEditCancel);
                    return;
                }
            case R.id.btn_edit_sticker:
                openStickerMenu();
                return;
            case R.id.btn_edit_tilt:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getTiltFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "tilt");
                    } catch (Exception unused9) {
                    }
                    if (this.beautyPanel != null) {
                        this.beautyTitleLabel.setText(R.string.tilt);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyPanel.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_tilt", false);
                    return;
                }
                return;
            case R.id.btn_female_abs:
                openFemaleAbsMenu();
                return;
            case R.id.btn_female_breast:
                openFemaleBreastMenu();
                return;
            case R.id.btn_male_abs:
                openMaleAbsMenu();
                return;
            case R.id.btn_remove_mean:
                openBlemishMenu();
                return;
            case R.id.btn_share:
                shareImage();
                return;
            case R.id.btn_smoothskin:
                openSkinSmoothMenu();
                Logger.e("NAVI_BEAUTY_SOFTENING onClickView enterSkinSmooth()");
                return;
            case R.id.btn_whitenning:
                openWhiteningMenu();
                return;
            case R.id.btn_pecs:
                openPecsMenu();
                return;
            case R.id.btn_beauty_automation:
                // Auto beauty needs both a live bitmap and the GL view before its fragment opens.
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (this.glView == null) {
                    return;
                }
                if (getAutoBeautyFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "auto");
                    } catch (Exception unused10) {
                    }
                    if (this.beautyPanel != null) {
                        this.beautyTitleLabel.setText(R.string.auto_beauty);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyPanel.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_autobeauty", false);
                    return;
                }
                return;
            case R.id.btn_smile:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
                    return;
                }
                if (getSmileFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "smile");
                    } catch (Exception unused11) {
                    }
                    if (this.beautyPanel != null) {
                        this.beautyTitleLabel.setText(R.string.smile);
                        this.beautyIcon.setVisibility(View.VISIBLE);
                        this.beautyPanel.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_smile", false);
                    return;
                }
                return;
            case R.id.btn_title_random:
                // The random filter applies only when a filter controller exists. Otherwise the
                // tap has no visible effect.
                if (this.filterController != null) {
                    this.filterController.applyRandomFilter();
                    return;
                } else {
                    new Throwable("filterManager is null");
                    return;
                }
            case R.id.btn_spring:
                openSpringMenu();
                return;
            case R.id.btn_rotate:
                if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled() || this.glView == null) {
                    return;
                }
                if (getRotateFragment() == null) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("edit_start", AnalyticsManager.EventType.ACTION, "sub_category", "rotate");
                    } catch (Exception unused12) {
                    }
                    if (this.beautyPanel != null) {
                        this.beautyTitleLabel.setText(R.string.rotation);
                        this.beautyIcon.setVisibility(View.GONE);
                        this.beautyPanel.setVisibility(View.VISIBLE);
                    }
                    showFragment("frag_rotate", false);
                    return;
                }
                return;
            case R.id.btn_sexy:
                openSexyMenu();
                return;
            case R.id.btn_liquify:
            case R.id.btn_liquify_body:
                // The flag is set to true only here (and by navigation 108); the tool clears it once
                // it opens.
                this.liquifyMode = true;
                // falls through: liquify opens the face lift menu
            case R.id.btn_facelift:
                openFaceLiftMenu();
                return;
            case R.id.btn_noselift:
                openNoseMenu();
                return;
            case R.id.btn_pelvis:
                openPelvisMenu();
                return;
            case R.id.btn_save:
                trackEditEntry();
                return;
            default:
                return;
        }
    }

    private void toggleEditPanel() {
        // While bottomBar4 is visible, every edit entry point ignores taps. This keeps a second
        // menu from opening over it.
        if (bottomBar4 != null && bottomBar4.getVisibility() == View.VISIBLE)
            return;
        try {
            // Analytics failures are swallowed so that a logging error never stops the menu from
            // opening. The same pattern is used in every menu method below.
            AnalyticsManager.getInstance(getContext()).logEvent("edit_click", AnalyticsManager.EventType.ACTION);
        } catch (Exception e) {
        }

        if (adjustLayout.isShown()) {
            showBottomPanel(false);
        } else {
            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);
            // A usable in-memory bitmap lets the panel open at once. Otherwise the image is
            // reloaded first and the panel opens only on confirm.
            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                showGpuImage();
                showBottomPanel(true);
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.GONE);
            } else {
                // The working bitmap is gone. If edits were waiting to be saved, the user is told
                // before the image is reloaded, because those unsaved results cannot be applied to
                // the reloaded copy.
                if (editState == SaveState.NEED_SAVE) {
                    showToast(true, getString(R.string.error_edit_bitmap_recycle));
                }

                // Both callbacks hide the progress bar shown above, so a failed or cancelled load
                // does not leave the spinner on screen.
                loadImage(new AnimationCallback() {
                    @Override
                    public void onConfirm() {
                        showBottomPanel(true);
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancel() {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    // region menu show(sticker, filter, facelift, beauty, etc)
    private void openStickerMenu() {
        if (glView == null) {
            return;
        }
        if (bottomBar4 != null && bottomBar4.getVisibility() == View.VISIBLE)
            return;
        // The method acts only when the sticker menu is not already showing, so repeated taps do
        // not push the fragment twice.
        if (!isStickerMenuShowing()) {
            try {
                AnalyticsManager.getInstance(getActivity()).logEvent("sticker_click", AnalyticsManager.EventType.ACTION,
                        "click_source", "edit");
            } catch (Exception e) {
            }

            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);

            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                showGpuImage();

                toggleBottomPanel(true);
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.sticker);
                    beautyIcon.setVisibility(View.GONE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_sticker", false);

                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.GONE);
            } else {
                // The reload path does not set the shared title panel to "sticker", unlike the
                // branch above. Only the bottom panel and the fragment are opened once the image
                // is ready.
                loadImage(new AnimationCallback() {
                    @Override
                    public void onConfirm() {
                        toggleBottomPanel(true);
                        showFragment("frag_sticker", false);
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancel() {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private void openFilterMenu() {
        if (glView == null) {
            return;
        }
        if (bottomBar4 != null && bottomBar4.getVisibility() == View.VISIBLE)
            return;
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("filter_click", AnalyticsManager.EventType.ACTION,
                    "click_source", "edit");
        } catch (Exception e) {
        }

        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
            progressBar.setVisibility(View.VISIBLE);

        // Unlike the sticker menu, the filter menu never calls toggleBottomPanel.
        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
            showGpuImage();
            if (beautyPanel != null) {
                beautyTitleLabel.setText(R.string.filter);
                beautyIcon.setVisibility(View.GONE);
                beautyPanel.setVisibility(View.VISIBLE);
            }
            showFragment("frag_filter", false);

            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                progressBar.setVisibility(View.GONE);
        } else {
            loadImage(new AnimationCallback() {
                @Override
                public void onConfirm() {
                    showFragment("frag_filter", false);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onCancel() {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private void openFaceLiftMenu() {
        // A missing or recycled bitmap resets liquifyMode, so the next entry with a valid bitmap
        // starts as face lift.
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
            liquifyMode = false;
        } else {
            // The fragment is opened only when none is attached yet, so repeated taps neither
            // stack fragments nor log the start event twice. Spring, waist, pelvis, nose and
            // blemish follow the same rule.
            if (getFaceLiftFragment() == null) {
                // The same fragment tag serves both modes. liquifyMode chooses the logged
                // sub_category, the title and the tool's mode.
                if (liquifyMode) {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "liquify");
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "facelift");
                    } catch (Exception e) {
                    }
                }
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(liquifyMode ? R.string.liquify : R.string.face_lift);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_facelift", false);
            }
        }
    }

    private void openSpringMenu() {
        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
            if (getSpringFragment() == null) {
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "spring");
                } catch (Exception e) {
                }
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.spring);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_spring", false);
            }
        }
    }

    private void openWaistMenu() {
        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
            if (getWaistFragment() == null) {
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "waist");
                } catch (Exception e) {
                }
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.waist);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_waist", false);
            }
        }
    }

    private void openPelvisMenu() {
        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
            if (getPelvisFragment() == null) {
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "pelvis");
                } catch (Exception e) {
                }

                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.pelvis);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_pelvis", false);
            }
        }
    }

    private void openNoseMenu() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            if (getNoseFragment() == null) {
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.nose_lift);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_nose", false);
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "nose");
                } catch (Exception e) {
                }
            }
        }
    }

    private void openWhiteningMenu() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            if (glView == null) {
                return;
            }
            // The panel is set up only when it is hidden, so tapping again does not reset the
            // slider while it is in use.
            if (whiteningPanel != null && whiteningPanel.getVisibility() != View.VISIBLE) {

                // Ripple listeners are switched off before the whitening panel slides in.
                setRippleListeners(false);
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.whitenning);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                animateGuideView(true, whiteningPanel);
                setWhiteningFilter();
                // The slider is zeroed after the filter is installed, so the new filter starts at
                // neutral strength.
                sbWhitenning.setValue(0.0);
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION,
                            "sub_category", "whitening");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Unlike the face menus, this method has no bitmap or glView check, and it opens the fragment
     * even if one is already shown.
     */
    private void openFemaleAbsMenu() {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "fabs");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.edit_female_abs);
            // The guide icon shows unless the "is_enable_abs_guide" preference was stored as
            // false. A missing key counts as true. Male abs, female breast and pecs read the same
            // key.
            beautyIcon.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment("frag_female_abs", false);
    }

    private void openMaleAbsMenu() {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "mabs");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.edit_male_abs);
            beautyIcon.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment("frag_male_abs", false);
    }

    private void openFemaleBreastMenu() {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "female_breast");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.edit_female_breast);
            beautyIcon.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment("frag_female_breast", false);
    }

    /**
     * cls is the fragment tag passed through unchanged. Unlike the other body menus, the caller
     * picks which fragment opens.
     */
    private void openSkinToneMenu(String cls) {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "skintone");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.abs_edit_skintone);
            beautyIcon.setVisibility(View.VISIBLE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment(cls, false);
    }

    private void openPecsMenu() {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "pecs");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.edit_pecs);
            beautyIcon.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment("frag_chest", false);
    }

    private void openSexyMenu() {
        try {
            AnalyticsManager.getInstance(getContext()).logEvent("body_start", AnalyticsManager.EventType.ACTION, "sub_category", "sexy");
        } catch (Exception e) {
        }
        if (beautyPanel != null) {
            beautyTitleLabel.setText(R.string.edit_sexy);
            beautyIcon.setVisibility(View.VISIBLE);
            beautyPanel.setVisibility(View.VISIBLE);
        }
        showFragment("frag_breast", false);
    }

    private void openBlemishMenu() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            if (getBlurFragment() == null) {
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.blemishes);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                showFragment("frag_blur", false);

                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION, "sub_category", "blemish");
                } catch (Exception e) {
                }
            }
        }
    }

    private void openSkinSmoothMenu() {
        Logger.e("NAVI_BEAUTY_SOFTENING enterSkinSmooth()");

        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            if (glView == null) {
                return;
            }

            if (softeningPanel != null && softeningPanel.getVisibility() != View.VISIBLE) {
                try {
                    AnalyticsManager.getInstance(getContext()).logEvent("beauty_start", AnalyticsManager.EventType.ACTION,
                            "sub_category", "softening");
                } catch (Exception e) {
                }

                setRippleListeners(false);
                if (beautyPanel != null) {
                    beautyTitleLabel.setText(R.string.face_smoothing);
                    beautyIcon.setVisibility(View.VISIBLE);
                    beautyPanel.setVisibility(View.VISIBLE);
                }
                animateGuideView(true, softeningPanel);
                setSkinSmoothFilter();
                // The slider is reset after setSkinSmoothFilter, so the filter begins at zero. The
                // null check lets the panel open without a slider.
                if (sbSmoothskin != null)
                    sbSmoothskin.setValue(0.0);
            }
        }
    }

    private void openMiscMenu() {
        // With a usable bitmap, this entry only confirms the current edit.
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            confirmCurrentEdit();
        }
    }

    private void trackEditEntry() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
        } else {
            // While busy is set, the save entry is ignored, so no second save dialog opens.
            if (busy) {
                return;
            }

            // The save source tag sent to analytics depends on the capture context. An open edit
            // panel gives "edit". A front camera gives "noah" with HDR, otherwise "aimera" when
            // mirrored, otherwise "etc". A back camera gives "shot". Every path then opens the
            // same dialog.
            if (isFromAlbum) {
                sendSaveEvent("edit");
                showSaveDialog(false);
            } else {
                if (CameraConfig.frontCamera) {
                    if (CameraConfig.hdrEnabled) {
                        sendSaveEvent("noah");
                    } else {
                        if (CameraConfig.mirrorFront) {
                            sendSaveEvent("aimera");
                        } else {
                            sendSaveEvent("etc");
                        }
                    }
                    showSaveDialog(false);
                } else {
                    sendSaveEvent("shot");
                    showSaveDialog(false);
                }
            }
        }
    }

    // endregion

    @Override
    protected void onEditShown() {
        super.onEditShown();
        if (getActivity() == null) return;

        // Album hosts refresh storage state and the save path each time this fragment appears.
        if (getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).requestStorageCheck();
        }

        // pendingDetach is only ever set here, and only while the bottom panel is closed. Showing
        // the fragment with the panel open leaves it unchanged.
        if (!isFromAlbum)
            pendingDetach = true;
        ((JPActivity) getActivity()).onChildFragmentShown();
    }

    @Override
    protected void onEditHidden() {
        super.onEditHidden();
        // On finish, the temp URI is cleared before saveOrFinish, so nothing is shared. A plain
        // hide (back) shares nothing either: the album's share sheet follows a share only.
        if (finishOnResume) {
            CameraConfig.tempUri = null;
            exitPending = true;
            saveOrFinish();
        }
    }

    @Override
    public void setEditState(SaveState state) {
        if (state == null) return;

        // Panel and hint changes are applied only once the layout is complete. The state field
        // below is updated either way, so a state set early is stored but not drawn.
        if (mIsLayoutComplete) {
            switch (state) {
                case SAVED: {
                    toggleBottomPanel(false);
                    fadeHint(false);
                    stateChanged = false;
                }
                break;
                case NEED_SAVE: {
                    toggleBottomPanel(false);
                    fadeHint(true);
                    stateChanged = false;
                }
                break;
                case EDIT: {
                    toggleBottomPanel(true);
                    fadeHint(false);
                    stateChanged = true;
                }
                break;
            }
        }

        // EDIT never replaces NEED_SAVE. Once unsaved changes are recorded, entering edit mode
        // again keeps that mark, and only SAVED or NEED_SAVE can change it. The UI switch above
        // still runs for EDIT, so the panel can show edit mode while this field stays NEED_SAVE.
        if (!(state == SaveState.EDIT && editState == SaveState.NEED_SAVE)) {
            editState = state;
        }
    }

    private void fadeHint(boolean in) {
        if (btnSave == null)
            return;
        // 叠加动画，需要先取消前一个
        if (in) {
            if (btnSave.getVisibility() == View.VISIBLE) {
                return;
            }
        } else {
            if (btnSave.getVisibility() != View.VISIBLE) {
                return;
            }
        }
        // Fade-out must start fully visible, so visibility and alpha are reset before either
        // animator runs. A fade-in overrides alpha 1 with its start value of 0.
        btnSave.clearAnimation();
        btnSave.setVisibility(View.VISIBLE);
        btnSave.setAlpha(1f);
        ObjectAnimator animator;
        if (in) {
            animator = ObjectAnimator.ofFloat(btnSave, View.ALPHA, 0f, 1f);
        } else {
            animator = ObjectAnimator.ofFloat(btnSave, View.ALPHA, 1f, 0f);
        }
        animator.setDuration(250);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only a fade-out hides the label afterwards. GONE also frees its layout space.
                // Android calls onAnimationEnd after a cancel too, so a cancelled fade-out still
                // hides it.
                if (!in) {
                    btnSave.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }

    private void toggleBottomPanel(boolean canEdit) {
        toggleBottomPanel(canEdit, R.drawable.album_btn_ok);
    }

    private void toggleBottomPanel(final boolean enableEdit, int drawCenterButtonId) {
        int mOffset = CameraConfig.previewBottom;

        // When showing a bar that is at rest, it first jumps down by previewBottom so it can slide
        // back up. A hide request while the bar is already offset returns early, so it never
        // slides out twice.
        if (enableEdit && bottomBar != null && bottomBar.getTranslationY() == 0) {
            bottomBar.setTranslationY(mOffset);
        } else if (!enableEdit && bottomBar != null && bottomBar.getTranslationY() != 0) {
            return;
        }

        if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        ValueAnimator valueAnimator;
        if (enableEdit) {
            // With a previewBottom of 200, showing moves translationY from 200 to 0 over 250 ms,
            // and hiding moves it from 0 to 200.
            valueAnimator = ValueAnimator.ofFloat(mOffset, 0);
        } else {
            valueAnimator = ValueAnimator.ofFloat(0, mOffset);
        }
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (bottomBar != null) {
                    bottomBar.setTranslationY(val);
                }
            }
        });
        // Cancel and end both re-enable the buttons, so isAnimating cannot stay true after an
        // interrupted slide. Running restoreButtons twice is harmless.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                restoreButtons();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                restoreButtons();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // 基本动画的时候不允许点击事件
                setButtonEnabled(false);
                isAnimating = true;
            }

            private void restoreButtons() {
                setButtonEnabled(true);
                isAnimating = false;
            }
        });
        valueAnimator.setDuration(250);
        valueAnimator.start();
    }

    private void showSaveDialog(boolean invisibleNavigation) {

        // No dialog is shown while beauty processing is busy or a save is in progress.
        if (beautyFragment != null && beautyFragment.isBusy()) {
            return;
        }

        if (isWorking) return;
        
        // This is true only for a non-empty last video path inside a non-empty secondary storage
        // path. The empty check matters because contains("") would match any path.
        boolean isBool = CameraConfig.lastImagePath != null && !CameraConfig.lastImagePath.isEmpty() && !StorageUtil.getSecondaryStoragePath(getActivity()).isEmpty() && CameraConfig.lastImagePath.contains(StorageUtil.getSecondaryStoragePath(getActivity()));
        // Periods and commas are stripped from the title text.
        String moduleTitle = getString(R.string.edit_save_new_file).replace(".", "").replace(",", "");


        // Dialog suppression is set only while an activity snackbar fragment already exists.
        if (((CandyActivity) getActivity()).getCandySnackbarFragment() != null) {
            ((CandyActivity) getActivity()).setDialogSuppressed(invisibleNavigation);
        }
        
        CandySnackbarFragment fragment = CandySnackbarFragment.newInstance(false, moduleTitle, getString(R.string.edit_new_file), getString(R.string.edit_overwrite), new CandySnackbarFragment.SnackbarListener() {
            @Override
            public void onFirstButtonClick() {
                // The flag is set just before the check, so this button always calls
                // saveImageDefault.
                fromCamera = true;
                if (fromCamera) {
                    saveImageDefault();
                } else {
                    saveEditedBitmap();
                }
                finishOnResume = false;
                CameraConfig.showLevel = true;
                ((CandyActivity) getActivity()).getCandySnackbarFragment().onBackPressed();
            }

            @Override
            public void onSecondButtonClick() {
                // The flag is cleared just before the check, so this button always calls
                // saveEditedBitmap.
                fromCamera = false;
                if (fromCamera) {
                    saveImageDefault();
                } else {
                    saveEditedBitmap();
                }
                finishOnResume = false;
                CameraConfig.showLevel = true;
                fromCamera = false;
                ((CandyActivity) getActivity()).getCandySnackbarFragment().onBackPressed();
            }

            @Override
            public void onCancel() {

            }
        });

        // the file lies on secondary storage
        if (isBool) {
            // This disables overwriting, so the edit can only be saved as a new file.
            fragment.setSecondButtonEnabled(false);
        }

        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_dialog, fragment, CandySnackbarFragment.TAG).commitAllowingStateLoss();
    }

    // standard save progress
    private void prepareSave() {

        // Both save buttons later reset finishOnResume to false.
        finishOnResume = true;
        canSave = false;

        CameraConfig.showLevel = false;

        setEditState(SaveState.NEED_SAVE);

        setRippleListeners(true);
    }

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
            // When isEditReady says so (an animation is running), confirm acts as back. Nothing
            // is applied and no finish event is logged.
            if (isEditReady()) {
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
            if (isEditReady()) {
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
            if (isEditReady()) {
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
                    observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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
            if (isEditReady()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getSpringFragment().apply();
            if (observable != null) {
                observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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

                        // imageSaver gets the new bitmap in the spring, crop, auto and
                        // sticker branches. Other branches only update editBitmap and the view.
                        imageSaver.updateBitmap(bitmap);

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
            if (isEditReady()) {
                onBackPressed();
                return;
            }
            try {
                Single<Bitmap> observable = getNoseFragment().apply(CameraConfig.thumbnailBitmap);
                if (observable != null) {
                    observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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
            if (isEditReady()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getEyeFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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
            if (isEditReady()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getBreastFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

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
            if (isEditReady()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getBlurFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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
            if (isEditReady()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getDarkCircleFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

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
            if (isEditReady()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getSkintoneFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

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
            if (isEditReady()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getSmileFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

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
            if (isEditReady()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getWaistFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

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
            if (isEditReady()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> observable = getPelvisFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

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
            // Tilt, crop, rotate, mosaic, auto and the abs tools have no isEditReady check,
            // so confirm always runs apply for them.
            Single<Bitmap> observable = getTiltFragment().apply(CameraConfig.thumbnailBitmap);
            if (observable != null) {
                observable.subscribeOn(Schedulers.computation())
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
                observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {


                        // Crop recycles the old bitmap first and then hands the new one to
                        // imageSaver, so later beauty passes start from the cropped image.
                        if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                            CameraConfig.thumbnailBitmap.recycle();
                            CameraConfig.thumbnailBitmap = null;
                        }

                        imageSaver.updateBitmap(bitmap);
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
                observable.subscribeOn(Schedulers.computation())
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
                observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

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
                o.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraConfig.thumbnailBitmap = bitmap;
                        imageSaver.updateBitmap(CameraConfig.thumbnailBitmap);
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
            if (stickerFragment.hasSticker()) {
                if (glView == null || glView.getShader() == null) {
                    // Without a renderer or shader the stickers cannot be baked yet, so the state
                    // is only marked NEED_SAVE and the menu stays open.
                    setEditState(SaveState.NEED_SAVE);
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
                imageSaver.applyFilter(CameraConfig.thumbnailBitmap, new ImageSaver.OnBitmapReadyListener() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        Rect src;
                        Rect dst;

                        if (bitmap != null && !bitmap.isRecycled()) {

                            CameraConfig.thumbnailBitmap = bitmap;
                            imageSaver.updateBitmap(bitmap);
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

                            stickerFragment.drawTo(holder);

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
                                glView.setShader(new ShaderGroup(new GLFilter()));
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
                            setEditState(SaveState.NEED_SAVE);
                        }
                    }
                }, glView.getShader().copy());
            } else {
                stickerFragment.close();
                if (autoApply) {
                    setRippleListeners(true);
                }
            }
        } else if (getFilterFragment() != null) {
            if (glView == null || glView.getShader() == null) {
                setEditState(SaveState.NEED_SAVE);
                return;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // The filter is committed through reloadBitmap. The progress bar shown just before is
            // not hidden in this method.
            reloadBitmap();
            showSbWithOptions(false);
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
                        if (!isFromAlbum && autoApply) {
                            CameraConfig.activeFilterId = logoIndex;
                            // burstMode mirrors whether a logo id is set: index 2 gives true, and
                            // -1 gives false.
                            CameraConfig.burstMode = CameraConfig.activeFilterId > -1;

                        }
                    }
                }

                if (!isFromAlbum && autoApply) {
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
                if (fragmentAlbumDetail != null && fragmentAlbumDetail.getPager() != null) {
                    // The header, the render view and bottomBar2 all slide back to y 0 over 250
                    // ms, undoing the shift made while the logo menu was open.
                    fragmentAlbumDetail.getPager().animate().y(0).setDuration(250).start();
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
            observable.subscribeOn(Schedulers.computation())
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
            observable.subscribeOn(Schedulers.computation())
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
            observable.subscribeOn(Schedulers.computation())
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
            observable.subscribeOn(Schedulers.computation())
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

    private void updateLogoView() {
        if (logoManager == null) return;
        LogoManager.LogoSaveInfo info = logoManager.getSaveInfo();
        if (info != null && logoImage != null && logoImage.getDrawable() instanceof TextDrawable) {
            info.setDate((TextDrawable) logoImage.getDrawable());
            // logoIndex of -1 means no logo is selected. Tagged is set false only when a logo
            // fragment exists but is not attached; in any other case it is left as it was.
            if (logoIndex > -1) {
                info.setTagged(true);
            } else if (logoFragment != null && !logoFragment.isAttached()) {
                info.setTagged(false);
            }
        }
    }

    /**
     * This only stores the flag; nothing here applies or reverts an edit.
     */
    public void setEnabled(boolean enabled) {
        autoApply = enabled;
    }

    protected void showContent() {
        if (rootView != null) {
            rootView.clearAnimation();
            rootView.setVisibility(View.VISIBLE);
        }
        if (bottomBar4 != null) {
            // INVISIBLE keeps bottomBar4's space in the layout while hiding it.
            bottomBar4.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs at most once: the first call sets pendingApply and every later call returns early,
     * since no shown path clears it.
     */
    private void showUI() {
        if (pendingApply) {
            return;
        }
        pendingApply = true;

        if (glView != null) {
            rotateViews((int) rotation, false);
        }
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        if (bottomBar4 != null) {
            bottomBar4.setVisibility(View.INVISIBLE);
        }

        if (editMenuLayout != null && bottomBar != null) {
            editMenuLayout.clearAnimation();
            bottomBar.clearAnimation();
            ObjectAnimator alphaFade1 = ObjectAnimator.ofFloat(editMenuLayout, View.ALPHA, 0.1f, 1.0f);
            ObjectAnimator alphaFade2 = ObjectAnimator.ofFloat(bottomBar, View.ALPHA, 0.1f, 1.0f);
            // The height animation runs from half of autoHideDelayMs up to contentHeight; hideUI
            // runs the same range in reverse, so both must keep the same two endpoints.
            ValueAnimator alphaSize = ValueAnimator.ofFloat(CameraConfig.autoHideDelayMs / 2,
                    CameraConfig.contentHeight);
            alphaSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (bottomBar3 != null) {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottomBar3.getLayoutParams();
                        params.height = (int) value;
                        bottomBar3.setLayoutParams(params);
                    }
                }
            });
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.playTogether(alphaFade1, alphaFade2, alphaSize);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The end callback detaches all listeners, so onShowAnimationEnd runs once
                    // even if this set were started again.
                    animation.removeAllListeners();
                    onShowAnimationEnd();
                }
            });
            set.start();
        }
    }

    private void onShowAnimationEnd() {
        if (rootView != null) {
            rootView.clearAnimation();
        }
        if (editMenuLayout != null) {
            editMenuLayout.clearAnimation();
        }
        if (CameraConfig.videoMode) {
            onClickView(btnEditFilter);
        }
        // A save result that arrived while the show animation was running is replayed here with
        // the stored URI and flag, then the pending state is cleared.
        if (pendingSave) {
            onSaveFinished(pendingUri, pendingFlag);
            pendingSave = false; pendingUri = null;
        }
        if (detachCallback != null) detachCallback.onDismiss();
        isAnimating = false;
    }

    /**
     * Ignored while a hide is already running. isAnimating is only set in onAnimationStart, so two
     * calls made before the first set starts both go ahead.
     */
    public void hideUI(DoneListener listner) {
        Logger.e("FragmentEditImage hideUI");
        if (isAnimating) return;

        if (editMenuLayout != null && bottomBar != null) {
            editMenuLayout.clearAnimation();
            bottomBar.clearAnimation();
            ObjectAnimator alphaFade1 = ObjectAnimator.ofFloat(editMenuLayout, View.ALPHA, 1.0f, 0.0f);
            ObjectAnimator alphaFade2 = ObjectAnimator.ofFloat(bottomBar, View.ALPHA, 1.0f, 0.0f);
            ValueAnimator alphaSize = ValueAnimator.ofFloat(CameraConfig.contentHeight,
                    CameraConfig.autoHideDelayMs / 2);
            alphaSize.addUpdateListener(animation -> updateImageHeight(animation));
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.playTogether(alphaFade1, alphaFade2, alphaSize);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animation.removeAllListeners();
                    if (beautyLayout != null) {
                        beautyLayout.clearAnimation();
                    }

                    if (rootView != null) {
                        rootView.clearAnimation();
                        // INVISIBLE rather than GONE keeps the root's layout space, so showing it
                        // again does not relayout its siblings.
                        rootView.setVisibility(View.INVISIBLE);
                    }
                    if (listner != null) {
                        listner.onDone();
                    }
                    isAnimating = false;
                }
            });
            set.start();
        }
    }

    /**
     * The animated float is cut to int for the height, so 120.7 becomes 120.
     */
    private void updateImageHeight(ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();
        if (bottomBar3 != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bottomBar3.getLayoutParams();
            params.height = (int) value;
            bottomBar3.setLayoutParams(params);
        }
    }

    private void reloadBitmap() {
        reloadEditedBitmap(true);
    }

    /**
     * The current shader's filter state is passed to applyFilter, so the effect now previewed is
     * applied to the thumbnail.
     */
    private void reloadEditedBitmap(boolean isNeedSetupQuality) {
        if(glView == null) return;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        imageSaver.applyFilter(CameraConfig.thumbnailBitmap, new ImageSaver.OnBitmapReadyListener() {
            @Override
            public void onBitmapReady(Bitmap beautified) {
                // If the result is null or recycled, nothing changes and the progress bar stays
                // visible.
                if (beautified != null && !beautified.isRecycled()) {
                    if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                        // The old thumbnail is recycled only after a usable replacement exists, so
                        // the shared bitmap is never left pointing at nothing.
                        CameraConfig.thumbnailBitmap.recycle();
                    }
                    CameraConfig.thumbnailBitmap = beautified;
                    imageSaver.updateBitmap(CameraConfig.thumbnailBitmap);
                    // The effect is now part of the bitmap, so the view gets a plain BaseFilter
                    // group; keeping the old shader would apply the effect twice.
                    glView.setImage(CameraConfig.thumbnailBitmap, new ShaderGroup(new GLFilter()));
                    MemoryUtil.cleanUp();

                    // With isNeedSetupQuality (the reloadBitmap path) the flow moves on to
                    // prepareSave; otherwise ripple listeners are turned back on for more editing.
                    if (isNeedSetupQuality) {
                        prepareSave();
                    } else {
                        setRippleListeners(true);
                    }

                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }, glView.getShader().copy());
    }

    private void animateGuideView(boolean visible, View view) {
        if (view == null) return;
        // setEditMode(EDIT) is called right after the slide-in starts, not when it ends.
        if (visible) { // visible
            AnimationComposer.withType(AnimationType.SlideInUp).duration(250).listener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                    if (view == whiteningPanel) {
                        // The guide for the whitening or softening panel is requested as soon as
                        // the slide-in begins.
                        showGuideOnce("Whitening", R.raw.guide_whitening, R.string.guide_whitening);
                    }else if (view == softeningPanel){
                        showGuideOnce("SmoothSkin", R.raw.guide_softening, R.string.guide_softning);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                    if (navFunction != null) {
                        view.setBackgroundColor(Color.WHITE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(view);
            setEditMode(EditMode.EDIT);
        } else { // gone state
            AnimationComposer.withType(AnimationType.SlideOutDown).duration(250).listener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The filter panel's fragment is detached only after the slide-out ends, and
                    // the slider panel is hidden first.
                    if(view.getId() == R.id.ly_filter) {
                        if(getFilterFragment() != null) {
                            showSbWithOptions(false);
                            getFilterFragment().detachFragment();
                        }
                    }
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(view);
        }
    }

    /**
     * Unlike showContent, this does not check rootView, so it must only be called once the views
     * exist.
     */
    protected void hideContent() {
        rootView.setVisibility(View.INVISIBLE);
    }

    private void setWhiteningFilter() {
        // The lookup bitmap is loaded lazily and loaded again if it was recycled.
        if (previewBitmap == null || previewBitmap.isRecycled()) {
            previewBitmap = filterLoader.loadBitmap(getResources(), R.raw.lu_cs05);
        }
        if (previewBitmap != null && glView != null) {
            // 1. lookup filter
            whitenFilter = new TextureFilter();
            whitenFilter.setTexture(TextureFilter.TextureType.LOOKUP, previewBitmap);
            whitenFilter.setIntensity(0.3f);
            // The shader is replaced by a one-filter group, so any outfocus or skin-smooth effect
            // set before is dropped.
            glView.setShader(new ShaderGroup(whitenFilter));
            Logger.e("setEditWhitenningFilter group size ");
        }

    }

    private void removeWhiteningFilter() {

        if (glView != null) {
            // Each remove method resets the view to the same identity BaseFilter group, so any of
            // them clears whichever effect is active.
            glView.setShader(new ShaderGroup(new GLFilter()));
            // whitenFilter is cleared only when glView exists.
            whitenFilter = null;
            Logger.e("removeEditWhitenningFilter");
        }
    }

    private void setOutfocusFilter() {
        if (glView != null) {

            // The blur is done as two passes, X first and then Y, each with its own filter.
            blurXFilter = new BlurFilter(0.001f, 0.0f, 5.0f);
            blurXFilter.setHighQuality(true);

            blurYFilter = new BlurFilter(0.0f, 0.001f, 5.0f);
            blurYFilter.setHighQuality(true);

            ShaderGroup group = new ShaderGroup();
            group.addShader(blurXFilter, blurYFilter);

            glView.setShader(group);
            Logger.e("setEditOutfocusingFilter group size " + group.getShaderCount());
        }
    }

    private void removeOutfocusFilter() {

        if (glView != null) {
            glView.setShader(new ShaderGroup(new GLFilter()));
            Logger.e("removeEditOutfocusingFilter group size ");
        }
    }

    private void setSkinSmoothFilter() {

        if (glView != null) {

            // These locals hide the blurXFilter and blurYFilter fields, so the outfocus filters
            // stored in the fields are not touched here.
            BlurFilter blurXFilter = new BlurFilter(0.003f, 0.0f, 2.135f);
            BlurFilter blurYFilter = new BlurFilter(0.0f, 0.004f, 2.135f);

            skinSmoothFilter = new SkinSmoothFilter();
            skinSmoothFilter.setHighQuality(false);
            // A FilterChain is used, so the order matters: horizontal blur, vertical blur, skin
            // smoothing, then a BaseFilter at the end.
            ShaderGroup group = new ShaderGroup();
            group.addShader(blurXFilter, blurYFilter, skinSmoothFilter, new GLFilter());
            glView.setShader(group);
            Logger.e("setEditSkinSmoothFilter group size " + group.getShaderCount());
        }
    }

    private void removeSkinSmoothFilter() {

        if (glView != null) {
            glView.setShader(new ShaderGroup(new GLFilter()));
            Logger.e("removeEditSkinSmoothFilter group size ");
        }
    }

    /*****Skinsmooth*****/
    private void clearDrawView() {
        if (drawView != null) {
            drawView.clearEditedImg();
            drawView.setVisibility(View.INVISIBLE);
        }
    }

    // Shows the edit tool fragment registered under the given tag.
    private void showFragment(String str, boolean atTop) {
        // Nothing is touched when the bitmap check fails: the edit mode stays as it was and no
        // transaction is begun.
        if (!ensureBitmapValid()) {
            return;
        }

        FragmentTransaction    trans = getChildFragmentManager().beginTransaction();
        // The mode switches to EDIT before the tag is looked at, so an unknown tag that falls to
        // default still leaves the fragment in EDIT mode.
        setEditMode(EditFragment.EditMode.EDIT);
        // This is never reassigned, so the logo branch passes true to setDisabled unless burst
        // mode is on with an active filter id above -1.
        boolean canUse = true;

        switch (str) {
            case "frag_skintone":
            case "frag_white_skintone":
                Logger.e("robin skintone "+ str);
                FragmentSkintone ptf    = FragmentSkintone.newInstance();
                // Only the exact tag "frag_skintone" darkens; "frag_white_skintone" whitens.
                ptf.setMode(str.equals("frag_skintone") ? FragmentSkintone.Mode.DARKEN : FragmentSkintone.Mode.WHITEN);
                ptf.setImage(CameraConfig.thumbnailBitmap, false, null);
                ptf.setEditCallback(bitmapCallback);

                // The skintone, abs and breast tools do not assign beautyFragment, so it
                // keeps its earlier value while they are open.
                trans.add(R.id.ly_abs_fragment, ptf, str).commitAllowingStateLoss();
                break;

            case "frag_autobeauty":
                FragmentAutoBeauty    atbf    = FragmentAutoBeauty.newInstance();
                atbf.setImage(CameraConfig.thumbnailBitmap, false, null);
                atbf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, atbf, str);
                trans.commitAllowingStateLoss();

                // Rotation is passed after the transaction calls, so the tool starts with the
                // image's current orientation.
                atbf.applyRotation(rotation, 0);
                beautyFragment = atbf;
                break;

            case "frag_waist":
                FragmentWaist w    = FragmentWaist.newInstance();
                w.setImage(CameraConfig.thumbnailBitmap, false, null);
                w.setOnToggleListener(toggleListener);
                w.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, w, str);
                trans.commitAllowingStateLoss();

                w.applyRotation(rotation, 0);

                beautyFragment = w;
                break;

            case "frag_pelvis":
                FragmentPelvis pf    = FragmentPelvis.newInstance();
                pf.setImage(CameraConfig.thumbnailBitmap, false, null);
                pf.setOnToggleListener(toggleListener);
                pf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, pf, str);
                trans.commitAllowingStateLoss();

                pf.applyRotation(rotation, 0);

                beautyFragment = pf;
                break;

            case "frag_male_abs":
            case "frag_female_abs":
            case "frag_chest":
            case "frag_female_breast":
                FragmentAbs    f    = FragmentAbs.newInstance();
                // Tag to body type: male abs gives MALE, female abs gives FEMALE, chest gives
                // PECS, and female breast (the only tag left) gives FEMALE_BREAST.
                f.setBodyType(str.equals("frag_male_abs") ?
                        FragmentAbs.BodyType.MALE :
                        (str.equals("frag_female_abs") ? FragmentAbs.BodyType.FEMALE : (str.equals("frag_chest") ? FragmentAbs.BodyType.PECS : FragmentAbs.BodyType.FEMALE_BREAST)));
                f.setImage(CameraConfig.thumbnailBitmap, false, null);
                f.setEditCallback(bitmapCallback);

                trans.add(R.id.ly_abs_fragment, f, str).commitAllowingStateLoss();

                break;

            case "frag_spring":
                FragmentSpring    mf    = FragmentSpring.newInstance();
                mf.setImage(CameraConfig.thumbnailBitmap, false, null);
                mf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, mf, str);
                trans.commitAllowingStateLoss();

                mf.applyRotation(rotation, 0);
                beautyFragment = mf;
                break;

            case "frag_breast":
                FragmentBreast    fbf    = FragmentBreast.newInstance();
                fbf.setImage(CameraConfig.thumbnailBitmap, false, null);
                fbf.setEditCallback(bitmapCallback);

                trans.add(R.id.ly_beauty_fragment, fbf, str).commitAllowingStateLoss();

                break;

            case "frag_eye":
                FragmentEye    eyeFragment    = FragmentEye.newInstance();
                eyeFragment.setImage(CameraConfig.thumbnailBitmap, false, null);
                eyeFragment.setOnToggleListener(toggleListener);
                eyeFragment.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, eyeFragment, str);
                trans.commitAllowingStateLoss();

                eyeFragment.applyRotation(rotation, 0);
                beautyFragment = eyeFragment;
                break;

            case "frag_nose":
                FragmentNose    nf    = FragmentNose.newInstance();
                nf.setImage(CameraConfig.thumbnailBitmap, false, null);
                nf.setOnToggleListener(toggleListener);
                nf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, nf, str);
                trans.commitAllowingStateLoss();

                nf.applyRotation(rotation, 0);
                beautyFragment = nf;
                break;

            case "frag_blur":
                FragmentBlur    zf    = FragmentBlur.newInstance();
                zf.setImage(CameraConfig.thumbnailBitmap, false, null);
                zf.setOnToggleListener(toggleListener);
                zf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, zf, str);
                trans.commitAllowingStateLoss();

                zf.applyRotation(rotation, 0);

                beautyFragment = zf;
                break;

            case "frag_facelift":
                FragmentFaceLift    scf    = FragmentFaceLift.newInstance();
                // liquifyMode is passed through as the tool's liquify (keepSource) flag and then
                // cleared, so a later face-lift tap opens in face-lift mode.
                scf.setImage(CameraConfig.thumbnailBitmap, false, liquifyMode, null);
                scf.setOnToggleListener(toggleListener);
                scf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, scf, str);
                trans.commitAllowingStateLoss();

                scf.applyRotation(rotation, 0);
                beautyFragment = scf;
                liquifyMode = false;
                break;

            case "frag_darkcircle":
                FragmentDarkCircle    dcf    = FragmentDarkCircle.newInstance();
                dcf.setImage(CameraConfig.thumbnailBitmap, false, null);
                dcf.setOnToggleListener(toggleListener);
                dcf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, dcf, str);
                trans.commitAllowingStateLoss();

                dcf.applyRotation(rotation, 0);
                beautyFragment = dcf;
                break;

            case "frag_smile":
                FragmentSmile    smf    = FragmentSmile.newInstance();
                smf.setImage(CameraConfig.thumbnailBitmap, false, null);
                smf.setOnToggleListener(toggleListener);
                smf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, smf, str);
                trans.commitAllowingStateLoss();

                smf.applyRotation(rotation, 0);
                beautyFragment = smf;
                break;

            case "frag_tilt":
                beautyFragment    = null;
                FragmentTilt    tf    = FragmentTilt.newInstance();
                tf.setImage(CameraConfig.thumbnailBitmap, false);

                tf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, tf, str);
                trans.commitAllowingStateLoss();

                tf.applyRotation(rotation, 0);
                break;

            case "frag_crop":
                beautyFragment    = null;
                // Crop receives the thumbnail both at construction and through setImage.
                FragmentCrop    cf    = FragmentCrop.newInstance(CameraConfig.thumbnailBitmap);
                cf.setImage(CameraConfig.thumbnailBitmap, false);

                cf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, cf, str);
                trans.commitAllowingStateLoss();

                cf.applyRotation(rotation, 0);
                break;
            case "frag_rotate":
                beautyFragment    = null;
                FragmentRotate    rf    = FragmentRotate.newInstance();
                // Unlike the other tools, rotate works on the GL view and the image saver rather
                // than on the thumbnail bitmap.
                rf.setup(glView, imageSaver);

                rf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, rf, str);
                trans.commitAllowingStateLoss();

                rf.applyRotation(rotation, 0);
                break;

            case "frag_mosaic":
                FragmentMosaic    bf    = FragmentMosaic.newInstance();
                bf.setImage(CameraConfig.thumbnailBitmap, false);
                bf.setOnToggleListener(toggleListener);
                bf.setEditCallback(bitmapCallback);
                trans.add(R.id.ly_beauty_fragment, bf, str);
                trans.commitAllowingStateLoss();

                bf.applyRotation(rotation, 0);
                beautyFragment = bf;
                break;

            case "frag_filter":
                stopLandingAnimations();
                isFilterShowing = true;

                // Filters are loaded on first use and only refreshed afterwards, so the controller
                // is created once per fragment.
                if (filterController == null) {
                    loadFilters(-1);
                } else {
                    filterController.refresh();
                }

                beautyFragment    = null;
                trans.add(R.id.ly_edit_filter_fragment, FilterFragment.Factory.createFragment(filterController, new FilterFragment.Callback() {
                    @Override
                    public void onCancel() {
                        FragmentEditImage.this.showToast(FragmentEditImage.this.getString(R.string.filter_favor_explain_way));
                    }

                    @Override
                    public void onNoFilters() {
                        // With no filters to show, a retry message appears and the filter
                        // fragment, if one is attached, is detached.
                        FragmentEditImage.this.showToast(true, FragmentEditImage.this.getString(R.string.problem_retry));
                        if (FragmentEditImage.this.getFilterFragment() != null) {
                            FragmentEditImage.this.getFilterFragment().detachFragment();
                        }
                    }

                    @Override
                    public void onEditRequested() {

                    }
                }), str).commitAllowingStateLoss();

                // The filter screen shows the slider panel and hides the beauty panel, so the two
                // never appear together.
                showSbWithOptions(true);

                if (beautyPanel != null) {
                    beautyPanel.setVisibility(View.GONE);
                }
                break;

            case "frag_sticker":
                beautyFragment = null;
                stickerFragment = new FragmentStickerEdit();
                // The canvas is the screen height minus the navigation bar. For example, 1080x2400
                // with a 126 px bar gives 1080x2274.
                stickerFragment.setViewSize(CameraConfig.screenSize.x, CameraConfig.screenSize.y - CameraConfig.navigationBarHeight);
                stickerFragment.setContainer(layoutStickerView);
                stickerFragment.setCallback(new StickerCallback() {
                    @Override
                    public void onHide() {
                        super.onHide();
                        FragmentEditImage.this.toggleBottomPanel(false);
                    }

                    @Override
                    public void onClose() {
                        super.onClose();
                        // Closing the sticker tool clears its state; with finishOnResume set, the
                        // edited result is shown again instead of the GPU view being released.
                        isStickerShowing = false;
                        if (stickerFragment != null) {
                            stickerFragment = null;
                        }
                        FragmentEditImage.this.toggleBottomPanel(false);
                        if (!finishOnResume) {
                            FragmentEditImage.this.releaseGpuView();
                        } else {
                            FragmentEditImage.this.showContent();
                        }
                    }
                });
                trans.add(R.id.ly_effect_fragment, stickerFragment, str);
                trans.commitAllowingStateLoss();

                if (beautyPanel != null) {
                    beautyPanel.setVisibility(View.GONE);
                }
                isStickerShowing = true;
                break;

            case "frag_adjust":
                beautyFragment = null;
                // The showing flag drops to false while any earlier adjust fragment reference is
                // replaced, and is set true again just before the new one is shown.
                isAdjustShowing = false;
                if (adjustFragment != null) {
                    adjustFragment = null;
                }
                adjustFragment = new FragmentAdjust();
                adjustFragment.setAdjustListener(new FragmentAdjust.AdjustListener() {
                    @Override
                    public void onAdjustClosed() {
                        // Closing adjust brings the edit menu back and hides the adjust layout
                        // with INVISIBLE, which keeps its space in the layout. It then redraws the
                        // preview and clears the cache.
                        FragmentEditImage.this.resetShader();
                        if (editMenuLayout != null) {
                            editMenuLayout.setVisibility(View.VISIBLE);
                        }
                        if (adjustLayout != null) {
                            adjustLayout.setVisibility(View.INVISIBLE);
                        }
                        adjustFragment = null;
                        isAdjustShowing = false;
                        FragmentEditImage.this.showEditMenu(true);
                        FragmentEditImage.this.glView.requestRender();
                        MemoryUtil.cleanUp();
                    }

                    @Override
                    public void onSeekBarChanged(StartPointSeekBar bar, int progress, boolean fromUser) {
                        FragmentEditImage.this.onProgressChanged(bar, progress);
                    }

                    @Override
                    public void onAnimationProgress(float value) {

                    }
                });
                isAdjustShowing = true;
                if (adjustLayout != null) {
                    adjustLayout.setVisibility(View.VISIBLE);
                }
                trans.add(R.id.ly_adjust_fragment, adjustFragment, str);
                trans.commitAllowingStateLoss();
                break;

            case "frag_logo":
                // A new logo fragment is built only when the menu is not already showing, so a
                // second request does not stack another one.
                if (!isLogoMenuShowing()) {
                    logoFragment = new FragmentLogo();
                    logoFragment.setAnchorView(overlayView);
                    logoFragment.setSelectListener(new FragmentLogo.LogoSelectListener() {
                        @Override
                        public void onLogoSelected(Drawable selected) {

                            if (selected == null) {
                                if (logoImage != null) {
                                    logoImage.setImageDrawable(null);
                                }
                            } else {
                                if (logoImage != null && getContext() != null) {
                                    // First sized to the selected drawable's bounds; if a tag
                                    // drawable exists, the size is replaced by the tag's own width
                                    // and height below.
                                    CameraLayoutHelper.setSize(selected.getBounds().width(), selected.getBounds().height(), logoImage);

                                    // When the selection is not a TagDrawable, logoDrawable keeps
                                    // whatever an earlier selection built, and that earlier
                                    // drawable is what gets sized and shown.
                                    if (selected instanceof TextDrawableFactory.TextDrawable) {
                                        logoDrawable = new TextDrawableFactory(getContext()).create(((TextDrawableFactory.TextDrawable) selected).getSource(), TextDrawableFactory.Type.DATE, 0.3f);
                                    }
                                    if (logoDrawable != null) {
                                        CameraLayoutHelper.setSize((int) logoDrawable.getLogoWidth(), (int) logoDrawable.getLogoHeight(), logoImage);

                                        logoImage.setVisibility(View.VISIBLE);
                                        logoImage.setImageDrawable(logoDrawable);
                                    }

                                    logoImage.setAlpha(0.74f);
                                    ViewTreeObserver vto = logoImage.getViewTreeObserver();
                                    // The height is known only after layout, so the pivot and
                                    // scale are set in a layout callback rather than here.
                                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            if (logoImage != null){
                                                // Pivot at the bottom-left corner, so scaling by
                                                // logoScale grows the logo up and to the right while
                                                // that corner stays put.
                                                logoImage.setPivotX(0);
                                                logoImage.setPivotY(logoImage.getHeight());
                                                logoImage.setScaleX(logoScale);
                                                logoImage.setScaleY(logoScale);


                                                // The listener removes itself after its first run,
                                                // so the scale is applied once per selection.
                                                // removeOnGlobalLayoutListener exists only from API
                                                // 16, so older versions use the older method name.
                                                if (logoImage.getViewTreeObserver().isAlive()) {
                                                    if (Build.VERSION.SDK_INT >= 16) {
                                                        logoImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                    } else {
                                                        logoImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                                // Left margin is logoPadding and bottom margin is twice that, each
                                // truncated by the int cast. For example, padding 12.6 gives left
                                // 12 and bottom 25.
                                CameraLayoutHelper.setMargins((int) logoPadding, 0, 0, (int) (logoPadding * 2), logoImage);

                                if (logoFragment != null) {
                                    // The flag is only ever raised here, never cleared, so once
                                    // the selection has differed from logoIndex it stays true for
                                    // this fragment.
                                    if (logoIndex != logoFragment.getSelectedIndex()) {
                                        isLogoChanged = true;
                                    }
                                }
                            }
                        }
                    });

                    logoFragment.setAnimationStartListener(new FragmentLogo.StartAnimationListener() {
                        @Override
                        public void onStartAnimation() {
                            int y = 0;
                            if (CameraConfig.screenSize != null && bottomBar != null) {
                                // The offset moves the preview so its top meets the logo panel.
                                // For example, topY 1500, top menu 150, status bar 80 and bottom
                                // bar 200 give y = 1070. It stays 0 when the screen size or bottom
                                // bar is missing.
                                y = (int)(logoFragment.getContentY() - CameraConfig.topMenuHeight - CameraConfig.statusBarHeight - bottomBar.getHeight());
                            }


                            if (getActivity()!= null){
                                FragmentAlbumDetail f  = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                if (f != null){
                                    if (f.getPager() != null) {
                                        // The album preview, the GL view and bottomBar2 all move
                                        // to the same y over the same 250 ms, so they stay
                                        // aligned.
                                        f.getPager().animate().y(y).setDuration(250l).start();
                                    }
                                }
                            }
                            View gl = (View) glView;
                            if (gl != null) {
                                gl.animate().y(y).setDuration(250l).start();
                            }
                            if (bottomBar2 != null) {
                                bottomBar2.animate().y(y).setDuration(250l).start();
                            }
                            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                                layoutLogoForActivity(CameraConfig.thumbnailBitmap.getWidth(), CameraConfig.thumbnailBitmap.getHeight(), false, false);
                            }

                            // 로고의 ATTACH나 DETACH 여부를 판단해서 버튼표시 여부를 설정한다.
                            if (logoManager != null && logoManager.getSaveInfo() != null) {
                                LogoManager.LogoSaveInfo saveInfo  = logoManager.getSaveInfo();
                                if (logoFragment != null && saveInfo != null) {
                                    // Attach state is synced only in the case where setDisabled
                                    // below is skipped: the bottom panel is open or auto-apply is
                                    // off.
                                    if (isFromAlbum || !autoApply) {
                                        logoFragment.setAttached(saveInfo.isTagged());

                                        if (saveInfo.isTagged() && logoImage != null) {
                                            logoImage.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }

                                if (logoFragment != null && saveInfo != null && getContext() != null) {
                                    // && binds tighter than ||, so this reads (burstMode &&
                                    // logoIndex != -1 && !tagged) || logoIndex >= 0. For example,
                                    // logoIndex 2 sets the flag whatever the burst state, while
                                    // logoIndex -1 never does.
                                    if (CameraConfig.burstMode && logoIndex != -1 && !saveInfo.isTagged() || logoIndex >= 0) {
                                        isLogoChanged = true;
                                    }
                                }
                            }



                            if (firstLogoHint != null) {
                                firstLogoHint.setVisibility(View.GONE);
                            }

                            if (prefsEditor != null) {
                                // The first-logo hint is hidden and its flag stored once editing
                                // starts, so the hint is not shown again. apply() writes the
                                // preference in the background.
                                prefsEditor.putBoolean("isFirstLogo", false).apply();
                            }
                            isLogoEditing = true;

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

                    // setDisabled is called only when the bottom panel is closed and auto-apply is
                    // on.
                    if (!isFromAlbum && autoApply) {
                        logoFragment.setDisabled((CameraConfig.burstMode && CameraConfig.activeFilterId > -1) ? false : canUse);
                    }

                    logoFragment.setSelectedIndex(logoIndex);
                    // The logo name comes from the temp image path when there is one, otherwise
                    // from the last video path.
                    String lp = CameraConfig.tempUri != null ? CameraConfig.tempUri.getPath() : CameraConfig.lastImagePath;
                    logoFragment.setLogoName(lp);
                    logoFragment.setDismissListener(new FragmentLogo.DismissListener() {
                        @Override
                        public void onDismiss() {
                            // Dismissing only clears the editing flag; the logo image and its
                            // selection are left as they are.
                            isLogoEditing = false;
                        }
                    });
                    trans.add(R.id.ly_beauty_fragment, logoFragment, str);
                    trans.commitAllowingStateLoss();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each ad icon is looked up once, while its field is still null. A later call reuses it and does
     * not replace its background.
     */
    protected void setupAdViews() {
        if (adIcon == null) {
            adIcon = rootView.findViewById(R.id.iv_iconAdPresent);
            if (CameraConfig.isKorea) // Korea
            {
                adIcon.setBackgroundResource(R.drawable.ad1_animation_kr);
            } else {
                adIcon.setBackgroundResource(R.drawable.ad1_animation_eng);
            }
        }

        if (adIconBeauty == null) {
            adIconBeauty = rootView.findViewById(R.id.iv_iconAdPresent_beauty);
            if (CameraConfig.isKorea) // Korea
            {
                adIconBeauty.setBackgroundResource(R.drawable.ad1_animation_kr);
            } else {
                adIconBeauty.setBackgroundResource(R.drawable.ad1_animation_eng);
            }
        }
        adLayout.setOnClickListener(v -> onAdClick(v));

        // The click area is only ever shown here, never hidden; it stays gone unless adsEnabled is
        // set.
        if (CameraConfig.adsEnabled) {
            adClickLayout.setVisibility(View.VISIBLE);
        }

        adClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while a filter fragment is open or the view is detached from its
                // activity. They are also ignored while the progress bar is visible, unless adLoading
                // is set.
                if (getFilterFragment() != null) {
                    return;
                }
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && !adLoading) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                String adId = null;
                // Any analytics error is logged and swallowed, so a click never escapes with an
                // exception.
                try {
                    AnalyticsManager.getInstance(getActivity()).sendEvent("AdBox_Click", "AdBox", "Click", isFromAlbum ? "Gallery_Beauty" : "Unknown", "Value1", adId == null || adId.isEmpty() ? "Unknown" : adId);
                } catch (Exception e) {
                    Logger.e("sendFirebaseAnalytics error");
                }
            }
        });
        try {
            // The beauty icon is animated only while the beauty panel is visible.
            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE && adIconBeauty != null) {
                // The background is cast to an AnimationDrawable. A different drawable throws here and
                // is caught below, which also skips the icon after it.
                AnimationDrawable frameAnimation2 = (AnimationDrawable) adIconBeauty.getBackground();
                // Started only when not running, so calling this again does not restart the frames.
                if (frameAnimation2 != null && !frameAnimation2.isRunning()) {
                    frameAnimation2.start();
                }
            }
            if (adIcon != null) {
                AnimationDrawable frameAnimation = (AnimationDrawable) adIcon.getBackground();
                if (frameAnimation != null && !frameAnimation.isRunning()) {
                    frameAnimation.start();
                }
            }
            AnimationComposer dialog = null;
            if (dialog != null) {
                dialog.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same guards as the click area above; only the label sent with the event differs.
     */
    private void onAdClick(View view) {
        if (getFilterFragment() != null) {
            return;
        }
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && !adLoading) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        String adId = null;
        try {
            AnalyticsManager.getInstance(getActivity()).sendEvent("AdBox_Click", "AdBox", "Click", isFromAlbum ? "Gallery_detail" : "Unknown", "Value1", adId);
        } catch (Exception e) {
            Logger.e("sendFirebaseAnalytics error");
        }
    }

    /**
     * The filter packs are initialised only once. Without a context that step is skipped, but the
     * controller is still created.
     */
    private void loadFilters(int index) {
        if (!FilterPackManager.isInitialized()) {
            if (getContext() != null) {
                FilterPackManager.initialize(
                        getContext(),
                        DeviceUtils.readAssetText(getContext(), "filter_pack_premium.json"),
                        DeviceUtils.readAssetText(getContext(), "filter_pack_selfie.json"),
                        DeviceUtils.readAssetText(getContext(), "filter_pack_basic.json"),
                        DeviceUtils.readAssetText(getContext(), "filter_pack_yummy.json"),
                        DeviceUtils.readAssetText(getContext(), "filter_pack_bluehawaii.json"),
                        DeviceUtils.readAssetText(getContext(), "filter_pack_limitededition.json"),
                        DeviceUtils.readAssetText(getContext(), "filter_pack_newyork.json")
                );
            }

        }
        // Applied and previewed filters share one path and differ only in the commit flag. Toggling
        // the panel drives the greeting animation.
        filterController = FilterFactory.INSTANCE.createController(getContext(), new FilterController.FilterListener() {
            @Override
            public void onFilterApplied(Filter filter, int index) {
                applyFilterItem(filter, index, true);
            }

            @Override
            public void onFilterPreviewed(Filter filter, int index) {
                applyFilterItem(filter, index, false);
            }

            @Override
            public void onItemToggled(int index, boolean show) {
                animateGreeting(show);
            }
        }, index);
        // createController may return null, so load only runs on a real controller.
        if (filterController != null) {
            filterController.load();
        }
    }

    /**
     * Does nothing until filterLoader is set, and then relies on glView being set as well. commit is
     * true for an applied filter and false for a preview.
     */
    private void applyFilterItem(Filter filter, int index, boolean commit) {
        if (filterLoader != null) {
            GLFilter shader = filterLoader.createShader(getContext(), filter.getSpec().getShader(), filter.getName(), filter.getPath(), filter.getSpec().getTexture(), filter.getSpec().getOptions(), true);
            glView.setShader(shader);
            playGuideVideo(filter.getGuideVideo(), filter.getGuideText());

            // The shader is already on glView when this is posted, so subscribers see the state that
            // is on screen.
            RxBus.getInstance().post(new CameraStates.FilterState(shader, filter, index, commit));
        }
    }

    public void rotateViews(float degrees) {
        rotateViews(degrees, true);
    }

    public void rotateViews(float val, boolean isAnim) {
        this.rotation = val;
        // 250 ms when animated; 0 makes every view below jump straight to the new angle.
        int animTime = !isAnim ? 0 : 250;
        if (adIcon != null && adIcon.getVisibility() == View.VISIBLE) {
            adIcon.animate().setDuration(animTime).rotation(val);
        }
        if (adIconBeauty != null && adIconBeauty.getVisibility() == View.VISIBLE) {
            adIconBeauty.animate().setDuration(animTime).rotation(val);
        }
        if (btnEditEdit != null) {
            btnEditEdit.animate().setDuration(animTime).rotation(val);
        }
        if (btnEditFilter != null) {
            btnEditFilter.animate().setDuration(animTime).rotation(val);
        }
        if (btnEditSticker != null) {
            btnEditSticker.animate().setDuration(animTime).rotation(val);
        }
        if (btnEditBeauty != null) {
            btnEditBeauty.animate().setDuration(animTime).rotation(val);
        }
        if (btnEditBody != null) {
            btnEditBody.animate().setDuration(animTime).rotation(val);
        }
        if (btnDelete != null) {
            btnDelete.animate().setDuration(animTime).rotation(val);
        }
        if (bodyIconFull != null) {
            bodyIconFull.animate().setDuration(animTime).rotation(val);
        }
        if (blemishIcon != null) {
            blemishIcon.animate().setDuration(animTime).rotation(val);
        }

        int animTime_2 = animTime;

        if (adjustLayout != null) {
            // A hidden panel is rotated with duration 0, so its labels are already upright when it is
            // shown and no turn is seen.
            animTime_2 = adjustLayout.getVisibility() == View.VISIBLE ? animTime : 0;

            // One try wraps the whole block, so a null label ends rotation for the labels after it in
            // this panel. The beauty panel and the sub-fragments below still rotate.
            try {
                btnCrop.animate().setDuration(animTime_2).rotation(val);
                btnCrop.animate().setDuration(animTime_2).rotation(val);

                btnEditTilt.animate().setDuration(animTime_2).rotation(val);
                btnMosaic.animate().setDuration(animTime_2).rotation(val);

                btnColorSetting.animate().setDuration(animTime_2).rotation(val);
                btnRotate.animate().setDuration(animTime_2).rotation(val);

                btnWatermark.animate().setDuration(animTime_2).rotation(val);
                btnOutfocusing.animate().setDuration(animTime_2).rotation(val);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (beautyLayout != null) {
            animTime_2 = beautyLayout.getVisibility() == View.VISIBLE ? animTime : 0;
            try {

                btnFacelift.animate().setDuration(animTime_2).rotation(val);
                btnSpring.animate().setDuration(animTime_2).rotation(val);
                btnWhitening.animate().setDuration(animTime_2).rotation(val);
                btnRemoveMean.animate().setDuration(animTime_2).rotation(val);

                btnSmoothskin.animate().setDuration(animTime_2).rotation(val);
                btnBulgeEye.animate().setDuration(animTime_2).rotation(val);

                btnAutoBeauty.animate().setDuration(animTime_2).rotation(val);
                btnNoselift.animate().setDuration(animTime_2).rotation(val);

                btnDarkcircle.animate().setDuration(animTime_2).rotation(val);
                btnSmile.animate().setDuration(animTime_2).rotation(val);

                btnNoselift.animate().setDuration(animTime_2).rotation(val);

                btnPelvis.animate().setDuration(animTime_2).rotation(val);
                btnLiquify.animate().setDuration(animTime_2).rotation(val);

                btnLiquifyBody.animate().setDuration(animTime_2).rotation(val);
                btnFemaleBreast.animate().setDuration(animTime_2).rotation(val);

                btnSexy.animate().setDuration(animTime_2).rotation(val);
                btnFemaleAbs.animate().setDuration(animTime_2).rotation(val);

                btnMaleAbs.animate().setDuration(animTime_2).rotation(val);
                btnPecs.animate().setDuration(animTime_2).rotation(val);

                btnSkintone.animate().setDuration(animTime_2).rotation(val);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (getFaceLiftFragment() != null) {
            // Sub-fragments take whole degrees, and the cast truncates toward zero (89.7 becomes 89).
            // They always use animTime, whatever the visibility of the panels above.
            getFaceLiftFragment().rotateView((int) val, animTime);
        }

        if (getSpringFragment() != null) {
            getSpringFragment().rotateView((int) val, animTime);
        }

        if (getNoseFragment() != null) {
            getNoseFragment().rotateView((int) val, animTime);
        }

        if (getEyeFragment() != null) {
            getEyeFragment().rotateView((int) val, animTime);
        }

        if (getBlurFragment() != null) {
            getBlurFragment().rotateView((int) val, animTime);
        }

        if (getDarkCircleFragment() != null) {
            getDarkCircleFragment().rotateView((int) val, animTime);
        }

        if (getSmileFragment() != null) {
            getSmileFragment().rotateView((int) val, animTime);
        }

        if (getWaistFragment() != null) {
            getWaistFragment().rotateView((int) val, animTime);
        }

        if (getPelvisFragment() != null) {
            getPelvisFragment().rotateView((int) val, animTime);
        }

        if (getTiltFragment() != null) {
            getTiltFragment().rotateView((int) val, animTime);
        }

        if (getCropFragment() != null) {
            getCropFragment().rotateView((int) val, animTime);
        }

        if (getRotateFragment() != null) {
            getRotateFragment().rotateView((int) val, animTime);
        }

        if (getMosaicFragment() != null) {
            getMosaicFragment().rotateView((int) val, animTime);
        }

        if (getAutoBeautyFragment() != null) {
            getAutoBeautyFragment().rotateView((int) val, animTime);
        }

        // The adjust fragment is rotated only while its menu is showing; otherwise it is left at its
        // old angle.
        if (isAdjustMenuShowing()) {
            adjustFragment.rotateView((int) val, animTime);
        }
    }

    /**
     * Alpha is restored as well as visibility, because hideGpuImage only zeroes alpha.
     */
    private void showGpuImage() {
        if (isFromAlbum && glView != null) {
            Logger.e("gpuimage visible");
            ((View) glView).setVisibility(View.VISIBLE);
            ((View) glView).setAlpha(1f);
        }
    }

    /**
     * Only alpha drops to 0; visibility and the GL surface stay, so showGpuImage can bring the image
     * back.
     */
    public void hideGpuImage() {
        if (isFromAlbum && glView != null) {

            imageSet = false;
            ((View) glView).setAlpha(0);
        }
    }

    /**
     * Order: recycle the shared thumbnail, notify the callback, reset flags, clear the surface, then
     * hide. Nothing happens unless the bottom panel is open.
     */
    public void releaseGpuView() {
        if (isFromAlbum && glView != null) {
            Logger.e("jdoe gpuimage gone");

            // The isRecycled check keeps a second call from recycling the same bitmap twice.
            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                CameraConfig.thumbnailBitmap.recycle();
            }
            if (callback != null) {
                callback.onAccept();
            }
            imageSet = false;
            gpuReady = false;
            ((ImageRenderView) glView).clearSurface();
            ((View) glView).setAlpha(0);
            // The state is marked saved only while btnSave is visible.
            if (btnSave != null && btnSave.getVisibility() == View.VISIBLE) {
                setEditState(SaveState.SAVED);
            }
        }
    }

    /**
     * Unlike the methods above, this runs whether or not the bottom panel is open.
     */
    public void releaseImage() {
        if (glView != null) {
            Logger.e("jdoe gpuimage releaseGPUImage");
            glView.releaseImage();
        }
    }

    /**
     * Attaches or detaches this fragment as ripple click listener on every menu item.
     */
    private void setRippleListeners(boolean val) {
        // Only direct children of each scroll view's first child are reached. Children that are not
        // RippleConstraintLayout are skipped.
        if (beautyScrollView != null && beautyScrollView.getChildAt(0) != null) {
            for (int index = 0; index < ((ViewGroup) beautyScrollView.getChildAt(0)).getChildCount(); index++) {
                final View child = ((ViewGroup) beautyScrollView.getChildAt(0)).getChildAt(index);
                if (child != null) {
                    if (val) {
                        if (child instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                        }
                    } else {
                        if (child instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                        }
                    }
                }
            }
        }
        if (adjustScrollView != null && adjustScrollView.getChildAt(0) != null) {
            for (int index = 0; index < ((ViewGroup) adjustScrollView.getChildAt(0)).getChildCount(); index++) {
                final View child = ((ViewGroup) adjustScrollView.getChildAt(0)).getChildAt(index);
                if (child != null) {
                    if (val) {
                        if (child instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                        }
                    } else {
                        if (child instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                        }
                    }
                }
            }
        }
        if (toolScroll != null && toolScroll.getChildAt(0) != null) {
            for (int index = 0; index < ((ViewGroup) toolScroll.getChildAt(0)).getChildCount(); index++) {
                final View child = ((ViewGroup) toolScroll.getChildAt(0)).getChildAt(index);
                if (child != null) {
                    if (val) {
                        if (child instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                        }
                    } else {
                        if (child instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                        }
                    }
                }
            }
        }

        if (editMenuLayout != null) {
            for (int index = 0; index < editMenuLayout.getChildCount(); index++) {
                final View child = editMenuLayout.getChildAt(index);
                if (child != null) {
                    if (val) {
                        if (child instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                        }
                    } else {
                        if (child instanceof RippleConstraintLayout) {
                            ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                        }
                    }
                }
            }
        }
        // The body icon is enabled and disabled together with the ripple listeners.
        if (bodyIconFull != null) {
            bodyIconFull.setEnabled(val);

        }

    }

    /**
     * Both detach and hide reset the same state before the base call: visibility flag, beauty
     * menu, level display, finishOnResume and the dismiss callback. A later show starts with no
     * pending save.
     */
    @Override
    public void detachFragment(){
        isFragmentVisible = false;
        if(beautyLayout != null) {
            beautyLayout.setVisibility(View.INVISIBLE);
        }
        finishOnResume = false;
        CameraConfig.showLevel = false;
        detachCallback = null;
        super.detachFragment();
    }

    /**
     * Mirrors detachFragment; keep the two resets in step when either changes.
     */
    @Override
    public void hideFragment(){
        isFragmentVisible = false;
        if(beautyLayout != null) {
            beautyLayout.setVisibility(View.INVISIBLE);
        }
        finishOnResume = false;
        CameraConfig.showLevel = false;
        detachCallback = null;
        super.hideFragment();
    }

    /**
     * Closes every tool fragment that is open. Only the adjust fragment reference is cleared here,
     * and only if it was not already detached. The filter fragment is detached rather than
     * removed, and its slider panel is hidden first.
     */
    private void releaseFragments() {
        if (getNoseFragment() != null) {
            getNoseFragment().remove();
        }

        if (getRotateFragment() != null) {
            getRotateFragment().remove();
        }

        if (adjustFragment != null && !adjustFragment.isDetached()) {
            adjustFragment.remove();
            adjustFragment = null;
        }

        if (getBlurFragment() != null) {
            getBlurFragment().remove();
        }

        if (getCropFragment() != null) {
            getCropFragment().remove();
        }

        if (getDarkCircleFragment() != null) {
            getDarkCircleFragment().remove();
        }

        if (getEyeFragment() != null) {
            getEyeFragment().remove();
        }

        if (getFaceLiftFragment() != null) {
            getFaceLiftFragment().remove();
        }

        if (getMosaicFragment() != null) {
            getMosaicFragment().remove();
        }

        if (getAutoBeautyFragment() != null) {
            getAutoBeautyFragment().remove();
        }

        if (getSmileFragment() != null) {
            getSmileFragment().remove();
        }

        if (getWaistFragment() != null) {
            getWaistFragment().remove();
        }

        if (getPelvisFragment() != null) {
            getPelvisFragment().remove();
        }

        if (getSpringFragment() != null) {
            getSpringFragment().remove();
        }

        if (getTiltFragment() != null) {
            getTiltFragment().remove();
        }

        if (getFilterFragment() != null) {
            showSbWithOptions(false);
            getFilterFragment().detachFragment();
        }
    }

    /**
     * Back handling returns true when the press is consumed here and false when the caller should
     * go on closing. Checks run in a fixed order: guide overlay, base class, pending auto-detach,
     * loading and busy guards, then the first open tool in the chain below. Reordering the chain
     * changes which tool closes first when several are open.
     */
    @Override
    public boolean onBackPressed() {
        if (!isGuideVisible() && super.onBackPressed()) {
            return true;
        }

        boolean isClose = true;

        if (isGuideVisible()) {
            View bgVideo = containerLayout.findViewById(R.id.bg_video);
            ConstraintLayout guideVideoLayer = containerLayout.findViewById(R.id.ly_guide_video);
            if (guideVideoLayer != null) {
                guideVideoLayer.setVisibility(View.GONE);
            }
            if (bgVideo != null) {
                bgVideo.setVisibility(View.VISIBLE);
            }

            if (guideLayer != null) {
                guideLayer.setVisibility(View.GONE);
            }
            return true;
        } else {
            // With auto-apply on and a detach pending, everything is released and detached at
            // once. False is returned so the caller completes the close, and no save state is
            // reported.
            if (autoApply && pendingDetach) {
                releaseFragments();
                detachFragment();
                pendingDetach = false;
                return false;
            } else {
                // While the progress bar shows, back only clears the loading flag and is consumed.
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    isLoading = false;
                    return true;
                }

                // While busy and any of the listed tool fragments is open, back is swallowed so a
                // running tool operation is not torn down halfway.
                if (busy && (getMosaicFragment() != null || getFaceLiftFragment() != null ||
                        getNoseFragment() != null || getBlurFragment() != null || getEyeFragment() != null
                        || getDarkCircleFragment() != null   || getSpringFragment() != null
                        || getSmileFragment() != null   || getWaistFragment() != null   || getPelvisFragment() != null || getBreastFragment() != null)) {
                    return true;
                }

                if (animationC != null && animationC.hasStarted()) {
                    return true;
                }

                // Without auto-apply, a running animation does not block back.
                if (isAnimating && autoApply) {
                    return true;
                }

                // The busy flag is cleared only after every guard above has passed. An early
                // return keeps it set.
                busy = false;

                Logger.e("mino ");
                setRippleListeners(true);
                // If the sticker fragment does not handle back itself, isClose becomes false and
                // the method reports a save state and returns false.
                if (isStickerMenuShowing()) {
                    if (stickerFragment.onBackPressed()) {
                        return true;
                    } else {
                        isClose = false;
                    }
                } else if (isAdjustMenuShowing()) {
                    sendBackEvent("Adjust");
                    if (adjustFragment != null) {
                        adjustFragment.hide();
                    }
                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (whiteningPanel != null && whiteningPanel.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Whitenning");
                    animateGuideView(false, whiteningPanel);
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    removeWhiteningFilter();
                    MemoryUtil.cleanUp();
                } else if (focusPanel != null && focusPanel.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Outfocusing");
                    animateGuideView(false, focusPanel);
                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    removeOutfocusFilter();
                    clearDrawView();
                    MemoryUtil.cleanUp();

                } else if (softeningPanel != null && softeningPanel.getVisibility() == View.VISIBLE) {
                    sendBackEvent("SmoothSkin");
                    animateGuideView(false, softeningPanel);
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    removeSkinSmoothFilter();
                    MemoryUtil.cleanUp();
                } else if (getFaceLiftFragment() != null) {
                    sendBackEvent("FaceLift");
                    // Each tool fragment gets the press first. Only when it declines does the
                    // screen return to its parent menu. Face tools return to the beauty menu,
                    // geometry and mosaic tools to the adjust menu.
                    if (getFaceLiftFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();

                } else if (getSpringFragment() != null) {
                    sendBackEvent("Spring");
                    if (getSpringFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getNoseFragment() != null) {
                    sendBackEvent("Nose");
                    if (getNoseFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getEyeFragment() != null) {
                    sendBackEvent("Eye");
                    if (getEyeFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getBreastFragment() != null) {
                    sendBackEvent("Breast");
                    if (getBreastFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    // Body-shape tools also hide the beauty panel, which the face tools above
                    // leave alone.
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getSkintoneFragment() != null) {
                    sendBackEvent("Skintone");
                    if (getSkintoneFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getMaleAbsFragment() != null) {
                    sendBackEvent("MaleAbs");
                    if (getMaleAbsFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getFemaleAbsFragment() != null) {
                    sendBackEvent("FemaleAbs");
                    if (getFemaleAbsFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getChestAbsFragment() != null) {
                    sendBackEvent("Chest");
                    if (getChestAbsFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getFemaleBreastAbsFragment() != null) {
                    sendBackEvent("FemaleBreast");
                    if (getFemaleBreastAbsFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    if(beautyPanel != null) beautyPanel.setVisibility(View.GONE);
                    MemoryUtil.cleanUp();
                } else if (getBlurFragment() != null) {
                    sendBackEvent("Blur");
                    if (getBlurFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getDarkCircleFragment() != null) {
                    sendBackEvent("DarkCircle");
                    if (getDarkCircleFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getSmileFragment() != null) {
                    sendBackEvent("Smile");
                    if (getSmileFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getWaistFragment() != null) {
                    sendBackEvent("Waist");
                    if (getWaistFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getPelvisFragment() != null) {
                    sendBackEvent("Pelvis");
                    if (getPelvisFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getTiltFragment() != null) {
                    sendBackEvent("Tilt");
                    if (getTiltFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getCropFragment() != null) {
                    sendBackEvent("Crop");
                    if (getCropFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getRotateFragment() != null) {
                    sendBackEvent("Rotate");
                    if (getRotateFragment().onBackPressed()) {
                        return true;
                    }
                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getMosaicFragment() != null) {
                    sendBackEvent("Mosaic");
                    if (getMosaicFragment().onBackPressed()) {
                        return true;
                    }

                    showContent();
                    adjustLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (getAutoBeautyFragment() != null) {
                    sendBackEvent("AutoBeauty");
                    if (getAutoBeautyFragment().onBackPressed()) {

                        Logger.e("rowan is auto beauty");
                        return true;
                    }
                    showContent();
                    beautyLayout.setVisibility(View.VISIBLE);
                    MemoryUtil.cleanUp();
                } else if (isLogoMenuShowing()) {
                    sendBackEvent("Logo");
                    // The meaning is inverted for the logo tool. True means the logo fragment
                    // agreed to close, so the logo is restored and the layout slides back. False
                    // means it is still handling the press, so the whole press is consumed.
                    if (logoFragment.onBackPressed()) {
                        isLogoEditing = false;
                        if (logoManager != null && logoManager.getSaveInfo() != null) {
                            logoManager.getSaveInfo();
                            if (logoImage != null) {
                                // A logoIndex of -1 means no logo is chosen, so the view is hidden
                                // rather than given a drawable.
                                if (logoIndex > -1) {
                                    TextDrawable drawable = (TextDrawable) logoManager.getLogoList().get(logoIndex);

                                    drawable.clearColorFilter();

                                    if (drawable != null) {
                                        CameraLayoutHelper.setSize((int) drawable.getLogoWidth(), (int) drawable.getLogoHeight(), logoImage);
                                        logoImage.setImageDrawable(drawable);
                                    }
                                } else {
                                    logoImage.setVisibility(View.INVISIBLE);
                                }
                            }
                            updateLogoView();
                        }
                        showContent();
                        MemoryUtil.cleanUp();

                        if (getActivity() != null) {
                            FragmentAlbumDetail detailFragment = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                            if (detailFragment != null && detailFragment.getPager() != null) {
                                // Header, preview and bottom bar all slide back to y = 0 over 250
                                // ms, so they line up again after the logo editor.
                                detailFragment.getPager().animate().y(0).setDuration(250).start();
                            }
                        }

                        if(glView != null) ((View) glView).animate().y(0).setDuration(250).start();

                        if (bottomBar2 != null) bottomBar2.animate().y(0).setDuration(250).start();

                        float dy = 0;
                        float dx = 0;

                        // Only half of the stored offset is applied, with Y negated. An offset of
                        // (40, 60) gives a translation of (20, -30). With no offset recorded, the
                        // logo goes back to (0, 0).
                        if (logoOffset != null) {
                            dx = logoOffset.x / 2.f;
                            dy = logoOffset.y / 2.f;
                        }

                        if (logoImage != null) {
                            logoImage.setTranslationX(dx);
                            logoImage.setTranslationY(-dy);
                        }

                    } else {
                        return true;
                    }
                } else if (getFilterFragment() != null) {
                    sendBackEvent("Filter");
                    boolean ret = getFilterFragment().onBackPressed();
                    if (ret)
                        return ret;

                    Logger.e("filter mode exit");
                    // In video mode, leaving the filter recycles the shared thumbnail and detaches
                    // the whole fragment. In photo mode, only the filter fragment is removed and
                    // the preview shader is reset to the default filter.
                    if(CameraConfig.videoMode) {
                        if(CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                            CameraConfig.thumbnailBitmap.recycle();
                            CameraConfig.thumbnailBitmap = null;
                        }

                        // A hidden fragment returns false here, after the thumbnail is recycled
                        // but before detaching and before any save state is reported.
                        if(isHidden()) return false;
                        detachFragment();
                    } else {
                        // The shader is replaced before the filter fragment is removed, so the
                        // preview drops the filter at once.
                        if(glView != null) glView.setShader(new ShaderGroup(new GLFilter()));
                        if (bottomBar4 != null) bottomBar4.setVisibility(View.INVISIBLE);
                        showSbWithOptions(false);
                        getFilterFragment().remove();
                    }

                    // The GPU view is kept while finishOnResume is set, because that state still
                    // has an unsaved result.
                    if (!finishOnResume) {
                        releaseGpuView();
                    }
                } else if (adjustLayout != null && adjustLayout.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Edit_Adjust");
                    showBottomPanel(false);

                    if (!finishOnResume) {
                        releaseGpuView();
                    }
                } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Edit_Beauty");
                    showBeautyPanel(false, true);

                    // Each icon's background is cast to AnimationDrawable, so any other background
                    // type throws. The catch keeps back handling going. The beauty icon stops and
                    // the general icon starts.
                    try {
                        if (adIconBeauty != null) {
                            AnimationDrawable animationDrawable = (AnimationDrawable) adIconBeauty.getBackground();
                            if (animationDrawable != null && animationDrawable.isRunning()) {
                                animationDrawable.stop();
                            }
                        }
                        if (adIcon != null) {
                            AnimationDrawable animationDrawable = (AnimationDrawable) adIcon.getBackground();
                            if (animationDrawable != null && !animationDrawable.isRunning()) {
                                animationDrawable.start();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!finishOnResume) {
                        releaseGpuView();
                    }

                } else {
                    Logger.e("mino4 ");

                    sendBackEvent("Album_Or_Extern");
                    // Leaving with an unsaved result either asks to save and consumes back
                    // (auto-apply on) or applies through the callback and lets the caller close
                    // (auto-apply off).
                    if (finishOnResume) {
                        if (autoApply) {
                            showSaveAlert(false);
                            return true;
                        } else {
                            if (callback != null) {
                                callback.onApply();
                            }

                            finishOnResume = false;
                            releaseGpuView();
                            return false;
                        }
                    } else {
                        // When nothing is pending and auto-apply is off, back ends the whole
                        // activity.
                        if(!autoApply) {
                            if (getActivity() != null) getActivity().finish();
                            return true;
                        } else {
                            // A visible edit menu is closed first. Otherwise the UI animates out,
                            // and teardown waits for the onDone callback. isClose is false so the
                            // caller does not close the fragment while it is still animating.
                            if (editMenuLayout.getVisibility() == View.VISIBLE) {
                                showEditMenu(false);
                            } else {
                                releaseGpuView();
                                hideUI(new DoneListener() {
                                    @Override
                                    public void onDone() {
                                        rootView.setVisibility(View.INVISIBLE);
                                        editMenuLayout.setVisibility(View.INVISIBLE);
                                        // The thumbnail is shared through CameraConfig, so it is
                                        // recycled at most once and always set to null so later
                                        // checks see it as gone.
                                        if(CameraConfig.thumbnailBitmap != null) {
                                            if (!CameraConfig.thumbnailBitmap.isRecycled()) {
                                                CameraConfig.thumbnailBitmap.recycle();
                                            }
                                            CameraConfig.thumbnailBitmap = null;
                                        }
                                        releaseFragments();
                                        hideFragment();
                                    }
                                });
                                isClose = false;
                            }
                        }
                    }
                }
            }
        }

        // Every path that reaches here reports a save state. NEED_SAVE is reported while
        // finishOnResume is still set, SAVED otherwise.
        if (finishOnResume) {
            setEditState(EditFragment.SaveState.NEED_SAVE);
        } else {
            setEditState(EditFragment.SaveState.SAVED);
        }

        return isClose;
    }

    // Asks whether the edited image should be saved before leaving.
    private void showSaveAlert(boolean isAlarm) {
        String message = getString(R.string.album_alert_cancel);
        // The suppression flag is passed on only when the activity already has a snackbar
        // fragment.
        if (((CandyActivity) getActivity()).getCandySnackbarFragment() != null) {
            ((CandyActivity) getActivity()).setDialogSuppressed(isAlarm);
        }

        // A "/" in the message text becomes a line break in the alert.
        CandySnackbarFragment snackbarFragment = CandySnackbarFragment.newInstance(false, message.replace("/", "\n"), getString(R.string.main_btn_save), getString(R.string.no), new CandySnackbarFragment.SnackbarListener() {
            @Override
            public void onFirstButtonClick() {
                trackEditEntry();
                ((CandyActivity) getActivity()).getCandySnackbarFragment().onBackPressed();
            }

            @Override
            public void onSecondButtonClick() {
                if (callback != null) {
                    callback.onApply();
                }

                finishOnResume = false;
                releaseGpuView();
                clearLogo();
                ((CandyActivity) getActivity()).getCandySnackbarFragment().onBackPressed();
            }

            @Override
            public void onCancel() {
            }
        });

        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_dialog, snackbarFragment, CandySnackbarFragment.TAG).commitAllowingStateLoss();
    }

    /**
     * Resets the view to the pass-through filter. It does nothing if the view does not exist.
     */
    private void resetShader() {
        ImageRenderView view = glView;
        if (view != null) {
            view.setShader(new ShaderGroup(new GLFilter()));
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
                    rotateViews((int) rotation, false);
                }
                fromCamera = false;
                // The shared thumbnail is released once the full bitmap has been accepted. Both
                // the recycle and the null assignment are needed so that later readers see null
                // rather than a recycled bitmap. It goes before the navigation, whose tool decodes
                // a fresh thumbnail on a worker thread.
                if (CameraConfig.thumbnailBitmap != null) {
                    if (!CameraConfig.thumbnailBitmap.isRecycled()) {
                        CameraConfig.thumbnailBitmap.recycle();
                    }
                    CameraConfig.thumbnailBitmap = null;
                }
                dispatchMenuAction(navigation);
            }
        } else {
            detachFragment();
        }
    }

    private void reloadImage() {
        loadImage((AnimationCallback) null);
    }

    private void loadImage(AnimationCallback callback) {
        // Outside the album nothing is loaded here; the caller's cancel path runs.
        if (!isFromAlbum) {
            if (callback != null) callback.onCancel();
            return;
        }
        // onAccept is called before the URI and layout checks, so it fires even when the fragment
        // ends up detached.
        AcceptDismissCallback acceptDismissCallback = this.callback;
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
                        if (!isFromAlbum) {
                            setEditUri(CameraConfig.tempUri);
                        } else {
                            // The thumbnail is pushed to the GL view only once the preview is
                            // ready and no effect has been applied. Otherwise the current render
                            // is left in place.
                            if (gpuReady && !imageSet) {
                                // The message handler is passed only in video mode.
                                if (CameraConfig.videoMode) {
                                    glView.setImage(CameraConfig.thumbnailBitmap, messageHandler, new ShaderGroup(new GLFilter()), Rotation.NORMAL, false, false);
                                } else {
                                    glView.setImage(CameraConfig.thumbnailBitmap, null, new ShaderGroup(new GLFilter()), Rotation.NORMAL, false, false);
                                }
                            }
                            // displaySize is captured once, from the first valid thumbnail, and is
                            // not updated by later loads.
                            if (displaySize == null && CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                                displaySize = new int[]{CameraConfig.thumbnailBitmap.getWidth(), CameraConfig.thumbnailBitmap.getHeight()};
                            }
                            gpuReady = true;
                            // the loaded picture now shows in the editor's own view, as on the thumbnail branches
                            showGpuImage();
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
                if (callback != null && !isFromAlbum) {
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
            Logger.e("setEditImgFromUri pre : " + CameraConfig.tempUri + " " + CameraConfig.lastImagePath);
            InputStream is = null;
            // A non-null lastImagePath takes precedence over tempUri for both opens and for the
            // EXIF read.
            if (CameraConfig.lastImagePath != null) {
                is = new FileInputStream(CameraConfig.lastImagePath);
            }
            if (CameraConfig.lastImagePath == null) {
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
            if (CameraConfig.lastImagePath != null) {
                is = new FileInputStream(CameraConfig.lastImagePath);
            }
            if (CameraConfig.lastImagePath == null) {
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
                if (CameraConfig.lastImagePath != null) {
                    exif = new ExifInterface(CameraConfig.lastImagePath);
                }
                if (CameraConfig.lastImagePath == null) {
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
                            ins.rotate90();
                            break;
                        case 180:
                            ins.rotate180();
                            break;
                        case 270:
                            ins.rotate270();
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
            preloadUri = uri;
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
                            if (!isFromAlbum) {
                                setEditUri(uri);
                            } else {
                                if (gpuReady && !imageSet) {
                                    if (CameraConfig.videoMode) {
                                        glView.setImage(CameraConfig.thumbnailBitmap, messageHandler, new ShaderGroup(new GLFilter()), Rotation.NORMAL, false, false);
                                    } else {
                                        glView.setImage(CameraConfig.thumbnailBitmap, null, new ShaderGroup(new GLFilter()), Rotation.NORMAL, false, false);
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

    /**
     * Glide decodes the image to fit a 512x512 target, so CameraConfig.thumbnailBitmap is
     * a reduced copy, not the full-size image. Skipping the memory cache makes every call
     * decode a fresh Bitmap instead of sharing a cached instance.
     */
    private void loadBitmapFromUri(Uri uri) {
        try {
            GlideApp.with(getActivity()).asBitmap().load(uri).apply(new RequestOptions().skipMemoryCache(true))
                    .into(new SimpleTarget<Bitmap>(512, 512) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // A null result hides the content and the progress bar, and setEditUri
                            // is never reached. Exceptions thrown while the request is built are
                            // only logged.
                            if (resource != null) {
                                CameraConfig.thumbnailBitmap = resource;
                                setEditUri(uri);
                            } else {
                                hideContent();

                                if (progressBar != null) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            Logger.e("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. The caller must store CameraConfig.thumbnailBitmap first,
     * because setEditBitmap2 reads it from there rather than taking the Uri. bitmapLoaded
     * is only set once that call has returned.
     */
    private void setEditUri(Uri uri) {
        savedUri = uri;
        CameraConfig.showLevel = true;
        exitPending = false;
        setEditBitmap2(CameraConfig.thumbnailBitmap);

        // displaySize is filled only while it is null, so it keeps the width and height of
        // the first usable bitmap. A later load with different dimensions does not update
        // it.
        if (this.displaySize == null && CameraConfig.thumbnailBitmap != null && !CameraConfig
                .thumbnailBitmap.isRecycled()) {
            this.displaySize = new int[2];
            this.displaySize[0] = CameraConfig.thumbnailBitmap.getWidth();
            this.displaySize[1] = CameraConfig.thumbnailBitmap.getHeight();
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        bitmapLoaded = true;

        MemoryUtil.cleanUp();
    }

    /**
     * Pushes the bitmap to the GL view at most once. imageSet is set only when glView exists
     * and gpuReady is already true, so a later call does not reload the image. A null or
     * recycled bitmap detaches the fragment and returns before navigation is applied.
     */
    private void setEditBitmap2(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            detachFragment();
            return;
        }

        if (gpuReady && !imageSet) {
            Logger.e("gpuimage set data imme");
            if (glView != null) {
                // Set before setImage so the guard above already holds if setImage calls back into
                // this fragment.
                imageSet = true;
                // Only on first run is messageHandler passed to setImage. Other runs pass null, so
                // that handler gets nothing from this load.
                if (CameraConfig.firstRun) {
                    glView.setImage(bitmap, messageHandler, new ShaderGroup(new GLFilter()), Rotation.NORMAL, false,
                            false);
                } else {
                    glView.setImage(bitmap, null, new ShaderGroup(new GLFilter()), Rotation.NORMAL, false,
                            false);
                }

                // The fade-in runs only while the bottom panel is closed. With the panel open, the
                // view keeps whatever alpha it already had.
                if (!isFromAlbum) {
                    ((View) glView).setAlpha(1.0f);

                    ((View) glView).startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                }
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        // The (int) cast truncates toward zero, so a rotation of 1.9 becomes 1 and -0.5 becomes
        // 0.
        this.rotateViews((int) this.rotation, false);

        if (!this.autoApply && progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

                applyNavigation();
    }

    /**
     * Reports pendingInit, not bitmapLoaded.
     */
    public boolean isLoaded(){
        return pendingInit;
    }

    /**
     * Any failure yields null. That covers the child fragment manager being unavailable and a
     * fragment of another type stored under "frag_filter".
     */
    private FilterFragment getFilterFragment() {
        try {
            return (FilterFragment) getChildFragmentManager().findFragmentByTag("frag_filter");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false while detached. Otherwise the adjust menu counts as showing if it is visible
     * or isAdjustShowing is set, so the flag alone is enough even when isVisible() is false.
     */
    protected boolean isAdjustMenuShowing() {
        if(!canAccessChildFragments()) return false;

        return adjustFragment != null && (adjustFragment.isVisible() || this.isAdjustShowing);
    }

    protected boolean isLogoMenuShowing() {
        if(!canAccessChildFragments()) return false;

        return this.logoFragment != null && (this.logoFragment.isVisible() || this.isLogoEditing);
    }

    protected boolean isStickerMenuShowing() {
        if(!canAccessChildFragments()) return false;

        return this.stickerFragment != null && (this.stickerFragment.isVisible() || this.isStickerShowing);
    }

    /**
     * Returns null when detached or when no fragment has the tag. If another type is registered
     * under the tag, the cast throws ClassCastException. Four getters here return FragmentAbs,
     * told apart only by tag.
     */
    public FragmentAbs getMaleAbsFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_male_abs");
    }

    public FragmentAbs getFemaleAbsFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_abs");
    }

    public FragmentAbs getChestAbsFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_chest");
    }

    public FragmentAbs getFemaleBreastAbsFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_breast");
    }

    public FragmentBreast getBreastFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentBreast) getChildFragmentManager().findFragmentByTag("frag_breast");
    }

    public FragmentFaceLift getFaceLiftFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentFaceLift) getChildFragmentManager().findFragmentByTag("frag_facelift");
    }

    public FragmentNose getNoseFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentNose) getChildFragmentManager().findFragmentByTag("frag_nose");
    }

    public FragmentEye getEyeFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentEye) getChildFragmentManager().findFragmentByTag("frag_eye");
    }

    public FragmentDarkCircle getDarkCircleFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentDarkCircle) getChildFragmentManager().findFragmentByTag("frag_darkcircle");
    }

    public FragmentSkintone getSkintoneFragment() {
        if(!canAccessChildFragments()) return null;

        // "frag_skintone" is looked up first, and "frag_white_skintone" only if that finds
        // nothing.
        FragmentSkintone frag = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_skintone");
        if (frag == null) {
            frag = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_white_skintone");
        }

        return frag;
    }

    public FragmentSmile getSmileFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentSmile) getChildFragmentManager().findFragmentByTag("frag_smile");
    }

    public FragmentBlur getBlurFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentBlur) getChildFragmentManager().findFragmentByTag("frag_blur");
    }

    public FragmentAutoBeauty getAutoBeautyFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentAutoBeauty) getChildFragmentManager().findFragmentByTag("frag_autobeauty");
    }

    public FragmentWaist getWaistFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentWaist) getChildFragmentManager().findFragmentByTag("frag_waist");
    }

    public FragmentPelvis getPelvisFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentPelvis) getChildFragmentManager().findFragmentByTag("frag_pelvis");
    }

    public FragmentSpring getSpringFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentSpring) getChildFragmentManager().findFragmentByTag("frag_spring");
    }

    public FragmentRotate getRotateFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentRotate) getChildFragmentManager().findFragmentByTag("frag_rotate");
    }

    public FragmentCrop getCropFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentCrop) getChildFragmentManager().findFragmentByTag("frag_crop");
    }

    public FragmentMosaic getMosaicFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentMosaic) getChildFragmentManager().findFragmentByTag("frag_mosaic");
    }

    public FragmentTilt getTiltFragment() {
        if(!canAccessChildFragments()) return null;

        return (FragmentTilt) getChildFragmentManager().findFragmentByTag("frag_tilt");
    }

    /**
     * getChildFragmentManager throws when the fragment is not attached, so every child lookup here
     * checks context and isAdded() first.
     */
    private boolean canAccessChildFragments() {
        if(getContext() == null) return false;

        return this.isAdded();
    }

    /**
     * Sizes the bottom menus from the screen width in pixels. Call it only after all the views
     * used here are bound.
     */
    private void layoutBottomMenus() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int margin, screenWidth = metrics.widthPixels;
        int smallMarginTopBottom;
        // Example: with widthPixels = 1080, the icon size is 1080 / 6.45 ≈ 167.4.
        int sizeIcon = (int) (screenWidth / 6.45f);

        smallMarginTopBottom = (int) layoutHelper.getDimension(R.dimen.bottom_btn_margin_tb);

        int adMarginLeft = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_left);
        int adMarginRight = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_right);
        margin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_bottom_scroll_wrapper);
        int adMarginBottom = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_bottom);

        adClickLayout.setPadding(adMarginLeft, adClickLayout.getPaddingTop(), adMarginRight, adClickLayout.getPaddingBottom());
        // The ad area width is set with the icon size computed above. The tablet branch overwrites
        // sizeIcon afterwards, so the icon size on tablets does not change this width.
        CameraLayoutHelper.setWidth(sizeIcon + adMarginLeft + adMarginRight, adClickLayout);

        if(layoutHelper.isLargeScreen()) {
            // On tablets the icon size comes from a dimension resource instead of the screen
            // width.
            sizeIcon = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_size);
            CameraLayoutHelper.setSize(sizeIcon, sizeIcon, adIcon);

            if(adIcon != null) {
                ((ConstraintLayout.LayoutParams) adIcon.getLayoutParams()).bottomMargin = adMarginBottom;
            }

            CameraLayoutHelper.setSize(sizeIcon, sizeIcon, adIconBeauty);

            final View vwLayoutBeautyBottomScrollWrapper = beautyScrollView.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
            vwLayoutBeautyBottomScrollWrapper.setPadding(
                    margin,
                    vwLayoutBeautyBottomScrollWrapper.getPaddingTop(),
                    margin,
                    vwLayoutBeautyBottomScrollWrapper.getPaddingBottom());

            final View viewAdjustIconBottomWrapper = adjustScrollView.findViewById(R.id.layout_body_bottom_scroll_wrapper);
            viewAdjustIconBottomWrapper.setPadding(
                    margin,
                    viewAdjustIconBottomWrapper.getPaddingTop(),
                    margin,
                    viewAdjustIconBottomWrapper.getPaddingBottom());

            if(adIconBeauty != null) {
                ((ConstraintLayout.LayoutParams) adIconBeauty.getLayoutParams()).bottomMargin = adMarginBottom;
            }

            final View vwAdBeautyLeft = beautyLayout.findViewById(R.id.v_shadow_beauty_left);
            // sizeIcon is reused here for the shadow width. It is recomputed before the beauty
            // icons are sized below.
            sizeIcon = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_bottom_menu_shadow_width);
            CameraLayoutHelper.setWidth(sizeIcon, new View[]{vwAdBeautyLeft});

        }

        layoutHelper.applyMargin(smallMarginTopBottom, CameraLayoutHelper.MarginMode.MARGIN_TOP_AND_BOTTOM, -2.0f,
                new TextView[]{btnEditEdit, btnEditFilter, btnEditBeauty, btnEditBody, btnEditSticker});

        // Example: 1080 / 5.75 ≈ 187.8.
        int size = (int) ((screenWidth) / 5.75f);
        CameraLayoutHelper.setWidth(size, new View[]{btnCrop, btnOutfocusing, btnMosaic, btnColorSetting, btnRotate, btnEditTilt, btnWatermark});

        layoutHelper.applyMargin(smallMarginTopBottom, CameraLayoutHelper.MarginMode.MARGIN_TOP_AND_BOTTOM, -2.0f,
                new TextView[]{btnCrop, btnOutfocusing, btnMosaic, btnColorSetting, btnRotate, btnEditTilt, btnWatermark});

        // Only the first child of the scroll view is walked, and it must be a ViewGroup. Only
        // ScaleTextView children get the top and bottom padding.
        for (int i = 0; i < ((ViewGroup) toolScroll.getChildAt(0)).getChildCount(); i++) {
            View o = ((ViewGroup) toolScroll.getChildAt(0)).getChildAt(i);
            if (o != null && o instanceof ScaleTextView) {
                o.setPadding(o.getPaddingLeft(), smallMarginTopBottom, o.getPaddingRight(), smallMarginTopBottom);
            }
        }

        // These labels are padded one by one, since the loops only reach direct children of the
        // scroll views' first child.
        btnCrop.setPadding(btnCrop.getPaddingLeft(), smallMarginTopBottom, btnCrop.getPaddingRight(), smallMarginTopBottom);
        btnOutfocusing.setPadding(btnOutfocusing.getPaddingLeft(), smallMarginTopBottom, btnOutfocusing.getPaddingRight(), smallMarginTopBottom);
        btnMosaic.setPadding(btnMosaic.getPaddingLeft(), smallMarginTopBottom, btnMosaic.getPaddingRight(), smallMarginTopBottom);
        btnColorSetting.setPadding(btnColorSetting.getPaddingLeft(), smallMarginTopBottom, btnColorSetting.getPaddingRight(), smallMarginTopBottom);
        btnRotate.setPadding(btnRotate.getPaddingLeft(), smallMarginTopBottom, btnRotate.getPaddingRight(), smallMarginTopBottom);
        btnEditTilt.setPadding(btnEditTilt.getPaddingLeft(), smallMarginTopBottom, btnEditTilt.getPaddingRight(), smallMarginTopBottom);
        btnWatermark.setPadding(btnWatermark.getPaddingLeft(), smallMarginTopBottom, btnWatermark.getPaddingRight(), smallMarginTopBottom);

        // The side margin on both sides is removed first. Example: width 1080 with margin 40 gives
        // 1000 / 6.25 = 160.
        sizeIcon = (int) ((screenWidth - margin * 2) / 6.25f);

        CameraLayoutHelper.setWidth(sizeIcon, new View[]{
                btnAutoBeauty, btnFacelift, btnNoselift,
                btnSmoothskin, btnWhitening, btnRemoveMean,
                btnBulgeEye,
                btnDarkcircle, btnSpring, btnSmile, btnWaist, btnPelvis, btnLiquify, btnSexy, btnFemaleAbs, btnMaleAbs, btnPecs, btnSkintone, btnLiquifyBody, btnFemaleBreast});

        layoutHelper.applyMargin(smallMarginTopBottom, CameraLayoutHelper.MarginMode.MARGIN_TOP_AND_BOTTOM, -2.0f,
                new TextView[]{btnAutoBeauty, btnFacelift, btnNoselift,
                btnSmoothskin, btnWhitening, btnRemoveMean,
                btnBulgeEye, btnDarkcircle,
                btnSpring, btnSmile, btnWaist, btnPelvis, btnLiquify, btnLiquifyBody, btnFemaleBreast, btnMaleAbs, btnFemaleAbs, btnSexy, btnPecs, btnSkintone});

        // Same padding rule for the beauty row.
        for (int i = 0; i < ((ViewGroup) beautyScrollView.getChildAt(0)).getChildCount(); i++) {
            View o = ((ViewGroup) beautyScrollView.getChildAt(0)).getChildAt(i);
            if (o != null && o instanceof ScaleTextView) {
                o.setPadding(o.getPaddingLeft(), smallMarginTopBottom, o.getPaddingRight(), smallMarginTopBottom);
            }
        }


        // Same padding rule for the adjust row.
        for (int i = 0; i < ((ViewGroup) adjustScrollView.getChildAt(0)).getChildCount(); i++) {
            View o = ((ViewGroup) adjustScrollView.getChildAt(0)).getChildAt(i);
            if (o != null && o instanceof ScaleTextView) {
                o.setPadding(o.getPaddingLeft(), smallMarginTopBottom, o.getPaddingRight(), smallMarginTopBottom);
            }
        }

    }

    public void setCallback(AcceptDismissCallback callback) {
        this.callback = callback;
    }

    /**
     * Value1 is "2" when the bottom panel is open and "Unknown" otherwise. Analytics failures are
     * only logged so that going back is never blocked.
     */
    private void sendBackEvent(String menuName) {
        try {
            AnalyticsManager.getInstance(getActivity()).sendEvent("Edit_Back", "Edit", "Back", menuName,
                    "Value1", isFromAlbum ? "2" : "Unknown");
        } catch (Exception e){
            Logger.e("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    private void sendSaveEvent(String menuName) {
        try {
            AnalyticsManager.getInstance(getActivity()).sendEvent("Edit_Save", "Edit", "Save", menuName );
        } catch (Exception e){
            Logger.e("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    // Opens the menu named by the pending navigation tag once the editor is ready
    private void applyNavigation() {
        // Runs at most once: isFragmentVisible is set on the first pass that gets past the checks
        // and blocks every later call.
        if (isFragmentVisible) return;
        // Ready only when the thumbnail, the GL view, the GPU and the bitmap load are all in
        // place. Any other state either waits or falls through to the overlay branch.
        if (CameraConfig.thumbnailBitmap != null && glView != null && gpuReady && bitmapLoaded) {
            isFragmentVisible = true;
        } else if (autoApply) {
            // While an ad is loading, the overlay is turned white and navigation still goes ahead.
            // isFragmentVisible stays false here, so a later call can run the menu again.
            if (adLoading && overlayView != null) {
                overlayView.setBackgroundColor(Color.WHITE);
            } else {
                return;
            }
        } else {
            if (gpuReady && imageSet) {
                isFragmentVisible = true;
            } else {
                if (adLoading && overlayView != null) {
                    overlayView.setBackgroundColor(Color.WHITE);
                } else {
                    return;
                }
            }
        }


        if (navFunction != null) {
            // Only the first space-separated word picks the menu, so "nav_filter extra" opens the
            // filter. An empty tag yields "" and matches no case.
            String[] tags = navFunction.split(" ");
            if (editMenuLayout != null) editMenuLayout.setVisibility(View.VISIBLE);
            if (bottomBar3 != null) bottomBar3.setVisibility(View.VISIBLE);

            switch (tags[0]) {
                case "nav_face_edit":
                    showBeautyPanel(true, true);
                    onClickRipple(btnEditBeauty);
                    break;
                case "nav_body_edit":
                    showBeautyPanel(true, false);
                    onClickRipple(btnEditBody);
                    break;
                case "nav_filter":
                    onClickRipple(btnEditFilter);
                    break;
                case "nav_decoration":
                    onClickRipple(btnEditSticker);
                    break;
                case "nav_default_edit":
                    adjustLayout.setVisibility(View.VISIBLE);
                    showBottomPanel(true);
                    break;
                default:
                    break;
            }

            // Repeated after the switch so the toolbars end up visible whatever the chosen branch
            // did to them.
            if (editMenuLayout != null) editMenuLayout.setVisibility(View.VISIBLE);
            if (bottomBar3 != null) bottomBar3.setVisibility(View.VISIBLE);

            // An analytics failure is ignored so it cannot undo a navigation that has already
            // happened.
            try {
                AnalyticsManager.getInstance(getContext()).sendEvent("Share_edit", "Share", "edit", tags[0]);
            } catch (Exception e) {
            }
        }
    }

    // Opens the edit menu for a navigation id; most ids need the beauty layout to be shown first
    private void dispatchMenuAction(int menu) {
        // Once a sub-menu has been opened directly, every later id is ignored until navigating is
        // cleared elsewhere.
        if (this.navigating) {
            return;
        }

        switch(menu) {
            // The face tab has no precondition, so navigating is set straight away.
            case 100:
                this.navigating = true;
                onClickView(btnEditBeauty);

                showToolbars();
                break;
            case 101:
                // A sub-menu opens only while beautyLayout is showing. Otherwise the face or body
                // tab is opened first and navigating stays false, so repeating the same id then
                // reaches the sub-menu.
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    this.navigating = true;
                    openFaceLiftMenu();
                } else {
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            case 102:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openBlemishMenu();
                } else {
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            case 103:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openSpringMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 104:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openFemaleAbsMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 105:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openMaleAbsMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 106:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openWaistMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 107:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    Logger.e("NAVI_BEAUTY_SOFTENING enterSkinSmooth");
                    this.navigating = true;
                    openSkinSmoothMenu();
                } else {
                    Logger.e("NAVI_BEAUTY_SOFTENING onClickView");
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            case 108:
                // Same target as 101, but liquifyMode is set before the face-lift menu opens.
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    this.liquifyMode = true;
                    openFaceLiftMenu();
                } else {
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            case 109:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openPelvisMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 110:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openNoseMenu();
                } else {
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            case 111:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openWhiteningMenu();
                } else {
                    onClickView(btnEditBeauty);
                }

                showToolbars();
                break;
            // The body tab has no precondition, so navigating is set straight away.
            case 112:
                this.navigating = true;
                onClickView(btnEditBody);

                showToolbars();
                break;
            case 113:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openFemaleBreastMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 114:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openPecsMenu();
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            // 115 and 116 open the same skin-tone menu under different fragment tags.
            case 115:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openSkinToneMenu("frag_skintone");
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;
            case 116:
                if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE){
                    this.navigating = true;
                    openSkinToneMenu("frag_white_skintone");
                } else {
                    onClickView(btnEditBody);
                }

                showToolbars();
                break;

            // The filter menu needs no visible layout. An id with no case here does nothing and
            // leaves navigating false.
            case 200:
                this.navigating = true;
                openFilterMenu();

                showToolbars();
                break;
        }
    }

    public void showToolbars() {
        if (editMenuLayout != null) editMenuLayout.setVisibility(View.VISIBLE);
        if (bottomBar3 != null) bottomBar3.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding also hides the title and the beauty seekbar and resets its value to 0. Showing does
     * not bring the title or seekbar back.
     */
    public void showSbWithOptions(boolean show) {
        if (show) {
            if (layoutSb != null) layoutSb.setVisibility(View.VISIBLE);
            if (breastIcon != null) breastIcon.setVisibility(View.VISIBLE);
            if (bottomImage != null) bottomImage.setVisibility(View.VISIBLE);
        } else {
            if (layoutSb != null) layoutSb.setVisibility(View.GONE);
            if (breastIcon != null) breastIcon.setVisibility(View.GONE);
            if (bottomImage != null) bottomImage.setVisibility(View.GONE);
            setValueVisible(false);
            sbBeauty.setValue(0.0, false);
        }
    }

    public void setValueVisible(boolean show) {
        if (!show) {
            titleText.setVisibility(View.GONE);
            sbBeauty.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            sbBeauty.setVisibility(View.VISIBLE);
        }
    }

    public void setExitRequested(boolean b) {
        busy = b;
    }

    /**
     * When isSmallImage is true but the smallImage field is false, the method returns before
     * touching the bar or the logo state.
     */
    private void updateBottomBar(boolean isSmallImage) {
        if (isSmallImage) {
            if (!this.smallImage)
                return;

            if (btnEditTilt != null) btnEditTilt.setVisibility(View.GONE);
            if (btnMosaic != null) btnMosaic.setVisibility(View.GONE);
            // Small images hide two items and spread the remaining five wider. On a 1080 px wide
            // screen the width given to each is 1080 / 4.25 ≈ 254.1. With all items shown it is
            // 1080 / 5.75 ≈ 187.8.
            if (layoutHelper != null) {
                CameraLayoutHelper.setWidth(
                        (int) (CameraConfig.screenSize.x / 4.25f),
                        new View[]{btnCrop, btnOutfocusing, btnColorSetting, btnRotate, btnWatermark}
                );
            }
        } else {
            if (btnEditTilt != null) btnEditTilt.setVisibility(View.VISIBLE);
            if (btnMosaic != null) btnMosaic.setVisibility(View.VISIBLE);
            if (layoutHelper != null) {
                CameraLayoutHelper.setWidth(
                        (int) (CameraConfig.screenSize.x / 5.75f),
                        new View[]{btnCrop, btnOutfocusing, btnColorSetting, btnRotate, btnWatermark}
                );
            }
        }

        // Once logoHidden is true it feeds back into this test, so the logo stays hidden on every
        // later call.
        if (hasLogo || isSmallImage || logoHidden) {
            applyLogoState(true);
        } else {
            applyLogoState(false);
        }
    }

    /**
     * The logo bitmap is cleared in both directions, so showing makes the view visible without
     * restoring an image.
     */
    private void applyLogoState(boolean hide) {
        if (logoImage != null) {
            logoImage.setImageBitmap(null);
            logoImage.setVisibility(View.INVISIBLE);
        }

        if (btnWatermark != null) btnWatermark.setAlpha(hide ? 0.3f : 1.0f);
        setLogoImageVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        // Save info is written only when hiding; showing leaves any earlier hidden flag in place.
        if (logoManager != null && hide) logoManager.getSaveInfo().setTagged(true);

        logoHidden = hide;
    }

    public void setLogoImageVisibility(int visibility) {
        if (logoImage != null)
            logoImage.setVisibility(visibility);
    }

    /**
     * A missing or recycled thumbnail leaves smallImage and the bar unchanged.
     */
    private void checkSmallImage() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled())
            return;

        // An image counts as small when either side is under 200 px, e.g. 180 x 1024.
        this.smallImage = CameraConfig.thumbnailBitmap.getWidth() < 200
                || CameraConfig.thumbnailBitmap.getHeight() < 200;
        updateBottomBar(this.smallImage);
    }

    /**
     * Menus come from built-in JSON, and list order follows array order. A parse error is printed,
     * and the lists keep whatever was read before it.
     */
    public void loadMenuConfig() {
        if (getContext() == null) {
            return;
        }

        try {
            parseBeautyMenu(new JSONObject("{\n\t\"version\": 1,\n\t\"beautyMenuMap\": [{\n\t\t\"name\": \"auto_beauty\"\n\t}, {\n\t\t\"name\": \"liquify\"\n\t}, {\n\t\t\"name\": \"remove_mean\"\n\t}, {\n\t\t\"name\": \"facelift\"\n\t}, {\n\t\t\"name\": \"bulge_eye\"\n\t}, {\n\t\t\"name\": \"darkcircle\"\n\t}, {\n\t\t\"name\": \"smile\"\n\t}, {\n\t\t\"name\": \"noselift\"\n\t}, {\n\t\t\"name\": \"smoothskin\"\n\t}, {\n\t\t\"name\": \"whitenning\"\n\t}]\n}"));
            parseBodyMenu(new JSONObject("{\n\t\"version\": 1,\n\t\"bodyMenuMap\": [{\n\t\t\"name\": \"sexy\"\n\t}, {\n\t\t\"name\": \"waist\"\n\t}, {\n\t\t\"name\": \"pelvis\"\n\t}, {\n\t\t\"name\": \"spring\"\n\t}, {\n\t\t\"name\": \"female_abs\"\n\t}, {\n\t\t\"name\": \"male_abs\"\n\t}, {\n\t\t\"name\": \"pecs\"\n\t}]\n}"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is created lazily and cleared before each parse. An entry without "name" throws and
     * stops the loop, keeping the names read so far.
     */
    private void parseBeautyMenu(JSONObject jsonObject) {
        if (beautyMenuNames == null) {
            beautyMenuNames = new ArrayList<>();
        }

        try {
            beautyMenuNames.clear();

            JSONArray menuArray = jsonObject.getJSONArray("beautyMenuMap");

            for (int i = 0; i < menuArray.length(); i++) {
                JSONObject item = menuArray.getJSONObject(i);

                beautyMenuNames.add(item.getString("name"));
            }
        } catch (JSONException e) {
            Logger.e("cache parsed 2 " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void parseBodyMenu(JSONObject jsonObject) {
        if (bodyMenuNames == null) {
            bodyMenuNames = new ArrayList<>();
        }

        try {
            bodyMenuNames.clear();

            JSONArray menuArray = jsonObject.getJSONArray("bodyMenuMap");

            for (int i = 0; i < menuArray.length(); i++) {
                JSONObject item = menuArray.getJSONObject(i);

                bodyMenuNames.add(item.getString("name"));
            }
        } catch (JSONException e) {
            Logger.e("cache parsed 2 " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Visibility is set before the animation starts so the final state does not depend on the
     * animation finishing. Showing also raises the hint above its siblings.
     */
    public void animateHint(boolean isShow) {
        if (isShow) {
            if (hintView != null) {
                hintView.setVisibility(View.VISIBLE);
                hintView.bringToFront();
                hintView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
            }
        } else {
            if (hintView != null) {
                hintView.setVisibility(View.INVISIBLE);
                hintView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
            }
        }
    }

    /**
     * Returns the isAnimating flag as it stands.
     */
    public boolean isEditReady() {
        return isAnimating;
    }

    /**
     * The resource ids are stored even when the guide has already been seen. The preference
     * defaults to true, so each type plays once.
     */
    protected void showGuideOnce(String type, int videoRes, int textRes) {
        this.guideX = videoRes;
        this.guideY = textRes;

        if (getPref().getBoolean("isGuide" + type, true)) {
            playGuideVideo(videoRes, textRes);
            // The seen flag is cleared even when playGuideVideo returns early for missing views,
            // so that guide is not offered again.
            getPref().edit().putBoolean("isGuide" + type, false).apply();
        }
    }

    private void playGuideVideo(int videoRes, int textRes) {
        if (videoRes == -1 || textRes == -1 || guideLayer == null || guideVideoView == null || guideText == null)
            return;

        ConstraintLayout videoLayout = containerLayout.findViewById(R.id.ly_guide_video);
        if (videoLayout != null)
            videoLayout.setVisibility(View.VISIBLE);
        guideLayer.setVisibility(View.VISIBLE);
        guideLayer.bringToFront();

        // Points the player at the raw resource through the android.resource scheme, using the
        // package name and the resource id.
        Uri uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + videoRes);
        guideVideoView.setVideoURI(uri);
        guideVideoView.requestFocus();

        // setOnInfoListener exists only from API 17; older devices keep the placeholder image.
        if (Build.VERSION.SDK_INT >= 17) {
            guideVideoView.setOnInfoListener((player, what, extra) -> onVideoInfo(player, what, extra));
        }

        // Looping is set once the player is prepared, so the guide repeats until it is dismissed.
        guideVideoView.setOnPreparedListener(player -> setLoopingVideo(player));
        guideVideoView.start();
        guideText.setText(textRes);
    }

    private boolean onVideoInfo(MediaPlayer player, int what, int extra) {
        // The placeholder is hidden only when the first video frame renders, so no blank frame
        // shows in between. Returning true marks the event as handled.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            View backgroundImage = containerLayout.findViewById(R.id.bg_video);
            if (backgroundImage != null)
                backgroundImage.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private static void setLoopingVideo(MediaPlayer player) {
        player.setLooping(true);
    }

    protected boolean isGuideVisible() {
        return guideLayer != null && guideLayer.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns false and closes the editor UI when the shared thumbnail is missing or recycled;
     * true means editing can go on.
     */
    private boolean ensureBitmapValid() {
        if (CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled()) {
            showToast(true, getString(R.string.error_edit_bitmap_recycle));

            if (CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled()) {
                CameraConfig.thumbnailBitmap.recycle();
            }
            // The shared static reference is cleared so later checks see null.
            CameraConfig.thumbnailBitmap = null;

            if (bottomBar != null) bottomBar.setVisibility(View.INVISIBLE);

            // At most one panel is closed, adjust before beauty. The result is false either way.
            if (adjustLayout != null && adjustLayout.getVisibility() == View.VISIBLE) {
                adjustLayout.setVisibility(View.GONE);
                return false;
            }

            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                beautyLayout.setVisibility(View.GONE);
                return false;
            }

            return false;
        }
        return true;
    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(StartPointSeekBar seekBar) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This handles only request 1003 with result 2002. filterId falls back to -1 when the
        // extra is absent. The controller is dropped first; the fling handlers skip filter
        // switching while it is null.
        if (requestCode == 1003 && resultCode == 2002) {
            filterController = null;
            int filterId = data.getIntExtra("filterId", -1);

            loadFilters(filterId);
            showFragment("frag_filter", false);
        }
    }

    // Applies the seek value as filter intensity and posts a MediaAction event
    private void applyFilterIntensity(int progress) {
        // This does nothing while filterLoader is null. The MediaAction event is posted only after
        // the intensity is set.
        if (filterLoader != null) {
            filterLoader.setIntensity(interpolate(progress, 0f, 1f));
            RxBus.getInstance().post(new MediaAction());
        }
    }

    public PageChangeListener getPageListener() {
        return panelCallback;
    }

    private void hideEffectPanel() {
        try {
            // This acts only when the edit menu is visible; exceptions while hiding it are
            // ignored.
            if (editMenuLayout != null && editMenuLayout.getVisibility() == View.VISIBLE) {
                showEditMenu(false);
            }
        } catch (Exception e) {

        }
    }

    protected float interpolate(int progress, float a, float b) {
        // The divisor is 80, so progress 80 maps to b and 40 to the midpoint. For example,
        // progress 40 with a = 0 and b = 1 gives 0.5. Progress above 80 goes past b.
        return a + (((b - a) * progress) / 80.0f);
    }

    /**
     * The album opens the editor on the image at path: it becomes CameraConfig.tempUri, from which
     * the editor decodes its working copy when a tool first needs it (loadImage with a callback).
     */
    public void loadImage(String path) {
        if (path == null) {
            return;
        }
        CameraConfig.tempUri = Uri.fromFile(new File(path));
        CameraConfig.lastImagePath = null;
        // over the album's pager: touches the editor does not keep reach the pager below
        isEditMode = true;
    }

    /**
     * True while a save, a tool's work or an image load runs, so the album does not switch the
     * image under the editor.
     */
    public boolean isProcessing() {
        return saving || busy || (progressBar != null && progressBar.getVisibility() == View.VISIBLE);
    }

    /**
     * True when no edit is waiting to be saved.
     */
    public boolean isSaved() {
        return editState == EditFragment.SaveState.SAVED;
    }
}
