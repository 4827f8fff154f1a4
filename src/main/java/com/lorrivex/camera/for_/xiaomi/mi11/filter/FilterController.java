package com.lorrivex.camera.for_.xiaomi.mi11.filter;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvaren.android.filter.FilterCategory;
import com.elvaren.android.filter.manager.FilterPackManager;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The filter list of one screen and its current filter. The list holds the unfiltered origin,
 * then the favourites (entries that stand for pack filters, in the user's order), then every
 * filter of the loaded packs in pack order. Disabled filters stay listed, so that the settings
 * list can turn them back on, and are skipped by the swipe and random choices. Changes of the
 * current filter are told to the {@link FilterListener}; favourites, disabled filters,
 * strengths and the current filter are kept in the app's preference file by {@link #save()}.
 * Made by {@link FilterFactory#createController}.
 */
public class FilterController {

    /** Hears the changes of the current filter. Indexes are positions in {@link #getFilters()}. */
    public interface FilterListener {
        /** The filter became the current one. */
        void onFilterApplied(Filter filter, int index);

        /** The filter is shown for a look (from the settings list) while the choice is open. */
        void onFilterPreviewed(Filter filter, int index);

        /** The filter was added to (true) or taken out of (false) the favourites. */
        void onItemToggled(int index, boolean favorite);
    }

    static final String PREF_SELECTED = "filter_selected";
    private static final String ORIGIN_COLOR = "#8c8c8c";

    private final Context context;
    private FilterListener listener;
    private final Filter origin;
    private final List<Filter> filters = new ArrayList<>();
    private final List<FilterPack> packs = new ArrayList<>();
    private final Random random = new Random();
    /** The entry of {@link #filters} that is applied. */
    private Filter current;
    /** The entry that was current when the settings list began to preview filters. */
    private Filter beforeSetting;

    FilterController(Context context, FilterListener listener, int filterId) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        origin = new Filter(Filter.ORIGIN_ID, FilterCategory.ORIGINAL, Filter.ORIGIN_GROUP, ORIGIN_COLOR, "",
                new FilterSpec("", "", 1f), "", true, true, -1, -1);
        build();
        Filter start = filterId >= 0 ? findPackEntry(filterId) : null;
        if (start == null) {
            start = findPackEntry(getPrefs().getInt(PREF_SELECTED, Filter.ORIGIN_ID));
        }
        current = start != null ? start : origin;
    }

    /** The list shown by the filter strip and the settings list. */
    public List<Filter> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    /** The favourites pack followed by the loaded packs. */
    public List<FilterPack> getPacks() {
        return Collections.unmodifiableList(packs);
    }

    public int getFavoriteCount() {
        int count = 0;
        for (Filter filter : filters) {
            if (filter.getFavorite()) {
                count++;
            }
        }
        return count;
    }

    /** The row of the current filter in the strip, where a separator starts each section. */
    public int getSelectedIndex() {
        int index = filters.indexOf(current);
        return index < 0 ? 0 : index + current.getPosition();
    }

    /** The pack chip of the current filter: the favourites chip for the origin and favourites. */
    public int getSelectedPackId() {
        return current.isDefault() ? Filter.FAVORITE_GROUP : current.getGroup();
    }

    /** The place of the pack in {@link #getPacks()}, or 0 when there is no such pack. */
    public int indexOfPack(int packId) {
        for (int i = 0; i < packs.size(); i++) {
            if (packs.get(i).getId() == packId) {
                return i;
            }
        }
        return 0;
    }

    /** Makes the entry at this list index the current filter. */
    public void select(int index) {
        if (index < 0 || index >= filters.size()) {
            return;
        }
        current = filters.get(index);
        notifyApplied();
    }

    /** The next enabled entry after the current one, from the start again after the last. */
    public void nextFilter() {
        step(1);
    }

    /** The enabled entry before the current one, from the end again before the first. */
    public void previousFilter() {
        step(-1);
    }

    /** Makes a random enabled pack filter, other than the current one, the current filter. */
    public void applyRandomFilter() {
        List<Filter> candidates = new ArrayList<>();
        for (Filter filter : filters) {
            if (!filter.isDefault() && filter.isEnabled() && filter.getId() != current.getId()) {
                candidates.add(filter);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        current = candidates.get(random.nextInt(candidates.size()));
        notifyApplied();
    }

    /**
     * Adds the filter with this id to the favourites, at the end, or takes it out. Returns whether
     * it is a favourite now, or null when no pack filter has the id.
     */
    public Boolean toggleFavorite(int filterId) {
        Filter target = findPackEntry(filterId);
        if (target == null || target == origin) {
            return null;
        }
        boolean favorite;
        if (target.getFavoriteIndex() >= 0) {
            int removed = target.getFavoriteIndex();
            target.setFavoriteIndex(-1);
            for (Filter filter : filters) {
                if (!filter.getFavorite() && filter.getFavoriteIndex() > removed) {
                    filter.setFavoriteIndex(filter.getFavoriteIndex() - 1);
                }
            }
            favorite = false;
        } else {
            target.setFavoriteIndex(getFavoriteCount());
            favorite = true;
        }
        rebuildKeepingCurrent();
        if (listener != null) {
            listener.onItemToggled(filters.indexOf(findPackEntry(filterId)), favorite);
        }
        return favorite;
    }

    /** Turns a filter on or off for the swipe and random choices. */
    public void applyFilter(Filter filter, boolean enabled) {
        filter.setEnabled(enabled);
    }

    /**
     * Shows a filter chosen in the settings list. The filter that was current before the first
     * such look is kept for {@link #restoreFilter()}.
     */
    public void setFilter(Filter filter) {
        int index = filters.indexOf(filter);
        if (index < 0) {
            Filter entry = findPackEntry(filter.getId());
            index = entry == null ? -1 : filters.indexOf(entry);
        }
        if (index < 0) {
            return;
        }
        if (beforeSetting == null) {
            beforeSetting = current;
        }
        current = filters.get(index);
        if (listener != null) {
            listener.onFilterPreviewed(current, index);
        }
    }

    /** Goes back to the filter that was current before the settings list showed others. */
    public void restoreFilter() {
        if (beforeSetting != null) {
            current = resolve(beforeSetting);
            beforeSetting = null;
        }
        notifyApplied();
    }

    /**
     * The settings list closed: a filter it showed and that was not taken back stays as the
     * current filter, and the settings are saved.
     */
    public void hideSetting() {
        if (beforeSetting != null) {
            beforeSetting = null;
            notifyApplied();
        }
        save();
    }

    /** True when a filter of this name draws an effect layer over the picture. */
    public boolean hasEffect(String name) {
        for (Filter filter : filters) {
            if (filter.getName().equals(name)) {
                return filter.getSpec().hasOverlay();
            }
        }
        return false;
    }

    /** Sets the strength (0 to 100) of the current filter; {@link #commit()} keeps it. */
    public void setIntensity(int value) {
        current.setValue(value);
    }

    /** Keeps the strengths set so far. */
    public void commit() {
        FilterPackManager.saveState(context, filters);
    }

    /** Tells the listener the current filter again, as after a new engine or a setting change. */
    public void refresh() {
        notifyApplied();
    }

    /**
     * Reads the favourites, disabled filters and strengths from the preference file again (another
     * screen may have changed them), rebuilds the list and tells the current filter.
     */
    public void load() {
        FilterPackManager.restoreState(context);
        rebuildKeepingCurrent();
        notifyApplied();
    }

    /** Keeps favourites, disabled filters, strengths and the current filter. */
    public void save() {
        FilterPackManager.saveState(context, filters);
        getPrefs().edit().putInt(PREF_SELECTED, current.getId()).apply();
    }

    /** Saves and stops telling the listener. */
    public void release() {
        save();
        listener = null;
    }

    private void step(int direction) {
        int size = filters.size();
        if (size == 0) {
            return;
        }
        int start = Math.max(0, filters.indexOf(current));
        for (int i = 1; i <= size; i++) {
            Filter candidate = filters.get(((start + direction * i) % size + size) % size);
            if (candidate.isEnabled()) {
                current = candidate;
                notifyApplied();
                return;
            }
        }
    }

    private void notifyApplied() {
        if (listener != null) {
            listener.onFilterApplied(current, filters.indexOf(current));
        }
    }

    private void rebuildKeepingCurrent() {
        Filter previous = current;
        build();
        current = resolve(previous);
        if (beforeSetting != null) {
            beforeSetting = resolve(beforeSetting);
        }
    }

    /** The entry of the rebuilt list for an entry of the old one. */
    private Filter resolve(Filter entry) {
        if (entry == null || entry.getId() == Filter.ORIGIN_ID) {
            return origin;
        }
        for (Filter filter : filters) {
            if (filter.getId() == entry.getId() && filter.getFavorite() == entry.getFavorite()) {
                return filter;
            }
        }
        Filter packEntry = findPackEntry(entry.getId());
        return packEntry != null ? packEntry : origin;
    }

    private Filter findPackEntry(int filterId) {
        if (filterId == Filter.ORIGIN_ID) {
            return origin;
        }
        for (Filter filter : filters) {
            if (filter.getId() == filterId && !filter.getFavorite()) {
                return filter;
            }
        }
        return null;
    }

    private void build() {
        List<FilterPack> loaded = FilterPackManager.getPacks();
        List<Filter> favorites = new ArrayList<>();
        for (FilterPack pack : loaded) {
            for (Filter filter : pack.getFilters()) {
                if (filter.getFavoriteIndex() >= 0) {
                    favorites.add(filter);
                }
            }
        }
        Collections.sort(favorites, (a, b) -> Integer.compare(a.getFavoriteIndex(), b.getFavoriteIndex()));

        filters.clear();
        filters.add(origin);
        List<Filter> favoriteEntries = new ArrayList<>();
        for (Filter filter : favorites) {
            favoriteEntries.add(filter.toEntry(true));
        }
        filters.addAll(favoriteEntries);
        for (FilterPack pack : loaded) {
            for (Filter filter : pack.getFilters()) {
                filters.add(filter.toEntry(false));
            }
        }

        // A separator opens the favourites and every change of group, as the strip draws them.
        int separators = 0;
        int group = Filter.ORIGIN_GROUP;
        boolean favoriteSection = false;
        for (Filter filter : filters) {
            if (filter.getFavorite()) {
                if (!favoriteSection) {
                    group = Filter.FAVORITE_GROUP;
                    separators++;
                    favoriteSection = true;
                }
            } else if (filter.getGroup() != group) {
                group = filter.getGroup();
                separators++;
            }
            filter.setPosition(separators);
        }

        packs.clear();
        packs.add(new FilterPack(Filter.FAVORITE_GROUP, FilterCategory.FAVORITE, favoriteEntries));
        packs.addAll(loaded);
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE);
    }
}
