/*
 * Shows a sample picture redrawn through whichever filter the strip selects, and lets the user
 * apply, reset or close. init reads the arguments, decodes the sample, gets the filter engine, and
 * builds a filter controller whose applied and previewed callbacks both lead to showFilter; it
 * then puts the strip fragment in place and refreshes the controller. showFilter draws the sample
 * through the filter's shader and keeps the drawn bitmap so it can be recycled later. It also
 * posts the new filter state on the RxBus. onDestroyView frees both bitmaps, and onDestroy
 * releases the controller.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.android.engine.shader.ShaderGroup;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraStates;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterController;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterEngine;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterFactory;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.ui.FilterFragment;

/**
 * Lets the user try the filters on a sample picture: the filter strip (FilterFragment) below the
 * picture, which shows the chosen filter. Apply keeps the chosen filter as the one the camera
 * starts with, Reset goes back to the unfiltered picture, Close (or back) leaves. The arguments
 * "navFunction" (where the screen was opened from, logged) and "isFirstUse" (shows a hint until
 * the first filter is tried) are read when the views are made.
 */
public class FragmentFilterExperience extends CandyFragment {

    public static final String TAG = "FragmentFilterExperience";
    /**
     * Tag the strip fragment is placed under in the child fragment manager.
     */
    private static final String FILTER_TAG = "frag_filter";

    /** Hears the screen's three actions. */
    public interface ExperienceListener {
        void onClose();

        void onApply();

        void onReset();
    }

    /**
     * When null, close removes the fragment itself, and apply and reset act only on the
     * controller.
     */
    private ExperienceListener listener;
    private FilterController filterController;
    private FilterEngine filterEngine;
    private ImageView sampleView;
    private TextView nameView;
    private ImageView favoriteView;
    private TextView guideView;
    /**
     * Decoded in init and owned here; recycled in onDestroyView.
     */
    private Bitmap sample;
    /**
     * The filtered bitmap now on screen, or null when the shader handed back the sample itself, so
     * recycling it can never free sample.
     */
    private Bitmap shown;
    /** The filter the sample is drawn with. */
    private Filter shownFilter;

    public static FragmentFilterExperience newInstance() {
        return new FragmentFilterExperience();
    }

    public void setListener(ExperienceListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_filter_experience;
    }

    @Override
    protected void findViews(View root) {
        sampleView = root.findViewById(R.id.iv_sample);
        nameView = root.findViewById(R.id.tv_filter_name);
        favoriteView = root.findViewById(R.id.iv_favor);
        guideView = root.findViewById(R.id.tv_guide);
        root.findViewById(R.id.btn_close).setOnClickListener(this);
        root.findViewById(R.id.btn_reset).setOnClickListener(this);
        root.findViewById(R.id.btn_apply).setOnClickListener(this);
    }

    @Override
    protected void init() {
        Context context = requireContext();
        Bundle args = getArguments();
        String navFunction = args != null ? args.getString("navFunction", "") : "";
        // With no arguments both values fall back, so the hint stays hidden.
        boolean firstUse = args != null && args.getBoolean("isFirstUse", false);
        guideView.setVisibility(firstUse ? View.VISIBLE : View.GONE);
        // A failure in analytics is only logged, and the rest of setup goes on.
        try {
            AnalyticsManager.getInstance(context).logEvent("filter_experience", AnalyticsManager.EventType.ACTION,
                    "nav_function", navFunction, "first_use", String.valueOf(firstUse));
        } catch (Exception e) {
            Logger.e(TAG, "analytics: " + e.getMessage());
        }

        sample = BitmapFactory.decodeResource(getResources(), R.drawable.filter_ex_sample);
        sampleView.setImageBitmap(sample);

        // If the holder has no engine, one is created; init runs on whichever engine is used.
        filterEngine = FilterEngine.Holder.getInstance();
        if (filterEngine == null) {
            filterEngine = FilterEngine.Factory.create(null);
        }
        filterEngine.init(context);

        // A controller left from an earlier init is released before it is replaced.
        if (filterController != null) {
            filterController.release();
            filterController = null;
        }
        filterController = FilterFactory.INSTANCE.createController(context, new FilterController.FilterListener() {
            @Override
            public void onFilterApplied(Filter filter, int index) {
                showFilter(filter, index);
            }

            @Override
            public void onFilterPreviewed(Filter filter, int index) {
                showFilter(filter, index);
            }

            @Override
            public void onItemToggled(int index, boolean favorite) {
                // The favourite mark changes only when the toggled entry has the same id as the
                // filter on screen; a negative index is ignored.
                if (favoriteView != null && shownFilter != null && filterController != null
                        && index >= 0 && filterController.getFilters().get(index).getId() == shownFilter.getId()) {
                    favoriteView.setVisibility(favorite ? View.VISIBLE : View.GONE);
                }
            }
        }, -1);
        // createController may return null. In that case a toast is shown, no strip is attached,
        // and the buttons find a null controller and skip it.
        if (filterController == null) {
            showToast(true, getString(R.string.filter_ex_no_filters));
            return;
        }

        // commitAllowingStateLoss lets the commit go through even after the state has been saved,
        // instead of throwing.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ly_filter, FilterFragment.Factory.createFragment(filterController, new FilterFragment.Callback() {
                    @Override
                    public void onCancel() {
                        showToast(getString(R.string.filter_favor_explain_way));
                    }

                    @Override
                    public void onNoFilters() {
                        showToast(true, getString(R.string.filter_ex_no_filters));
                    }

                    @Override
                    public void onEditRequested() {
                        apply();
                    }
                }), FILTER_TAG)
                .commitAllowingStateLoss();
        // Runs after the strip fragment is in place, so the strip exists when the controller's
        // list is refreshed.
        filterController.refresh();
    }

    @Override
    protected void onClickView(View v) {
        int id = v.getId();
        if (id == R.id.btn_close) {
            close();
        } else if (id == R.id.btn_reset) {
            if (filterController != null) {
                // Reset selects entry 0 of the strip, then tells the listener.
                filterController.select(0);
            }
            if (listener != null) {
                listener.onReset();
            }
        } else if (id == R.id.btn_apply) {
            apply();
        } else {
            super.onClickView(v);
        }
    }

    /** Back leaves the screen, unless a child fragment used the press. */
    @Override
    public boolean onBackPressed() {
        // Child fragments get the press first; otherwise back always closes and reports the press
        // as used.
        if (super.onBackPressed()) {
            return true;
        }
        close();
        return true;
    }

    @Override
    public void onDestroyView() {
        // The view drops its bitmap before the bitmaps are recycled, so it never draws a recycled
        // one.
        if (sampleView != null) {
            sampleView.setImageDrawable(null);
        }
        recycleShown();
        if (sample != null && !sample.isRecycled()) {
            sample.recycle();
        }
        sample = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The controller lives until the fragment is destroyed, not only until its view goes.
        if (filterController != null) {
            filterController.release();
            filterController = null;
        }
        super.onDestroy();
    }

    private void apply() {
        if (filterController != null) {
            filterController.save();
        }
        if (listener != null) {
            listener.onApply();
        }
    }

    private void close() {
        if (listener != null) {
            listener.onClose();
        } else {
            remove();
        }
    }

    /** Draws the sample through the filter, names it and moves the strip's selection to it. */
    private void showFilter(Filter filter, int index) {
        // Callbacks can arrive after the view or sample are gone; then nothing is drawn.
        if (sample == null || sampleView == null || getContext() == null) {
            return;
        }
        // The hint hides once any filter other than ORIGIN_ID is shown, and a later ORIGIN_ID
        // filter does not bring it back.
        if (guideView != null && filter.getId() != Filter.ORIGIN_ID) {
            guideView.setVisibility(View.GONE);
        }
        ShaderGroup shader = filterEngine.createShader(getContext(), filter.getSpec().getShader(), filter.getName(),
                filter.getPath(), filter.getSpec().getTexture(), filter.getSpec().getOptions(), true);
        // The intensity is set before apply, so the bitmap is drawn with this filter's value.
        filterEngine.setIntensity(filter.getValue());
        Bitmap result = shader.apply(sample);
        sampleView.setImageBitmap(result);
        // The old bitmap is recycled only after the view holds the new one. If the shader returns
        // sample itself, shown becomes null and the sample survives the next call.
        recycleShown();
        shown = result != sample ? result : null;

        shownFilter = filter;
        nameView.setText(filter.getName());
        // getColor must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise
        // parseColor throws.
        nameView.setBackgroundColor(Color.parseColor(filter.getColor()));
        favoriteView.setVisibility(filter.getFavoriteIndex() >= 0 ? View.VISIBLE : View.GONE);

        // Other subscribers get the shader, filter and strip index of what is now shown.
        RxBus.getInstance().post(new CameraStates.FilterState(shader, filter, index, true));
    }

    /**
     * Clears the field too, so a second call finds nothing to recycle.
     */
    private void recycleShown() {
        if (shown != null && !shown.isRecycled()) {
            shown.recycle();
        }
        shown = null;
    }
}
