package com.elvaren.android.sticker.model;

import com.elvaren.base.util.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One sticker picture, named by where it comes from: an asset path ("sticker/basic/heart.png"),
 * a file path ("/data/.../a.png"), a URL ("https://..."), or a drawable name. A drawable name
 * belongs to the app itself, or to the installed sticker-pack app given by {@link #getPackageName()}.
 */
public class StickerItem {

    /** Where a sticker name points. */
    public enum Kind { ASSET, FILE, URL, DRAWABLE }

    private static final String ASSET_ROOT = "sticker/";

    private final String name;
    private final String packageName;

    public StickerItem(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    /** The sticker-pack app holding the drawable, or null for the app's own stickers. */
    public String getPackageName() {
        return packageName;
    }

    public boolean isExternal() {
        return packageName != null && !packageName.isEmpty();
    }

    /** Tells what a sticker name points at, from its form alone. */
    public static Kind kindOf(String name) {
        if (name.startsWith("http://") || name.startsWith("https://")) {
            return Kind.URL;
        }
        if (name.startsWith("/")) {
            return Kind.FILE;
        }
        if (name.startsWith(ASSET_ROOT)) {
            return Kind.ASSET;
        }
        return Kind.DRAWABLE;
    }

    /** Writes a list of stickers as JSON text, e.g. for the preferences. */
    public static String encode(List<StickerItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (StickerItem item : items) {
                JSONObject o = new JSONObject();
                o.put("name", item.name);
                if (item.isExternal()) {
                    o.put("package", item.packageName);
                }
                array.put(o);
            }
        } catch (JSONException e) {
            Logger.e("sticker list not encoded: " + e);
        }
        return array.toString();
    }

    /** Reads a list written by {@link #encode}; unreadable text gives an empty list. */
    public static ArrayList<StickerItem> decode(String json) {
        ArrayList<StickerItem> items = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return items;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                String name = o == null ? "" : o.optString("name", "");
                if (!name.isEmpty()) {
                    String pkg = o.optString("package", "");
                    items.add(new StickerItem(name, pkg.isEmpty() ? null : pkg));
                }
            }
        } catch (JSONException e) {
            Logger.e("sticker list not readable: " + e);
        }
        return items;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StickerItem)) {
            return false;
        }
        StickerItem item = (StickerItem) other;
        return name.equals(item.name)
                && (packageName == null ? item.packageName == null : packageName.equals(item.packageName));
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + (packageName == null ? 0 : packageName.hashCode());
    }
}
