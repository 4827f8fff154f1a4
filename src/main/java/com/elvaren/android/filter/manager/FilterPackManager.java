package com.elvaren.android.filter.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.Filter;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterPack;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the filter packs read from the asset JSON files, in the order they were given, with the
 * user's favourites, disabled filters and strengths from the app's preference file applied.
 * <p>
 * A pack file is one object: {@code id}, {@code name} and {@code filters}, an array of objects with
 * {@code id}, {@code name}, {@code color} ("#RRGGBB") and, when they differ from the plain case,
 * {@code label}, {@code strength} (0 to 100, default 100), {@code texture} (a colour lookup image
 * in the pack's asset folder {@code filter/<pack name>}), {@code blend} (an overlay image there),
 * {@code silent} and {@code conshot} (default true).
 */
public final class FilterPackManager {

    static final String PREF_FAVORITES = "filter_favorites";
    static final String PREF_DISABLED = "filter_disabled";
    static final String PREF_VALUES = "filter_values";

    private static final List<FilterPack> packs = new ArrayList<>();
    private static boolean initialized;

    private FilterPackManager() {
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Reads the seven packs, in this order, and applies the saved favourites, disabled filters and
     * strengths. A pack whose text is missing or unreadable is left out; the manager counts as
     * initialised when at least one pack was read.
     */
    public static synchronized void initialize(Context context, String premium, String selfie, String basic,
                                               String yummy, String blueHawaii, String limitedEdition,
                                               String newYork) {
        packs.clear();
        for (String json : new String[]{premium, selfie, basic, yummy, blueHawaii, limitedEdition, newYork}) {
            FilterPack pack = parsePack(context, json);
            if (pack != null) {
                packs.add(pack);
            }
        }
        initialized = !packs.isEmpty();
        restoreState(context);
    }

    /** The packs in load order; empty until initialised. */
    public static synchronized List<FilterPack> getPacks() {
        return Collections.unmodifiableList(new ArrayList<>(packs));
    }

    /** Sets each filter's favourite place, enabled flag and strength from the preference file. */
    public static synchronized void restoreState(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE);
        List<Integer> favorites = parseIds(prefs.getString(PREF_FAVORITES, ""));
        List<Integer> disabled = parseIds(prefs.getString(PREF_DISABLED, ""));
        String values = prefs.getString(PREF_VALUES, "");
        for (FilterPack pack : packs) {
            for (Filter filter : pack.getFilters()) {
                filter.setFavoriteIndex(favorites.indexOf(filter.getId()));
                filter.setEnabled(!disabled.contains(filter.getId()));
                int value = findValue(values, filter.getId());
                filter.setValue(value >= 0 ? value : Math.round(filter.getSpec().getStrength() * 100f));
            }
        }
    }

    /**
     * Writes the favourites (in their order), the disabled filters and the strengths of the given
     * pack filters (a controller's list, which may stem from an earlier initialisation).
     */
    public static synchronized void saveState(Context context, List<Filter> filters) {
        if (context == null) {
            return;
        }
        List<Filter> favorites = new ArrayList<>();
        StringBuilder disabled = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Filter filter : filters) {
            if (filter.getFavorite() || filter.getId() == Filter.ORIGIN_ID) {
                continue;
            }
            if (filter.getFavoriteIndex() >= 0) {
                favorites.add(filter);
            }
            if (!filter.isEnabled()) {
                append(disabled, String.valueOf(filter.getId()));
            }
            if (filter.getValue() != Math.round(filter.getSpec().getStrength() * 100f)) {
                append(values, filter.getId() + ":" + filter.getValue());
            }
        }
        Collections.sort(favorites, (a, b) -> Integer.compare(a.getFavoriteIndex(), b.getFavoriteIndex()));
        StringBuilder favoriteIds = new StringBuilder();
        for (Filter filter : favorites) {
            append(favoriteIds, String.valueOf(filter.getId()));
        }
        context.getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_FAVORITES, favoriteIds.toString())
                .putString(PREF_DISABLED, disabled.toString())
                .putString(PREF_VALUES, values.toString())
                .apply();
    }

    private static FilterPack parsePack(Context context, String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            int packId = object.getInt("id");
            String packName = object.getString("name");
            String path = "filter/" + packName.toLowerCase();
            JSONArray array = object.getJSONArray("filters");
            List<Filter> filters = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                FilterSpec spec = new FilterSpec(item.optString("texture", ""), item.optString("blend", ""),
                        item.optInt("strength", 100) / 100f);
                filters.add(new Filter(item.getInt("id"), item.getString("name"), packId,
                        item.getString("color"), item.optString("label", ""), spec, path,
                        item.optBoolean("silent", true), item.optBoolean("conshot", true),
                        findResource(context, item.optString("guide_video", ""), "raw"),
                        findResource(context, item.optString("guide_text", ""), "string")));
            }
            return new FilterPack(packId, packName, filters);
        } catch (JSONException e) {
            Logger.e("FilterPackManager", "unreadable filter pack: " + e.getMessage());
            return null;
        }
    }

    private static int findResource(Context context, String name, String type) {
        if (context == null || TextUtils.isEmpty(name)) {
            return -1;
        }
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        return id == 0 ? -1 : id;
    }

    private static List<Integer> parseIds(String text) {
        List<Integer> ids = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return ids;
        }
        for (String part : text.split(",")) {
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    /** The value saved for a filter in "id:value,id:value", or -1. */
    private static int findValue(String values, int id) {
        if (TextUtils.isEmpty(values)) {
            return -1;
        }
        for (String pair : values.split(",")) {
            int colon = pair.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            try {
                if (Integer.parseInt(pair.substring(0, colon).trim()) == id) {
                    return Integer.parseInt(pair.substring(colon + 1).trim());
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    private static void append(StringBuilder builder, String part) {
        if (builder.length() > 0) {
            builder.append(',');
        }
        builder.append(part);
    }
}
