/*
 * Stand-in for the GL engine's filter effect (the engine is a renderer and a camera device, not
 * rebuilt here): a chosen camera filter as the chain of filters that draws it.
 */
package com.elvaren.android.engine.effect;

import android.graphics.Bitmap;

import com.elvaren.android.engine.filter.GLFilter;
import com.elvaren.android.engine.shader.ShaderGroup;

/**
 * A filter effect: the shader group that draws it on the preview ({@link #getEffect()}), which
 * is also what a captured picture is filtered with. Applied as a filter itself, it applies that
 * group.
 */
public class FilterEffect extends GLFilter {

    private final ShaderGroup effect;

    public FilterEffect(ShaderGroup effect) {
        this.effect = effect != null ? effect : new ShaderGroup();
    }

    public ShaderGroup getEffect() {
        return effect;
    }

    @Override
    public FilterEffect copy() {
        FilterEffect copy = new FilterEffect(effect.copy());
        copy.setEnabled(isEnabled());
        return copy;
    }

    @Override
    public void init() {
        super.init();
        effect.init();
    }

    @Override
    public void destroy() {
        effect.destroy();
        super.destroy();
    }

    @Override
    protected Bitmap process(Bitmap input, Bitmap source) {
        return effect.apply(input, source);
    }
}
