/*
 * Shows an indefinite snackbar that asks the user to confirm quitting the app, or, if Google Play
 * services are not available, one that asks them to update it. The choice is made once in init,
 * and each button routes to its own handler. The exit handlers release the shared FilterEngine
 * instance and then shut the app down. The update handler opens the Play Store listing and tells
 * the listener, without exiting. The snackbar fields, the message text and the flags are inherited
 * from CandySnackbarFragment.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.base.util.DeviceUtils;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandySnackbar;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandySnackbarFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.filter.FilterEngine;
import com.lorrivex.camera.for_.xiaomi.mi11.util.AppUtil;

import io.reactivex.disposables.CompositeDisposable;

public class ExitFragment extends CandySnackbarFragment {
    public static final String TAG = "ExitFragment";

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * The listener receives onUpdate and also gates the exit paths. Because showCancel is set to
     * true here, init always adds the negative button.
     */
    public static ExitFragment newInstance(SnackbarListener listener) {
        ExitFragment fragment = new ExitFragment();
        fragment.setListener(listener);
        fragment.setShowCancel(true);
        return fragment;
    }

    @Override
    protected void init() {

        // step 1 : check google play service is available.
        if (DeviceUtils.isGooglePlayAvailable(getContext())) {
            // -2 : indefinite duration
            snackbar = CandySnackbar.make((ViewGroup) container, CandySnackbar.LENGTH_INDEFINITE);
            // The try covers getString and the emoji call. If either throws, message keeps the
            // value it had before that call and the snackbar is still built and shown.
            try {
                message = getString(R.string.exit_msg).toUpperCase();
                if (showEmoji) {
                    message += " " + AppUtil.getRandomEmoji();
                }
            } catch (Exception e) { }
            snackbar.setMessage(message);
            // In the exit snackbar the negative button only dismisses this fragment, and the app
            // keeps running.
            if (showCancel) {
                snackbar.setNegativeButton(getString(R.string.cancel), false, view -> onCancel(view));
            }
            snackbar.setPositiveButton(getString(R.string.exit_ok), false, view -> onExitConfirm(view));
            snackbar.show();
        } else {
            CandySnackbar updateSnackbar = CandySnackbar.make((ViewGroup) container, CandySnackbar.LENGTH_INDEFINITE);
            try {
                message = getString(R.string.plese_update_google).toUpperCase();
                if (showEmoji) {
                    message += " " + AppUtil.getRandomEmoji();
                }
            } catch (Exception e) { }
            updateSnackbar.setMessage(message);
            if (showCancel) {
                // In the update snackbar the negative ("next") button exits the app, the same as
                // confirming in the exit snackbar.
                updateSnackbar.setNegativeButton(getString(R.string.do_next), false, view -> onExitConfirmUpdated(view));
            }
            updateSnackbar.setPositiveButton(getString(R.string.update), false, view -> onUpdateClick(view));
            updateSnackbar.show();
        }
    }

    private void onCancel(View view) {
        remove();
    }

    private void onExitConfirm(View view) {
        // step 2 : close mode.
        if (FilterEngine.Holder.getInstance() != null) {
            FilterEngine.Holder.getInstance().release();
        }

        // step 3 : close application.
        if (listener != null) {
            getActivity().finishAffinity();
            System.runFinalization();
            System.exit(0);
        }
    }

    private void onExitConfirmUpdated(View view) {
        // step 2 : close mode.
        if (FilterEngine.Holder.getInstance() != null) {
            FilterEngine.Holder.getInstance().release();
        }

        // step 3 : close the app if user click the next
        if (listener != null) {
            getActivity().finishAffinity();
            System.runFinalization();
            System.exit(0);
        }
    }

    private void onUpdateClick(View view) {
        // step 2 : open playstore or app page for download google play service.
        final String url = "https://play.google.com/store/apps/details?id=com.google.android.gms";
        // An ACTION_VIEW intent on the https store URL lets the system pick the store app or a
        // browser.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);

        // step 3 : close mode.
        if (FilterEngine.Holder.getInstance() != null) {
            FilterEngine.Holder.getInstance().release();
        }

        // step 4 : notify listener.
        if (listener != null) {
            // Unlike the exit paths, this one does not finish any activity. What happens next is
            // left to the listener's onUpdate.
            listener.onUpdate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear disposes every tracked disposable and leaves the container reusable.
        compositeDisposable.clear();
    }

    @Override
    public boolean onBackPressed() {
        // A back press dismisses the snackbar first and then returns whatever the base class
        // decides about consuming the event.
        remove();
        return super.onBackPressed();
    }
}
