package com.elvaren.android.sticker.config;

/**
 * Settings of the sticker library that the host app provides.
 */
public final class StickerConfig {

    /**
     * Base URL of the sticker server, ending in '/'. The remote pack index is read from
     * {@code serverUrl + "index.json"} and each remote sticker from {@code serverUrl + pack + "/" +
     * file}. Empty means no remote packs. The host sets it from its remote config.
     */
    public static String serverUrl = "";

    private StickerConfig() {
    }
}
