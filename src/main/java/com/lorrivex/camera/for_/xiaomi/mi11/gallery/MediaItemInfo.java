package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

/**
 * Common accessors for a gallery entry, implemented by MediaItem.
 */
public interface MediaItemInfo {
    void setHeader(AlbumHeaderItem header);
    String getTitle();
    int getPosition();
    void setPosition(int position);
    boolean isSelectable();

    /**
     * True for the entry that carries its section's header, that is the first entry of the section.
     */
    boolean isSectionStart();
}
