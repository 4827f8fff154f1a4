package com.lorrivex.camera.for_.xiaomi.mi11.camera.event;

/**
 * Posted on RxBus when a seek bar moved to a new value, so another screen can show the same value
 * on its own bar.
 */
public class SeekValueEvent {

    private final Item item;

    public SeekValueEvent(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    /** The value the bar moved to, in the bar's own units. */
    public static class Item {
        private final int value;

        public Item(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
