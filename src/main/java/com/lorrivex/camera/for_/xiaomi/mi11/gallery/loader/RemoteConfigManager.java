/*
 * A lazily created singleton around Firebase Remote Config. The constructor applies defaults from
 * XML and turns developer mode on or off from the debug flag. Callers run fetchConfig and then
 * activateConfig, because fetched values take effect only after activation. If
 * FirebaseRemoteConfig.getInstance throws, remoteConfig stays null and both calls do nothing.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;

public class RemoteConfigManager {

    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            // The first call creates the manager, and later calls return that same object.
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    private RemoteConfigManager() {
        // Exceptions during setup are swallowed, so the manager may hold a config with only part
        // of the setup applied.
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(CameraConfig.isDebug).build();
            remoteConfig.setDefaults(R.xml.remote_config_default);
            remoteConfig.setConfigSettings(configSettings);
         } catch (Exception ignore) {
        }
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void fetchConfig(OnSuccessListener<Void> success, OnFailureListener failure) {
        if(getRemoteConfig() != null){
            // 1800 is the cache expiration in seconds, 30 minutes, so a fetch within that time of
            // the last one uses cached values.
            getRemoteConfig().fetch(1800L).addOnSuccessListener(success).addOnFailureListener(failure);
        }

    }

    public void activateConfig() {
        if(getRemoteConfig() != null){
            // Makes the most recently fetched values the active ones.
            getRemoteConfig().activateFetched();
        }
    }
}
