package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import io.reactivex.functions.Consumer;

// Consumer generated for a lambda in ActivityExternAlbum; its body does nothing
public final class ExternAlbumNoOpConsumer implements Consumer {
    /**
     * Holds the ActivityExternAlbum instance the consumer was created with.
     */
    private final ActivityExternAlbum activity;

    public ExternAlbumNoOpConsumer(final ActivityExternAlbum album) {
        this.activity = album;
    }

    @Override
    public final void accept(final Object value) {
        // The received value is ignored, so accepting has no effect.
        ActivityExternAlbum album = this.activity;
    }
}
