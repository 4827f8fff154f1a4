/*
 * Callback pair in which onToggle reports a new on/off state and onRefresh carries no data.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera.setting;

public interface SettingListener {

    void onToggle(boolean active);

    void onRefresh();
}
