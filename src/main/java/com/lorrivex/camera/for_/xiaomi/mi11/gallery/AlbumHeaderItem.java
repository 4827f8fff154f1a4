/*
 * Builds one header row of a sectioned photo grid in one of two forms, picked by groupId: -1 gives
 * a title bar with a tappable title and a content switch, and any other value gives a date header
 * with an optional select-all button. createViewHolder inflates the matching layout and holder,
 * and bindViewHolder branches on the holder type, so the two choices must stay paired. Callers set
 * the title, flags and listeners before the adapter binds. Binding a date header records its
 * position, repaints the select-all button from allSelected and clears the changed flag that
 * setAllSelected raises; release drops both listeners.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.base.ui.BaseScaler;
import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.SwitchButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AlbumHeaderItem extends AbstractHeaderItem<FlexibleViewHolder> {
    private String title;
    private int groupId;
    /**
     * Stays -1 until a date header is bound; title headers never write it, so isBound remains
     * false for them.
     */
    private int boundPosition = -1;
    /**
     * The title switch's state, kept across recycling: each bind restores the switch from it, and
     * the switch's listener writes it back.
     */
    private boolean switchOn = true;
    /**
     * Picks VISIBLE or INVISIBLE for the switch, so a hidden switch still keeps its space in the
     * row.
     */
    private boolean showSwitch = true;
    private boolean allSelected = false;
    /**
     * Raised by setAllSelected only when the value actually changes, and cleared at the end of
     * each date-header bind. isChanged therefore tells whether the button still shows an old
     * state.
     */
    private boolean changed = false;
    /**
     * When false, the select-all button is set to GONE and no click listener is attached during
     * that bind.
     */
    private boolean showSelectAllButton = true;

    public AlbumHeaderItem(int groupId, Context context) {
        super();
        this.groupId = groupId;
        this.context = context;
        // Disabled: taps on a header do nothing, and the detail pager, which keeps enabled items
        // only, leaves headers out.
        this.setEnabled(false);

        // Formatted as yyyy.MM.dd so it can be compared with the title string. It is computed once
        // here, so the custom-title swap matches the day the header was built, not the day it is
        // bound.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        todayDate = sdf.format(new Date());
    }

    private String todayDate;

    /**
     * Headers are equal by groupId alone, so a header rebuilt for the same group with a different
     * title or different flags counts as the same item.
     */
    @Override public boolean equals(Object inObject) {
        if (inObject instanceof AlbumHeaderItem) {
            AlbumHeaderItem inItem = (AlbumHeaderItem)inObject;
            return this.getGroupId() == inItem.getGroupId();
        }
        return false;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getBoundPosition() {
        return boundPosition;
    }

    /**
     * True once a date header has been bound at a position, which getBoundPosition then gives.
     */
    public boolean isBound() {
        return boundPosition >= 0;
    }

    private Context context;
    public void setShowSelectAllButton(boolean show) {
        showSelectAllButton = show;
    }

    @Override public int getLayoutRes() {
        // Only -1 selects the title-bar layout; every other groupId, including other negative
        // values, gets the date layout.
        return groupId == -1 ? R.layout.item_album_recycler_title_header : R.layout.item_album_recycler_header;
    }

    @Override public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // The holder type chosen here decides which branch bindViewHolder takes, so it must follow
        // the same groupId test as getLayoutRes.
        return groupId == -1 ? new AlbumHeaderItem.TitleHeaderViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter) : new AlbumHeaderItem.HeaderViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, final FlexibleViewHolder holder, final int position, List payloads) {
        // For the title bar, the switch's listener is removed before setChecked so that restoring
        // switchOn does not report a change the user did not make; a fresh listener is attached
        // afterwards.
        if (holder instanceof TitleHeaderViewHolder) {
            ((TitleHeaderViewHolder) holder).headerButton.setVisibility(View.VISIBLE);
            ((TitleHeaderViewHolder) holder).headerButton.setOnClickRippleListener(new OnClickRippleListener() {
                @Override
                public void onClickRipple(View v) {
                    if (headerListener != null) {
                        headerListener.onHeaderClick();
                    }
                }
            });
            ((TitleHeaderViewHolder) holder).titleText.setText(title);
            ((TitleHeaderViewHolder) holder).divider.setVisibility(View.VISIBLE);

            ((TitleHeaderViewHolder) holder).contentSwitch.setVisibility(showSwitch ? View.VISIBLE : View.INVISIBLE);
            ((TitleHeaderViewHolder) holder).contentSwitch.setOnCheckedChangeListener(null);
            ((TitleHeaderViewHolder) holder).contentSwitch.setChecked(switchOn);
            ((TitleHeaderViewHolder) holder).contentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stored before the callback, so a rebind after recycling shows the user's
                    // last choice.
                    switchOn = isChecked;
                    if (headerListener != null) {
                        headerListener.onSwitchChanged(isChecked);
                    }
                }
            });
        }else {
            ((HeaderViewHolder) holder).headerText.setVisibility(View.VISIBLE);
            // A title equal to today's yyyy.MM.dd string is replaced by customTitle when
            // customTitle is set and not empty. For example, with customTitle set, today's header
            // shows the custom text while earlier days show their date; with customTitle null or
            // empty, every header shows its title.
            if (todayDate != null && getTitle() != null && getTitle().equals(todayDate) && customTitle != null && !customTitle.equals("")) {
                ((HeaderViewHolder) holder).headerText.setText(customTitle);
            }else {
                ((HeaderViewHolder) holder).headerText.setText(getTitle());
            }

            // The button's visibility and click listener are touched only when the inflated layout
            // has the button.
            if (((HeaderViewHolder) holder).selectAllButton != null) {
                if (showSelectAllButton) {
                    ((HeaderViewHolder) holder).selectAllButton.setVisibility(View.VISIBLE);
                    ((HeaderViewHolder) holder).selectAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectAllListener != null) {
                                // The header's position at click time.
                                selectAllListener.onSelectAllClick(holder.getAdapterPosition());
                            }
                        }
                    });
                }else {
                    ((HeaderViewHolder) holder).selectAllButton.setVisibility(View.GONE);
                }
            }
            // Overwritten on every date bind, so it holds the position of the last bind, not later
            // moves; the click handler above reads the live position instead.
            boundPosition = position;
            if (context != null) {
                BaseScaler scaler = BaseScaler.getInstance(context);
                // allSelected chooses the look only while FragmentGridAlbum.loadingMore is true.
                // Otherwise allSelected is reset to false and the plain select-all look is drawn.
                if (FragmentGridAlbum.loadingMore != false) {
                    // Selected look: dark theme color on the underline and text, and the deselect
                    // label.
                    if (allSelected) {
                        Paint.FontMetrics fm = ((HeaderViewHolder) holder).selectAllButton.getPaint().getFontMetrics();
                        float fontHeight = Math.abs(fm.top - fm.bottom);
                        // The underline's top margin is minus half the header height left over
                        // after the font height, plus scale(4). With a height of 120 and a font
                        // height of 40 that is -40 plus scale(4), which pulls the underline up
                        // from the row's top.
                        BaseScaler.setMargins(0, (int) -((scaler.getDimension(R.dimen.album_grid_content_header_height) - fontHeight) / 2) + scaler.scale(4), 0, 0, ((HeaderViewHolder) holder).underline);
                        ((HeaderViewHolder) holder).underline.setBackgroundColor(CameraConfig.themeColorDark);
                        ((HeaderViewHolder) holder).selectAllButton.setTextColor(CameraConfig.themeColorDark);
                        ((HeaderViewHolder) holder).selectAllButton.setText(context.getString(R.string.album_deselect_all));
                    } else {
                        allSelected = false;
                        Paint.FontMetrics fm = ((HeaderViewHolder) holder).selectAllButton.getPaint().getFontMetrics();
                        float fontHeight = Math.abs(fm.top - fm.bottom);
                        BaseScaler.setMargins(0, (int) -((scaler.getDimension(R.dimen.album_grid_content_header_height) - fontHeight) / 2) + scaler.scale(4), 0, 0, ((HeaderViewHolder) holder).underline);
                        ((HeaderViewHolder) holder).underline.setBackgroundColor(CameraConfig.themeColorAccent);
                        ((HeaderViewHolder) holder).selectAllButton.setTextColor(CameraConfig.themeColorAccent);
                        ((HeaderViewHolder) holder).selectAllButton.setText(context.getString(R.string.album_select_all));
                    }
                }else {
                    // Resetting here means a rebind outside that mode drops any earlier
                    // all-selected state.
                    allSelected = false;
                    Paint.FontMetrics fm = ((HeaderViewHolder) holder).selectAllButton.getPaint().getFontMetrics();
                    float fontHeight = Math.abs(fm.top - fm.bottom);
                    BaseScaler.setMargins(0, (int) -((scaler.getDimension(R.dimen.album_grid_content_header_height) - fontHeight) / 2) + scaler.scale(4), 0, 0, ((HeaderViewHolder) holder).underline);
                    ((HeaderViewHolder) holder).underline.setBackgroundColor(CameraConfig.themeColorAccent);
                    ((HeaderViewHolder) holder).selectAllButton.setTextColor(CameraConfig.themeColorAccent);
                    ((HeaderViewHolder) holder).selectAllButton.setText(context.getString(R.string.album_select_all));
                }
            }

            // Cleared after painting so isChanged reports false until the next real change of
            // allSelected.
            changed = false;
        }

        // Logged at error level on every bind, for both header forms.
        Logger.e("header " + position + " " + getTitle() + " " + getGroupId());
    }

    /**
     * Both calls come from the title bar only: onHeaderClick from its ripple tap, and
     * onSwitchChanged after switchOn has been updated.
     */
    public interface HeaderListener {
        public void onHeaderClick();
        public void onSwitchChanged(boolean isOn);
    }

    /**
     * Receives the header's adapter position read at click time, which can differ from
     * getBoundPosition if items moved since the bind.
     */
    public interface SelectAllListener {
        public void onSelectAllClick(int position);
    }

    private HeaderListener headerListener;
    private SelectAllListener selectAllListener;
    private String customTitle;
    public void setCustomTitle(String value) {
        customTitle = value;
    }

    public void setAllSelected(boolean value) {
        // Comparing before assigning makes a repeated call with the same value leave changed
        // untouched.
        if (allSelected != value) {
            changed = true;
        }
        allSelected = value;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    public void release() {
        headerListener = null;
        selectAllListener = null;
    }

    public void setSelectAllListener(SelectAllListener listener) {
        selectAllListener = listener;
    }

    public void setHeaderListener(HeaderListener listener) {
        headerListener = listener;
    }

    /**
     * Gives the date text and the select-all button the same font size and the same height,
     * album_grid_content_header_height. The underline margin in bindViewHolder is computed from
     * that same height.
     */
    static class HeaderViewHolder extends FlexibleViewHolder {
        public TextView headerText;
        public TextView selectAllButton;
        public View underline;

        public HeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            underline = view.findViewById(R.id.underline);
            headerText = view.findViewById(R.id.header);
            selectAllButton = view.findViewById(R.id.btn_select_all);

            CameraLayoutHelper.getInstance(view.getContext()).scaleText(headerText, R.dimen.album_grid_content_header_font_size);
            CameraLayoutHelper.getInstance(view.getContext()).scaleText(selectAllButton, R.dimen.album_grid_content_header_font_size);
            CameraLayoutHelper.setHeight((int) CameraLayoutHelper.getInstance(view.getContext()).getDimension(R.dimen.album_grid_content_header_height), headerText, selectAllButton);
            CameraLayoutHelper.getInstance(view.getContext()).applyTextSize(FontUtil.getTypeface(view.getContext()), R.dimen.album_grid_content_header_font_size, new TextView[]{headerText});
            CameraLayoutHelper.getInstance(view.getContext()).applyTextSize(FontUtil.getTypeface(view.getContext()), R.dimen.album_grid_content_header_font_size, new TextView[]{selectAllButton});
        }
    }

    static class TitleHeaderViewHolder extends FlexibleViewHolder {
        public RippleRelativeLayout headerButton;
        public TextView navTitleText;
        public TextView titleText;
        public View divider;
        public SwitchButton contentSwitch;
        public TitleHeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            // Written straight into the inflated params. These exist because createViewHolder
            // inflates against the parent.
            view.getLayoutParams().width = CameraConfig.screenSize.x;
            headerButton = view.findViewById(R.id.btn_title_header);
            headerButton.setRippleColor(CameraConfig.themeColorDark);
            titleText = headerButton.findViewById(R.id.tv_title_header);
            navTitleText = view.findViewById(R.id.tv_nav_title_header);
            divider = view.findViewById(R.id.iv_title_header_divider);
            contentSwitch = view.findViewById(R.id.switch_content_type);

            CameraLayoutHelper.getInstance(view.getContext()).scaleText(navTitleText, R.dimen.album_grid_header_font_size);
            CameraLayoutHelper.getInstance(view.getContext()).scaleText(titleText, R.dimen.album_grid_header_font_size);

            // Only the tappable title area gets the header height; the nav title and switch keep
            // their layout sizes.
            CameraLayoutHelper.setHeight((int) CameraLayoutHelper.getInstance(view.getContext()).getDimension(R.dimen.album_grid_header_height), headerButton);
            int padding = (int) CameraLayoutHelper.getInstance(view.getContext()).getDimension(R.dimen.album_grid_header_drawable_padding);
            navTitleText.setCompoundDrawablePadding(padding);
            titleText.setCompoundDrawablePadding(padding);

            // The cast requires the switch's parent in the layout to be a RelativeLayout; any
            // other parent type throws ClassCastException here.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)contentSwitch.getLayoutParams();
            params.rightMargin = (int) CameraLayoutHelper.getInstance(view.getContext()).getDimension(R.dimen.album_grid_header_switch_right_margin);
            contentSwitch.setLayoutParams(params);

            CameraLayoutHelper.getInstance(view.getContext()).applyTextSize(FontUtil.getTypeface(view.getContext()), R.dimen.album_grid_header_font_size, new TextView[]{titleText});
            CameraLayoutHelper.getInstance(view.getContext()).applyTextSize(FontUtil.getTypeface(view.getContext()), R.dimen.album_grid_header_font_size, new TextView[]{navTitleText});
        }
    }
}
