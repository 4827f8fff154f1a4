package com.lorrivex.camera.for_.xiaomi.mi11.edit;
import android.content.Intent;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.elvaren.android.engine.filter.BlurFilter;
import com.elvaren.android.engine.filter.ColorAdjustFilter;
import com.elvaren.android.engine.view.EngineGLView;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.base.event.EditResultListener;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.ImageUtils;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.MediaAction;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterEngine;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.EditDrawView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.MoveGestureDetector;

public class FragmentEditImage extends EditFragment implements EditResultListener,
        StartPointSeekBar.OnSeekBarChangeListener {

    private ConstraintLayout containerLayout;

    /**
     * Gates whether horizontal and down flings on the bare image are passed to the activity.
     */
    boolean autoApply = true;

    private EngineGLView glView;

    private View rootView;

    private View bottomBar4;

    private boolean bottomPanelOpen;

    /**
     * Used as the minimum fling travel in pixels, not as a layout height.
     */
    private int barHeight = 120;

    private ColorAdjustFilter colorAdjusterA;

    private StartPointSeekBar blurSeekBar;

    private ConstraintLayout adjustLayout;
    private BlurFilter blurXFilter;
    private BlurFilter blurYFilter;

    private ProgressBar progressBar;

    private TextView titleText;

    private ScaleGestureDetector scaleDetector;

    private ConstraintLayout whiteningPanel;

    private ConstraintLayout editMenuLayout;

    private FilterController filterController;
    private FilterEngine filterLoader;

    private PageChangeListener editCallbackB;

    public static class IntPair {

        private int first;
        private int second;

        public IntPair(int f, int s) {
            this.first = f;
            this.second = s;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

    public interface AcceptDismissCallback {
        void onAccept();

        void onApply();
    }

    public static class EditItem {

        private String label;
        private int width, height;

        public EditItem(String s, int width, int height) {
            label = s;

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

    private EditDrawView drawView;

    /**
     * Center of the outfocusing blur, in normalized image coordinates.
     */
    private PointF bottomInset;

    private GestureDetector gestureDetector;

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
            if (!bottomPanelOpen) {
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
            if (bottomPanelOpen) {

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
                boolean apply = autoApply;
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
                                filterController.showNextFilter();
                            } else if (getAutoBeautyFragment() == null && autoApply) {
                                if (!bottomPanelOpen && getActivity() != null)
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
                                filterController.showPreviousFilter();
                            } else if (getAutoBeautyFragment() == null && autoApply) {
                                if (!bottomPanelOpen && getActivity() != null)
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
                        if (!bottomPanelOpen && getActivity() != null)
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

    ScaleTextView btnWhitening;
    ScaleTextView btnOutfocusing;
    ScaleTextView btnSoftening;
    ScaleTextView btnBlurBackGrd;
    ScaleTextView btnSpring;

    ScaleTextView btnRemoveMean;
    ScaleTextView btnMosaic;

    ConstraintLayout beautyLayout;
    CustomHorizontalScrollView beautyScrollView;
    ScaleTextView autoBeautyText;
    ScaleTextView bodyLabel;
    ScaleTextView humanEditText;

    /**
     * Outfocusing UI
     */
    private ConstraintLayout focusPanel;
    private ConstraintLayout softeningPanel;

    private View bottomView;

    private ScaleTextView tagAdjustLabel;

    protected ConstraintLayout adjustLayout2;

    private CustomHorizontalScrollView adjustScrollView;
    private CustomHorizontalScrollView filterScrollView;

    @Override
    public void onStartTrackingTouch(StartPointSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(StartPointSeekBar seekBar) {

    }

    public interface AnimationCallback {
        void onCancel();

        void onConfirm();
    }

    public interface DoneListener {
        void onDone();
    }

    public interface CompleteListener {
        void onComplete();
    }

    public interface ToggleListener {
        void onToggle(boolean isShowing);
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
            filterLoader.setIntensity(ImageUtils.interpolate(progress, 0f, 1f));
            RxBus.getInstance().post(new MediaAction());
        }
    }

    public PageChangeListener getEditor() {
        return editCallbackB;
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
}
