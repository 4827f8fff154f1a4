package com.lorrivex.camera.for_.xiaomi.mi11.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.text.TextUtils;

import com.elvaren.android.engine.core.EngineResources;
import com.elvaren.android.engine.effect.FilterEffect;
import com.elvaren.android.engine.filter.ColorAdjustFilter;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.android.engine.filter.GLFilter;
import com.elvaren.android.engine.filter.SkinSmoothFilter;
import com.elvaren.android.engine.filter.TextureFilter;
import com.elvaren.android.engine.shader.BlendShader;
import com.elvaren.android.engine.shader.ShaderGroup;
import com.elvaren.android.filter.manager.FilterPackManager;
import com.elvaren.base.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns filters into the engine's filter chains and holds what the camera applies on top of every
 * filter: skin smoothing (the beauty level), exposure and vignette. There is one engine in the
 * process: {@link Factory#create(Runnable)} makes it or hands back the one there is, with the new
 * change listener, and {@link Holder#getInstance()} returns it (null before it is made or after
 * {@link #release()}). The listener runs after each change of a setting, so the preview can be
 * drawn again.
 */
public class FilterEngine {

    private static final String TAG = "FilterEngine";
    /** Exposure slider values run from -100 to 100. */
    private static final int EXPOSURE_RANGE = 100;
    /** Vignette level (of 100) while the vignette is on. */
    private static final int VIGNETTE_LEVEL = 50;

    private static FilterEngine instance;

    /** Makes the engine. */
    public static final class Factory {
        private Factory() {
        }

        /** The engine, made on the first call; onChanged replaces the earlier listener. */
        public static synchronized FilterEngine create(Runnable onChanged) {
            synchronized (FilterEngine.class) {
                if (instance == null) {
                    instance = new FilterEngine();
                }
                instance.onChanged = onChanged;
                return instance;
            }
        }
    }

    /** Finds the engine. */
    public static final class Holder {
        private Holder() {
        }

        /** The engine, or null when none is made. */
        public static synchronized FilterEngine getInstance() {
            synchronized (FilterEngine.class) {
                return instance;
            }
        }
    }

    private Runnable onChanged;
    private Context context;
    private final SkinSmoothFilter beautyFilter = new SkinSmoothFilter();
    private final ColorAdjustFilter adjustFilter = new ColorAdjustFilter();
    private final FilterAdjuster exposureAdjuster;
    private final FilterAdjuster vignetteAdjuster;
    private final Map<String, Bitmap> textures = new HashMap<>();
    private final List<PointF> faces = new ArrayList<>();
    private float beautyLevel;
    private boolean faceDetectEnabled;
    /** The lookup and overlay of the filter made last, which the intensity acts on. */
    private TextureFilter currentLookup;
    private BlendShader currentOverlay;

    private FilterEngine() {
        adjustFilter.addType(ColorAdjustFilter.Type.BRIGHTENESS);
        adjustFilter.addType(ColorAdjustFilter.Type.VIGNETTE);
        exposureAdjuster = new FilterAdjuster(adjustFilter, ColorAdjustFilter.Type.BRIGHTENESS);
        vignetteAdjuster = new FilterAdjuster(adjustFilter, ColorAdjustFilter.Type.VIGNETTE);
        exposureAdjuster.setLevel(50);
        vignetteAdjuster.setLevel(0);
        beautyFilter.setStrength(0f);
        beautyFilter.setEnabled(false);
    }

    /** Keeps the application context, from which the filters' images are read. */
    public void init(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    /** Frees the filters' images and the engine's caches; the engine must be made again. */
    public void release() {
        synchronized (FilterEngine.class) {
            if (instance == this) {
                instance = null;
            }
        }
        for (Bitmap bitmap : textures.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        textures.clear();
        currentLookup = null;
        currentOverlay = null;
        onChanged = null;
        EngineResources.release();
    }

    /** Skin smoothing strength, 0 (off) to 1. */
    public void setBeautyLevel(float level) {
        beautyLevel = Math.max(0f, Math.min(1f, level));
        updateBeauty();
        changed();
    }

    /** Exposure correction, -100 (darker) to 100 (brighter); 0 leaves the picture as it is. */
    public void setExposure(int value) {
        int clamped = Math.max(-EXPOSURE_RANGE, Math.min(EXPOSURE_RANGE, value));
        exposureAdjuster.setLevel(50 + clamped * 50 / EXPOSURE_RANGE);
        changed();
    }

    /** 0 turns the vignette on, -1 (or any other value) off, as the preference stores it. */
    public void setVignette(int value) {
        vignetteAdjuster.setLevel(value == 0 ? VIGNETTE_LEVEL : 0);
        changed();
    }

    /**
     * The faces last found on the preview (their points) and the preview's aspect ratio. While
     * face detection is on, skin smoothing runs only when a face is seen.
     */
    public void updateFaces(float aspectRatio, List<PointF> points) {
        faces.clear();
        if (points != null) {
            for (PointF point : points) {
                faces.add(new PointF(point.x, point.y));
            }
        }
        updateBeauty();
    }

    /** With face detection off, skin smoothing runs on every frame. */
    public void setFaceDetectEnabled(boolean enabled) {
        faceDetectEnabled = enabled;
        updateBeauty();
        changed();
    }

    /** Strength of the filter made last, 0 to 100. */
    public void setIntensity(int percent) {
        setIntensity(percent / 100f);
    }

    /** Strength of the filter made last, 0 to 1: its lookup mix and its overlay's opacity. */
    public void setIntensity(float fraction) {
        float value = Math.max(0f, Math.min(1f, fraction));
        if (currentLookup != null) {
            currentLookup.setIntensity(value);
        }
        if (currentOverlay != null) {
            currentOverlay.setEnabled(value > 0f);
        }
        changed();
    }

    /** Decodes an image resource (a lookup texture, say) at full size, or null. */
    public Bitmap loadBitmap(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * The camera's chain for a filter: skin smoothing, the filter's lookup at the given strength
     * (0 to 1), its overlay (options) and the exposure and vignette. The filter's images are read
     * from its pack's folder, found by its id; with useCache an image read before is used again.
     */
    public FilterEffect createEffect(Context context, String texture, String shader, int filterId,
                                     float strength, String options, boolean useCache) {
        init(context);
        String path = findPath(filterId);
        ShaderGroup group = new ShaderGroup();
        group.addShader(beautyFilter);
        addFilterShaders(group, shader, path, texture, options, useCache);
        if (currentLookup != null) {
            currentLookup.setIntensity(strength);
        }
        group.addShader(adjustFilter);
        return new FilterEffect(group);
    }

    /**
     * The editor's chain for a filter: its lookup and overlay only. The shader name tags the
     * chain's overlay; path is the pack's asset folder.
     */
    public ShaderGroup createShader(Context context, String shader, String name, String path, String texture,
                                    String blend, boolean useCache) {
        init(context);
        ShaderGroup group = new ShaderGroup();
        addFilterShaders(group, shader, path, texture, blend, useCache);
        if (currentOverlay != null) {
            currentOverlay.setTag(name);
        }
        return group;
    }

    private void addFilterShaders(ShaderGroup group, String shader, String path, String texture, String blend,
                                  boolean useCache) {
        currentLookup = null;
        currentOverlay = null;
        if (FilterSpec.SHADER_LOOKUP.equals(shader)) {
            Bitmap lookup = loadAsset(path, texture, useCache);
            if (lookup != null) {
                currentLookup = new TextureFilter();
                currentLookup.setTexture(TextureFilter.TextureType.LOOKUP, lookup);
                group.addShader(currentLookup);
            }
        }
        Bitmap overlay = loadAsset(path, blend, useCache);
        if (overlay != null) {
            currentOverlay = new BlendShader();
            currentOverlay.setBlendBitmap(BlendShader.BlendMode.NORMALBLEND, overlay);
            group.addShader(currentOverlay);
        }
        if (group.getShaderCount() == 0) {
            group.addShader(new GLFilter());
        }
    }

    private Bitmap loadAsset(String path, String name, boolean useCache) {
        if (context == null || TextUtils.isEmpty(name)) {
            return null;
        }
        String asset = TextUtils.isEmpty(path) ? name : path + "/" + name;
        Bitmap cached = textures.get(asset);
        if (useCache && cached != null && !cached.isRecycled()) {
            return cached;
        }
        try (InputStream in = context.getAssets().open(asset)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                textures.put(asset, bitmap);
            }
            return bitmap;
        } catch (IOException e) {
            Logger.e(TAG, "filter image missing: " + asset);
            return null;
        }
    }

    private static String findPath(int filterId) {
        for (FilterPack pack : FilterPackManager.getPacks()) {
            for (Filter filter : pack.getFilters()) {
                if (filter.getId() == filterId) {
                    return filter.getPath();
                }
            }
        }
        return "";
    }

    private void updateBeauty() {
        beautyFilter.setStrength(beautyLevel);
        beautyFilter.setEnabled(beautyLevel > 0f && (!faceDetectEnabled || !faces.isEmpty()));
    }

    private void changed() {
        Runnable listener = onChanged;
        if (listener != null) {
            listener.run();
        }
    }
}
