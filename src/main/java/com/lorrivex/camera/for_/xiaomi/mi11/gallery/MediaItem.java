/*
 * Binds one grid cell for a photo or video, grouped into sections under an AlbumHeaderItem. A
 * duration of -1 or less makes the item an image; any other duration makes it a video, which
 * selects the layout, the holder and, in bindViewHolder, the play icon and duration label.
 * bindViewHolder applies the adapter's selection and rotation, shows the new badge and the loading
 * spinner, and loads a square thumbnail with Glide unless selectedIndex is -1. It then sets the
 * check mark from FragmentGridAlbum.loadingMore and isChecked. A tap on a video's play icon
 * reaches itemClickListener through MediaItemClickListener with the position from the bind.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.FontUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.RotateImageView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.circleprogress.CandyCircleProgress;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;

import java.util.List;

public class MediaItem extends AbstractExpandableHeaderItem<FlexibleViewHolder, AlbumHeaderItem>
        implements MediaItemInfo, ISectionable<FlexibleViewHolder, AlbumHeaderItem> {
    /**
     * Serves both as the item's identity for equals and as a load flag. A value of -1 marks a
     * placeholder that shows the spinner and no thumbnail; any other value loads the file at path.
     */
    public int selectedIndex = 0;
    public boolean isNew = false;
    public boolean isChecked = false;
    public int width;
    public int height;
    /**
     * A value of -1 means an image. Any value from 0 upward marks a video and is formatted as
     * seconds in bindViewHolder.
     */
    public long duration = -1;
    public int index;
    public boolean selectable;
    private String title;
    /**
     * Must hold a decimal number, because bindViewHolder parses it for the thumbnail cache
     * signature; null or other text makes Long.parseLong throw.
     */
    public String dateModified;
    public String mimeType;
    public String bucketName;
    public String path;
    public AlbumHeaderItem header;
    private int position;

    ItemClickListener itemClickListener;

    public MediaItem(int tag) {
        this.selectedIndex = tag;
    }
    public MediaItem(int tag, AlbumHeaderItem header) {
        this(tag);
        this.header = header;
    }

    /**
     * Items with the same tag are equal even if their paths differ.
     */
    @Override public boolean equals(Object inObject) {
        if (inObject instanceof MediaItem) {
            MediaItem inItem = (MediaItem)inObject;
            return this.selectedIndex == inItem.selectedIndex;
        }
        return false;
    }

    @Override public AlbumHeaderItem getHeader() {
        return this.header;
    }

    @Override public void setHeader(AlbumHeaderItem header) {
        this.header = header;
    }

    public String getPath() {
        return path;
    }

    @Override public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override public int getPosition() {
        return position;
    }

    @Override public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean isSelectable() {
        // Always returns false, whatever the public selectable field holds.
        return false;
    }

    @Override
    public boolean isSectionStart() {
        // True exactly when a header has been attached, either through the constructor or through
        // setHeader.
        return header != null;
    }

    @Override public int getLayoutRes() {
        return duration > -1 ? R.layout.select_album_video : R.layout.select_album_image;
    }

    @Override public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // Uses the same duration test as getLayoutRes, so the video layout always gets the holder
        // that reads its play icon and duration views.
        return this.duration > -1 ? new VideoViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter) : new ImageViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override public void bindViewHolder(final FlexibleAdapter adapter, FlexibleViewHolder holder, final int position, List payloads) {
        // Redrawn on every bind so a recycled view never keeps another position's selection look.
        if(adapter.isSelected(position))
            adapter.applySelection(holder.itemView, position, true);
        else
            adapter.applySelection(holder.itemView, position, false);
        holder.itemView.setRotation(adapter.getItemRotation());
        int thumbPx = 0;
        ImageView thumbnail = null;
        ImageView checkBox = null;
        if (holder instanceof VideoViewHolder) {
            thumbPx = ((VideoViewHolder) holder).thumbSize;
            thumbnail = ((VideoViewHolder) holder).thumbnail;
            checkBox = ((VideoViewHolder) holder).checkBox;

            if (isNew) {
                ((VideoViewHolder) holder).newBadge.setVisibility(View.VISIBLE);
            }else {
                ((VideoViewHolder) holder).newBadge.setVisibility(View.GONE);
            }
            // Spinner and thumbnail follow the same -1 test, so a placeholder shows the spinner
            // over an empty image.
            if (selectedIndex == -1) {
                ((VideoViewHolder) holder).loadingProgress.setVisibility(View.VISIBLE);
            }else {
                ((VideoViewHolder) holder).loadingProgress.setVisibility(View.GONE);
            }
        }else {
            thumbPx = ((ImageViewHolder) holder).thumbSize;
            thumbnail = ((ImageViewHolder) holder).thumbnail;
            checkBox = ((ImageViewHolder) holder).checkBox;

            if (isNew) {
                ((ImageViewHolder) holder).newBadge.setVisibility(View.VISIBLE);
            }else {
                ((ImageViewHolder) holder).newBadge.setVisibility(View.GONE);
            }
            if (selectedIndex == -1) {
                ((ImageViewHolder) holder).loadingProgress.setVisibility(View.VISIBLE);
            }else {
                ((ImageViewHolder) holder).loadingProgress.setVisibility(View.GONE);
            }
        }

        if (selectedIndex != -1) {
            // Clearing first cancels any load still running for the view's previous item before
            // the new request starts.
            GlideApp.with(holder.itemView.getContext()).clear(thumbnail);
            // The thumbnail skips the memory cache and keeps only the resized result on disk. Its
            // key includes dateModified, so a file saved with a new modified time gets a new cache
            // entry. The image is sized to thumbPx square and center-cropped.
            GlideApp.with(holder.itemView.getContext()).load("file://" + getPath())
                    .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE).signature(new MediaStoreSignature(null, Long.parseLong(dateModified), 0)).placeholder(R.drawable.transparent).override(thumbPx, thumbPx)
                    .centerCrop())
                    .transition(new DrawableTransitionOptions().transition(R.anim.fade_in)).into(thumbnail);
        } else {
            // Placeholders get no image, so a recycled view does not show the previous item's
            // picture.
            thumbnail.setImageBitmap(null);
        }

        if (checkBox != null) {
            // The check mark shows only when FragmentGridAlbum.loadingMore is true and the item is
            // checked; INVISIBLE keeps its space either way.
            if (FragmentGridAlbum.loadingMore != false) {
                if (isChecked) {
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.INVISIBLE);
                }
            }else {
                checkBox.setVisibility(View.INVISIBLE);
            }
        }

        if (duration > -1 && holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).playIcon.setVisibility(View.VISIBLE);
            // A tap on the play mark previews the video without opening the editor.
            ((VideoViewHolder) holder).playIcon.setOnClickListener(new MediaItemClickListener(this, position));

            // Splits seconds into hours, minutes and seconds. For example, 3725 gives hour 1,
            // minute 2, second 5, shown as 01:02:05; 125 gives 02:05, and 0 gives 00:00.
            long rest = duration;
            long hour = rest / 3600;
            rest = rest - 3600 * hour;
            long minute = rest / 60;
            rest = rest - 60 * minute;
            long second = rest;
            if (hour == 0) {
                ((VideoViewHolder) holder).durationText.setText(String.format("%02d:%02d", minute, second));
            }else {
                ((VideoViewHolder) holder).durationText.setText(String.format("%02d:%02d:%02d", hour, minute, second));
            }
            ((VideoViewHolder) holder).durationText.setVisibility(View.VISIBLE);
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface ItemClickListener {
        public void onItemPreview(int position);
    }

    static final class VideoViewHolder extends FlexibleViewHolder {
        public Context context;
        public RotateImageView thumbnail;
        public RotateImageView checkBox;
        public ImageView newBadge;
        public ImageView playIcon;
        public CandyCircleProgress loadingProgress;
        public TextView durationText;
        public int thumbSize = 0;

        public VideoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            initViews(view);
        }

        private void initViews(View view) {
            context = view.getContext();
            // Three equal columns across the screen with two spacing gaps, using integer division.
            // For example, a width of 1080 and a spacing of 6 give (1080 - 12) / 3 = 356.
            thumbSize = (CameraConfig.screenSize.x - context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing)*2)/3;
            view.setLayoutParams(
                    new ViewGroup.LayoutParams(thumbSize, thumbSize));
            // A 1dp bottom padding leaves a thin gap between rows.
            view.setPadding(0, 0, 0, CameraLayoutHelper.getInstance(view.getContext()).dpToPx(1));
            thumbnail = view.findViewById(R.id.image_view);
            ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
            params.width = params.height = thumbSize;
            thumbnail.setMaxHeight(thumbSize);
            thumbnail.setMaxWidth(thumbSize);
            newBadge = view.findViewById(R.id.iv_new);
            checkBox = view.findViewById(R.id.btn_checked);
            playIcon = view.findViewById(R.id.iv_video_play);
            loadingProgress  = view.findViewById(R.id.pb_loading);
            durationText = view.findViewById(R.id.tv_video_duration);
            durationText.setTypeface(FontUtil.getTypeface(view.getContext()));
            // Starts hidden and is shown only when a video is bound.
            durationText.setVisibility(View.INVISIBLE);

            CameraLayoutHelper.getInstance(view.getContext()).scaleText(durationText, R.dimen.album_grid_content_font_size);
        }
    }

    static final class ImageViewHolder extends FlexibleViewHolder {
        public RotateImageView thumbnail;
        public RotateImageView checkBox;
        public ImageView newBadge;
        public CandyCircleProgress loadingProgress;
        public int thumbSize = 0;

        public ImageViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            initViews(view);
        }

        private void initViews(View view) {
            // Same three-column size as the video cells, so images and videos line up in the grid.
            thumbSize = (CameraConfig.screenSize.x - view.getContext().getResources().getDimensionPixelSize(R.dimen.image_image_spacing)*2)/3;
            view.setLayoutParams(
                    new ViewGroup.LayoutParams(thumbSize, thumbSize));
            view.setPadding(0, 0, 0, CameraLayoutHelper.getInstance(view.getContext()).dpToPx(1));
            thumbnail = view.findViewById(R.id.image_view);
            ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
            params.width = params.height = thumbSize;
            thumbnail.setMaxHeight(thumbSize);
            thumbnail.setMaxWidth(thumbSize);
            newBadge = view.findViewById(R.id.iv_new);
            checkBox = view.findViewById(R.id.btn_checked);
            loadingProgress  = view.findViewById(R.id.pb_loading);
        }
    }
}
