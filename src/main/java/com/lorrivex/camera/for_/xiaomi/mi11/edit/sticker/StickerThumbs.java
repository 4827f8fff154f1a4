/*
 * Puts a sticker picture into an ImageView from a drawable in another installed package, an asset,
 * a file, a URL, or a drawable of this app. Glide loads the asset, file and URL kinds. For the two
 * drawable kinds, any Glide load on the view is cleared and the image is set directly.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.sticker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.elvaren.android.sticker.model.StickerItem;

import java.io.File;

/**
 * Shows a sticker's picture in a list cell, wherever the picture lives (see {@link StickerItem}).
 */
final class StickerThumbs {

    private StickerThumbs() {
    }

    /**
     * @param packageName the sticker-pack app holding the drawable, or null for the app's own
     *                    pictures
     */
    static void load(ImageView view, String packageName, String name) {
        Context context = view.getContext();
        if (packageName != null) {
            // The view's Glide request is cleared first so that an earlier load cannot later
            // replace the drawable set below.
            Glide.with(view).clear(view);
            try {
                Resources res = context.getPackageManager().getResourcesForApplication(packageName);
                int id = res.getIdentifier(name, "drawable", packageName);
                // getIdentifier returns 0 when the package has no drawable of that name, and the
                // view is then left empty.
                view.setImageDrawable(id != 0 ? ResourcesCompat.getDrawable(res, id, null) : null);
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not installed also leaves the view empty.
                view.setImageDrawable(null);
            }
            return;
        }
        switch (StickerItem.kindOf(name)) {
            case ASSET:
                Glide.with(view).load(Uri.parse("file:///android_asset/" + name)).into(view);
                break;
            case FILE:
                Glide.with(view).load(new File(name)).into(view);
                break;
            case URL:
                Glide.with(view).load(name).into(view);
                break;
            default:
                Glide.with(view).clear(view);
                int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                if (id != 0) {
                    view.setImageResource(id);
                } else {
                    view.setImageDrawable(null);
                }
                break;
        }
    }
}
