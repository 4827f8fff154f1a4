package com.lorrivex.camera.for_.xiaomi.mi11.common.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * A first-run guide laid over a screen for one step ({@link GuideStep}): a dimmed layer with a
 * moving hint (a finger swiping the way the step asks, or tapping) and a line of text. It takes
 * no touches itself: the host screen sees the gestures and tells the guide when the step is done
 * ({@link #setStepCompleted}) or when a tap should close it ({@link #hideGuide}, {@link
 * #dismiss}). The guide then fades out, tells its {@link GuideListener} whether the step was
 * completed, and takes itself out of its fragment manager.
 */
public class FragmentGuide extends Fragment {

    public static final String TAG = "FragmentGuide";

    private static final long FADE_DURATION = 300L;
    private static final long HINT_DURATION = 1400L;

    /**
     * The guide steps, and the swipe directions a step records (SWIPE_LEFT, SWIPE_RIGHT) so the
     * host can replay the swipe the user made.
     */
    public enum GuideStep {
        NONE, CAMERA_SWITCH_FILTER, CAMERA_SHOW_FILTER, CAMERA_CHANGE_CAMERA, SWIPE_LEFT, SWIPE_RIGHT,
        ALBUM_CHOOSE_DIRECTORY;

        private GuideStep swipeDirection;

        /** The swipe recorded on this step, NONE before one is. */
        public GuideStep getSwipeDirection() {
            return swipeDirection != null ? swipeDirection : NONE;
        }

        public void setSwipeDirection(GuideStep direction) {
            this.swipeDirection = direction;
        }
    }

    /** Told once the guide has faded out: completed is true when the step was done. */
    public interface GuideListener {
        void onGuideFinishAnimation(boolean completed);
    }

    private GuideStep guideType = GuideStep.NONE;
    private GuideListener listener;
    private int topOffset;
    private boolean active = true;
    private boolean showing;
    private boolean introDone;
    private boolean finished;
    private boolean stepCompleted;
    private View guideView;
    private HintView hintView;
    private ValueAnimator fadeAnimator;

    public static FragmentGuide newInstance() {
        return new FragmentGuide();
    }

    /** The guide's content is centred in the band from the top down to this many pixels. */
    public void setTopOffset(int offset) {
        this.topOffset = Math.max(0, offset);
    }

    public void setOnGuideListener(GuideListener listener) {
        this.listener = listener;
    }

    /** The step to show; a new guide starts with no swipe recorded on it. */
    public void setGuideType(GuideStep type) {
        this.guideType = type != null ? type : GuideStep.NONE;
        this.guideType.setSwipeDirection(GuideStep.NONE);
    }

    public GuideStep getGuideType() {
        return guideType;
    }

    /** The step the guide is on, null when it shows none. */
    public GuideStep getCurrentStep() {
        return guideType == GuideStep.NONE ? null : guideType;
    }

    /** An inactive guide stops its hint and no longer closes on a tap. */
    public void setActive(boolean active) {
        this.active = active;
        if (hintView != null) {
            hintView.setRunning(active);
        }
    }

    /** True from being added until it has faded out. */
    public boolean isShowing() {
        return showing;
    }

    /** True once the step was done or the guide was closed. */
    public boolean isFinished() {
        return finished;
    }

    /** Marks the step as done; a done step ends the guide, reporting completion. */
    public void setStepCompleted(boolean completed) {
        this.stepCompleted = completed;
        if (completed && active && !finished) {
            finish();
        }
    }

    /**
     * A tap on the screen while the guide shows: once the guide has come in, it closes (the step
     * not done). Returns whether it closes.
     */
    public boolean hideGuide() {
        if (!active || finished || !introDone) {
            return false;
        }
        finish();
        return true;
    }

    /** Closes the guide at once, whatever it shows. Returns false if it was already closing. */
    public boolean dismiss() {
        if (finished) {
            return false;
        }
        finish();
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        showing = !finished;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(context.getResources().getColor(R.color.ui_guide_background, null));
        // Touches go through to the screen below, which reads the gestures the guide asks for.
        root.setClickable(false);
        root.setFocusable(false);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                topOffset > 0 ? topOffset : ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP);
        root.addView(content, contentParams);

        hintView = new HintView(context, guideType);
        int hintSize = Math.round(140 * density);
        content.addView(hintView, new LinearLayout.LayoutParams(hintSize, hintSize));

        TextView message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(context.getResources().getColor(R.color.ui_widget_white, null));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        int messageRes = messageOf(guideType);
        if (messageRes != 0) {
            message.setText(messageRes);
        }
        int pad = Math.round(24 * density);
        message.setPadding(pad, Math.round(12 * density), pad, 0);
        content.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView close = new TextView(context);
        close.setGravity(Gravity.CENTER);
        close.setTextColor(context.getResources().getColor(R.color.ui_widget_track, null));
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        close.setText(R.string.guide_tap_to_close);
        close.setPadding(pad, Math.round(8 * density), pad, 0);
        content.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        guideView = view;
        if (finished) {
            return;
        }
        hintView.setRunning(active);
        view.setAlpha(0f);
        fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
        fadeAnimator.setDuration(FADE_DURATION);
        fadeAnimator.addUpdateListener(a -> view.setAlpha((Float) a.getAnimatedValue()));
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setAlpha(1f);
                introDone = true;
            }
        });
        fadeAnimator.start();
    }

    @Override
    public void onDestroyView() {
        if (fadeAnimator != null) {
            fadeAnimator.removeAllListeners();
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        if (hintView != null) {
            hintView.setRunning(false);
            hintView = null;
        }
        guideView = null;
        super.onDestroyView();
    }

    /** Fades out, reports to the listener and leaves the fragment manager. */
    private void finish() {
        finished = true;
        final boolean completed = stepCompleted;
        if (hintView != null) {
            hintView.setRunning(false);
        }
        if (fadeAnimator != null) {
            fadeAnimator.removeAllListeners();
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        final View view = guideView;
        if (view == null || !view.isAttachedToWindow()) {
            onFinished(completed);
            return;
        }
        fadeAnimator = ValueAnimator.ofFloat(view.getAlpha(), 0f);
        fadeAnimator.setDuration(FADE_DURATION);
        fadeAnimator.addUpdateListener(a -> view.setAlpha((Float) a.getAnimatedValue()));
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeAnimator = null;
                onFinished(completed);
            }
        });
        fadeAnimator.start();
    }

    private void onFinished(boolean completed) {
        showing = false;
        if (listener != null) {
            listener.onGuideFinishAnimation(completed);
        }
        if (isAdded()) {
            FragmentManager manager = getParentFragmentManager();
            if (!manager.isDestroyed()) {
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    private static int messageOf(GuideStep step) {
        switch (step) {
            case CAMERA_SWITCH_FILTER:
                return R.string.guide_camera_switch_filter;
            case CAMERA_SHOW_FILTER:
                return R.string.guide_camera_show_filter;
            case CAMERA_CHANGE_CAMERA:
                return R.string.guide_camera_change_camera;
            case ALBUM_CHOOSE_DIRECTORY:
                return R.string.guide_album_choose_directory;
            default:
                return 0;
        }
    }

    /**
     * The moving hint: a fingertip that swipes the way the step asks (both ways for switching
     * filters, up to show the filters, down to change the camera) or taps in place.
     */
    private static final class HintView extends View {

        private final Paint fingerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GuideStep step;
        private final float density;
        private ValueAnimator animator;
        private float phase;

        HintView(Context context, GuideStep step) {
            super(context);
            this.step = step;
            density = context.getResources().getDisplayMetrics().density;
            int white = context.getResources().getColor(R.color.ui_widget_white, null);
            fingerPaint.setStyle(Paint.Style.FILL);
            fingerPaint.setColor(white);
            trailPaint.setStyle(Paint.Style.STROKE);
            trailPaint.setStrokeCap(Paint.Cap.ROUND);
            trailPaint.setStrokeWidth(6f * density);
            trailPaint.setColor(white);
        }

        void setRunning(boolean running) {
            if (running && animator == null) {
                animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(HINT_DURATION);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.addUpdateListener(a -> {
                    phase = (Float) a.getAnimatedValue();
                    invalidate();
                });
                animator.start();
            } else if (!running && animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            setRunning(false);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float reach = Math.min(getWidth(), getHeight()) * 0.35f;
            float radius = 14f * density;
            float dx = 0f;
            float dy = 0f;
            float startX = 0f;
            float startY = 0f;
            switch (step) {
                case CAMERA_SWITCH_FILTER:
                    // Right to left on the first half of the turn, back on the second.
                    float swing = phase < 0.5f ? phase * 2f : (1f - phase) * 2f;
                    startX = phase < 0.5f ? reach : -reach;
                    dx = reach - 2f * reach * swing;
                    break;
                case CAMERA_SHOW_FILTER:
                    startY = reach;
                    dy = reach - 2f * reach * phase;
                    break;
                case CAMERA_CHANGE_CAMERA:
                    startY = -reach;
                    dy = -reach + 2f * reach * phase;
                    break;
                default:
                    // A tap: the fingertip presses in and lets go.
                    radius *= 1f - 0.3f * (float) Math.sin(Math.PI * phase);
                    break;
            }
            float fade = 1f - 0.6f * Math.abs(phase - 0.5f);
            if (startX != 0f || startY != 0f) {
                trailPaint.setAlpha(Math.round(90 * fade));
                canvas.drawLine(cx + startX, cy + startY, cx + dx, cy + dy, trailPaint);
            }
            fingerPaint.setAlpha(Math.round(230 * fade));
            canvas.drawCircle(cx + dx, cy + dy, radius, fingerPaint);
        }
    }
}
