package com.lorrivex.camera.for_.xiaomi.mi11.filter;

/**
 * One filter of a pack, or an entry of the favourites section that stands for one. The pack
 * entry and its favourites entry share one {@link State} (enabled, favourite order, strength), so
 * a change made through either shows in both.
 */
public class Filter {

    /** Id of the unfiltered entry shown first in the list; it has its own thumbnail. */
    public static final int ORIGIN_ID = 999;
    /** Group of the unfiltered entry, which comes before every section. */
    public static final int ORIGIN_GROUP = 0;
    /** Group of the favourites section and of the favourites pack chip. */
    public static final int FAVORITE_GROUP = 99;

    /** What the user may change on a filter; kept in the preference file by FilterPackManager. */
    private static final class State {
        boolean enabled = true;
        int favoriteIndex = -1;
        int value;
    }

    private final int id;
    private final String name;
    private final int group;
    private final String color;
    private final String label;
    private final FilterSpec spec;
    private final String path;
    private final boolean silent;
    private final boolean conshotEnabled;
    private final int guideVideo;
    private final int guideText;
    private final State state;
    private final boolean favorite;
    private int position;

    public Filter(int id, String name, int group, String color, String label, FilterSpec spec, String path,
           boolean silent, boolean conshotEnabled, int guideVideo, int guideText) {
        this.id = id;
        this.name = name;
        this.group = group;
        this.color = color;
        this.label = label == null ? "" : label;
        this.spec = spec;
        this.path = path;
        this.silent = silent;
        this.conshotEnabled = conshotEnabled;
        this.guideVideo = guideVideo;
        this.guideText = guideText;
        this.state = new State();
        this.state.value = Math.round(spec.getStrength() * 100f);
        this.favorite = false;
    }

    /** A list entry for a pack filter, sharing its state. */
    private Filter(Filter source, boolean favorite) {
        this.id = source.id;
        this.name = source.name;
        this.group = source.group;
        this.color = source.color;
        this.label = source.label;
        this.spec = source.spec;
        this.path = source.path;
        this.silent = source.silent;
        this.conshotEnabled = source.conshotEnabled;
        this.guideVideo = source.guideVideo;
        this.guideText = source.guideText;
        this.state = source.state;
        this.favorite = favorite;
    }

    /**
     * A list entry standing for this filter, in its pack section or (favorite) in the
     * favourites section. Each list has its own entries, as the separators in front of an
     * entry depend on the list.
     */
    Filter toEntry(boolean favorite) {
        return new Filter(this, favorite);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The id of the pack the filter belongs to; the list starts a section where it changes. */
    public int getGroup() {
        return group;
    }

    /** The index of the pack the filter came from, which names its thumbnail. */
    public int getIndex() {
        return group;
    }

    /** The colour of the filter's name tag, as "#RRGGBB". */
    public String getColor() {
        return color;
    }

    /** A short note shown after the name in the settings list; empty when there is none. */
    public String getLabel() {
        return label;
    }

    public FilterSpec getSpec() {
        return spec;
    }

    /** The asset folder of the filter's pack, where its textures are found. */
    public String getPath() {
        return path;
    }

    /** True when the filter can be applied in the silent (preview-frame) capture. */
    public boolean isSilent() {
        return silent;
    }

    /** True when the filter allows burst shots. */
    public boolean isConshotEnabled() {
        return conshotEnabled;
    }

    /** Raw resource of the filter's guide video, or -1. */
    public int getGuideVideo() {
        return guideVideo;
    }

    /** String resource of the guide's text, or -1. */
    public int getGuideText() {
        return guideText;
    }

    /** True for the entry of the favourites section (as opposed to the entry in its pack). */
    public boolean getFavorite() {
        return favorite;
    }

    /**
     * True for entries listed outside the pack sections: the favourites entries and the unfiltered
     * origin. The list maps them to the favourites chip.
     */
    public boolean isDefault() {
        return favorite || id == ORIGIN_ID;
    }

    /** Place among the favourites, or -1 when the filter is not a favourite. */
    public int getFavoriteIndex() {
        return state.favoriteIndex;
    }

    public boolean isEnabled() {
        return state.enabled;
    }

    public void setEnabled(boolean enabled) {
        state.enabled = enabled;
    }

    public void setFavoriteIndex(int favoriteIndex) {
        state.favoriteIndex = favoriteIndex;
    }

    /** The strength the user set, 0 to 100; starts at the pack's strength. */
    public int getValue() {
        return state.value;
    }

    public void setValue(int value) {
        state.value = Math.max(0, Math.min(100, value));
    }

    /**
     * The number of section separators in front of this entry in the filter list, so that its
     * index in the list plus this value is its row.
     */
    public int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }
}
