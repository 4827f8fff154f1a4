/*
 * Flash modes the camera can use, each giving through toParam the lowercase parameter string it
 * stands for: off, auto or torch.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

public enum FlashMode {
    OFF {
        @Override
        public String toParam() {
            return "off";
        }
    }, AUTO {
        @Override
        public String toParam() {
            return "auto";
        }
    }, TORCH {
        @Override
        public String toParam() {
            return "torch";
        }
    };

    public abstract String toParam();
}
