/*
 * Two hooks: a back-press handler that returns a boolean, and a lookup from item id to feature id.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

public interface HomeKeyHandler {
    boolean onBackPressed();

    int getFeatureId(String id);
}
