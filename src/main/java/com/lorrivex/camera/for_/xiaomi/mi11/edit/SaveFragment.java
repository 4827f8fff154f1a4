/*
 * Shows a saved image in a bottom panel with close, home, share and edit-more buttons, and
 * forwards each tap to a SaveActionListener supplied through newInstance. findViews inflates a
 * separate snackbar layout that holds the buttons and the preview image, and wraps it with
 * CandySnackbar anchored to the bottom panel. init wires the clicks and loads the image with
 * Glide, so it relies on findViews having assigned those views first. Once layout completes, the
 * panel fades and slides in while the snackbar is shown, and exitAnim fades and slides it back
 * out. When no listener is set, each of the four buttons does nothing.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.elvaren.base.ui.BaseScaler;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandySnackbar;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;

public class SaveFragment extends CandyFragment {

    public static final String TAG = SaveFragment.class.getSimpleName();

    /**
     * Receives the button actions. It may be null, and then every tap is ignored.
     */
    private SaveActionListener listener;

    /**
     * Image shown in the preview. It is set only through newInstance and is read when init loads
     * it.
     */
    private Uri imageUri;

    private ImageView resultImage;
    private View backgroundView;

    private ScaleImageView closeButton;
    private ScaleImageView homeButton;
    private ScaleImageView shareButton;
    private ScaleTextView editMoreButton;
    private LinearLayout bottomLayout;

    private CandySnackbar snackbar;

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Callbacks for the four buttons in the panel. Each one runs on the click of the button that
     * matches its name.
     */
    public interface SaveActionListener {
        void goHome();

        void close();

        void share();

        void editMore();
    }

    /**
     * Stores the uri and listener in fields. Nothing is loaded or drawn until findViews and init
     * have run.
     */
    public static SaveFragment newInstance(Uri imagePath, SaveActionListener listener) {
        SaveFragment fragment = new SaveFragment();
        fragment.setImageUri(imagePath);
        fragment.setListener(listener);
        return fragment;
    }

    private void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    private void setListener(SaveActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void findViews(View root) {
        bottomLayout = root.findViewById(R.id.layout_bottom);
        backgroundView = root.findViewById(R.id.view_background);

        // The buttons and the preview live in this separately inflated layout, not under root, so
        // they are looked up on snackbarView.
        View snackbarView = View.inflate(getContext(), R.layout.custom_snackbar_save, null);

        closeButton = snackbarView.findViewById(R.id.btn_close);
        homeButton = snackbarView.findViewById(R.id.btn_home);
        resultImage = snackbarView.findViewById(R.id.iv_result);
        shareButton = snackbarView.findViewById(R.id.btn_share);
        editMoreButton = snackbarView.findViewById(R.id.btn_edit_more);

        snackbar = CandySnackbar.make(snackbarView, bottomLayout, CandySnackbar.LENGTH_INDEFINITE);
    }

    @Override
    protected void init() {
        homeButton.setOnClickListener(this::onHomeClick);
        closeButton.setOnClickListener(this::onCloseClick);
        // An 8-unit corner radius scaled for the screen by BaseScaler, truncated to whole pixels.
        int resultBorderRadius = (int) BaseScaler.getInstance(getActivity()).scale(8.0f);
        // Glide applies the transforms in order: the image is first cropped to the view's bounds,
        // then its corners are rounded, so the rounding falls on the edges that are actually
        // visible.
        GlideApp.with(this)
                .load(imageUri)
                .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(resultBorderRadius)))
                .into(resultImage);
        shareButton.setOnClickListener(this::onShareClick);
        editMoreButton.setOnClickListener(this::onEditMoreClick);
    }


    private void onHomeClick(View v) {
        if (listener != null) {
            listener.goHome();
        }
    }

    private void onCloseClick(View v) {
        if (listener != null) {
            listener.close();
        }
    }

    private void onShareClick(View v) {
        notifyShare();
    }

    private void onEditMoreClick(View v) {
        notifyEditMore();
    }

    @Override
    protected void onLayoutComplete() {
        super.onLayoutComplete();
        enterAnim();

        snackbar.show();
    }

    @Override
    public void onDestroy() {
        disposables.clear();

        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        remove();
        return false;
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listenerAdapter) {
        onPreEnterAnim();

        // The start state is set before the animator runs, so the panel is not drawn fully opaque
        // in its final place before the first frame.
        bottomLayout.setAlpha(0);
        bottomLayout.setTranslationY(300);

        // These names are only keys. The animator has no target object and sets no view property,
        // and applyEnterFrame reads each value back by name.
        PropertyValuesHolder propertyA = PropertyValuesHolder.ofFloat("alpha_pvh", 0f, 1f);
        PropertyValuesHolder propertyB = PropertyValuesHolder.ofFloat("trans_pvh", 300f, 0f);

        ValueAnimator anim = ValueAnimator.ofPropertyValuesHolder(propertyA, propertyB);
        anim.addUpdateListener(animation -> applyEnterFrame(propertyA, propertyB, animation));
        anim.setDuration(300);
        if (listenerAdapter != null) {
            anim.addListener(listenerAdapter);
        }
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                SaveFragment.this.onPostEnterAnim();
            }
        });
        anim.start();
    }

    /**
     * Applies one frame: the background and the panel share the alpha value, and only the panel
     * moves. With the default ease-in-out timing, at 150 ms this gives alpha 0.5 and a translation
     * of 150.
     */
    private void applyEnterFrame(PropertyValuesHolder propertyA, PropertyValuesHolder propertyB, ValueAnimator valueAnimator) {
        float valueA = (Float) valueAnimator.getAnimatedValue(propertyA.getPropertyName());
        float valueB = (Float) valueAnimator.getAnimatedValue(propertyB.getPropertyName());

        backgroundView.setAlpha(valueA);

        bottomLayout.setAlpha(valueA);
        bottomLayout.setTranslationY(valueB);
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter listenerAdapter) {
        PropertyValuesHolder propertyA = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0f);
        PropertyValuesHolder propertyB = PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300f);

        ValueAnimator anim = ValueAnimator.ofPropertyValuesHolder(propertyA, propertyB);
        anim.addUpdateListener(animation -> applyExitFrame(propertyA, propertyB, animation));
        anim.setDuration(300);
        anim.addListener(listenerAdapter);
        anim.start();
    }

    /**
     * Same per-frame mapping as applyEnterFrame, driven by the exit values.
     */
    private void applyExitFrame(PropertyValuesHolder propertyA, PropertyValuesHolder propertyB, ValueAnimator valueAnimator) {
        float valueA = (Float) valueAnimator.getAnimatedValue(propertyA.getPropertyName());
        float valueB = (Float) valueAnimator.getAnimatedValue(propertyB.getPropertyName());

        backgroundView.setAlpha(valueA);

        bottomLayout.setAlpha(valueA);
        bottomLayout.setTranslationY(valueB);
    }


    private void notifyShare() {
        if (listener != null) {
            listener.share();
        }
    }

    private void notifyEditMore() {
        if (listener != null) {
            listener.editMore();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_save;
    }
}
