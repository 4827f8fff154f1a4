package com.elvaren.base.animation.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Opens and closes a view by animating its height, e.g. the answer under a FAQ question.
 */
public final class ViewAnimator {

    private static final long DURATION_MS = 300L;

    /** The height animation running on each view, so that a new one can stop it first. */
    private static final Map<View, ValueAnimator> RUNNING = new WeakHashMap<>();

    private ViewAnimator() {
    }

    /**
     * Shows the view and grows it from its current shown height (0 when hidden) to the height its
     * content needs; the other views are shown with it. Afterwards the view wraps its content.
     */
    public static void expand(final View view, View... shownWith) {
        if (view == null) {
            return;
        }
        stop(view);
        int startHeight = view.getVisibility() == View.VISIBLE ? view.getHeight() : 0;
        int targetHeight = measureContentHeight(view);
        if (shownWith != null) {
            for (View other : shownWith) {
                if (other != null) {
                    other.setVisibility(View.VISIBLE);
                }
            }
        }
        setHeight(view, startHeight);
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, targetHeight);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
                RUNNING.remove(view);
            }
        });
        run(view, animator);
    }

    /**
     * Shrinks the view from its current height to 0 and then hides it (GONE). Its layout height is
     * put back to wrap its content, ready for the next expand.
     */
    public static void collapse(final View view) {
        if (view == null) {
            return;
        }
        stop(view);
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                RUNNING.remove(view);
                if (!cancelled) {
                    view.setVisibility(View.GONE);
                    setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });
        run(view, animator);
    }

    private static void run(final View view, ValueAnimator animator) {
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(animation -> setHeight(view, (Integer) animation.getAnimatedValue()));
        RUNNING.put(view, animator);
        animator.start();
    }

    private static void stop(View view) {
        ValueAnimator running = RUNNING.remove(view);
        if (running != null) {
            running.cancel();
        }
    }

    private static int measureContentHeight(View view) {
        int width = view.getWidth();
        if (width == 0 && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        }
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        params.height = height;
        view.setLayoutParams(params);
    }
}
