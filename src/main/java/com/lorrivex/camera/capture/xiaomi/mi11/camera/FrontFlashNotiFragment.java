/*
 * Shows a notice about the front flash as a dialog over a background layer. The OK button gets the
 * listener from setOkListener, so that listener must be set before init runs. The entrance fades
 * the background in and slides the dialog up from 300 px, and the exit runs the reverse. Empty
 * click handlers on both layers take taps so the views underneath do not get them. Each remove
 * records false under "front_flash_noti" in the fragment's preferences before the fragment is
 * removed.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvaren.android.engine.R;
import com.elvaren.base.ui.ScaleTextView;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;

public class FrontFlashNotiFragment extends CandyFragment {
    private ScaleTextView okButton;
    private ConstraintLayout dialogLayout;
    private ConstraintLayout backgroundLayout;
    private View.OnClickListener okListener;

    public static FrontFlashNotiFragment newInstance() {
        FrontFlashNotiFragment landingFragment = new FrontFlashNotiFragment();
        return landingFragment;
    }

    /**
     * init copies this listener into the button once, so setting it after init has no effect on
     * the button.
     */
    public void setOkListener(View.OnClickListener listener) {
        this.okListener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return com.lorrivex.camera.for_.xiaomi.mi11.R.layout.layout_front_flash_noti;
    }

    @Override
    protected void findViews(View root) {
        // The OK button id comes from the engine's R class, while the layout and the other ids
        // come from the app's own R.
        okButton = root.findViewById(R.id.btn_ok);
        backgroundLayout = root.findViewById(com.lorrivex.camera.for_.xiaomi.mi11.R.id.ly_background);
        // The handler is empty, so a tap on the background is taken but does not close the notice.
        backgroundLayout.setOnClickListener(FrontFlashNotiFragment::onBackgroundClick);
        dialogLayout = root.findViewById(com.lorrivex.camera.for_.xiaomi.mi11.R.id.ly_dialog);
        dialogLayout.setOnClickListener(FrontFlashNotiFragment::onDialogClick);
    }

    @Override
    protected void init() {
        okButton.setOnClickListener(okListener);
    }

    @Override
    public void remove() {
        // The preference is written before super.remove, whatever the reason for the removal.
        getPref().edit().putBoolean("front_flash_noti", false).apply();
        super.remove();
    }

    @Override
    protected void enterAnim() {

        // DIALOG LAYOUT
        if (dialogLayout != null) {
            // The start values are applied before the animator runs, so the dialog never shows at
            // full alpha in its final place.
            dialogLayout.setAlpha(0f);
            dialogLayout.setTranslationY(300f);

            // The property names are only keys, read back in the update listener; a ValueAnimator
            // drives no view property by itself.
            PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha_pvh", 0f, 1f);
            PropertyValuesHolder translateHolder = PropertyValuesHolder.ofFloat("trans_pvh", 300f, 0);
            ValueAnimator anim = ValueAnimator.ofPropertyValuesHolder(alphaHolder, translateHolder);
            anim.addUpdateListener(anim1 -> updateDialogFrame(alphaHolder, translateHolder, anim1));
            anim.setDuration(300);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // onPostEnterAnim runs once: from this animator, or from the background's when
                    // there is no dialog layout.
                    onPostEnterAnim();
                }
            });
            anim.start();
        }

        // BACKGROUND LAYOUT
        if (backgroundLayout != null) {
            backgroundLayout.setAlpha(0f);

            // The background fades over the same 300 ms as the dialog, so both animations end
            // together.
            PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha_pvh", 0f, 1f);
            ValueAnimator anim = ValueAnimator.ofPropertyValuesHolder(alphaHolder);
            anim.addUpdateListener(anim1 -> updateBackgroundAlpha(alphaHolder, anim1));
            anim.setDuration(300);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (dialogLayout == null) onPostEnterAnim();
                }
            });
            anim.start();
        }

    }

    /**
     * Each frame reads both animated values by property name and applies them to the dialog if it
     * still exists.
     */
    private void updateDialogFrame(PropertyValuesHolder alphaHolder, PropertyValuesHolder translateHolder, ValueAnimator anim) {
        float alpha = (float) anim.getAnimatedValue(alphaHolder.getPropertyName());
        float transY = (float) anim.getAnimatedValue(translateHolder.getPropertyName());

        if (dialogLayout != null) {
            dialogLayout.setAlpha(alpha);
            dialogLayout.setTranslationY(transY);
        }
    }

    /**
     * Each frame applies the animated alpha to the background layer.
     */
    private void updateBackgroundAlpha(PropertyValuesHolder alphaHolder, ValueAnimator anim) {
        float alpha = (float) anim.getAnimatedValue(alphaHolder.getPropertyName());

        if (backgroundLayout != null) {
            backgroundLayout.setAlpha(alpha);
        }
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {

        // BACKGROUND LAYOUT
        if (backgroundLayout != null) {
            // Starts from root's alpha and translation, not the layout's own. The listener goes on
            // this animator, and on the dialog's only when there is no background layout.
            PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0);
            ValueAnimator anim = ValueAnimator.ofPropertyValuesHolder(alphaHolder);
            anim.addUpdateListener(anim1 -> fadeBackground(alphaHolder, anim1));
            anim.setDuration(300);
            anim.addListener(listener);
            anim.start();
        }
        // DIALOG LAYOUT
        if (dialogLayout != null) {
            PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0);
            // The dialog slides down to 300 px, the same offset it entered from.
            PropertyValuesHolder translateHolder = PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300);
            ValueAnimator anim = ValueAnimator.ofPropertyValuesHolder(alphaHolder, translateHolder);
            anim.addUpdateListener(anim1 -> fadeDialog(alphaHolder, translateHolder, anim1));
            anim.setDuration(300);
            if (backgroundLayout == null) anim.addListener(listener);
            anim.start();
        }
    }

    /**
     * There is no null check here; this runs only from the animator that exitAnim creates after
     * checking backgroundLayout.
     */
    private void fadeBackground(PropertyValuesHolder alphaHolder, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue(alphaHolder.getPropertyName());

        backgroundLayout.setAlpha(alpha);
    }

    /**
     * There is no null check here; it runs only after exitAnim has checked dialogLayout.
     */
    private void fadeDialog(PropertyValuesHolder alphaHolder, PropertyValuesHolder translateHolder, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue(alphaHolder.getPropertyName());
        float transY = (float) animation.getAnimatedValue(translateHolder.getPropertyName());

        dialogLayout.setAlpha(alpha);
        dialogLayout.setTranslationY(transY);
    }

    /**
     * This method is for blocking the touch of other view under this fragment
     */
    private static void onDialogClick(View view) {

    }

    /**
     * The handler is empty; it takes taps on the background so they do not fall through to the
     * views beneath.
     */
    private static void onBackgroundClick(View view) {
    }
}
