/*
 * Stand-in for Play Core's install state listener (the Play in-app update library is not part of
 * this build).
 */
package com.google.android.play.core.install;

/** Told of each change in the state of an update's download and install. */
public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
