package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import io.reactivex.functions.Consumer;

// Consumer generated for a lambda in ActivityExternEditBase; its body does nothing
public final class ExternEditBaseNoOpConsumer implements Consumer {
    /**
     * Holds the ActivityExternEditBase instance the consumer was created with.
     */
    private final ActivityExternEditBase activity;

    public ExternEditBaseNoOpConsumer(final ActivityExternEditBase base) {
        this.activity = base;
    }

    @Override
    public final void accept(final Object value) {
        // The received value is ignored, so accepting has no effect.
        ActivityExternEditBase base = this.activity;
    }
}
