/*
 * Single no-argument callback, pageChanged, that lets a listener be told of a page change.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

public interface PageChangeListener {
    void pageChanged();
}
