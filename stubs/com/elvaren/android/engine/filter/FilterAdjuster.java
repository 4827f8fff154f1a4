/*
 * Stand-in for the GL engine's filter adjuster (the engine is a renderer and a camera device,
 * not rebuilt here): turns a 0..100 slider level into the setting of one filter.
 */
package com.elvaren.android.engine.filter;

/**
 * Drives one setting: a type of a {@link ColorAdjustFilter}, or a {@link WarmthFilter} or
 * {@link TintFilter} (type null). Level 50 is neutral except for the vignette, where 0 is.
 * The view shows the change on its next render.
 */
public class FilterAdjuster {

    private GLFilter filter;
    private ColorAdjustFilter.Type type;

    public FilterAdjuster(GLFilter filter) {
        this(filter, null);
    }

    public FilterAdjuster(GLFilter filter, ColorAdjustFilter.Type type) {
        setFilter(filter, type);
    }

    public void setFilter(GLFilter filter, ColorAdjustFilter.Type type) {
        this.filter = filter;
        this.type = type;
    }

    /** Level 0..100 (values outside are clamped). */
    public void setLevel(int level) {
        float l = Math.max(0, Math.min(100, level));
        if (filter instanceof ColorAdjustFilter && type != null) {
            ColorAdjustFilter adjust = (ColorAdjustFilter) filter;
            switch (type) {
                case BRIGHTENESS:
                    adjust.setValue(type, (l - 50f) / 100f);
                    break;
                case CONTRAST:
                    adjust.setValue(type, 0.5f + l / 100f);
                    break;
                case SATURATION:
                    adjust.setValue(type, l / 50f);
                    break;
                case SHARPEN:
                    adjust.setValue(type, Math.max(-1f, (l - 50f) / 25f));
                    break;
                case VIGNETTE:
                    adjust.setValue(type, l / 100f);
                    break;
            }
        } else if (filter instanceof WarmthFilter) {
            ((WarmthFilter) filter).setWarmth((l - 50f) / 50f);
        } else if (filter instanceof TintFilter) {
            ((TintFilter) filter).setTint((l - 50f) / 50f);
        }
    }
}
