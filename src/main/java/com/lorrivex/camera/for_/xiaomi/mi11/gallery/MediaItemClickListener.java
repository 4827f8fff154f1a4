package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import android.view.View;

/**
 * Forwards a click to the item's listener as a preview of the position captured when this was
 * built. Does nothing if no listener is set.
 */
class MediaItemClickListener implements View.OnClickListener {
    final MediaItem item;
    final int position;

    MediaItemClickListener(MediaItem item, int position) {
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (item.itemClickListener != null) {
            item.itemClickListener.onItemPreview(position);
        }
    }
}
