/*
 * Shows a just-captured photo while it saves and after it has saved. showResult scales the bitmap
 * to the screen and loads it with Glide, and showSaveSuccess or showSaveError set the share
 * button's state and show a toast. All three mark the fragment as saved, which gates closing it
 * and the back button. The animating flag covers the enter and exit animations and blocks
 * remove(). Back and share taps go to an OnViewClickListener with the path and title derived from
 * the capture timestamp.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.circleprogress.CandyCircleProgress;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;

public class FragmentLanding extends CandyFragment {
	public static final String TAG = "FragmentLanding";

	private ConstraintLayout headerLayout;
	private ImageView resultView;
	private ConstraintLayout menuLayout;
	private ImageView shareButton;
	private ImageView backButton;
	private CandyCircleProgress progressView;
	private FrameLayout adFrame;
	private ScaleConstraintLayout adPresentLayout;
	private ImageView adIconView;

	/**
	 * Set in showResult from the timestamp; it stays null until then and is passed to the listener
	 * unchanged.
	 */
	private String fileName;
	private String fileTitle;
	private FragmentLanding.OnViewClickListener clickListener;
	/**
	 * Stays false until showResult, showSaveError or showSaveSuccess runs; isBusy reports its
	 * inverse.
	 */
	private boolean saved;
	/**
	 * True from the start of either animation until its end; remove() is ignored meanwhile.
	 */
	private boolean animating;
	private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

	public static FragmentLanding newInstance() {
		return new FragmentLanding();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void findViews(View root) {
		headerLayout = root.findViewById(R.id.layout_header);

		resultView = root.findViewById(R.id.iv_result);
		resultView.setOnClickListener(this);

		menuLayout = root.findViewById(R.id.layout_menu);
		shareButton = root.findViewById(R.id.btn_share);
		shareButton.setOnClickListener(this);

		backButton = root.findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		progressView = root.findViewById(R.id.pb_save);

		adFrame = root.findViewById(R.id.frame_ad_view);
		adPresentLayout = root.findViewById(R.id.layout_iconAdPresent);
		// The ad box appears only when CameraConfig.adsEnabled is set, and a tap on it only sends
		// an analytics event, with any failure logged rather than thrown.
		adPresentLayout.setVisibility(CameraConfig.adsEnabled ? View.VISIBLE : View.GONE);
		adPresentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					AnalyticsManager.getInstance(getActivity()).sendEvent("AdBox_Click", "AdBox", "Click", "Gallery");
				} catch (Exception e) {
					Logger.e("sendFirebaseAnalytics error");
				}
			}
		});

		adIconView = root.findViewById(R.id.iv_iconAdPresent);
		if (CameraConfig.isKorea) {
			adIconView.setBackgroundResource(R.drawable.ad1_animation_kr);
		} else {
			adIconView.setBackgroundResource(R.drawable.ad1_animation_eng);
		}
		adIconView.setVisibility(View.VISIBLE);

		CameraLayoutHelper helper = CameraLayoutHelper.getInstance(getActivity());
		// bottomBarHeight 0 means it is not yet known, so 65dp is used; otherwise half of it is
		// used, e.g. 300 px gives a 150 px margin.
		int marginBottom = CameraConfig.bottomBarHeight == 0 ? helper.dpToPx(65) : CameraConfig.bottomBarHeight / 2;
		CameraLayoutHelper.setHeaderMargin(marginBottom, menuLayout);
	}

	@Override
	protected void onPostEnterAnim() {
		super.onPostEnterAnim();
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_landing;
	}

	@Override
	protected void init() {
	}

	public void showResult(Bitmap bitmap, long timestamp) {
		Bitmap resizedBitmap = null;

		fileName = ImageUtils.getImageFilePath(timestamp);
		fileTitle = ImageUtils.getSecondaryImagePath(timestamp);

		if(bitmap != null && !bitmap.isRecycled()) {
			// The ratio fits the bitmap's longer side to the matching screen dimension, e.g.
			// 4000x3000 on a 1080-wide screen gives ratio 3.7037 and 1080x810, and 3000x4000 on a
			// 2400-high screen gives 1800x2400.
			float ratio = 0.0f;

			if (bitmap.getWidth() > bitmap.getHeight()) {
				ratio = bitmap.getWidth() / (float) CameraConfig.screenSize.x;
			} else {
				ratio = bitmap.getHeight() / (float) CameraConfig.screenSize.y;
			}

			int width = (int)(bitmap.getWidth() / ratio);
			int height = (int)(bitmap.getHeight() / ratio);

			// With filter false, the bitmap is scaled without bilinear filtering.
			resizedBitmap = Bitmap.createScaledBitmap(bitmap
					, width
					, height, false);
		}

		// The progress view is hidden even when the bitmap was null or recycled; in that case
		// nothing is loaded, but saved still becomes true.
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
		if(resultView != null && resizedBitmap != null) {
			// Memory and disk caches are skipped, because the source is an in-memory bitmap used
			// once.
			GlideApp.with(this)
					.load(resizedBitmap)
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.transition(DrawableTransitionOptions.withCrossFade())
					.into(resultView);
		}

		saved = true;
	}

	public void showSaveError() {
		showToast(true, getString(R.string.error_camera_save));

		if(shareButton != null) {
			// After a failed save, share is dimmed to 40% and disabled; showSaveSuccess restores
			// it.
			shareButton.setAlpha(0.4f);
			shareButton.setEnabled(false);
		}

		saved = true;
	}

	public void showSaveSuccess() {
		showToast(false, getString(R.string.saved));
		if(shareButton != null) {
			shareButton.setAlpha(1f);
			shareButton.setEnabled(true);
		}

		saved = true;
	}

	public boolean isBusy() {
		return !saved;
	}

	@Override
	protected void enterAnim(AnimatorListenerAdapter listener) {
		// Fades in and scales 0.6 to 1.1 to 1 over 300 ms, so the result pops in slightly
		// oversized.
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 0, 1);
		ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(root, View.SCALE_X, 0.6f, 1.1f, 1f);
		ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(root, View.SCALE_Y, 0.6f, 1.1f, 1f);

		AnimatorSet set = new AnimatorSet();
		set.setDuration(300);
		set.playTogether(alphaAnim, scaleAnimX, scaleAnimY);
		set.removeAllListeners();
		if (listener != null) {
			set.addListener(listener);
		}
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				onPostEnterAnim();

				animating = false;
				// The tap-anywhere-to-close handler is installed only after the enter animation
				// ends, and it still closes only once saved is true.
				root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (saved) {
							remove();
						}
					}
				});
			}
		});
		animating = true;
		set.start();
	}

	@Override
	protected void exitAnim(AnimatorListenerAdapter listener) {
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 1, 0);

		AnimatorSet set = new AnimatorSet();
		set.setDuration(200);
		set.playTogether(alphaAnim);
		if (listener != null) {
			set.addListener(listener);
		}
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The end listener detaches itself from the set before clearing the flag.
				animation.removeListener(this);
				super.onAnimationEnd(animation);
				animating = false;
			}
		});
		animating = true;
		set.start();
	}

	@Override
	public void remove() {
		// A remove() during an animation is dropped rather than queued, so callers must try again
		// later.
		if (animating) {
			return;
		}
		super.remove();
	}

	public void setClickListener(FragmentLanding.OnViewClickListener listener) {
		clickListener = listener;
	}

	@Override
	protected void onClickView(View v) {
		super.onClickView(v);

		switch (v.getId()) {
			case R.id.btn_back:
				// Back is forwarded only after a save finished; before that the tap does nothing.
				if (saved) {
					if (clickListener != null) {
						clickListener.onClickView(v.getId(), fileName, fileTitle);
					}
				}
				break;
			case R.id.btn_share:
				// Share is gated on the progress view being present and hidden, not on saved.
				if (progressView != null && progressView.getVisibility() != View.VISIBLE) {
					if (clickListener != null) {
						clickListener.onClickView(v.getId(), fileName, fileTitle);
					}
				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		if(resultView != null) {
			// Clears the Glide request for resultView before the fragment is torn down.
			GlideApp.with(this).clear(resultView);
		}
		super.onDestroy();
	}

	/**
	 * Receives the clicked view id with the path and title from showResult; both are null if
	 * showResult never ran.
	 */
	public interface OnViewClickListener {
		void onClickView(int id, String filePath, String fileTitle);
	}
}
