/*
 * Lists the three picture aspect options, each with its own display label, such as "3:4" for
 * PIC_4X3 and "full" for PIC_FULL.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

public enum PictureRatio {
    PIC_4X3 {
        @Override
        public String getRatioText() {
            return "3:4";
        }
    },

    PIC_1X1 {
        @Override
        public String getRatioText() {
            return "1:1";
        }
    },

    PIC_FULL {
        @Override
        public String getRatioText() {
            return "full";
        }
    };

    public abstract String getRatioText();
}
