package com.elvaren.base.animation.core;

import android.animation.Animator;
import android.view.View;

/**
 * Plays a view animation:
 * {@code AnimationComposer.withType(AnimationType.FadeOut).duration(150).listener(l).playOn(view)}.
 */
public final class AnimationComposer {

    private static final long DEFAULT_DURATION_MS = 300L;

    private final BaseViewAnimator animator;
    private long duration = DEFAULT_DURATION_MS;
    private Animator.AnimatorListener listener;
    private View target;
    private Animator running;

    private AnimationComposer(BaseViewAnimator animator) {
        this.animator = animator;
    }

    /** Plays the given animator, e.g. one whose settings were changed first. */
    public static AnimationComposer withAnimator(BaseViewAnimator animator) {
        return new AnimationComposer(animator);
    }

    /** Plays a new animator of the given type. */
    public static AnimationComposer withType(AnimationType type) {
        return new AnimationComposer(type.getAnimator());
    }

    public AnimationComposer duration(long durationMs) {
        this.duration = durationMs;
        return this;
    }

    public AnimationComposer listener(Animator.AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    /** Starts the animation on the view; a null view is ignored. */
    public AnimationComposer playOn(View view) {
        target = view;
        start();
        return this;
    }

    /**
     * Plays the animation (again) on the view given to playOn, cancelling a run still going. Does
     * nothing before playOn.
     */
    public void start() {
        if (target == null) {
            return;
        }
        if (running != null && running.isRunning()) {
            running.cancel();
        }
        running = animator.createAnimator(target);
        running.setDuration(duration);
        if (listener != null) {
            running.addListener(listener);
        }
        running.start();
    }
}
