/*
 * Turns one FragmentSetting.SettingItem into a row of the settings list, choosing both the layout
 * and the view holder class from the item's integer type. Types 1 and 2 share a row that shows a
 * checkbox or a switch, type 3 adds a consent action button, type 4 shows the current logo choice
 * and type 5 a version line. A null item or any other type falls back to the switch row. Holders
 * are built once and rebound many times, so bindViewHolder resets each view it may have changed
 * and hands the current SettingItem to the holder, whose click listeners then act on it. The logo
 * row reads and writes CameraConfig's static activeFilterId and burstMode, and it shares the
 * logoDrawable field with the selection listener it installs.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.elvaren.base.eugdpr.ConsentHelper;
import com.elvaren.base.ui.TextDrawableFactory;
import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.FontUtil;
import com.lorrivex.camera.capture.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoAdapter;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.SwitchButton;

import java.util.List;

public class SettingListItem extends AbstractFlexibleItem<FlexibleViewHolder> implements ISectionable<FlexibleViewHolder, IHeader> {
    /**
     * Set by the adapter through setHeader and returned by getHeader; this class never reads it
     * otherwise.
     */
    private IHeader headerItem;
    /**
     * getLayoutRes and createViewHolder accept null and fall back to the switch row, but
     * bindViewHolder dereferences it without a check, so any item that gets bound needs a non-null
     * value.
     */
    private FragmentSetting.SettingItem settingItem;
    /**
     * Cached from the most recently bound holder and null until the first bind. The privacy click,
     * the logo listener and applyResourceSize all read it later.
     */
    private Context context;

    public SettingListItem(FragmentSetting.SettingItem settingItem) {
        this.settingItem = settingItem;
    }

    public FragmentSetting.SettingItem getSettingItem() {
        return settingItem;
    }

    @Override
    public int getLayoutRes() {
        // Types 1 and 2 map to the same layout; a null item, or a type outside 1 to 5, also gets
        // line_setting_item. For example, type 3 gives line_setting_item_button, and type 9 gives
        // line_setting_item.
        if (settingItem != null) {
            switch (settingItem.getType()) {
                case 1:
                    return R.layout.line_setting_item;
                case 2:
                    return R.layout.line_setting_item;
                case 3:
                    return R.layout.line_setting_item_button;
                case 4:
                    return R.layout.line_setting_item_logo;
                case 5:
                    return R.layout.line_setting_item_version;
            }
        }
        return R.layout.line_setting_item;
    }

    /**
     * Each holder inflates getLayoutRes(), so layout and holder class always come from one type.
     * The holder constructors look up ids that exist only in their own layout.
     */
    @Override
    public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        if (settingItem != null) {
            switch (settingItem.getType()) {
                case 1:
                    return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                case 2:
                    return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                case 3:
                    return new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                case 4:
                    return new LogoViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                case 5:
                    return new VersionViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
            }
        }
        // This fallback pairs with the fallback in getLayoutRes, so a null or unknown type still
        // gets a layout that has the ids SwitchViewHolder looks up.
        return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
    }

    /**
     * The context comes from holder.getContentView() if available. onPrivacyClick, applyResourceSize
     * and the logo listener use it afterwards, and those paths check it for null.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, final FlexibleViewHolder holder, int position, List payloads) {
        if (holder != null && holder.getContentView() != null) {
            context = holder.getContentView().getContext();
        }
        // Covers types 1 and 2, plus any unknown type, which reaches the default case below with
        // both controls hidden.
        if (holder instanceof SwitchViewHolder) {
            SwitchViewHolder viewHolder = (SwitchViewHolder) holder;
            // The holder's click listener was created once in its constructor and reads this
            // field, so each rebind must point it at the current item.
            viewHolder.settingItem = settingItem;
            // A coloured title, when present, wins over the plain title.
            if (settingItem.getColoredTitle() == null) {
                viewHolder.titleText.setText(settingItem.getTitle());
            } else {
                viewHolder.titleText.setText(settingItem.getColoredTitle());
            }
            if (settingItem.getDisplayValue() != null) {
                viewHolder.hintText.setVisibility(View.VISIBLE);
                viewHolder.hintText.setText(settingItem.getDisplayValue());
            } else {
                // GONE rather than INVISIBLE, so a row without a value takes up no space for the
                // hint.
                viewHolder.hintText.setVisibility(View.GONE);
            }

            if (settingItem.getIcon() != null) {
                viewHolder.hintImage.setImageDrawable(settingItem.getIcon());
                viewHolder.hintImage.setVisibility(View.VISIBLE);
            } else {
                // The drawable is cleared as well as hidden, so a recycled holder does not keep
                // the previous item's icon.
                viewHolder.hintImage.setImageDrawable(null);
                viewHolder.hintImage.setVisibility(View.GONE);
            }

            // Locked rows are drawn at 20% opacity with the ripple and title disabled. The else
            // branch has to restore both, because the holder may last have shown a locked item.
            if (settingItem.isLocked()) {
                viewHolder.rippleLayout.setAlpha(0.2f);
                viewHolder.rippleLayout.setEnabled(false);
                viewHolder.titleText.setEnabled(false);
            } else {
                viewHolder.rippleLayout.setAlpha(1.f);
                viewHolder.rippleLayout.setEnabled(true);
                viewHolder.titleText.setEnabled(true);
            }


            // The type decides which control is visible: 1 shows the checkbox with isSelected(), 2
            // shows the switch, and any other type hides both.
            switch (settingItem.getType()) {
                case 1:
                    viewHolder.checkBox.setButtonDrawable(R.drawable.draw_cb_setting);
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                    viewHolder.switchButton.setVisibility(View.GONE);
                    viewHolder.checkBox.setChecked(settingItem.isSelected());
                    break;
                case 2:
                    viewHolder.checkBox.setVisibility(View.GONE);
                    viewHolder.switchButton.setVisibility(View.VISIBLE);
                    // The switch shows readValue(); the click handler passes the new state to
                    // applyToggle.
                    viewHolder.switchButton.setCheckedNotAnimation(settingItem.readValue());
                    // The switch drawables are reassigned on each bind, just as the checkbox
                    // drawable is in case 1.
                    viewHolder.switchButton.setDrawableResIds(R.drawable.setting_switch_frame, R.drawable.setting_switch_state_normal, R.drawable.setting_switch_state_mask, R.drawable.setting_selector_switch_slider);
                    break;
                default:
                    viewHolder.checkBox.setVisibility(View.GONE);
                    viewHolder.switchButton.setVisibility(View.GONE);
                    break;
            }
        } else if (holder instanceof ActionViewHolder) {
            ActionViewHolder viewHolder = (ActionViewHolder) holder;
            viewHolder.settingItem = settingItem;
            if (settingItem.getColoredTitle() == null) {
                viewHolder.titleText.setText(settingItem.getTitle());
            } else {
                viewHolder.titleText.setText(settingItem.getColoredTitle());
            }
            if (settingItem.getDisplayValue() != null) {
                viewHolder.hintText.setVisibility(View.VISIBLE);
                viewHolder.hintText.setText(settingItem.getDisplayValue());
            } else {
                viewHolder.hintText.setVisibility(View.GONE);
            }

            // getKey() must be non-null here. When the key is privacy but
            // ConsentHelper.isApplicable() is false, this branch leaves the button's visibility
            // unchanged.
            if (settingItem.getKey().equalsIgnoreCase("privacy")) {
                if (ConsentHelper.isApplicable()) {
                    viewHolder.actionButton.setVisibility(View.VISIBLE);
                    // The lambda captures the generic holder; onPrivacyClick casts it back, which
                    // holds because this listener is set only on ActionViewHolder.
                    viewHolder.actionButton.setOnClickListener(v -> onPrivacyClick(holder, v));
                }
            } else {
                viewHolder.actionButton.setVisibility(View.GONE);
            }

            if (settingItem.getIcon() != null) {
                viewHolder.hintImage.setImageDrawable(settingItem.getIcon());
                viewHolder.hintImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hintImage.setImageDrawable(null);
                viewHolder.hintImage.setVisibility(View.GONE);
            }

            if (settingItem.isLocked()) {
                viewHolder.rippleLayout.setAlpha(0.2f);
                viewHolder.rippleLayout.setEnabled(false);
                viewHolder.titleText.setEnabled(false);
            } else {
                viewHolder.rippleLayout.setAlpha(1.f);
                viewHolder.rippleLayout.setEnabled(true);
                viewHolder.titleText.setEnabled(true);
            }

        } else if (holder instanceof LogoViewHolder) {
            final LogoViewHolder viewHolder = (LogoViewHolder) holder;
            viewHolder.settingItem = settingItem;
            viewHolder.selectDateButton.setVisibility(View.VISIBLE);

            // Falls back to a literal label when no context has been captured yet.
            if (context != null)
                viewHolder.dateText.setText(context.getResources().getString(R.string.watermark_date));
            else
                viewHolder.dateText.setText("Timestamp");
            final LogoManager logoManager = viewHolder.settingItem.getLogoManager();
            // An activeFilterId of -1 means no logo. A non-negative id indexes the logo list
            // directly, with no shift; for example, id 2 reads getLogoList().get(2). Each element
            // must be a TextDrawable or the cast fails.
            if (CameraConfig.activeFilterId > -1) {
                if (logoManager != null && logoManager.getLogoList() != null && logoManager.getLogoList().size() > CameraConfig.activeFilterId) {
                    logoDrawable = (TextDrawableFactory.TextDrawable) logoManager.getLogoList().get(CameraConfig.activeFilterId);
                }
                // When the bounds check above fails, logoDrawable keeps whatever an earlier bind
                // or selection stored, and that drawable is shown instead.
                if (logoDrawable != null) {
                    logoDrawable.clearColorFilter();
                    viewHolder.selectDateButton.setImageDrawable(logoDrawable);
                    // The button is resized to the logo's own size, so logos of different shapes
                    // are not stretched to one box.
                    applyDrawableSize(viewHolder.selectDateButton, logoDrawable);
                }
                viewHolder.dateText.setVisibility(View.GONE);
            } else {
                viewHolder.selectDateButton.setImageResource(R.drawable.setting_logo_none);
                viewHolder.dateText.setVisibility(View.VISIBLE);
            }
            // A new listener replaces the old one on each bind. It captures this holder and the
            // logoManager read above, so a selection updates the row that is currently bound.
            viewHolder.settingItem.setLogoStyle(new LogoAdapter.OnLogoSelectedListener() {
                @Override
                public void onPositionChanged(int position) {
                    // Position 0 is the "no logo" entry, the others map to the logo list shifted by one
                    if (position == 0) {
                        CameraConfig.burstMode = false;
                        // Writing -1 here is what makes later binds take the no-logo branch above.
                        CameraConfig.activeFilterId = -1;
                        viewHolder.selectDateButton.setImageResource(R.drawable.setting_logo_none);
                        viewHolder.dateText.setVisibility(View.VISIBLE);
                        applyResourceSize(viewHolder.selectDateButton, R.drawable.setting_logo_none);
                    } else {
                        CameraConfig.burstMode = true;
                        // The picker position is one higher than the list index. For example,
                        // position 3 reads index 2, needs size > 2, and then sets activeFilterId
                        // to 2, the same index the bind path reads.
                        if (logoManager != null && logoManager.getLogoList() != null && logoManager.getLogoList().size() > position - 1) {
                            TextDrawableFactory.TextDrawable logoDrawable = (TextDrawableFactory.TextDrawable) logoManager.getLogoList().get(position - 1);
                            if (logoDrawable != null) {
                                // Builds a fresh DATE drawable from the stored entry's source at a
                                // 0.3 factor, instead of showing the stored drawable itself, and
                                // keeps it in the shared field for later binds.
                                TextDrawableFactory newDrawable = new TextDrawableFactory(context);
                                SettingListItem.this.logoDrawable = newDrawable.create(logoDrawable.getSource(), TextDrawableFactory.Type.DATE, 0.3f);
                                if (SettingListItem.this.logoDrawable != null) {
                                    SettingListItem.this.logoDrawable.clearColorFilter();
                                    viewHolder.selectDateButton.setImageDrawable(SettingListItem.this.logoDrawable);
                                    applyDrawableSize(viewHolder.selectDateButton, SettingListItem.this.logoDrawable);
                                }
                            }
                        }

                        // activeFilterId is updated even when the lookup above was skipped, so the
                        // saved choice follows the picker position.
                        CameraConfig.activeFilterId = position - 1;
                        viewHolder.dateText.setVisibility(View.GONE);
                    }
                    // Preferences are saved after either branch, and the list is hidden last, once
                    // the row shows the new choice.
                    if (logoManager != null) {
                        logoManager.savePreferences();
                    }
                    viewHolder.settingItem.hideWatermarkList();
                }
            });
        } else if (holder instanceof VersionViewHolder) {
            VersionViewHolder viewHolder = (VersionViewHolder) holder;
            // Only the version text is written; the title keeps the text from the layout.
            viewHolder.versionText.setText("Lastest Version");
        }
    }
    /**
     * Shared by the bind path and the logo selection listener; it holds the logo most recently
     * shown on the button.
     */
    private TextDrawableFactory.TextDrawable logoDrawable;
    private void onPrivacyClick(FlexibleViewHolder holder, View view) {
        // toggleConsent returns the new consent state; the button text and the item's watermark
        // visibility are both updated from that one value.
        boolean isAccpet = ConsentHelper.toggleConsent(context);
        ((ActionViewHolder) holder).updateActionButton(isAccpet);
        settingItem.notifyWatermarkVisibility(isAccpet);
    }

    @Override
    public boolean equals(Object object) {
        // Compares the wrapped SettingItem by reference, so two list items are equal only when
        // they wrap the very same object.
        return object instanceof SettingListItem &&
                ((SettingListItem) object).settingItem == settingItem;
    }

    @Override
    public IHeader getHeader() {
        return headerItem;
    }

    @Override
    public void setHeader(IHeader header) {
        this.headerItem = header;
    }

    /**
     * TextDrawable entries are sized from their logo width and height, truncated to whole pixels;
     * other drawables use their intrinsic size. The cast requires the button to sit directly
     * inside a ConstraintLayout.
     */
    private void applyDrawableSize(View slectButton, Drawable newDrawable) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) slectButton.getLayoutParams();
        if (newDrawable instanceof TextDrawableFactory.TextDrawable) {
            TextDrawableFactory.TextDrawable logoDrawable = (TextDrawableFactory.TextDrawable) newDrawable;
            layoutParams.width = (int) logoDrawable.getLogoWidth();
            layoutParams.height = (int) logoDrawable.getLogoHeight();
        } else {
            layoutParams.width = newDrawable.getIntrinsicWidth();
            layoutParams.height = newDrawable.getIntrinsicHeight();
        }
        slectButton.setLayoutParams(layoutParams);
    }

    private void applyResourceSize(View slectButton, int id) {
        // Does nothing until a context has been captured in bindViewHolder.
        if (context != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) slectButton.getLayoutParams();
            Drawable newDrawable = ResourcesCompat.getDrawable(context.getResources(), id, null);
            layoutParams.width = (int) newDrawable.getIntrinsicWidth();
            layoutParams.height = (int) newDrawable.getIntrinsicHeight();
            slectButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * Serves types 1 and 2. The whole row is the tap target, and the checkbox and switch only show
     * the state.
     */
    public class SwitchViewHolder extends FlexibleViewHolder {
        private FragmentSetting.SettingItem settingItem = null;
        /**
         * Field initializers run right after super(), so itemView is already set and these lookups
         * work before the constructor body uses rippleLayout.
         */
        private ConstraintLayout rootLayout = itemView.findViewById(R.id.ly_root);
        private RippleConstraintLayout rippleLayout = itemView.findViewById(R.id.btn_item);
        private TextView titleText;
        private TextView hintText;
        private ImageView hintImage;
        private SwitchButton switchButton;
        private CheckBox checkBox;

        public SwitchViewHolder(View convertView, FlexibleAdapter adapter) {
            super(convertView, adapter);
            rippleLayout.setRippleDelayClick(false);
            rippleLayout.setRippleColor(0x903C3C3C);
            titleText = itemView.findViewById(R.id.tv_setting_item_title);
            hintText = itemView.findViewById(R.id.tv_setting_item_hint);
            hintImage = itemView.findViewById(R.id.iv_setting_hint);
            switchButton = itemView.findViewById(R.id.btn_setting_switch);
            checkBox = itemView.findViewById(R.id.btn_setting_check);
            titleText.setTypeface(FontUtil.getDefaultTypeface(convertView.getContext()));
            hintText.setTypeface(FontUtil.getDefaultTypeface(convertView.getContext()));
            // Disabled controls don't react to taps themselves, so the ripple listener below is
            // the only path that changes their state.
            switchButton.setEnabled(false);
            checkBox.setEnabled(false);

            // onItemClick always runs first. The checkbox then shows whatever applyChoice returns
            // for its current state. The switch flips only when applyToggle accepts the new value:
            // for an off switch, applyToggle(true) returning false leaves it off. With no item
            // bound, the switch flips without any check.
            rippleLayout.setOnClickRippleListener(new OnClickRippleListener() {
                @Override
                public void onClickRipple(View view) {
                    if (settingItem != null) {
                        settingItem.onItemClick();
                    }
                    if (checkBox != null && checkBox.getVisibility() == View.VISIBLE) {
                        if (settingItem != null) {
                            checkBox.setChecked(settingItem.applyChoice(checkBox.isChecked()));
                        }
                    }
                    if (switchButton != null && switchButton.getVisibility() == View.VISIBLE) {
                        boolean isChecked = !switchButton.isChecked();
                        if (settingItem != null) {
                            if (settingItem.applyToggle(isChecked)) {
                                switchButton.setChecked(isChecked);
                            }
                        } else {
                            switchButton.setChecked(isChecked);
                        }
                    }
                }
            });

            // The title and hint get separate font size dimensions; the height and padding below
            // are changed only when a resize is needed.
            CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(convertView.getContext());
            layoutHelper.applyTextSize(FontUtil.getDefaultTypeface(convertView.getContext()), R.dimen.main_page_setting_element_header_font_size, new TextView[]{titleText});
            layoutHelper.applyTextSize(FontUtil.getDefaultTypeface(convertView.getContext()), R.dimen.main_page_setting_element_hint_font_size, new TextView[]{hintText});

            // Scaled height and paddings are applied only when CameraLayoutHelper asks for a resize.
            // Otherwise the dimensions from the layout stay as they are.
            if (layoutHelper.isResizeNeeded()) {
                ConstraintLayout.MarginLayoutParams layoutParams = (ConstraintLayout.MarginLayoutParams) rootLayout.getLayoutParams();
                layoutParams.height = (int) layoutHelper.getDimension(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(layoutParams);
                hintImage.setPadding(hintImage.getPaddingLeft(), (int)layoutHelper.getDimension(R.dimen.main_page_setting_element_top_hint_image_padding_top), hintImage.getPaddingRight(), hintImage.getPaddingBottom());
                rippleLayout.setPadding((int)layoutHelper.getDimension(R.dimen.main_page_navigation_content_lpadding), rippleLayout.getPaddingTop(), rippleLayout.getPaddingRight(), rippleLayout.getPaddingBottom());
                checkBox.setPadding(checkBox.getPaddingLeft(), checkBox.getPaddingTop(), (int) layoutHelper.getDimension(R.dimen.main_page_setting_element_padding_right), checkBox.getPaddingBottom());
            }
        }
    }

    /**
     * Row for type 3: a title, hint and icon, plus an action button that only the privacy item
     * uses.
     */
    public class ActionViewHolder extends FlexibleViewHolder {
        private FragmentSetting.SettingItem settingItem = null;
        private TextView titleText;
        private TextView hintText;
        private ConstraintLayout rootLayout = itemView.findViewById(R.id.ly_root);
        private RippleConstraintLayout rippleLayout = itemView.findViewById(R.id.btn_item);
        private ImageView hintImage;
        private ScaleTextView actionButton;

        public ActionViewHolder(View convertView, FlexibleAdapter adapter) {
            super(convertView, adapter);
            rippleLayout.setRippleColor(0x903C3C3C);
            titleText = itemView.findViewById(R.id.tv_setting_item_title);
            hintText = itemView.findViewById(R.id.tv_setting_item_hint);
            hintImage = itemView.findViewById(R.id.iv_setting_hint);
            actionButton = itemView.findViewById(R.id.btn_withdraw);
            actionButton.setTypeface(FontUtil.getDefaultTypeface(convertView.getContext()));
            // The button starts out showing the stored consent state; a click on it later updates
            // it through onPrivacyClick.
            updateActionButton(ConsentHelper.isConsented(convertView.getContext()));
            titleText.setTypeface(FontUtil.getDefaultTypeface(convertView.getContext()));
            hintText.setTypeface(FontUtil.getDefaultTypeface(convertView.getContext()));

            // Tapping the row only forwards the click to the item; the action button has its own
            // listener, set in bindViewHolder.
            rippleLayout.setOnClickRippleListener(new OnClickRippleListener() {
                @Override
                public void onClickRipple(View view) {
                    if (settingItem != null) {
                        settingItem.onItemClick();
                    }
                }
            });

            CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(convertView.getContext());
            layoutHelper.applyTextSize(FontUtil.getDefaultTypeface(convertView.getContext()), R.dimen.main_page_setting_element_header_font_size, new TextView[]{titleText});
            layoutHelper.applyTextSize(FontUtil.getDefaultTypeface(convertView.getContext()), R.dimen.main_page_setting_element_hint_font_size, new TextView[]{hintText});

            if (layoutHelper.isResizeNeeded()) {
                ConstraintLayout.MarginLayoutParams layoutParams = (ConstraintLayout.MarginLayoutParams) rootLayout.getLayoutParams();
                layoutParams.height = (int) layoutHelper.getDimension(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(layoutParams);
                hintImage.setPadding(hintImage.getPaddingLeft(), (int)layoutHelper.getDimension(R.dimen.main_page_setting_element_top_hint_image_padding_top), hintImage.getPaddingRight(), hintImage.getPaddingBottom());
                rippleLayout.setPadding((int)layoutHelper.getDimension(R.dimen.main_page_navigation_content_lpadding), rippleLayout.getPaddingTop(), rippleLayout.getPaddingRight(), rippleLayout.getPaddingBottom());
            }

        }

        /**
         * Without consent the button offers accept in the theme colour at full opacity; with
         * consent it offers withdraw in grey at 0.3 opacity.
         */
        private void updateActionButton(boolean isAccpet) {
            actionButton.setText(!isAccpet ? R.string.eugdpr_accept : R.string.eugdpr_withdraw);
            actionButton.setTextColor(!isAccpet ? CameraConfig.themeColorDark : 0xFF757575);
            actionButton.setAlpha(!isAccpet ? 1.f : 0.3f);
        }
    }

    /**
     * Row for type 5; both texts use the element header font size, and this row gets no resize
     * step.
     */
    public class VersionViewHolder extends FlexibleViewHolder {
        private TextView titleText;
        private TextView versionText;

        public VersionViewHolder(View convertView, FlexibleAdapter adapter) {
            super(convertView, adapter);
            titleText = itemView.findViewById(R.id.tv_title);
            versionText = itemView.findViewById(R.id.tv_version);
            titleText.setTypeface(FontUtil.getDefaultTypeface(convertView.getContext()));
            versionText.setTypeface(FontUtil.getDefaultTypeface(convertView.getContext()));

            CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(convertView.getContext());
            layoutHelper.applyTextSize(FontUtil.getDefaultTypeface(convertView.getContext()), R.dimen.main_page_setting_element_header_font_size, new TextView[]{titleText});
            layoutHelper.applyTextSize(FontUtil.getDefaultTypeface(convertView.getContext()), R.dimen.main_page_setting_element_header_font_size, new TextView[]{versionText});
        }
    }

    /**
     * Row for type 4; the whole root layout is the tap target, and it asks the item to open the
     * logo choice.
     */
    public class LogoViewHolder extends FlexibleViewHolder {
        private FragmentSetting.SettingItem settingItem = null;
        private ConstraintLayout rootLayout;
        private ImageView selectDateButton;
        private TextView dateText;
        public LogoViewHolder(View convertView, FlexibleAdapter adapter) {
            super(convertView, adapter);
            rootLayout = itemView.findViewById(R.id.ly_root);
            selectDateButton = itemView.findViewById(R.id.btn_select_date);
            dateText = itemView.findViewById(R.id.tv_date);
            CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(convertView.getContext());
            // The scaled dimension is used only when the scale ratio is below 1; at 1 or above the
            // raw resource size is used, so this text never grows.
            float textSize = layoutHelper.getScaleRatio() < 1.0f ? layoutHelper.getDimension(R.dimen.main_page_setting_element_logo_font_size) : convertView.getResources().getDimension(R.dimen.main_page_setting_element_logo_font_size);
            dateText.setTypeface(FontUtil.getDateTypeface(convertView.getContext()));
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // Both listeners are field initializers, which run before this constructor body, so
            // they are already non-null here.
            rootLayout.setOnTouchListener(touchListener);
            rootLayout.setOnClickListener(clickListener);

            if (layoutHelper.isResizeNeeded()) {
                ConstraintLayout.MarginLayoutParams layoutParams = (ConstraintLayout.MarginLayoutParams) rootLayout.getLayoutParams();
                layoutParams.height = (int) layoutHelper.getDimension(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(layoutParams);
                int margin = (int) layoutHelper.getDimension(R.dimen.main_page_setting_element_functional_logo_padding_tb);
                ConstraintLayout.MarginLayoutParams layoutParams1 = (ConstraintLayout.MarginLayoutParams) selectDateButton.getLayoutParams();
                layoutParams1.setMargins(margin, margin, margin, margin);
                selectDateButton.setLayoutParams(layoutParams1);
            }
        }

        /**
         * Shrinks the logo and its label to 80% while pressed and restores them on up or cancel.
         * Returning false lets the view go on to handle the event, so the click listener still
         * fires.
         */
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK removes the pointer index bits, so the cases also match events from
                // multi-touch gestures.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (selectDateButton != null) {
                            selectDateButton.setScaleX(0.8f);
                            selectDateButton.setScaleY(0.8f);
                        }
                        if (dateText != null) {
                            dateText.setScaleX(0.8f);
                            dateText.setScaleY(0.8f);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (selectDateButton != null) {
                            selectDateButton.setScaleX(1f);
                            selectDateButton.setScaleY(1f);
                        }
                        if (dateText != null) {
                            dateText.setScaleX(1f);
                            dateText.setScaleY(1f);
                        }
                        break;
                }

                return false;
            }
        };

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingItem != null) {
                    // Forwards the tap to the item only when one is bound; binding sets this
                    // field.
                    settingItem.onLogoEvent(1);
                }
            }
        };
    }
}
