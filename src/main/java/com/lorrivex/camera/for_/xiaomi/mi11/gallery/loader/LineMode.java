/*
 * Seven modes for adding lines, with a lookup by ordinal number.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader;

public enum LineMode {
    ADD_WITH_UNIT,
    ADD_WITH_ARRAY_UNIT,
    ADD_WITH_LINE,
    ADD_WITH_CELL,
    ADD_WITH_LINE_FRONT_OF_HEADER,
    ADD_WITH_LINE_END_OF_SECTION,
    ADD_WITH_LINE_BEHIND_OF_HEADER;

    public static LineMode fromOrdinal(int n) {
        for (LineMode mm : LineMode.values()) {
            if (mm.ordinal() == n) return mm;
        }

        // Any number outside 0 to 6, such as -1 or 7, lands here.
        return ADD_WITH_UNIT;
    }
}
