package com.elvaren.base.animation.core;

import android.animation.Animator;
import android.view.View;

/**
 * One kind of view animation (a fade, a slide ...). {@link AnimationComposer} plays it.
 */
public abstract class BaseViewAnimator {

    /** Builds a fresh animator that moves the target from this animation's start to its end. */
    protected abstract Animator createAnimator(View target);
}
