package com.lorrivex.camera.for_.xiaomi.mi11.base;

import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.util.AppUtil;

/**
 * A question put as a snackbar over a dimmed screen, added by the host under {@link #TAG}. The
 * message comes with a first (right) and a second (left) button; tapping the dimmed area cancels.
 * The listener hears which one was chosen; the fragment stays until {@link #remove()} or
 * {@link #onBackPressed()} is called, usually from the listener.
 */
public class CandySnackbarFragment extends CandyFragment {

    public static final String TAG = "CandySnackbarFragment";

    /**
     * What the user did with the snackbar. Every callback has a default, so a listener names only
     * the ones it needs.
     */
    public interface SnackbarListener {
        /** The snackbar became visible. */
        default void onShown() {
        }

        /** Any of the snackbar's buttons was clicked. */
        default void onActionClicked() {
        }

        /** The snackbar fragment went away, whatever the reason. */
        default void onDismissed() {
        }

        /** The first (right) button was clicked. */
        default void onFirstButtonClick() {
            onActionClicked();
        }

        /** The second (left) button was clicked. */
        default void onSecondButtonClick() {
            onActionClicked();
        }

        /** The dimmed area around the snackbar was tapped. */
        default void onCancel() {
        }

        /** The update button of a snackbar asking for an update was clicked. */
        default void onUpdate() {
            onActionClicked();
        }
    }

    protected CandySnackbar snackbar;
    /** The full-screen frame the snackbar slides into. */
    protected ViewGroup container;
    protected String message;
    protected boolean showEmoji;
    /** Whether the second (cancelling) button is offered. */
    protected boolean showCancel = true;
    protected SnackbarListener listener;

    private String firstButtonText;
    private String secondButtonText;
    private boolean secondButtonEnabled = true;
    private boolean dismissReported;

    /**
     * @param showEmoji    whether a random emoji is appended to the message
     * @param message      the question
     * @param firstButton  text of the first (right) button
     * @param secondButton text of the second (left) button
     */
    public static CandySnackbarFragment newInstance(boolean showEmoji, String message, String firstButton,
                                                    String secondButton, SnackbarListener listener) {
        CandySnackbarFragment fragment = new CandySnackbarFragment();
        fragment.showEmoji = showEmoji;
        fragment.message = message;
        fragment.firstButtonText = firstButton;
        fragment.secondButtonText = secondButton;
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(SnackbarListener listener) {
        this.listener = listener;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    /** A disabled second button is shown faded and takes no clicks. */
    public void setSecondButtonEnabled(boolean enabled) {
        this.secondButtonEnabled = enabled;
        if (snackbar != null) {
            snackbar.setNegativeButtonEnabled(enabled);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_candy_snackbar;
    }

    @Override
    protected void findViews(View root) {
        container = root.findViewById(R.id.ly_snackbar_container);
        root.setOnClickListener(this);
    }

    @Override
    protected void init() {
        snackbar = CandySnackbar.make(container, CandySnackbar.LENGTH_INDEFINITE);
        String text = message == null ? "" : message;
        if (showEmoji) {
            text += " " + AppUtil.getRandomEmoji();
        }
        snackbar.setMessage(text);
        snackbar.setPositiveButton(firstButtonText, false, v -> {
            if (listener != null) {
                listener.onFirstButtonClick();
            }
        });
        if (showCancel && secondButtonText != null) {
            snackbar.setNegativeButton(secondButtonText, false, v -> {
                if (listener != null) {
                    listener.onSecondButtonClick();
                }
            });
            snackbar.setNegativeButtonEnabled(secondButtonEnabled);
        }
        snackbar.show();
        if (listener != null) {
            listener.onShown();
        }
    }

    @Override
    protected void onClickView(View v) {
        if (v == root) {
            if (listener != null) {
                listener.onCancel();
            }
            remove();
            return;
        }
        super.onClickView(v);
    }

    /** Slides the snackbar away before the fragment goes. */
    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        if (snackbar != null) {
            snackbar.dismiss(listener);
        } else {
            super.exitAnim(listener);
        }
    }

    /** Closes the snackbar; the press is always used up here. */
    @Override
    public boolean onBackPressed() {
        remove();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        snackbar = null;
        container = null;
        if (!dismissReported && listener != null) {
            dismissReported = true;
            listener.onDismissed();
        }
    }
}
