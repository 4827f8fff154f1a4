/*
 * Holds an ad slot placed among the media cells of a sectioned grid, using the layout given to its
 * constructor. When bound, it hides the layout's video area, shows the loading spinner and empties
 * the ad container. With no ad view available, it hides the container and reports the slot's
 * adapter position through AdClickListener. The branch for a present ad view detaches that view
 * from any old parent before adding it, then hides the spinner.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;

import java.util.List;

public class NativeAdItem extends AbstractExpandableHeaderItem<FlexibleViewHolder, AlbumHeaderItem>
        implements ISectionable<FlexibleViewHolder, AlbumHeaderItem> {
    public interface AdClickListener {
        public void onAdClick(int index);
    }
    /**
     * Left at -1 by the one-argument constructor. Because createViewHolder inflates this id, an
     * item must get a real layout through the two-argument constructor before it is shown.
     */
    private int layoutId = -1;
    private String tag;

    public int viewType = 0;
    public AlbumHeaderItem header;
    private int spanSize;
    private NativeAdItem.AdClickListener adListener;

    public NativeAdItem(int viewType, int layoutId) {
        this(viewType);
        this.layoutId = layoutId;
    }
    public NativeAdItem(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Ad items are equal by viewType alone.
     */
    @Override public boolean equals(Object inObject) {
        if (inObject instanceof NativeAdItem) {
            NativeAdItem inItem = (NativeAdItem)inObject;
            return this.viewType == inItem.viewType;
        }
        return false;
    }

    @Override public AlbumHeaderItem getHeader() {
        return this.header;
    }

    @Override public void setHeader(AlbumHeaderItem header) {
        this.header = header;
    }

    public boolean isDraggable() {
        return true;
    }

    @Override public int getLayoutRes() {
        return layoutId;
    }

    @Override public AdViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new AdViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    public void setTag(String title) {
        this.tag = title;
    }

    public void setSpanSize(int spanSize) {
        this.spanSize = spanSize;
    }

    @Override public void bindViewHolder(final FlexibleAdapter adapter, FlexibleViewHolder holder, final int position, List payloads) {
        // The layout must contain ly_video and pb_native_ad; findViewById returning null for
        // either makes these calls throw.
        holder.getContentView().findViewById(R.id.ly_video).setVisibility(View.GONE);
        holder.getFrontView().findViewById(R.id.pb_native_ad).setVisibility(View.VISIBLE);
        ViewGroup adContainerView = holder.getContentView().findViewById(R.id.ad_container);
        if (adContainerView != null) {
            adContainerView.removeAllViews();

            holder.itemView.getContext();
            // No native ad view is available, so the container is always hidden
            View adView = null;
            // Hides an empty title text and adds the view only if the container does not already
            // hold it.
            if (adView != null) {
                adContainerView.setVisibility(View.VISIBLE);
                TextView titleTextView = adView.findViewById(R.id.tv_text);
                if (titleTextView != null && (titleTextView.getText() == null || titleTextView.getText().length() <= 0)) {
                    titleTextView.setVisibility(View.GONE);
                }

                if (adContainerView.indexOfChild(adView) == -1) {
                    try {
                        // A View can have only one parent, so it is removed from its old container
                        // first; addView would throw otherwise.
                        ViewParent viewParent = adView.getParent();
                        if (viewParent != null && viewParent instanceof ViewGroup) {
                            ((ViewGroup)viewParent).removeView(adView);
                        }
                        ((ViewGroup) adContainerView).addView(adView);
                        holder.getFrontView().findViewById(R.id.pb_native_ad).setVisibility(View.GONE);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                // The listener is called during binding rather than by a tap, so it fires on every
                // bind of this slot while no ad view exists.
                adContainerView.setVisibility(View.GONE);

                if (adListener != null) {
                    adListener.onAdClick(holder.getAdapterPosition());
                }
            }
        }
    }

    static final class AdViewHolder extends FlexibleViewHolder {
        public AdViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            // Same 1dp bottom gap as the media cells, so ad rows align with the grid.
            view.setPadding(0, 0, 0, CameraLayoutHelper.getInstance(view.getContext()).dpToPx(1));
        }
    }

    public void setAdListener(AdClickListener listener) {
        this.adListener = listener;
    }
}
