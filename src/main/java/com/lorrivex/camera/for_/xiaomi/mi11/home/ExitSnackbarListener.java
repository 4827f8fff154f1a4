/*
 * Gives CandySnackbarFragment a listener bound to a MainActivity; the activity sits in a
 * package-visible final field, while shown, action and dismissed events pass without effect.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

import com.lorrivex.camera.for_.xiaomi.mi11.base.CandySnackbarFragment;

/**
 * Snackbar listener holding its MainActivity; all three callbacks do nothing.
 */
class ExitSnackbarListener implements CandySnackbarFragment.SnackbarListener {
    final MainActivity activity;

    ExitSnackbarListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onActionClicked() {
    }

    @Override
    public void onDismissed() {
    }
}
