/*
 * Supplies a non-selectable, non-draggable section header for the settings list shown through
 * FlexibleAdapter. The adapter asks getLayoutRes for the layout, and createViewHolder inflates it
 * into a HeaderViewHolder. bindViewHolder then copies the stored title into that holder's text
 * view. The holder sets the title's size and bold style once, when it is created. It changes the
 * title's height and top margin only when CameraLayoutHelper reports that a resize is needed.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera.setting;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.FontUtil;
import com.lorrivex.camera.capture.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;

import java.util.List;

/**
 * Section header row with an optional title. Two headers are equal only when both titles are
 * non-null and equal, so a header with a null title equals no header other than itself.
 */
public class SettingHeaderItem extends AbstractHeaderItem<SettingHeaderItem.HeaderViewHolder> implements IHeader<SettingHeaderItem.HeaderViewHolder> {
    /**
     * Stays null when the no-argument constructor is used; bindViewHolder then passes that null
     * straight to setText.
     */
    private String headerTitle = null;

    /**
     * Every header starts visible and can't be selected or dragged; the titled constructor gets
     * the same flags through this().
     */
    public SettingHeaderItem() {
        setHidden(false);
        setSelectable(false);
        setDraggable(false);
    }

    /**
     * Chains to the no-argument constructor so both constructors apply the same header flags.
     */
    public SettingHeaderItem(String headerTitle) {
        this();
        this.headerTitle = headerTitle;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.line_setting_header;
    }

    @Override
    public HeaderViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // The inflater argument is not used; inflation goes through the parent's context with
        // attachToRoot false, because RecyclerView attaches item views itself.
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
        holder.titleText.setText(headerTitle);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && o instanceof SettingHeaderItem) {
            String otherHeaderTitle = ((SettingHeaderItem) o).headerTitle;
            if (otherHeaderTitle != null && otherHeaderTitle.equals(this.headerTitle)) {
                return true;
            }
        }
        return false;
    }

    public class HeaderViewHolder extends FlexibleViewHolder {
        protected TextView titleText;

        public HeaderViewHolder(View view, FlexibleAdapter adapter) {
            // The true third argument is the FlexibleViewHolder flag used for sticky-header
            // holders.
            super(view, adapter, true);
            RelativeLayout layout = view.findViewById(R.id.ly_navigation_header);
            titleText = layout.findViewById(R.id.tv_navi_head_title);
            CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(view.getContext());
            // The font size comes from a dimension resource through CameraLayoutHelper.
            // setTypeface runs after this call, so the final style is the default typeface in
            // bold, whatever this call set.
            layoutHelper.applyTextSize(FontUtil.getDefaultTypeface(view.getContext()), R.dimen.main_page_setting_header_font_size, new TextView[]{titleText});
            titleText.setTypeface(FontUtil.getDefaultTypeface(view.getContext()), Typeface.BOLD);

            if (layoutHelper.isResizeNeeded()) {
                // The cast requires the title's layout params to be margin params, so the layout
                // file must place it in a parent that provides them.
                ConstraintLayout.MarginLayoutParams layoutParams = (ConstraintLayout.MarginLayoutParams)titleText.getLayoutParams();
                layoutParams.height = (int) layoutHelper.getDimension(R.dimen.main_page_setting_header_height);
                layoutParams.topMargin = (int) layoutHelper.getDimension(R.dimen.main_page_navigation_header_margin_top);
                titleText.setLayoutParams(layoutParams);
            }
        }

    }
}
