/*
 * RxJava Consumer that holds an ActivityAlbum reference and ignores every value it receives.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import io.reactivex.functions.Consumer;

public final class AlbumNoOpConsumer1 implements Consumer {
    private final ActivityAlbum activity;

    public AlbumNoOpConsumer1(ActivityAlbum album) {
        this.activity = album;
    }

    @Override
    public final void accept(Object obj) {
    }
}
