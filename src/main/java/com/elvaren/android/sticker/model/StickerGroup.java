package com.elvaren.android.sticker.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sticker pack as the package bar shows it: its own pictures (assets or drawables), pictures on
 * the sticker server, or the drawables of a separate sticker-pack app, which is locked until that
 * app is installed.
 */
public class StickerGroup {

    /** Where the pack's pictures live. */
    public enum Source { ASSET, DRAWABLE, PACKAGE, REMOTE }

    private final String id;
    private final String name;
    private final Source source;
    private final String packageName;
    private final String thumb;
    private final List<String> items;
    private boolean installed;

    /**
     * @param items sticker names in the form {@link StickerItem#kindOf} reads (full asset paths,
     *              URLs, or drawable names)
     * @param thumb the pack icon: an asset path or URL, or a drawable name of this app
     */
    public StickerGroup(String id, String name, Source source, String packageName, String thumb, List<String> items) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.packageName = packageName;
        this.thumb = thumb;
        this.items = new ArrayList<>(items);
        this.installed = source != Source.PACKAGE;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Source getSource() {
        return source;
    }

    /** The sticker-pack app of a {@link Source#PACKAGE} pack, else null. */
    public String getPackageName() {
        return packageName;
    }

    public String getThumb() {
        return thumb;
    }

    public List<String> getItems() {
        return Collections.unmodifiableList(items);
    }

    /** True for a pack from a sticker-pack app that is not installed. */
    public boolean isLocked() {
        return !installed;
    }

    /**
     * Records whether the pack's app is installed; packs of the app itself are always available.
     *
     * @return true when this changed the lock state
     */
    public boolean setInstalled(boolean installed) {
        if (source != Source.PACKAGE || this.installed == installed) {
            return false;
        }
        this.installed = installed;
        return true;
    }

    /** The i-th sticker of the pack with the app it belongs to. */
    public StickerItem getItem(int i) {
        return new StickerItem(items.get(i), source == Source.PACKAGE ? packageName : null);
    }
}
