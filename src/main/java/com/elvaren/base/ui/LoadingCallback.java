package com.elvaren.base.ui;

/**
 * Implemented by a screen that opens a UI which loads before it is usable (such as a folder
 * chooser): told when the loading is done and when the user cancels it.
 */
public interface LoadingCallback {
    void LoadingListener();

    void CancelListener();
}
