package com.elvaren.android.sticker.base;

/**
 * What a sticker panel tells its host. By default the panel is hidden ({@link #onHide}) or taken
 * away ({@link #onClose}) through its fragment manager; a host that overrides these to add its own
 * steps calls the super method as well.
 */
public class StickerCallback {

    private StickerFragment fragment;

    void attach(StickerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The panel was put away while stickers stay on the picture, where they can still be moved and
     * changed; the host brings the panel back with {@link StickerFragment#showList()} or
     * {@link StickerFragment#showEditing()}.
     */
    public void onHide() {
        if (fragment != null) {
            fragment.hideSelf();
        }
    }

    /** The sticker panel closed; its stickers are gone with it. */
    public void onClose() {
        if (fragment != null) {
            fragment.detachFragment();
        }
    }
}
