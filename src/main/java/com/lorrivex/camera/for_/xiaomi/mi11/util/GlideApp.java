package com.lorrivex.camera.for_.xiaomi.mi11.util;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's entry to Glide, in the shape of Glide's generated API: {@code with(..)} gives the
 * request manager bound to the lifecycle of the context, fragment or view, {@code get(..)} the
 * Glide singleton (memory cache, memory category).
 */
public final class GlideApp {

    private GlideApp() {
    }

    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static RequestManager with(Fragment fragment) {
        return Glide.with(fragment);
    }

    public static RequestManager with(View view) {
        return Glide.with(view);
    }
}
