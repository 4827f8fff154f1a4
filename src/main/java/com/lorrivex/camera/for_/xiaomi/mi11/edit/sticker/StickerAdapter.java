/*
 * Lists the items of one StickerGroup in a RecyclerView grid, loads each thumbnail through
 * StickerThumbs and sends taps to the listener. By StickerItem.isExternal, a tap becomes either a
 * built-in sticker name or a package and drawable name. squareCell and StickerHolder are also used
 * by DownloadPackAdapter for the same cell layout.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.android.sticker.model.StickerGroup;
import com.elvaren.android.sticker.model.StickerItem;
import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * The stickers of one pack, in square cells of the panel's grid.
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerHolder> {

    /** A tap on a sticker. */
    public interface StickerClickListener {
        /** A sticker of the app, by name (asset path, file, URL or drawable name). */
        void onBuiltinSelected(String name);

        /** A drawable of an installed sticker-pack app. */
        void onExternalSelected(String name, String res);
    }

    /**
     * Null gives an empty list. setSelectedSticker does not notify the adapter, so the grid
     * changes only when the adapter is notified separately.
     */
    private StickerGroup group;
    private StickerClickListener clickListener;

    public void setClickListener(StickerClickListener listener) {
        this.clickListener = listener;
    }

    /** The pack whose stickers are listed. */
    public void setSelectedSticker(StickerGroup group) {
        this.group = group;
    }

    @Override
    public int getItemCount() {
        return group == null ? 0 : group.getItems().size();
    }

    @Override
    public StickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_sticker_item, parent, false);
        squareCell(parent, view);
        final StickerHolder holder = new StickerHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is NO_POSITION while the item's update is pending or it has been
                // removed. The tap is ignored then, and also without a listener or group.
                int position = holder.getBindingAdapterPosition();
                if (clickListener == null || group == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                StickerItem item = group.getItem(position);
                if (item.isExternal()) {
                    // The item's package name goes in as the first argument and its name as the
                    // second.
                    clickListener.onExternalSelected(item.getPackageName(), item.getName());
                } else {
                    clickListener.onBuiltinSelected(item.getName());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(StickerHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 while group is null.
        StickerItem item = group.getItem(position);
        StickerThumbs.load(holder.thumb, item.getPackageName(), item.getName());
    }

    /** Makes a cell as tall as the grid's columns are wide. */
    static void squareCell(ViewGroup parent, View cell) {
        // Uses the span count when the parent is a RecyclerView laid out by a GridLayoutManager,
        // and 1 otherwise.
        int columns = parent instanceof RecyclerView && ((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager
                ? ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount() : 1;
        // Before the first layout the parent's width is 0, so the screen width is used instead.
        // Example: 1080 px over 4 columns makes cells 270 px tall.
        int width = parent.getWidth() > 0 ? parent.getWidth() : parent.getResources().getDisplayMetrics().widthPixels;
        // Integer division drops any remainder; the cell's layout params come from inflating it
        // with the parent.
        cell.getLayoutParams().height = width / columns;
    }

    static class StickerHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;

        StickerHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.iv_sticker_thumb);
        }
    }
}
