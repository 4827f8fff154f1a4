/*
 * Home-list row that shows a title, a subtitle in the app font and a drawable with rounded
 * corners, inflated from the feature layout. The base class passes binding to onBindHolder, which
 * pushes the item's current title, subtitle and image id into a FeatureHolder. The holder looks up
 * its views and corner radius once at creation and reuses them on every bind, so calls to the
 * item's setters show only at the next bind.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home.item;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.elvaren.base.ui.BaseScaler;
import com.elvaren.base.util.FontUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class FeatureItem extends BaseHomeItem<FeatureItem.FeatureHolder> {
    public FeatureItem(@NonNull SectionItem sectionItem, @NonNull String key) {
        super(sectionItem, key);
    }

    @Override
    protected FeatureHolder newHolder(@NonNull View view, @NonNull FlexibleAdapter<IFlexible> adapter) {
        return new FeatureHolder(view, adapter);
    }

    @Override
    protected void onBindHolder(@NonNull FlexibleAdapter<IFlexible> adapter, @NonNull FeatureHolder holder, int position, @NonNull List<Object> payloads) {
        // A null title or subtitle clears the holder's current text, so a recycled row shows no
        // text bound for an earlier item.
        holder.setTitle(title);
        holder.setSubtitle(subtitle);
        // Glide loads asynchronously into the holder's image view, so the picture can appear after
        // the text.
        holder.loadImage(imageRes);
    }

    @Override
    public void unbindViewHolder(@NonNull FlexibleAdapter<IFlexible> adapter, @NonNull FlexibleViewHolder holder, int position) {
        super.unbindViewHolder(adapter, holder, position);
    }

    @Override
    protected @LayoutRes int getLayoutId() {
        return R.layout.home_item_feature;
    }

    class FeatureHolder extends FlexibleViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageView imageView;
        /**
         * Corner radius in pixels, fixed once per holder and reused for every image it loads.
         */
        private int cornerRadius;

        FeatureHolder(@NonNull View view, @NonNull @SuppressWarnings("rawtypes") FlexibleAdapter adapter) {
            super(view, adapter);

            imageView = view.findViewById(R.id.iv_image);
            titleView = view.findViewById(R.id.tv_title);
            subtitleView = view.findViewById(R.id.tv_sub_title);
            // The typeface is set once here rather than per bind, because every bind reuses this
            // same view.
            subtitleView.setTypeface(FontUtil.getTypeface(view.getContext()));

            // The result of BaseScaler's scale(8.0f) is cast to int, which truncates toward zero,
            // so a scaled 21.9 becomes a radius of 21.
            cornerRadius = (int) BaseScaler.getInstance(view.getContext()).scale(8.0f);
        }

        public void setTitle(String title) {
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setText("");
            }
        }

        public void setSubtitle(String title) {
            if (title != null) {
                subtitleView.setText(title);
            } else {
                subtitleView.setText("");
            }
        }

        public void loadImage(@DrawableRes int resourceId) {
            // The memory cache is skipped, while the disk cache keeps the transformed, rounded
            // result; the ObjectKey signature adds the resource id to that cache key.
            GlideApp.with(itemView)
                    .load(resourceId)
                    .apply(new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .transform(new RoundedCorners(cornerRadius)))
                    .signature(new ObjectKey(resourceId))
                    .into(imageView);
        }
    }
}
