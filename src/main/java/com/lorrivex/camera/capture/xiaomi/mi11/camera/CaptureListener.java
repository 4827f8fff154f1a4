package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.graphics.Bitmap;

public interface CaptureListener {
    /**
     * 카메라 캡쳐 이미지 비트맵을 전달하는 콜백 메소드..
     *
     * @param bmp         캡쳐된 이미지
     * @param orientation 이미지 방향
     */
    void onImageReady(final Bitmap bmp, final int orientation);

    boolean isCapturing();

    void stopCapture();

    void startCapture();

    void unlockFocus();

    void lockFocus();
}
