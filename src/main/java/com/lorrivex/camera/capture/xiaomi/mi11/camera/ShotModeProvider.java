/*
 * Supplies the ordered list of shot-mode button fragments, all wired to the given click listener.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.app.Activity;

import java.util.List;

public interface ShotModeProvider {
    List<RatioButtonFragment> buildModes(Activity activity, RatioButtonFragment.OnIndexClickListener clickListener);
}
