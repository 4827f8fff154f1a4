/*
 * Shows a bottom panel of share targets and reports the tapped one to a TargetSelectListener. The
 * targets come from ShareTargetManager: a non-empty cached list is used at once, otherwise a load
 * runs on an io thread and its result is turned into views on the main thread. populateTargets
 * maps each item's label to a bundled icon and title, builds one cell per item and tags it with
 * the item's index. onTargetClick uses that index to find the item again. Loading needs a context,
 * so when init runs before attach the load is deferred to onAttach through pendingLoad. onDestroy
 * disposes any running load and releases the manager.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.ui.BaseScaler;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandySnackbar;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.model.ImageItem;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ShareTargetManager;

import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends CandyFragment {

    public static final String TAG = ShareFragment.class.getSimpleName();

    /**
     * Receives the selected item. When it is null, taps on targets do nothing.
     */
    private TargetSelectListener listener;

    private View backgroundView;
    private ScaleImageView closeButton;
    private LinearLayout bottomLayout;

    /**
     * Row that receives every target cell built by populateTargets.
     */
    private LinearLayout firstRowLayout;
    private LinearLayout secondRowLayout;

    private CandySnackbar snackbar;

    /**
     * Set in init and read by createTargetView for the cell width.
     */
    private BaseScaler scaler;

    /**
     * Holds the subscription of a running load. onDestroy clears it so that a late result is not
     * delivered.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Set when init runs without a context, so that onAttach starts the load instead.
     */
    private boolean pendingLoad;

    /**
     * Called with the ImageItem whose cell was tapped.
     */
    public interface TargetSelectListener {
        void onTargetSelected(ImageItem memberObject);
    }

    /**
     * Stores the listener in a field. No views or data exist until findViews and init have run.
     */
    public static ShareFragment newInstance(TargetSelectListener listener) {
        ShareFragment fragment = new ShareFragment();
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_share;
    }

    @Override
    protected void findViews(View root) {
        bottomLayout = root.findViewById(R.id.layout_bottom);
        backgroundView = root.findViewById(R.id.view_background);

        // The close button and the rows live in this separately inflated layout, so they are
        // looked up on snackbarView rather than on root.
        View snackbarView = View.inflate(getContext(), R.layout.custom_snackbar_share, null);

        closeButton = snackbarView.findViewById(R.id.btn_close);
        secondRowLayout = snackbarView.findViewById(R.id.layout_app_2);
        firstRowLayout = snackbarView.findViewById(R.id.layout_app_1);

        snackbar = CandySnackbar.make(snackbarView, bottomLayout, CandySnackbar.LENGTH_INDEFINITE);
    }

    @Override
    protected void init() {
        // Must be assigned before loadShareTargets runs, because a cached list builds its cells at
        // once and createTargetView reads scaler.
        scaler = BaseScaler.getInstance(getActivity());
        closeButton.setOnClickListener(this::onCloseClick);
        // getString and view creation need a context, so without one the load waits for onAttach.
        if (getContext() != null) {
            loadShareTargets();
        } else {
            pendingLoad = true;
        }
    }

    private void onCloseClick(View v) {
        remove();
    }

    @Override
    protected void onLayoutComplete() {
        super.onLayoutComplete();
        enterAnim();

        snackbar.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Runs the load that init deferred.
        if (pendingLoad) {
            loadShareTargets();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the load subscription, then calls release on the manager from getInstance when
        // there is one.
        super.onDestroy();

        disposables.clear();

        if (ShareTargetManager.getInstance() != null) {
            ShareTargetManager.getInstance().release();
        }
    }

    @Override
    public boolean onBackPressed() {
        remove();
        return super.onBackPressed();
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listenerAdapter) {
        onPreEnterAnim();

        // The start state is set before the animator runs, so the panel does not flash at full
        // opacity before the first frame.
        bottomLayout.setAlpha(0);
        bottomLayout.setTranslationY(300);

        // The names are only lookup keys. The animator has no target, and applyEnterFrame reads
        // each value by name and applies it by hand.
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
                ShareFragment.this.onPostEnterAnim();
            }
        });
        anim.start();
    }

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

    private void applyExitFrame(PropertyValuesHolder propertyA, PropertyValuesHolder propertyB, ValueAnimator valueAnimator) {
        float valueA = (Float) valueAnimator.getAnimatedValue(propertyA.getPropertyName());
        float valueB = (Float) valueAnimator.getAnimatedValue(propertyB.getPropertyName());

        backgroundView.setAlpha(valueA);

        bottomLayout.setAlpha(valueA);
        bottomLayout.setTranslationY(valueB);
    }

    /**
     * Uses the manager's cached items when the list is non-empty. Otherwise it starts an
     * asynchronous load, or, when there is no activity to load with, removes the fragment.
     */
    private void loadShareTargets() {
        ArrayList<ImageItem> shareItems = ShareTargetManager.getInstance().getShareItems();
        if (shareItems != null && shareItems.size() > 0) {
            populateTargets(shareItems);
        } else {
            if (getActivity() != null) {
                // The load runs on an io thread and its results arrive on the main thread, where
                // views can be built. The application context is what the load receives.
                ShareTargetManager.getInstance()
                        .loadShareTargets(getActivity().getApplicationContext(), CameraConfig.isKorea)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Observer<ArrayList<ImageItem>>() {
                            @Override
                            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                                // Registered so that clearing disposables in onDestroy stops the
                                // load's later callbacks.
                                disposables.add(d);
                            }

                            @Override
                            public void onNext(ArrayList<ImageItem> items) {
                                // Each emitted list is added as a new set of cells. Nothing clears
                                // the row between emissions.
                                populateTargets(items);
                            }

                            private void populateTargets(ArrayList<ImageItem> items) {
                                // The fragment may have been detached while loading. Building
                                // cells needs a context, so in that case the result is dropped.
                                if (getContext() != null) {
                                    ShareFragment.this.populateTargets(items);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failure is only logged. The row stays empty and the panel
                                // stays open.
                                Logger.e("load share error : " + e.getLocalizedMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } else {
                // With no activity there is no context to load with, so the fragment dismisses
                // itself through the back handler, which calls remove.
                onBackPressed();
            }
        }
    }

    /**
     * Builds one vertical cell: a 36 dp icon over a caption 12 dp high, placed 6 dp below the
     * icon. The cell is 92 dp tall and as wide as a fifth of the screen width after removing 20
     * scaled units on each side. For example, if scale(20) gives 40 px on a 1080 px screen, the
     * cell is (1080 - 80) / 5 = 200 px wide.
     */
    private ViewGroup createTargetView(String text, int iconRes, int id) {
        int fullWidth = (int) ((CameraConfig.screenSize.x - scaler.scale(20.0f) * 2) / (float) 5);
        int fullHeight = (int) CameraLayoutHelper.getInstance(getContext()).dpToPx(92.0f);

        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(fullWidth, fullHeight));
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER);
        row.setVerticalGravity(Gravity.CENTER);

        ImageView iv = new ImageView(getActivity());
        int fullItemSize = (int) CameraLayoutHelper.getInstance(getContext()).dpToPx(36.0f);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(fullItemSize, fullItemSize);
        iv.setLayoutParams(param);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // iconRes has to be a real drawable resource id.
        iv.setImageResource(iconRes);
        row.addView(iv);

        TextView tv = new TextView(getActivity());
        int txHeight = (int) CameraLayoutHelper.getInstance(getContext()).dpToPx(12);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, txHeight);
        param2.topMargin = (int) CameraLayoutHelper.getInstance(getContext()).dpToPx(6);
        tv.setLayoutParams(param2);
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#454545"));
        tv.setGravity(Gravity.CENTER);
        // The size is set in dip rather than sp, so the caption ignores the user's font scale and
        // fits its fixed 12 dp height.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.f);
        tv.setTypeface(FontUtil.getTypeface(getContext()));
        row.addView(tv);

        // The tag is the item's index in the list given to populateTargets. It is boxed as an
        // Integer, and onTargetClick casts it back to int.
        row.setTag(id);
        return row;
    }

    /**
     * Same layout as the resource-id overload, but it shows a Drawable supplied by the item
     * itself.
     */
    private ViewGroup createTargetView(String text, Drawable drawable, int id) {
        int fullWidth = (int) ((CameraConfig.screenSize.x - scaler.scale(20.0f) * 2) / (float) 5);
        int fullHeight = (int) CameraLayoutHelper.getInstance(getContext()).dpToPx(92.0f);

        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(fullWidth, fullHeight));
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER);
        row.setVerticalGravity(Gravity.CENTER);

        ImageView iv = new ImageView(getActivity());
        int fullItemSize = (int) CameraLayoutHelper.getInstance(getContext()).dpToPx(36.0f);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(fullItemSize, fullItemSize);
        iv.setLayoutParams(param);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageDrawable(drawable);
        row.addView(iv);

        TextView tv = new TextView(getActivity());
        int txHeight = (int) CameraLayoutHelper.getInstance(getContext()).dpToPx(12);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, txHeight);
        param2.topMargin = (int) CameraLayoutHelper.getInstance(getContext()).dpToPx(6);
        tv.setLayoutParams(param2);
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#454545"));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.f);
        tv.setTypeface(FontUtil.getTypeface(getContext()));
        row.addView(tv);

        row.setTag(id);
        return row;
    }

    private void setListener(TargetSelectListener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty list adds nothing and leaves the row's visibility as it was.
     */
    private void populateTargets(List<ImageItem> imageItems) {
        if (imageItems != null && imageItems.size() > 0) {
            for (int i = 0; i < imageItems.size(); i++) {
                ViewGroup iv;

                String title = "";
                int icon = -1;

                // The item's own icon, when present, takes precedence over the mapped resource
                // chosen below.
                Drawable drawable = imageItems.get(i).getIcon();

                // Each label is compared case-insensitively with a fixed set of package names, and
                // the first match picks the bundled icon and title. A label that matches nothing
                // leaves the title empty and the icon at -1.
                if (imageItems.get(i).getLabel().equalsIgnoreCase("com.kakao.talk")) {
                    icon = R.drawable.share_ic_kakaotalk;
                    title = getString(R.string.share_kakaotalk);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("com.instagram.android")) {
                    icon = R.drawable.share_ic_insta;
                    title = getString(R.string.share_instagram);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("com.facebook.katana")) {
                    icon = R.drawable.share_ic_facebook;
                    title = getString(R.string.share_facebook);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("com.kakao.story")) {
                    icon = R.drawable.share_ic_kakaostory;
                    title = getString(R.string.share_kakaostory);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("com.pinterest")) {
                    icon = R.drawable.share_ic_pinterest;
                    title = getString(R.string.share_pinterest);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("com.facebook.orca")) {
                    icon = R.drawable.share_ic_orca;
                    title = getString(R.string.share_facebook_orca);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("com.twitter.android")) {
                    icon = R.drawable.share_ic_twitter;
                    title = getString(R.string.share_twitter);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("com.whatsapp")) {
                    icon = R.drawable.share_ic_whatsapp;
                    title = getString(R.string.share_whatapp);

                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("com.tumblr")) {
                    icon = R.drawable.share_ic_tumblr;
                    title = getString(R.string.share_tumblr);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("com.tencent.minihd.qq")) {
                    icon = R.drawable.share_ic_tencent;
                    title = getString(R.string.share_tencent_qq);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("com.tencent.mm")) {
                    icon = R.drawable.share_ic_wechat;
                    title = getString(R.string.share_tencent);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("jp.naver.line.android")) {
                    icon = R.drawable.share_ic_line;
                    title = getString(R.string.share_line);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("com.ixvabex.android.apps.plus")) {
                    icon = R.drawable.share_ic_googleplus;
                    title = getString(R.string.share_google_plus);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase("...")) {
                    icon = R.drawable.share_ic_more;
                    title = getString(R.string.share_more);
                } else if (imageItems.get(i).getLabel().equalsIgnoreCase(ShareTargetManager.getInstance().getDefaultSmsPackage())) {
                    icon = R.drawable.share_ic_sms;
                    title = getString(R.string.share_sms);
                }

                // Only the first five targets are shown, all in the first row.
                if (i < 5) {
                    if (firstRowLayout != null) {
                        // A non-null drawable from the item takes precedence over the mapped icon.
                        // The mapped title is used in both cases.
                        if (drawable != null) {
                            iv = createTargetView(title, drawable, i);
                        } else {
                            iv = createTargetView(title, icon, i);
                        }

                        // The lambda captures this same list, so the index stored in the cell's
                        // tag refers back to the item it was built from.
                        iv.setOnClickListener(v -> onTargetClick(imageItems, v));

                        // Cells are appended without clearing the row first.
                        firstRowLayout.addView(iv);

                        // The row is made visible as soon as it holds at least one cell.
                        if (firstRowLayout.getVisibility() != View.VISIBLE) {
                            firstRowLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
        }
    }

    /**
     * Finds the item through the cell's int tag. A tap is ignored when there is no listener, when
     * the index falls outside the list, or when the entry at that index is null.
     */
    private void onTargetClick(List imageItems, View v) {
        if (listener != null) {
            int index = (int) v.getTag();
            if (index >= 0 && imageItems.size() > index) {
                if (imageItems.get(index) != null) {
                    listener.onTargetSelected((ImageItem) imageItems.get(index));
                }
            }
        }
    }
}
