package com.elvaren.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: tracks whether any of its activities is started. The state is null until the
 * first activity starts, FOREGROUND while one is started, BACKGROUND once the last one stops.
 */
public class JPApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public enum AppState {
        FOREGROUND, BACKGROUND
    }

    private AppState appState;
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public AppState getAppState() {
        return appState;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        appState = AppState.FOREGROUND;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) startedActivities--;
        if (startedActivities == 0) appState = AppState.BACKGROUND;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
