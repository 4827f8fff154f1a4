/*
 * Shows a slide-up panel with a two-column grid of logos. onCreate builds the slide-up and
 * slide-down animations; onCreateView inflates the hidden panel, connects the adapter to
 * LogoManager and applies the DATE_TIME type. A tap is turned from an adapter position into a
 * logo-list index, where position 0 means no logo, and is passed to the select listener unless a
 * logo is already attached. The disabled and attached flags control a hint that swallows touches;
 * attached also removes the adapter's selection listener. hide notifies the dismiss listener and
 * plays the slide-down, whose end removes the fragment. onDestroyView saves LogoManager and drops
 * references.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.logo;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;

public class FragmentLogo extends CandyFragment implements OnClickRippleListener {
    private ImageView logoImageView;
    private ConstraintLayout containerLayout;
    private TextView disableHint;

    @Override
    protected void findViews(View rootView) {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_logo;
    }

    @Override
    protected void init() {

    }

    public enum LogoType {
        DATE_TIME,
        WATERMARK
    }

    public enum DisableState {
        DISABLE_OFF,
        DISABLE_ALREADY_ATTACHED
    }

    private final int grayTextColor = 0xff999999;
    private final int lightGrayTextColor = 0xffd1d1d1;

    /**
     * In milliseconds; applied to both animations, replacing the duration loaded from the
     * animation resource.
     */
    private final int animationDuration = 250;

    private RecyclerView logoList;
    private GridLayoutManager gridLayoutManager;
    private LogoManager logoProvider;
    /**
     * Starts as WATERMARK, so the applyType(DATE_TIME) call in onCreateView is not skipped as a
     * repeat.
     */
    private LogoType currentType = LogoType.WATERMARK;
    private LogoAdapter logoAdapter;
    private int lastIndex;

    private boolean disabled;
    private boolean attached;

    private CameraLayoutHelper screenHelper;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public interface LogoSelectListener {
        void onLogoSelected(Drawable watermark);
    }

    public interface DismissListener {
        void onDismiss();
    }

    // Animation
    private Animation showAnimation;
    private Animation hideAnimation;

    // View
    private View contentView;
    private View rootView = null;
    private StartAnimationListener animationStartListener;

    public void setAnchorView(View view) {
        contentView = view;
    }

    public FragmentLogo() {
        // Required empty public constructor
        contentView = null;
    }

    public interface StartAnimationListener {
        void onStartAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 애니메이션 생성
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);

        // 지속시간을 0.25초로 설정
        showAnimation.setDuration(animationDuration);

        // The start callback notifies the optional start listener; the end callback marks layout
        // complete and scrolls the grid back to its first item.
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (animationStartListener != null) {
                    animationStartListener.onStartAnimation();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsLayoutComplete = true;
                logoList.scrollToPosition(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        hideAnimation.setDuration(animationDuration);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // Once the slide-down ends the fragment is removed, and the root is made INVISIBLE so
            // a later show() passes its visibility check and animates again.
            @Override
            public void onAnimationEnd(Animation animation) {
                FragmentLogo.this.remove();

                if (rootView != null) {
                    rootView.clearAnimation();
                    rootView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an activity no view is created and null is returned.
        if (getActivity() == null) {
            if (getActivity() != null && getActivity().getFragmentManager() != null && getActivity()
                    .getFragmentManager()
                    .beginTransaction() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            }

            return null;
        }

        screenHelper = CameraLayoutHelper.getInstance(getContext());
        logoProvider = LogoManager.getInstance(getContext());

        // Inflated INVISIBLE and focused; show() later makes it visible and starts the slide-up.
        rootView = inflater.inflate(R.layout.fragment_logo, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setVisibility(View.INVISIBLE);
        disableHint = rootView.findViewById(R.id.tv_disable);
        disableHint.setTypeface(FontUtil.getTypeface(getContext()));
        // Returning true consumes every touch on the hint, so none pass to the views behind it.
        disableHint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Eat this event
                return true;
            }
        });

        gridLayoutManager = new GridLayoutManager(getContext(), 2);
        gridLayoutManager.setAutoMeasureEnabled(false);
        // The left margin is half of screenSize.y minus marginOffset; with y 2400 and offset 100
        // it is 1100px, and the grid below gets the same margin.
        CameraLayoutHelper.setLeftMargin((CameraConfig.screenSize.y / 2) - CameraConfig.marginOffset, disableHint);

        // The adapter takes disabled only here; later setDisabled calls change the hint but not
        // the adapter.
        logoAdapter = new LogoAdapter(getContext(), logoProvider, disabled);
        logoAdapter.setOnLogoSelectedListener(selectionListener);
        logoAdapter.setLogoListener(logoEventListener);

        logoList = rootView.findViewById(R.id.rv_logo);
        // A zero change duration makes item updates redraw at once instead of cross-fading.
        logoList.getItemAnimator().setChangeDuration(0L);
        CameraLayoutHelper.setLeftMargin((CameraConfig.screenSize.y / 2) - CameraConfig.marginOffset, logoList);

        logoList.setLayoutManager(gridLayoutManager);

        logoList.setAdapter(logoAdapter);
        logoList.setHasFixedSize(true);

        // loadExif uses logoName as it is at this moment, so setLogoName must be called before the
        // view is created to take effect.
        if (logoProvider != null) {
            logoProvider.loadExif(logoName);
            logoProvider.refreshLogos();
        }
        applyType(LogoType.DATE_TIME);

        return rootView;
    }

    /**
     * Only DISABLE_ALREADY_ATTACHED sets new text; DISABLE_OFF shows the hint with whatever text
     * it already has. Either way the grid scrolls back to its first item.
     */
    private void updateHint(TextView disableHint, DisableState disableState) {
        if (disableHint != null) {
            switch (disableState) {
                case DISABLE_ALREADY_ATTACHED: {
                    disableHint.setText(getString(R.string.watermark_already_applied));
                    break;
                }
            }

            disableHint.setVisibility(View.VISIBLE);
            int pos = 0;
            if (logoList != null) logoList.scrollToPosition(pos);
        }
    }

    private void hideHint(TextView disableHint) {
        if (disableHint != null) disableHint.setVisibility(View.GONE);
    }

    private boolean pendingLoad = false;

    private String logoName;

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    private int selectedIndex;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private LogoEventListener logoEventListener = new LogoEventListener() {
    };

    public interface LogoEventListener {

    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;

        if (this.disabled) {
            updateHint(disableHint, DisableState.DISABLE_OFF);
        } else {
            hideHint(disableHint);
        }
    }

    /**
     * Ignored entirely before onCreateView has created the adapter. When attached, the adapter's
     * selection listener is set to null, so taps stop reporting selections until this is called
     * with false.
     */
    public void setAttached(boolean attached) {
        if (logoAdapter != null) {
            this.attached = attached;

            if (this.attached) {
                updateHint(disableHint, DisableState.DISABLE_ALREADY_ATTACHED);
            } else {
                hideHint(disableHint);
            }

            logoAdapter.setOnLogoSelectedListener(this.attached ? null : selectionListener);
        }
    }

    public boolean isAttached() {
        return attached;
    }

    private LogoSelectListener selectListener;
    private DismissListener dismissListener;

    public void setSelectListener(LogoSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Returns at once when the type is unchanged. DATE_TIME restores the saved selection in the
     * adapter, passes attached to it and picks the hint, with attached taking priority over
     * disabled. WATERMARK does nothing.
     */
    private void applyType(LogoType currentType) {
        if (this.currentType != null && this.currentType == currentType) {
            return;
        }

        this.currentType = currentType;

        switch (this.currentType) {
            case DATE_TIME: {
                if (logoList != null && logoAdapter != null) {
                    logoAdapter.setSelectedPosition(selectedIndex == -1 ? -1 : selectedIndex);
                    logoAdapter.setFlag(attached);
                }

                if (attached) {
                    updateHint(disableHint, DisableState.DISABLE_ALREADY_ATTACHED);
                } else if (disabled) {
                    updateHint(disableHint, DisableState.DISABLE_OFF);
                } else {
                    hideHint(disableHint);
                }
                break;
            }
            case WATERMARK: {
                break;
            }
        }

    }

    @Override
    public void onClickRipple(View v) {
        onClickView(v);
    }

    @Override
    public void onDestroyView() {
        Logger.trace();

        if (logoImageView != null && logoImageView.getParent() != null) {
            ((ViewGroup) logoImageView.getParent()).removeView(logoImageView);
            logoImageView = null;
        }

        if (containerLayout != null && containerLayout.getParent() != null) {
            ((ViewGroup) containerLayout.getParent()).removeView(containerLayout);
            containerLayout = null;
        }

        if (dismissListener != null) {
            dismissListener.onDismiss();
            dismissListener = null;
        }

        if (showAnimation != null) {
            showAnimation.cancel();
            showAnimation = null;
        }

        if (hideAnimation != null) {
            hideAnimation.cancel();
            hideAnimation = null;
        }

        if (rootView != null) {
            ViewUtil.release(rootView);
            rootView = null;
        }

        if (logoProvider != null) {
            logoProvider.save();
            logoProvider = null;
        }

        selectListener = null;
        prefsEditor = null;
        prefs = null;

        MemoryUtil.cleanUp();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root is still INVISIBLE at this point, so this first show() always plays the
        // slide-up.
        show();
    }

    @Override
    public boolean onBackPressed() {
        // Back always starts the hide and is reported as consumed.
        hide();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            hide();
        } else {
            show();
        }
    }

    public void hide() {
        // The dismiss listener fires right away, not when the animation ends. The slide-down runs
        // only when the root is visible, and the fragment is removed only when it ends.
        if (this.dismissListener != null) { this.dismissListener.onDismiss(); this.dismissListener = null; }
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) rootView.startAnimation(hideAnimation);
    }

    public void show() {
        // Skips roots that are already visible, so repeated calls do not restart the animation.
        if (rootView != null && rootView.getVisibility() != View.VISIBLE) {
            rootView.setVisibility(View.VISIBLE);
            rootView.startAnimation(showAnimation);
        }
    }

    private LogoAdapter.OnLogoSelectedListener selectionListener = new LogoAdapter.OnLogoSelectedListener() {
        @Override
        public void onPositionChanged(int position) {
            // Position 0 or below means no logo: selectedIndex becomes -1 and the listener gets
            // null. Position 3 gives selectedIndex 2 and passes the logo at list index 2, cast to
            // Drawable.
            if (position <= 0) {
                selectedIndex = -1;
            } else {
                selectedIndex = position - 1;
            }

            if (selectListener != null && logoProvider != null && !attached) {
                selectListener.onLogoSelected(position <= 0 ? null : (Drawable) logoProvider.getLogoList().get(position - 1));
            }
        }
    };

    public void setLogoName(String logoName) {
        this.logoName = logoName;
    }

    public void setAnimationStartListener(StartAnimationListener animationStartListener) {
        this.animationStartListener = animationStartListener;
    }

    public float getContentY() {
        // Reports the root's current Y, or 0 when no view exists yet or after onDestroyView.
        if (rootView != null) return rootView.getY();

        return 0;
    }
}
