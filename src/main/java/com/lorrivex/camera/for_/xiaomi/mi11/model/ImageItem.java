/*
 * Holds a text label and an optional Drawable icon; clearIcon drops the icon reference, after
 * which getIcon returns null.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.model;

import android.graphics.drawable.Drawable;

public class ImageItem {
    private String label;
    private Drawable icon;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void clearIcon() {
        if (icon != null) {
            icon = null;
        }
    }
}
