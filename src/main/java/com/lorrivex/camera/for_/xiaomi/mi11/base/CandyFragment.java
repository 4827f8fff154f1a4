package com.lorrivex.camera.for_.xiaomi.mi11.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;

import java.util.List;

/**
 * Base of the app's screens and overlays. {@link #onCreateView} inflates {@link #getLayoutRes()}
 * into {@link #root}; {@link #onViewCreated} then runs {@link #findViews(View)}, {@link #init()}
 * and {@link #enterAnim()}; {@link #onLayoutComplete()} follows once, after the first layout pass of the fragment's view
 * (also for subclasses that make their view in their own onCreateView). Clicks on views that have
 * this fragment as their listener arrive in {@link #onClickView(View)}. {@link #remove()} plays
 * {@link #exitAnim(AnimatorListenerAdapter)} and then {@link #detachFragment()} takes the fragment
 * out of the manager that holds it (the parent's child manager or the activity's).
 */
public abstract class CandyFragment extends Fragment implements View.OnClickListener {

    private static final long DEFAULT_ENTER_DURATION = 200;
    private static final long DEFAULT_EXIT_DURATION = 200;
    private static final long TOAST_FADE_DURATION = 250;
    private static final long TOAST_HOLD_DURATION = 1500;

    /** Set by this class's onCreateView: findViews, init and enterAnim follow in onViewCreated. */
    private boolean standardFlow;

    /** The inflated layout, set in onCreateView and cleared in onDestroyView. */
    protected View root;
    /** True once the fragment's view has been laid out; false again when the view is destroyed. */
    protected boolean mIsLayoutComplete;
    /**
     * The fragment's own toast strip (a view_toast layout with toast_background and toast_tv), when
     * its layout has one; subclasses look it up in findViews.
     */
    protected ConstraintLayout layout_toast;

    /** True between onPreEnterAnim and onPostEnterAnim; clicks are dropped meanwhile. */
    private boolean entering;
    /** Set by remove, so a second call while the exit animation runs does nothing. */
    private boolean removing;
    /** Makes the first global layout the only one reported to onLayoutComplete. */
    private boolean layoutReported;
    /** The view whose layout is awaited, whichever onCreateView made it. */
    private View layoutView;
    private AnimatorSet toastAnimator;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (layoutReported || layoutView == null) {
                return;
            }
            layoutReported = true;
            onLayoutComplete();
        }
    };

    /** The layout this fragment shows. */
    protected abstract int getLayoutRes();

    /** Looks up the views of the freshly inflated layout. */
    protected abstract void findViews(View root);

    /** Fills the views found in findViews; runs before the enter animation. */
    protected abstract void init();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(getLayoutRes(), container, false);
        standardFlow = true;
        return root;
    }

    /** Starts waiting for the first layout of the new view. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        removing = false;
        layoutReported = false;
        mIsLayoutComplete = false;
        if (root == null) {
            root = view;
        }
        layoutView = view;
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // The standard flow runs once the fragment has its view, so init may use requireView().
        if (standardFlow) {
            standardFlow = false;
            findViews(root);
            init();
            enterAnim();
        }
    }

    @Override
    public void onDestroyView() {
        stopLayoutListening();
        layoutView = null;
        mIsLayoutComplete = false;
        entering = false;
        if (toastAnimator != null) {
            toastAnimator.cancel();
            toastAnimator = null;
        }
        layout_toast = null;
        root = null;
        super.onDestroyView();
    }

    /**
     * Called once, after the first layout of the fragment's view, when view sizes are known.
     * Subclasses call through to this; it marks the layout complete and stops listening for
     * further layouts.
     */
    protected void onLayoutComplete() {
        mIsLayoutComplete = true;
        stopLayoutListening();
    }

    private void stopLayoutListening() {
        if (layoutView != null) {
            layoutView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /** Plays the enter animation without a listener of the caller's. */
    protected void enterAnim() {
        enterAnim(null);
    }

    /**
     * Fades {@link #root} in. {@link #onPreEnterAnim()} runs first and {@link #onPostEnterAnim()}
     * when the fade ends; the listener, when given, hears the same animation.
     */
    protected void enterAnim(AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        if (root == null) {
            onPostEnterAnim();
            return;
        }
        ObjectAnimator fade = ObjectAnimator.ofFloat(root, View.ALPHA, 0f, 1f);
        fade.setDuration(DEFAULT_ENTER_DURATION);
        if (listener != null) {
            fade.addListener(listener);
        }
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                onPostEnterAnim();
            }
        });
        fade.start();
    }

    /**
     * Fades {@link #root} out; the listener hears the end of the fade, which is where
     * {@link #remove()} detaches the fragment.
     */
    protected void exitAnim(AnimatorListenerAdapter listener) {
        ObjectAnimator fade = ObjectAnimator.ofFloat(root, View.ALPHA, root.getAlpha(), 0f);
        fade.setDuration(DEFAULT_EXIT_DURATION);
        if (listener != null) {
            fade.addListener(listener);
        }
        fade.start();
    }

    /** The enter animation starts: clicks are ignored until {@link #onPostEnterAnim()}. */
    protected void onPreEnterAnim() {
        entering = true;
    }

    /** The enter animation is over: clicks reach {@link #onClickView(View)} again. */
    protected void onPostEnterAnim() {
        entering = false;
    }

    @Override
    public void onClick(View v) {
        if (v == null || entering) {
            return;
        }
        onClickView(v);
    }

    /**
     * A click on a view that has this fragment as its listener. Subclasses handle their ids and
     * may call through, which logs the view that was clicked.
     */
    protected void onClickView(View v) {
        Logger.d(getClass().getSimpleName(), "click " + describeId(v));
    }

    private String describeId(View v) {
        int id = v.getId();
        if (id == View.NO_ID) {
            return v.getClass().getSimpleName();
        }
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return Integer.toHexString(id);
        }
    }

    /**
     * Back was pressed. The visible child fragments of the CandyFragment kind are asked first, the
     * last added first; returns true when one of them used the press.
     */
    public boolean onBackPressed() {
        if (!isAdded()) {
            return false;
        }
        List<Fragment> children = getChildFragmentManager().getFragments();
        for (int i = children.size() - 1; i >= 0; i--) {
            Fragment child = children.get(i);
            if (child instanceof CandyFragment && child.isVisible() && ((CandyFragment) child).onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the exit animation and then detaches the fragment. Without a view there is nothing to
     * animate and the fragment is taken out at once.
     */
    public void remove() {
        if (removing) {
            return;
        }
        removing = true;
        if (root == null || !isAdded()) {
            removeFromManager();
            return;
        }
        exitAnim(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                detachFragment();
            }
        });
    }

    /** Takes this fragment out of the manager that holds it, without an animation. */
    public void detachFragment() {
        removeFromManager();
    }

    /** Hides this fragment in the manager that holds it; its view and state are kept. */
    public void hideFragment() {
        if (!isAdded() || isHidden()) {
            return;
        }
        getParentFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
    }

    private void removeFromManager() {
        if (!isAdded() || isRemoving()) {
            return;
        }
        FragmentManager manager = getParentFragmentManager();
        manager.beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /** This fragment, for code inside listeners that must name it. */
    protected CandyFragment getCurrentFragment() {
        return this;
    }

    /** The app's preference file, or null while the fragment has no context. */
    protected SharedPreferences getPref() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE);
    }

    /** An information toast. */
    protected void showToast(String message) {
        showToast(false, message);
    }

    /**
     * Shows the message in error or information style: in the fragment's own toast strip when it
     * has one, else in the host's when the host is a CandyActivity whose layout has one, else as a
     * system toast.
     */
    protected void showToast(boolean isError, String message) {
        if (layout_toast != null) {
            showLocalToast(isError, message);
            return;
        }
        Activity activity = getActivity();
        if (activity instanceof CandyActivity && ((CandyActivity) activity).toastLayout != null) {
            ((CandyActivity) activity).showToast(isError, message);
            return;
        }
        showToast(message, Toast.LENGTH_SHORT);
    }

    /** A system toast shown for the given duration (Toast.LENGTH_SHORT or LENGTH_LONG). */
    protected void showToast(String message, int duration) {
        Context context = getContext();
        if (context == null || message == null) {
            return;
        }
        Toast.makeText(context, message, duration).show();
    }

    /** Fades layout_toast in with the message, holds it and fades it out; a new toast restarts it. */
    private void showLocalToast(boolean isError, String message) {
        if (toastAnimator != null) {
            toastAnimator.cancel();
        }
        View background = layout_toast.findViewById(R.id.toast_background);
        if (background != null) {
            background.setBackgroundResource(isError ? R.drawable.toast_error : R.drawable.toast_info);
        }
        TextView text = layout_toast.findViewById(R.id.toast_tv);
        if (text != null) {
            text.setText(message);
        }
        final View toast = layout_toast;
        toast.setAlpha(0f);
        toast.setVisibility(View.VISIBLE);
        toast.bringToFront();

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(toast, View.ALPHA, 0f, 1f);
        fadeIn.setDuration(TOAST_FADE_DURATION);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(toast, View.ALPHA, 1f, 0f);
        fadeOut.setDuration(TOAST_FADE_DURATION);
        fadeOut.setStartDelay(TOAST_HOLD_DURATION);

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(fadeIn, fadeOut);
        set.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    toast.setVisibility(View.GONE);
                }
            }
        });
        toastAnimator = set;
        set.start();
    }
}
