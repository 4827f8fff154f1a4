package com.lorrivex.camera.for_.xiaomi.mi11.antibug.config;

import android.app.Activity;

import java.io.Serializable;

/**
 * How the crash screen behaves; travels to it inside the crash intent (see AntiBugClass), hence
 * Serializable.
 */
public class AntiBugConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean showRestartButton;
    private final Class<? extends Activity> restartActivityClass;
    private final Integer errorDrawable;

    /**
     * @param showRestartButton    whether the screen offers to restart the app
     * @param restartActivityClass the activity a restart opens; null for none
     * @param errorDrawable        drawable shown on the crash screen; null for the default
     */
    public AntiBugConfig(boolean showRestartButton, Class<? extends Activity> restartActivityClass, Integer errorDrawable) {
        this.showRestartButton = showRestartButton;
        this.restartActivityClass = restartActivityClass;
        this.errorDrawable = errorDrawable;
    }

    public boolean isShowRestartButton() {
        return showRestartButton;
    }

    public Class<? extends Activity> getRestartActivityClass() {
        return restartActivityClass;
    }

    public Integer getErrorDrawable() {
        return errorDrawable;
    }
}
