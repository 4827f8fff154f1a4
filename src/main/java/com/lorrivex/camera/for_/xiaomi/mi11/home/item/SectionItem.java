/*
 * Section header row for the home list, holding fixed title, subtitle and "more" label text, plus
 * a flag for whether that label is shown. BaseHomeItem rows point to a SectionItem as their
 * header. bindViewHolder copies all four values into a SectionHolder, whose views are looked up
 * once when it is created. Equality and hash code use only the key, so two headers with the same
 * key compare equal even when their text differs.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home.item;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvaren.base.util.FontUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class SectionItem extends AbstractHeaderItem<SectionItem.SectionHolder> {
    /**
     * Must be non-null, because equals and hashCode call methods on it.
     */
    private final String key;
    private final String title;
    private final String subtitle;
    private final String moreText;
    /**
     * Chosen once at construction and applied again on each bind.
     */
    private final boolean showMore;

    public class SectionHolder extends FlexibleViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private TextView moreView;

        public SectionHolder(@NonNull View view, @NonNull @SuppressWarnings("rawtypes") FlexibleAdapter adapter) {
            super(view, adapter);
            titleView = view.findViewById(R.id.tv_title);
            subtitleView = view.findViewById(R.id.tv_sub_title);
            // Both fonts are set once per holder, since binds change only the text and visibility.
            subtitleView.setTypeface(FontUtil.getTypeface(view.getContext()));

            moreView = view.findViewById(R.id.tv_more);
            moreView.setTypeface(FontUtil.getTypeface(view.getContext()));
        }

        public void setTitle(@NonNull String title) {
            titleView.setText(title);
        }

        public void setSubtitle(@NonNull String title) {
            subtitleView.setText(title);
        }

        public void setMoreText(String text) {
            // Null becomes empty text, so a recycled header does not keep the label of the header
            // it showed before.
            moreView.setText(text != null ? text : "");
        }

        /**
         * GONE, unlike INVISIBLE, also removes the label's space from the layout.
         */
        public void setShowMore(boolean show) {
            if (show) {
                moreView.setVisibility(View.VISIBLE);
                itemView.setClickable(false);
            } else {
                moreView.setVisibility(View.GONE);
                itemView.setClickable(false);
            }
        }
    }

    public SectionItem(@NonNull String key, @NonNull String title, String subtitle, String moreText, boolean showMore) {
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
        this.moreText = moreText;
        this.showMore = showMore;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof SectionItem) {
            SectionItem item = (SectionItem) object;
            return key.equals(item.key);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public void bindViewHolder(@NonNull FlexibleAdapter<IFlexible> adapter, @NonNull SectionHolder holder, int position, @Nullable List<Object> payloads) {
        // Every value is rewritten on each bind, because the holder may have shown a different
        // header before.
        holder.setTitle(title);
        holder.setSubtitle(subtitle);
        holder.setMoreText(moreText);
        holder.setShowMore(showMore);
    }

    @Override
    public @LayoutRes int getLayoutRes() {
        return R.layout.home_section;
    }

    @NonNull
    @Override
    public SectionHolder createViewHolder(@NonNull View view, @NonNull FlexibleAdapter<IFlexible> adapter) {
        return new SectionHolder(view, adapter);
    }

    public String getKey() {
        return key;
    }
}
