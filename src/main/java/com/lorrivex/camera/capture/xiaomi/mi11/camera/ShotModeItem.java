/*
 * Holds the title and locked flag of one shot mode. enabled has no setter, so it keeps its default
 * of false.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

public class ShotModeItem {
    private String title;
    private boolean enabled;

    private boolean locked;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
