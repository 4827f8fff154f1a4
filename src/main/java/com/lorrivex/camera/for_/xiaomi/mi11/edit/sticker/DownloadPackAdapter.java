package com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.android.sticker.model.StickerItem;
import com.lorrivex.camera.for_.xiaomi.mi11.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent stickers (the ones used last, downloaded ones among them), in the panel's grid.
 */
public class DownloadPackAdapter extends RecyclerView.Adapter<StickerAdapter.StickerHolder> {

    /** A tap on a sticker. */
    public interface DownloadPackListener {
        /** A sticker of the app, by name. */
        void onPackClick(String name);

        /** A drawable of an installed sticker-pack app. */
        void onPackClick(String pack, String res);
    }

    private final List<StickerItem> packs = new ArrayList<>();
    private DownloadPackListener clickListener;

    public void setClickListener(DownloadPackListener listener) {
        this.clickListener = listener;
    }

    /** Takes a copy of the list; it is shown as it is now until the next call. */
    public void setPacks(ArrayList<StickerItem> packs) {
        this.packs.clear();
        if (packs != null) {
            this.packs.addAll(packs);
        }
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    @Override
    public StickerAdapter.StickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_sticker_item, parent, false);
        StickerAdapter.squareCell(parent, view);
        final StickerAdapter.StickerHolder holder = new StickerAdapter.StickerHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                if (clickListener == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                StickerItem item = packs.get(position);
                if (item.isExternal()) {
                    clickListener.onPackClick(item.getPackageName(), item.getName());
                } else {
                    clickListener.onPackClick(item.getName());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(StickerAdapter.StickerHolder holder, int position) {
        StickerItem item = packs.get(position);
        ImageView thumb = holder.thumb;
        StickerThumbs.load(thumb, item.getPackageName(), item.getName());
    }
}
