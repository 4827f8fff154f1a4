/*
 * Defines one grid cell in a FlexibleAdapter image list: a square thumbnail loaded from a file
 * path with Glide, plus a count badge and a remove button when count is above zero. Through
 * ISectionable, items are grouped under AlbumHeaderItem headers, and an item starts a section only
 * while it holds a header. createViewHolder inflates the layout and the holder sizes the cell from
 * the screen width. bindViewHolder then reapplies selection, loads the image and shows or hides
 * the badge. The thumbnail size is static on the holder, so it is computed once and shared by
 * every cell.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.AlbumHeaderItem;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.MediaItemInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.RotateImageView;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;

import java.util.List;

public class SelectImageItem<VH extends FlexibleViewHolder>
        extends AbstractFlexibleItem
        implements MediaItemInfo, ISectionable {
    public String path;
    private String dateModified;
    /**
     * Must parse as a long at bind time, because it becomes the Glide cache signature.
     */
    public String dateAdded;
    public String displayName;
    private int position;
    /**
     * The only field that equals compares.
     */
    public int viewType = 0;
    /**
     * Number shown on the badge; zero or less hides the badge and the remove button.
     */
    public int count = 0;
    public AlbumHeaderItem item;
    /**
     * Attached to the remove button only when count is above zero.
     */
    private View.OnClickListener clickListener;
    /**
     * Set on every bind to the remove view of the holder most recently bound.
     */
    private ImageView removeButton;

    public SelectImageItem(int viewType) {
        this.viewType = viewType;
    }

    public SelectImageItem(int viewType, AlbumHeaderItem headerItem) {
        this(viewType);
        this.item = headerItem;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isSectionStart() {
        // Holding a header marks this item as the first of its section.
        return item != null;
    }

    @Override
    public boolean equals(Object inObj) {
        // Two items are equal when their viewType matches, whatever their paths or counts.
        if (inObj instanceof SelectImageItem) {
            SelectImageItem inItem = (SelectImageItem) inObj;
            if (this.viewType == inItem.viewType)
                return true;
        }
        return false;
    }

    public AlbumHeaderItem getItem() {
        return this.item;
    }

    @Override
    public AlbumHeaderItem getHeader() {
        return getItem();
    }

    @Override
    public void setHeader(IHeader header) {
        // Casts and delegates, so a header that is not an AlbumHeaderItem throws
        // ClassCastException.
        setHeader((AlbumHeaderItem) header);
    }

    @Override
    public void setHeader(
            AlbumHeaderItem headerItem) {
        this.item = headerItem;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getTitle() {
        // The title shown for the section is the string given to setDateModified.
        return dateModified;
    }

    public void setDateModified(String title) {
        this.dateModified = title;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public ImageViewHolder createViewHolder(
            FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // Inflates without attaching to the parent; the holder's constructor then fixes the cell
        // size.
        return new ImageViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(
            FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // Any holder passed here must be an ImageViewHolder, or the cast throws.
        bindViewHolder(adapter, (ImageViewHolder) holder, position, payloads);
    }

    @SuppressWarnings("unchecked")
    public void bindViewHolder(
            FlexibleAdapter adapter, ImageViewHolder holder, int position, List payloads) {
        // Selection is reapplied on each bind because a recycled view still shows the state of its
        // previous item.
        if (adapter.isSelected(position))
            adapter.applySelection(holder.itemView, position, true);
        else
            adapter.applySelection(holder.itemView, position, false);

        // The signature puts dateAdded into the cache key, so a new dateAdded for the same path
        // forces a reload. Long.parseLong throws NumberFormatException when dateAdded is null or
        // not numeric. The image is scaled to the shared thumbnail size, center-cropped and faded
        // in.
        GlideApp.with(holder.context).load("file://" + getPath())
                .apply(new RequestOptions()
                        .signature(new MediaStoreSignature(null, Long.parseLong(dateAdded), 0))
                        .placeholder(R.drawable.transparent)
                        .override(ImageViewHolder.thumbWidth, ImageViewHolder.thumbHeight)
                        .centerCrop()
                ).transition(new DrawableTransitionOptions().transition(R.anim.fade_in)).into(holder.imageView);
        removeButton = holder.removeView;

        // For count 3 the badge shows "3". With zero, the views are made INVISIBLE rather than
        // GONE, so they still take up layout space.
        if (count > 0) {
            holder.countBorder.setVisibility(View.VISIBLE);
            holder.countText.setText(count + "");
            holder.countLayout.setVisibility(View.VISIBLE);
            holder.removeView.setVisibility(View.VISIBLE);
            holder.removeView.setOnClickListener(clickListener);
        } else {
            holder.countBorder.setVisibility(View.INVISIBLE);
            holder.countLayout.setVisibility(View.INVISIBLE);
            holder.removeView.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getLayoutRes() {
        return R.layout.select_imageview_en;
    }

    /**
     * Holds the cell's views and sizes the cell from the screen width the first time a holder is
     * built.
     */
    static final class ImageViewHolder
            extends FlexibleViewHolder
    {
        private RelativeLayout countLayout;
        public RotateImageView imageView;
        public RotateImageView checkedView;
        public ImageView removeView;
        public TextView countText;
        public ImageView countBorder;
        public ImageView countBack;
        public Context context;

        /**
         * Static, so the first holder computes the size and all later holders reuse it.
         */
        public static int thumbWidth;
        public static int thumbHeight;

        public ImageViewHolder(View view, FlexibleAdapter adapter) {

            super(view, adapter);
            initViews(view);
        }

        private void initViews(View itemView) {

            context = itemView.getContext();
            if (thumbWidth == 0) {
                // Three columns across the screen minus two spacings; for example, width 1080 and
                // spacing 12 give (1080 - 24) / 3 = 352 px. The height is set equal to it, so
                // cells are square.
                thumbWidth = (CameraConfig.screenSize.x - (context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2)) / 3;
            }
            if (thumbHeight == 0) {
                thumbHeight = thumbWidth;
            }
            // The root view gets the exact cell size, replacing any layout params from the
            // inflated XML.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(thumbWidth, thumbHeight));

            imageView = itemView.findViewById(R.id.image_view);

            ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
            imageParams.width = thumbWidth;
            // The image is one spacing shorter than the cell, for example 352 - 12 = 340 px, which
            // leaves a gap below it.
            imageParams.height = thumbHeight - context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing);

            imageView.setMaxHeight(thumbHeight);
            imageView.setMaxWidth(thumbWidth);

            countLayout = itemView.findViewById(R.id.layout_pic_count);
            removeView = itemView.findViewById(R.id.btn_img_remove);
            countText = itemView.findViewById(R.id.tv_count);
            countBack = itemView.findViewById(R.id.iv_count_back);
            countBorder = itemView.findViewById(R.id.iv_count_border);

            checkedView = itemView.findViewById(R.id.btn_checked);
            // The checked marker is hidden in every cell this holder builds.
            checkedView.setVisibility(View.GONE);
        }

        /**
         * Both click handlers only pass the event on to FlexibleViewHolder.
         */
        @Override
        public void onClick(View v) {
            super.onClick(v);
        }

        @Override
        public boolean onLongClick(View v) {
            return super.onLongClick(v);
        }
    }
}
