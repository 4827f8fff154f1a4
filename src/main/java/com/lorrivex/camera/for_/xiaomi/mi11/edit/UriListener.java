/*
 * Callbacks that carry the Uri of an image that was shared or saved.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.net.Uri;

public interface UriListener {
    void onImageShared(Uri imageUri);

    void onImageSaved(Uri imageUri);
}
