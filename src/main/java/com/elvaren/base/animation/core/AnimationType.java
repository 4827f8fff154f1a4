package com.elvaren.base.animation.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.elvaren.base.animation.fading.FadeInAnimator;

/**
 * The animations AnimationComposer plays. Each call to getAnimator makes a new animator.
 */
public enum AnimationType {

    /** From transparent to the target alpha (1 unless set on the FadeInAnimator). */
    FadeIn {
        @Override
        public BaseViewAnimator getAnimator() {
            return new FadeInAnimator();
        }
    },

    /** From the current alpha to transparent. */
    FadeOut {
        @Override
        public BaseViewAnimator getAnimator() {
            return new BaseViewAnimator() {
                @Override
                protected Animator createAnimator(View target) {
                    return ObjectAnimator.ofFloat(target, View.ALPHA, target.getAlpha(), 0f);
                }
            };
        }
    },

    /** Rises from below its parent's bottom edge into place while fading in. */
    SlideInUp {
        @Override
        public BaseViewAnimator getAnimator() {
            return new BaseViewAnimator() {
                @Override
                protected Animator createAnimator(View target) {
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, distanceToParentBottom(target), 0f),
                            ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f));
                    return set;
                }
            };
        }
    },

    /** Sinks below its parent's bottom edge while fading out. */
    SlideOutDown {
        @Override
        public BaseViewAnimator getAnimator() {
            return new BaseViewAnimator() {
                @Override
                protected Animator createAnimator(View target) {
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, 0f, distanceToParentBottom(target)),
                            ObjectAnimator.ofFloat(target, View.ALPHA, 1f, 0f));
                    return set;
                }
            };
        }
    };

    public abstract BaseViewAnimator getAnimator();

    /** How far the view must move down for its top to reach its parent's bottom edge. */
    static float distanceToParentBottom(View target) {
        int parentHeight = target.getParent() instanceof View
                ? ((View) target.getParent()).getHeight() : target.getRootView().getHeight();
        float distance = parentHeight - target.getTop();
        return distance > 0 ? distance : target.getHeight();
    }
}
