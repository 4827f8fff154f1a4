package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

/**
 * What a beauty or body tool's image view reports back to its tool (the views take the tool as
 * this listener in setData). JPBeautyFragment implements it; each tool overrides the calls it
 * needs.
 */
public interface BeautyControlListener {

    /**
     * The view's edit history changed (a stroke, an undo or redo, a reset of the amount): the tool
     * refreshes its undo/redo icons and amount and shows its controls.
     */
    void onShow();

    /** The view started work that the controls must not interrupt: the tool hides them. */
    void onHide();

    /**
     * The view has its image and is ready: the tool applies its default layout (seek bar margins,
     * starting amount, move button, undo/redo on).
     */
    void onReset();

    /**
     * The view knows its size: the tool attaches its seek bar listeners. The two values are the
     * view's width and height, or for brush tools the bar's maximum and default value.
     */
    void onSizeChanged(int width, int height);

    /**
     * The view finished processing or moved its working area: left, top, right and bottom of that
     * area (or the tool's own four values, such as the undo and redo counts).
     */
    void onLayoutChanged(int left, int top, int right, int bottom);
}
