package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.mainfactory.FullScreenAds;

/**
 * An overlay that unlocks an item "for an ad": it shows the item's picture and a download button;
 * the button plays the ad (FullScreenAds) and then the download progress, whose end is heard by
 * the download-complete listener, after which the overlay removes itself. The remove listener
 * hears the end of the overlay's exit, however it was closed.
 */
public class DownloadWithAdFragment extends CandyFragment {

    private static final String ARG_THUMB = "thumb";
    private static final long DOWNLOAD_MILLIS = 1200;
    private static final long EXIT_MILLIS = 200;

    private ImageView thumbView;
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView downloadButton;
    private TextView closeButton;

    private AnimatorListenerAdapter downloadCompleteListener;
    private AnimatorListenerAdapter removeFragmentListener;
    private ValueAnimator downloadAnimator;
    private boolean downloading;

    /** An overlay showing the drawable thumbResId as the item to download. */
    public static DownloadWithAdFragment newFragment(int thumbResId) {
        DownloadWithAdFragment fragment = new DownloadWithAdFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_THUMB, thumbResId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDownloadCompleteListener(AnimatorListenerAdapter listener) {
        this.downloadCompleteListener = listener;
    }

    public void setRemoveFragmentListener(AnimatorListenerAdapter listener) {
        this.removeFragmentListener = listener;
    }

    /** True from the download button until the progress has run to its end. */
    public boolean isDownloading() {
        return downloading;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_download_with_ad;
    }

    @Override
    protected void findViews(View root) {
        thumbView = root.findViewById(R.id.iv_download_thumb);
        titleView = root.findViewById(R.id.tv_download_title);
        progressBar = root.findViewById(R.id.pb_download);
        downloadButton = root.findViewById(R.id.btn_download_start);
        closeButton = root.findViewById(R.id.btn_download_close);
        downloadButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    protected void init() {
        int thumb = getArguments() == null ? 0 : getArguments().getInt(ARG_THUMB, 0);
        if (thumb != 0) {
            thumbView.setImageResource(thumb);
        }
        progressBar.setProgress(0);
    }

    @Override
    protected void onClickView(View v) {
        if (downloading) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_download_start) {
            downloading = true;
            downloadButton.setEnabled(false);
            closeButton.setEnabled(false);
            FullScreenAds.show(getActivity(), getClass().getSimpleName(), this::startDownload);
        } else if (id == R.id.btn_download_close) {
            remove();
        }
    }

    private void startDownload() {
        if (root == null) {
            downloading = false;
            return;
        }
        titleView.setText(R.string.download_with_ad_downloading);
        progressBar.setVisibility(View.VISIBLE);
        downloadAnimator = ValueAnimator.ofInt(0, progressBar.getMax());
        downloadAnimator.setDuration(DOWNLOAD_MILLIS);
        downloadAnimator.addUpdateListener(animation -> progressBar.setProgress((Integer) animation.getAnimatedValue()));
        downloadAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                downloading = false;
                titleView.setText(R.string.download_with_ad_done);
            }
        });
        if (downloadCompleteListener != null) {
            downloadAnimator.addListener(downloadCompleteListener);
        }
        downloadAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                remove();
            }
        });
        downloadAnimator.start();
    }

    /** Fades the overlay out; the remove listener hears the same fade. */
    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        ObjectAnimator fade = ObjectAnimator.ofFloat(root, View.ALPHA, root.getAlpha(), 0f);
        fade.setDuration(EXIT_MILLIS);
        if (removeFragmentListener != null) {
            fade.addListener(removeFragmentListener);
        }
        if (listener != null) {
            fade.addListener(listener);
        }
        fade.start();
    }

    @Override
    public void onDestroyView() {
        if (downloadAnimator != null) {
            downloadAnimator.removeAllListeners();
            downloadAnimator.cancel();
            downloadAnimator = null;
        }
        downloading = false;
        super.onDestroyView();
    }
}
