package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

/**
 * One style of the abs, chest and bust overlays: the thumbnail shown in the list and the picture
 * laid over the body.
 */
public class AbsItem {

    private final int thumbRes;
    private final int imageRes;

    public AbsItem(int thumbRes, int imageRes) {
        this.thumbRes = thumbRes;
        this.imageRes = imageRes;
    }

    /** The drawable laid over the body. */
    public int getImageRes() {
        return imageRes;
    }

    /**
     * The thumbnail drawable: shown in the list and, for a locked style, on the download overlay
     * that unlocks it.
     */
    public int getDownloadKey() {
        return thumbRes;
    }
}
