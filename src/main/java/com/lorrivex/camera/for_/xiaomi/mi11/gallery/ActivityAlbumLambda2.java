package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import io.reactivex.functions.Consumer;

/**
 * Consumer bound to one ActivityAlbum, fixed at construction.
 */
public final class ActivityAlbumLambda2 implements Consumer {
    private final ActivityAlbum activity;

    public ActivityAlbumLambda2(ActivityAlbum makeT) {
        this.activity = makeT;
    }

    @Override
    public final void accept(Object obj) {
    }
}
