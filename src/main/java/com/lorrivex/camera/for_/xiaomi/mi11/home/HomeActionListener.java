package com.lorrivex.camera.for_.xiaomi.mi11.home;

/**
 * Actions the home screen hands to its host; every method returns nothing.
 */
public interface HomeActionListener {
    void setLoading(boolean loading);

    void checkSavePath();

    void openUrl(String url);

    void isPathWritable(String path);

    void setItemEnabled(String itemid, boolean enabled);

    void showStorageFullDialog();

    void showItemDetail(boolean show, int userId, String itemId);

    void showMoveToExternalDialog();

    void refreshStorageState();
}
