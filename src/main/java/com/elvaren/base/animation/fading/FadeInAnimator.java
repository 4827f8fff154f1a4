package com.elvaren.base.animation.fading;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.elvaren.base.animation.core.BaseViewAnimator;

/**
 * Fades a view in from transparent to the target alpha.
 */
public class FadeInAnimator extends BaseViewAnimator {

    private float targetAlpha = 1f;

    /** The alpha the fade ends at, 0 to 1. */
    public void setTargetAlpha(float targetAlpha) {
        this.targetAlpha = Math.max(0f, Math.min(1f, targetAlpha));
    }

    @Override
    protected Animator createAnimator(View target) {
        return ObjectAnimator.ofFloat(target, View.ALPHA, 0f, targetAlpha);
    }
}
