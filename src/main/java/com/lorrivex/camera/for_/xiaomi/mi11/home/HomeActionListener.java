/*
 * Callbacks for home screen actions: opening the camera (optionally with a filter id), the
 * editors, settings and gallery, and handling ad clicks and ad inquiries.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

public interface HomeActionListener {
    void openCamera(boolean showCamera);

    void onAdClick();

    void openFilterEdit(String itemName);

    void openBodyEdit(String itemName);

    void openItemEdit(String itemName, boolean flag);

    void sendAdInquiry();

    void openCameraWithFilter(boolean showCamera, int filterId, String itemName);

    void openSettings();

    void openGallery();
}
