/*
 * Stand-in for Play Core's install state (the Play in-app update library is not part of this
 * build).
 */
package com.google.android.play.core.install;

/** The state of an update being downloaded or installed. */
public abstract class InstallState {

    /** The install status code (11 = downloaded, ready to install). */
    public abstract int installStatus();
}
