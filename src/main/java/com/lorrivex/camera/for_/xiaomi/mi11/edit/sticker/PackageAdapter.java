package com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.android.sticker.model.StickerGroup;
import com.elvaren.android.sticker.model.StickerItem;
import com.lorrivex.camera.for_.xiaomi.mi11.R;

import java.util.ArrayList;

/**
 * The pack bar of the sticker panel: a first cell for the recent stickers (shown when asked for,
 * or when there are any), then one cell per pack, those of sticker-pack apps that are not
 * installed with a lock.
 */
public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageHolder> {

    /** A tap on a cell, with the cell's position. */
    public interface PackageClickListener {
        /** The recent stickers' cell. */
        void onRecentSelected(int pos);

        /** A pack that can be used. */
        void onStickerItemClick(StickerGroup sticker, int pos);

        /** A locked pack, by the sticker-pack app to install. */
        void onPackageClick(String packageName, int pos);
    }

    private static final int TYPE_RECENT = 0;
    private static final int TYPE_PACK = 1;

    private ArrayList<StickerGroup> stickers;
    private final ArrayList<StickerItem> packs;
    private PackageClickListener clickListener;
    private int selectedIndex = -1;
    private boolean whiteTheme = true;
    private boolean showDownload;

    /**
     * @param stickers the packs, may still be null
     * @param packs    the recent stickers, read for whether to show their cell
     */
    public PackageAdapter(ArrayList<StickerGroup> stickers, ArrayList<StickerItem> packs) {
        this.stickers = stickers;
        this.packs = packs;
    }

    public void setClickListener(PackageClickListener listener) {
        this.clickListener = listener;
    }

    /** Marks the cell at this position as picked; -1 for none. */
    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        if (old >= 0 && old < getItemCount()) {
            notifyItemChanged(old);
        }
        if (index >= 0 && index < getItemCount() && index != old) {
            notifyItemChanged(index);
        }
    }

    /** Number of cells before the first pack: 1 with the recent stickers' cell, else 0. */
    public int getHeaderCount() {
        return showDownload || (packs != null && !packs.isEmpty()) ? 1 : 0;
    }

    public void setStickers(ArrayList<StickerGroup> stickers) {
        this.stickers = stickers;
    }

    /** Dark icons and highlight on a white bar, light ones on a dark bar. */
    public void setWhiteTheme(boolean whiteTheme) {
        this.whiteTheme = whiteTheme;
    }

    /** Shows the recent stickers' cell also while there are none. */
    public void setShowDownload(boolean showDownload) {
        this.showDownload = showDownload;
    }

    @Override
    public int getItemViewType(int position) {
        return position < getHeaderCount() ? TYPE_RECENT : TYPE_PACK;
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + (stickers == null ? 0 : stickers.size());
    }

    @Override
    public PackageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_sticker_package, parent, false);
        final PackageHolder holder = new PackageHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCellClick(holder.getBindingAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(PackageHolder holder, int position) {
        int iconColor = whiteTheme ? 0xff454545 : Color.WHITE;
        holder.itemView.setBackgroundColor(position == selectedIndex
                ? (whiteTheme ? 0x26000000 : 0x33ffffff) : Color.TRANSPARENT);
        if (getItemViewType(position) == TYPE_RECENT) {
            holder.thumb.setImageResource(R.drawable.sticker_ic_recent);
            holder.thumb.setColorFilter(iconColor);
            holder.lock.setVisibility(View.GONE);
            return;
        }
        StickerGroup group = stickers.get(position - getHeaderCount());
        holder.thumb.clearColorFilter();
        StickerThumbs.load(holder.thumb, null, group.getThumb());
        holder.thumb.setContentDescription(group.getName());
        holder.lock.setColorFilter(iconColor);
        holder.lock.setVisibility(group.isLocked() ? View.VISIBLE : View.GONE);
    }

    private void onCellClick(int position) {
        if (clickListener == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        if (position < getHeaderCount()) {
            clickListener.onRecentSelected(position);
            return;
        }
        StickerGroup group = stickers.get(position - getHeaderCount());
        if (group.isLocked()) {
            clickListener.onPackageClick(group.getPackageName(), position);
        } else {
            clickListener.onStickerItemClick(group, position);
        }
    }

    static class PackageHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final ImageView lock;

        PackageHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.iv_package_thumb);
            lock = itemView.findViewById(R.id.iv_package_lock);
        }
    }
}
