package com.elvaren.android.sticker.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvaren.android.sticker.config.StickerConfig;
import com.elvaren.android.sticker.model.StickerGroup;
import com.elvaren.base.util.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker packs, shared by every sticker panel of the app. {@link #load} reads the pack index
 * from the assets ({@value #INDEX_ASSET}) once, off the main thread, and then asks the sticker
 * server ({@link StickerConfig#serverUrl}) for more packs; a server that cannot be reached leaves
 * the packs of the assets. All results are delivered on the main thread.
 *
 * <p>Index format: {@code {"default": id, "packs": [{"id", "name", "source": "asset" | "drawable"
 * | "package", "package", "thumb", "items": [...]}]}}. Asset pack files lie under
 * {@code sticker/<id>/}; drawable items are drawable names of the app; package items are drawable
 * names of the sticker-pack app given by "package", whose preview "thumb" is a drawable of the app.
 * The server index has the same form, its files lying under {@code serverUrl + id + "/"}.
 */
public final class StickerManager {

    /** Told once the packs of the assets are ready, or why they could not be read. */
    public interface LoadListener {
        void onLoaded();

        void onError(String error);
    }

    /** Told whenever the pack list changes (first load, packs from the server). */
    public interface PackageObserver {
        void onPackagesChanged();
    }

    static final String INDEX_ASSET = "sticker/index.json";
    private static final String ASSET_ROOT = "sticker/";
    private static final String REMOTE_INDEX = "index.json";
    private static final Object REQUEST_TAG = StickerManager.class;

    private static final ArrayList<StickerGroup> packages = new ArrayList<>();
    private static final List<LoadListener> waiting = new ArrayList<>();
    private static final List<PackageObserver> observers = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static String defaultId;
    private static boolean loaded;
    private static boolean loading;
    private static boolean remoteAsked;
    /** Raised by release, so that a load still running for the released data is dropped. */
    private static int generation;
    private static RequestQueue requestQueue;

    private StickerManager() {
    }

    /**
     * Loads the packs if that has not been done, and tells the listener on the main thread. The
     * listener is always called after this method returns, also when the packs are already there.
     */
    public static void load(Context context, final LoadListener listener) {
        final Context appContext = context.getApplicationContext();
        if (loaded) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoaded();
                }
            });
            return;
        }
        waiting.add(listener);
        if (loading) {
            return;
        }
        loading = true;
        final int loadGeneration = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<StickerGroup> groups = new ArrayList<>();
                String error = null;
                String defaultPack = null;
                try {
                    JSONObject index = new JSONObject(readAsset(appContext, INDEX_ASSET));
                    defaultPack = index.optString("default", null);
                    groups.addAll(parsePacks(index, false));
                } catch (IOException | JSONException e) {
                    error = "sticker index not readable: " + e.getMessage();
                }
                final String loadError = error;
                final String loadDefault = defaultPack;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadGeneration != generation) {
                            return;
                        }
                        finishLoad(appContext, groups, loadDefault, loadError);
                    }
                });
            }
        }, "sticker-index").start();
    }

    /** The pack list. It is one list for the whole app, filled in place as packs arrive. */
    public static ArrayList<StickerGroup> getPackages() {
        return packages;
    }

    /** Index in {@link #getPackages()} of the pack the index names as default, or -1. */
    public static int getSelectedIndex() {
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).getId().equals(defaultId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cancels server requests. The packs themselves are dropped (and read again by the next load)
     * only when no sticker panel is showing them.
     */
    public static void release() {
        if (requestQueue != null) {
            requestQueue.cancelAll(REQUEST_TAG);
        }
        remoteAsked = false;
        if (!observers.isEmpty()) {
            return;
        }
        generation++;
        packages.clear();
        waiting.clear();
        defaultId = null;
        loaded = false;
        loading = false;
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    public static void addObserver(PackageObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static void removeObserver(PackageObserver observer) {
        observers.remove(observer);
    }

    /** The Volley queue of the sticker library; its requests are cancelled by {@link #release}. */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /** Adds a request to the sticker queue, tagged so that {@link #release} cancels it. */
    public static <T> void enqueue(Context context, Request<T> request) {
        request.setTag(REQUEST_TAG);
        getRequestQueue(context).add(request);
    }

    private static void finishLoad(Context context, List<StickerGroup> groups, String defaultPack, String error) {
        loading = false;
        List<LoadListener> listeners = new ArrayList<>(waiting);
        waiting.clear();
        if (error != null) {
            Logger.e(error);
            for (LoadListener listener : listeners) {
                listener.onError(error);
            }
            return;
        }
        loaded = true;
        defaultId = defaultPack;
        packages.clear();
        packages.addAll(groups);
        notifyObservers();
        for (LoadListener listener : listeners) {
            listener.onLoaded();
        }
        requestRemotePacks(context);
    }

    /** Asks the sticker server for its pack index; offline or on a bad answer nothing changes. */
    private static void requestRemotePacks(Context context) {
        String server = StickerConfig.serverUrl;
        if (server == null || server.isEmpty() || remoteAsked) {
            return;
        }
        remoteAsked = true;
        final int requestGeneration = generation;
        StringRequest request = new StringRequest(Request.Method.GET, server + REMOTE_INDEX,
                response -> {
                    if (requestGeneration != generation) {
                        return;
                    }
                    try {
                        addRemotePacks(parsePacks(new JSONObject(response), true));
                    } catch (JSONException e) {
                        Logger.e("sticker server index not readable: " + e.getMessage());
                    }
                },
                error -> Logger.d("sticker server not reached: " + error));
        enqueue(context, request);
    }

    private static void addRemotePacks(List<StickerGroup> remote) {
        boolean added = false;
        for (StickerGroup group : remote) {
            if (findPack(group.getId()) < 0) {
                packages.add(group);
                added = true;
            }
        }
        if (added) {
            notifyObservers();
        }
    }

    private static int findPack(String id) {
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static void notifyObservers() {
        for (PackageObserver observer : new ArrayList<>(observers)) {
            observer.onPackagesChanged();
        }
    }

    static List<StickerGroup> parsePacks(JSONObject index, boolean remote) throws JSONException {
        List<StickerGroup> groups = new ArrayList<>();
        JSONArray packs = index.getJSONArray("packs");
        for (int i = 0; i < packs.length(); i++) {
            StickerGroup group = parsePack(packs.getJSONObject(i), remote);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    /** One pack of an index, or null when it names no stickers or an unknown source. */
    private static StickerGroup parsePack(JSONObject pack, boolean remote) throws JSONException {
        String id = pack.getString("id");
        String name = pack.optString("name", id);
        StickerGroup.Source source;
        String prefix;
        if (remote) {
            source = StickerGroup.Source.REMOTE;
            prefix = StickerConfig.serverUrl + id + "/";
        } else {
            switch (pack.optString("source", "asset")) {
                case "asset":
                    source = StickerGroup.Source.ASSET;
                    prefix = ASSET_ROOT + id + "/";
                    break;
                case "drawable":
                    source = StickerGroup.Source.DRAWABLE;
                    prefix = "";
                    break;
                case "package":
                    source = StickerGroup.Source.PACKAGE;
                    prefix = "";
                    break;
                default:
                    Logger.e("sticker pack " + id + ": unknown source " + pack.optString("source"));
                    return null;
            }
        }
        String packageName = source == StickerGroup.Source.PACKAGE ? pack.getString("package") : null;
        JSONArray itemArray = pack.getJSONArray("items");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < itemArray.length(); i++) {
            items.add(prefix + itemArray.getString(i));
        }
        if (items.isEmpty()) {
            return null;
        }
        // A package pack's icon is the app's own preview drawable, not a file of the pack.
        String thumb = pack.optString("thumb", "");
        if (thumb.isEmpty()) {
            thumb = items.get(0);
        } else if (source != StickerGroup.Source.PACKAGE) {
            thumb = prefix + thumb;
        }
        return new StickerGroup(id, name, source, packageName, thumb, items);
    }

    private static String readAsset(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
