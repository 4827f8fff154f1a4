package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import com.elvaren.android.engine.filter.AdjustableFilter;
import com.elvaren.android.engine.view.EngineView;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;

/**
 * Image edit screen: it slides the edit, adjust and beauty panels in and out, maps seek bar
 * changes onto the GL filters, and shares the saved image.
 */
public class FragmentEditImage extends EditFragment implements ImageSaver.EditResultListener, StartPointSeekBar.OnSeekBarChangeListener {

    private boolean autoApply = true;
    private String currentFilterName;
    private boolean hasShared = false;

    private AdjustableFilter brightnessAdjuster, contrastAdjuster, overlayParams, colorAdjusterB, colorAdjusterA, saturationAdjuster, leftDialog;

    private EngineView glView;

    private CameraLayoutHelper layoutHelper;
    private View rootView;
    private View bottomView;
    private Animation animationA;
    private Animation animationB;
    private boolean isAnimating;

    private ConstraintLayout bottomBar3;
    private ConstraintLayout adjustLayout;
    private CustomHorizontalScrollView toolScroll;
    private CustomHorizontalScrollView beautyScrollView;
    private CustomHorizontalScrollView adjustScrollView;
    private View bottomBar4;
    private ConstraintLayout beautyLayout;

    private int thumbDrawableId;

    private ConstraintLayout whiteningPanel;
    private ConstraintLayout focusPanel;
    private ConstraintLayout softeningPanel;

    private ConstraintLayout bottomPanel;
    private TextView greetingText;

    private ScaleTextView btnFemaleAbs, btnSexy;

    public static class EditItem {
        private String label;
        private int height, width;

        /**
         * Takes width before height, the reverse of the field order.
         */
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

    public static class ValuePair {
        private int first;
        private int second;

        public ValuePair(int first, int second) {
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

    private ConstraintLayout editMenuLayout;

    private ConstraintLayout bottomBar;
    private ScaleImageView btnDelete;

    private TextView hintText;
    private TextView hintSubtitle;

    private ObjectAnimator animator;
    private ObjectAnimator fadeAnimatorA;
    private ConstraintLayout editPanel;

    private ScaleTextView btnEditEdit;
    private ScaleTextView btnEditCancel;
    private ScaleImageView blemishIcon;
    private ScaleImageView bodyIconFull;
    private ScaleConstraintLayout adLayout;

    private Uri savedUri;

    /**
     * Returns the bar after hiding its panel, setting the thumb and applying the default value. On
     * tall screens the panel loses its vertical padding. startMargin is used as both the left and
     * right margin, and endMargin becomes the bar's horizontal padding.
     */
    private StartPointSeekBar setupSeekBar(ViewGroup panel, int seekBarId, int startMargin, int endMargin, int defaultValue) {
        panel.setVisibility(View.INVISIBLE);
        StartPointSeekBar seekBar = (StartPointSeekBar) panel.findViewById(seekBarId);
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

    public interface ToggleListener {
        void onToggle(boolean isOn);
    }

    public interface AnimationCallback {
        void onConfirm();

        void onCancel();
    }

    public interface AcceptDismissCallback {
        void onAccept();

        void onApply();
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
                if (colorAdjusterB != null)
                    colorAdjusterB.setLevel(50 + (int) progress);
                break;
            case R.id.sb_vibrance:
                if (colorAdjusterA != null)
                    colorAdjusterA.setLevel(50 + (int) progress);
                break;
            case R.id.sb_noise:
                if (leftDialog != null)
                    leftDialog.setLevel(50 + (int) progress);
                break;
            case R.id.sb_vinet:
                // vignette uses the raw value without the 50 offset
                if (overlayParams != null)
                    overlayParams.setLevel((int) progress);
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

        if (currentFilterName == null) return;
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
}
