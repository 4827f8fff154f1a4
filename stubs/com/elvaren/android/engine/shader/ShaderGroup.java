/*
 * Stand-in for the GL engine's shader group (the engine is a renderer and a camera device, not
 * rebuilt here): the chain of filters a preview or an image is drawn with, run on the CPU.
 */
package com.elvaren.android.engine.shader;

import android.graphics.Bitmap;

import com.elvaren.android.engine.filter.GLFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters applied one after another, each to the result of the one before. Every filter also
 * sees the group's input as the chain's source. An empty group passes pixels through.
 */
public class ShaderGroup extends GLFilter {

    private final List<GLFilter> shaders = new ArrayList<>();

    public ShaderGroup(GLFilter... shaders) {
        addShader(shaders);
    }

    /** Appends the filters in order; null entries are skipped. */
    public void addShader(GLFilter... added) {
        if (added == null) {
            return;
        }
        for (GLFilter shader : added) {
            if (shader != null) {
                shaders.add(shader);
            }
        }
    }

    public boolean removeShader(GLFilter shader) {
        return shaders.remove(shader);
    }

    public int getShaderCount() {
        return shaders.size();
    }

    /** The filter at the index, or null outside 0..count-1. */
    public GLFilter getShaderAt(int index) {
        return index >= 0 && index < shaders.size() ? shaders.get(index) : null;
    }

    /** A new group holding copies of the filters, in the same order. */
    @Override
    public ShaderGroup copy() {
        ShaderGroup copy = new ShaderGroup();
        for (GLFilter shader : shaders) {
            copy.addShader(shader.copy());
        }
        copy.setEnabled(isEnabled());
        return copy;
    }

    @Override
    public void init() {
        super.init();
        for (GLFilter shader : shaders) {
            shader.init();
        }
    }

    @Override
    public void destroy() {
        for (GLFilter shader : shaders) {
            shader.destroy();
        }
        super.destroy();
    }

    @Override
    protected Bitmap process(Bitmap input, Bitmap source) {
        Bitmap current = input;
        for (GLFilter shader : new ArrayList<>(shaders)) {
            Bitmap next = shader.apply(current, input);
            if (next != current && current != input && current != null && !current.isRecycled()) {
                current.recycle();
            }
            current = next;
        }
        return current;
    }
}
