package com.lorrivex.camera.for_.xiaomi.mi11.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * A bar that slides up at the bottom of a parent view. Made with {@link #make(ViewGroup, int)} it
 * shows a message with up to two buttons (layout candy_snackbar); made with
 * {@link #make(View, ViewGroup, int)} it shows the caller's own content view. The duration follows
 * the snackbar convention: {@link #LENGTH_INDEFINITE} stays until dismissed, {@link #LENGTH_SHORT}
 * and {@link #LENGTH_LONG} hide after 1.5 s and 2.75 s, a positive value is milliseconds.
 */
public class CandySnackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final long SHORT_MILLIS = 1500;
    private static final long LONG_MILLIS = 2750;
    private static final long SLIDE_MILLIS = 250;

    private final ViewGroup parent;
    private final View content;
    private final int duration;
    private final TextView messageView;
    private final TextView negativeButton;
    private final TextView positiveButton;
    private final Runnable autoDismiss = this::dismiss;

    private boolean shown;
    private boolean dismissing;

    private CandySnackbar(View content, ViewGroup parent, int duration) {
        this.content = content;
        this.parent = parent;
        this.duration = duration;
        this.messageView = content.findViewById(R.id.tv_snackbar_message);
        this.negativeButton = content.findViewById(R.id.btn_snackbar_negative);
        this.positiveButton = content.findViewById(R.id.btn_snackbar_positive);
    }

    /** A message bar with optional buttons, shown in parent. */
    public static CandySnackbar make(ViewGroup parent, int duration) {
        View content = LayoutInflater.from(parent.getContext()).inflate(R.layout.candy_snackbar, parent, false);
        return new CandySnackbar(content, parent, duration);
    }

    /** A bar showing the given content view, shown in parent. */
    public static CandySnackbar make(View content, ViewGroup parent, int duration) {
        return new CandySnackbar(content, parent, duration);
    }

    public CandySnackbar setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
        return this;
    }

    /**
     * The left button. With dismissOnClick the bar slides away after the listener has run;
     * otherwise the listener decides what happens to it.
     */
    public CandySnackbar setNegativeButton(String text, boolean dismissOnClick, View.OnClickListener listener) {
        bindButton(negativeButton, text, dismissOnClick, listener);
        return this;
    }

    /** The right button; see {@link #setNegativeButton(String, boolean, View.OnClickListener)}. */
    public CandySnackbar setPositiveButton(String text, boolean dismissOnClick, View.OnClickListener listener) {
        bindButton(positiveButton, text, dismissOnClick, listener);
        return this;
    }

    /** A disabled negative button is drawn faded and takes no clicks. */
    public CandySnackbar setNegativeButtonEnabled(boolean enabled) {
        if (negativeButton != null) {
            negativeButton.setEnabled(enabled);
            negativeButton.setAlpha(enabled ? 1f : 0.3f);
        }
        return this;
    }

    private void bindButton(TextView button, String text, boolean dismissOnClick, View.OnClickListener listener) {
        if (button == null) {
            return;
        }
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            if (dismissOnClick) {
                dismiss();
            }
        });
    }

    /** Adds the bar at the bottom of the parent and slides it up. */
    public void show() {
        if (shown) {
            return;
        }
        shown = true;
        dismissing = false;
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        // Taps on the bar stay on the bar and do not reach the views beneath it.
        content.setClickable(true);
        content.setAlpha(0f);
        parent.addView(content, bottomParams());
        content.post(() -> {
            content.setTranslationY(content.getHeight());
            content.setAlpha(1f);
            ObjectAnimator slide = ObjectAnimator.ofFloat(content, View.TRANSLATION_Y, content.getHeight(), 0f);
            slide.setDuration(SLIDE_MILLIS);
            slide.start();
        });
        long millis = duration == LENGTH_SHORT ? SHORT_MILLIS : duration == LENGTH_LONG ? LONG_MILLIS : duration;
        if (duration != LENGTH_INDEFINITE && millis > 0) {
            content.postDelayed(autoDismiss, millis);
        }
    }

    public void dismiss() {
        dismiss(null);
    }

    /** Slides the bar down and takes it out of the parent; the listener hears the slide. */
    public void dismiss(AnimatorListenerAdapter listener) {
        content.removeCallbacks(autoDismiss);
        if (!shown || dismissing) {
            return;
        }
        dismissing = true;
        ObjectAnimator slide = ObjectAnimator.ofFloat(content, View.TRANSLATION_Y, content.getTranslationY(), Math.max(content.getHeight(), 1));
        slide.setDuration(SLIDE_MILLIS);
        if (listener != null) {
            slide.addListener(listener);
        }
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                parent.removeView(content);
                shown = false;
                dismissing = false;
            }
        });
        slide.start();
    }

    private ViewGroup.LayoutParams bottomParams() {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM);
        }
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            return params;
        }
        if (parent instanceof ConstraintLayout) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(width, height);
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            return params;
        }
        ViewGroup.LayoutParams given = content.getLayoutParams();
        return given != null ? given : new ViewGroup.LayoutParams(width, height);
    }
}
