package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.VideoShutterView;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

	// Overview: Camera user interface screen; handles capture controls and transitions.


	public static String TAG = "CameraUIFragment";

	/**
	 * Any state other than IDLE limits the album button's alpha and keeps its enabled state during
	 * settings transitions.
	 */
	private enum RecordState { RECORDING, PAUSED, IDLE }

	private RegionInfo cameraConfig;

	private ConstraintLayout rootLayout, bottomPanel, topPanel;

	private ScaleImageView
			beautyButton, blingButton, addFilterButton,
			leftSideButton, rightSideButton,
			albumButton, flashButton2, filterButton3,
			captureButton, beautyButton2;
	private TouchableViewPager modePager;
	private ScaleTextView labelTimer, labelSlow; // Timer/slow texts
	private TextView leftModeLabel;
	private VideoShutterView videoShutter;

	private TextView filterLabel;
	private ImageView filterIcon;
	private TextView beautyLabel;
	private ImageView beautyIcon;
	private TextView cykikLabel;
	private ImageView cykikIcon;


	// === UI animators === //
	private ObjectAnimator animPhoto;
	private AnimatorSet animatorSet;
	private ValueAnimator progressAnimator;
	/* ===== Panels and layout references ===== */
	private ConstraintLayout bottomLayout2; // Slider panel container
	private NumberSeekbar seekbar;

	/* ===== Input gesture detectors ===== */
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	/* ===== Rx disposables ===== */
	private io.reactivex.b.b disposableA;

	/* ===== Recording state ===== */
	private RecordState recordState = RecordState.IDLE;
	private boolean optionPanelOpen = false, filterListOpen = false;

	/* ===== Panel visibility flags ===== */
	private boolean filterPanelOpen = false, effectPanelOpen = false,
			exposurePanelOpen = false;

	/* ===== Feature toggles ===== */
	private boolean gridOn = false, blingOn = false, filterOn = false;

	/* ===== Misc UI flags ===== */
	private boolean isSliderShown = false;
	/** When true, no guides are shown. */
	private boolean isGuideSuppressed = false;
	/**
	 * When true, animateTopPanel returns without doing anything.
	 */
	private boolean isTransitionLocked = false;
	/**
	 * True while a panel, slider or settings transition is running. Each end listener clears it.
	 */
	private boolean isAnimating;

	private boolean isBeautyMode = false;
	/**
	 * Set once any first-time guide is shown. It is never reset here.
	 */
	private boolean guideShown2 = false;
	private boolean hasFilterEffect = false;

	/**
	 * Reads the value under pvhSxy's name. The main controls take it as alpha and the timer, slow
	 * and mode labels take 1 minus it, so the two groups cross-fade.
	 */
	private void applyScaleFrame(PropertyValuesHolder pvhSxy, ConstraintSet set, ValueAnimator animation) {
		float scaleMainLeft = (float) animation.getAnimatedValue(pvhSxy.getPropertyName());
		set.clone(rootLayout);

		set.setAlpha(albumButton.getId(), scaleMainLeft);
		set.setAlpha(flashButton2.getId(), scaleMainLeft);
		set.setAlpha(filterButton3.getId(), scaleMainLeft);
		set.setAlpha(captureButton.getId(), scaleMainLeft);
		set.setAlpha(modePager.getId(), scaleMainLeft);
		set.setAlpha(labelTimer.getId(), 1 - scaleMainLeft);
		set.setAlpha(labelSlow.getId(), 1 - scaleMainLeft);
		set.setAlpha(leftModeLabel.getId(), 1 - scaleMainLeft);

		set.applyTo(rootLayout);
	}

	/**
	 * Switches the capture controls between the normal and the settings layout.
	 */
	private void animateSettingsMode(boolean show) {
		if (rootLayout != null) {
			// The settings buttons are made VISIBLE before animating so they can fade in. The end
			// listener sets them GONE again after a hide.
			if (blingButton != null && blingButton.getVisibility() == View.GONE) {
				blingButton.setVisibility(View.VISIBLE);
			}
			if (beautyButton != null && beautyButton.getVisibility() == View.GONE) {
				beautyButton.setVisibility(View.VISIBLE);
			}
			if (addFilterButton != null && addFilterButton.getVisibility() == View.GONE) {
				addFilterButton.setVisibility(View.VISIBLE);
			}

			CameraLayoutHelper helper = CameraLayoutHelper.getInstance(getActivity());
			ConstraintSet set = new ConstraintSet();
			PropertyValuesHolder pvhTy = PropertyValuesHolder.ofFloat("pvh_ty", show ? 0f : helper.dpToPx(50f),
					show ? helper.dpToPx(50f) : 0f);
			// Showing settings: scale goes 1 → 0.8, alpha 1 → 0, translation 0 → 50 dp. Hiding
			// runs the same ranges in reverse. Normal controls take alpha as is, and the settings
			// buttons take 1 - alpha, so one group fades out while the other fades in.
			PropertyValuesHolder pvhSxy = PropertyValuesHolder.ofFloat("pvh_sxy", show ? 1f : 0.8f, !show ? 1f : 0.8f);
			PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("pvh_a", show ? 1f : 0f, !show ? 1f : 0f);
			ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(pvhSxy, pvhTy, pvhA);
			animator.addUpdateListener(animation -> applyTransitionFrame(pvhTy, pvhSxy, pvhA, set, animation));
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					isAnimating = false;
					// The resting scale matches where the animation ended (0.8 shown, 1 hidden).
					// The pressed scale sits 0.1 below it, so press feedback starts from the
					// current size.
					float defaultScale = show ? 0.8f : 1f;
					float targetScale = show ? 0.7f : 0.9f;

					if (modePager != null) {
						modePager.setEnabled(!show);
					}
					if (beautyButton2 != null) {
						beautyButton2.setDefaultScale(defaultScale);
						beautyButton2.setTargetScale(targetScale);
					}
					if (albumButton != null) {
						albumButton.setDefaultScale(defaultScale);
						albumButton.setTargetScale(targetScale);
						// The album button's enabled state is left alone unless idle, so a
						// transition never re-enables it during recording.
						if (recordState == RecordState.IDLE) {
							albumButton.setEnabled(!show);
						}
					}
					if (flashButton2 != null) {
						flashButton2.setDefaultScale(defaultScale);
						flashButton2.setTargetScale(targetScale);
						flashButton2.setEnabled(!show);
					}
					if (filterButton3 != null) {
						filterButton3.setDefaultScale(defaultScale);
						filterButton3.setTargetScale(targetScale);
						filterButton3.setEnabled(!show);
					}
					if (captureButton != null) {
						captureButton.setDefaultScale(defaultScale);
						captureButton.setTargetScale(targetScale);
					}
					if (beautyButton != null) {
						beautyButton.setDefaultScale(defaultScale);
						beautyButton.setTargetScale(targetScale);
						beautyButton.setEnabled(show);
						if (!show) {
							beautyButton.setVisibility(View.GONE);
						}
					}
					if (addFilterButton != null) {
						addFilterButton.setDefaultScale(defaultScale);
						addFilterButton.setTargetScale(targetScale);
						addFilterButton.setEnabled(show);
						if (!show) {
							addFilterButton.setVisibility(View.GONE);
						}
					}
					if (blingButton != null) {
						blingButton.setDefaultScale(defaultScale);
						blingButton.setTargetScale(targetScale);
						blingButton.setEnabled(show);
						if (!show) {
							blingButton.setVisibility(View.GONE);
						}
					}

					if (show) {
						// Show at most one first-time guide
						if (!isGuideSuppressed) {
							// At most one guide per run: the filter-setting guide first, then the
							// beauty or cykik guide. Each guide's pref defaults to true and is
							// cleared once shown, so each appears only once. guideShown2 is never
							// reset here, so only one guide shows per fragment instance.
							if (getPref() != null && getPref().getBoolean("filter_setting_guide", true) && !guideShown2) {
								guideShown2 = true;
								toggleTopIndicator(true);
								getPref().edit().putBoolean("filter_setting_guide", false).apply();
							} else if (isBeautyMode) {
								if (getPref() != null && getPref().getBoolean("beauty_guide", true) && !guideShown2) {
									guideShown2 = true;
									animateBeautyLabel(true);
									getPref().edit().putBoolean("beauty_guide", false).apply();
								}
							} else if (getPref() != null && getPref().getBoolean("cykik_guide", true) && !guideShown2) {
								guideShown2 = true;
								animateFilterLabel(true);
								getPref().edit().putBoolean("cykik_guide", false).apply();
							}
						}
					} else {
						// Leaving settings mode fades out any label or indicator that is still
						// shown.
						if (gridOn) {
							animateFilterLabel(false);
						}
						if (blingOn) {
							animateBeautyLabel(false);
						}
						if (filterOn) {
							toggleTopIndicator(false);
						}
					}
				}
			});
			animator.setDuration(300);
			animator.start();
			// Set after start() and cleared by the end listener, so it is true only while this
			// transition runs.
			isAnimating = true;
		} else {
			// Created but never thrown
			new Throwable("view is null");
		}
	}

	/**
	 * Every view field used below must be bound. Only rootLayout is checked by the caller.
	 */
	private void applyTransitionFrame(PropertyValuesHolder pvhTy, PropertyValuesHolder pvhSxy, PropertyValuesHolder pvhA, ConstraintSet set, ValueAnimator animation) {
		float translationY = (float) animation.getAnimatedValue(pvhTy.getPropertyName());
		float scaleMainRight = (float) animation.getAnimatedValue(pvhSxy.getPropertyName());
		float scaleMainLeft = (float) animation.getAnimatedValue(pvhA.getPropertyName());
		// Cloning each frame keeps the layout's current constraints and view values. Only the
		// attributes set below are overridden.
		set.clone(rootLayout);

		// === Scale (1 → 0.8) ===
		set.setScaleX(beautyButton2.getId(), scaleMainRight);
		set.setScaleY(beautyButton2.getId(), scaleMainRight);

		set.setScaleX(videoShutter.getId(), scaleMainRight);
		set.setScaleY(videoShutter.getId(), scaleMainRight);

		set.setScaleX(albumButton.getId(), scaleMainRight);
		set.setScaleY(albumButton.getId(), scaleMainRight);

		set.setScaleX(flashButton2.getId(), scaleMainRight);
		set.setScaleY(flashButton2.getId(), scaleMainRight);

		set.setScaleX(filterButton3.getId(), scaleMainRight);
		set.setScaleY(filterButton3.getId(), scaleMainRight);

		set.setScaleX(captureButton.getId(), scaleMainRight);
		set.setScaleY(captureButton.getId(), scaleMainRight);

		set.setScaleX(beautyButton.getId(), scaleMainRight);
		set.setScaleY(beautyButton.getId(), scaleMainRight);

		set.setScaleX(addFilterButton.getId(), scaleMainRight);
		set.setScaleY(addFilterButton.getId(), scaleMainRight);

		set.setScaleX(blingButton.getId(), scaleMainRight);
		set.setScaleY(blingButton.getId(), scaleMainRight);

		set.setAlpha(modePager.getId(), scaleMainLeft);
		set.setAlpha(labelTimer.getId(), scaleMainLeft);
		set.setAlpha(labelSlow.getId(), scaleMainLeft);
		set.setAlpha(filterButton3.getId(), scaleMainLeft);
		// While recording or paused, the album button's alpha only follows the animation at or
		// below 0.5. Above that it keeps the alpha cloned from the view. Hiding the settings (0 →
		// 1) therefore stops it at 0.5. Showing them (1 → 0) leaves it unchanged until the value
		// drops to 0.5.
		if (recordState != RecordState.IDLE) {
			// When not idle, only alpha values up to 0.5 are applied
			if (scaleMainLeft <= 0.5f) {
				set.setAlpha(albumButton.getId(), scaleMainLeft);
			}
		} else {
			set.setAlpha(albumButton.getId(), scaleMainLeft);
		}

		set.setAlpha(flashButton2.getId(), scaleMainLeft);

		float right = 1 - scaleMainLeft;
		set.setAlpha(beautyButton.getId(), right);
		set.setAlpha(addFilterButton.getId(), right);
		set.setAlpha(blingButton.getId(), right);

		set.setTranslationY(beautyButton2.getId(), translationY);
		set.setTranslationY(videoShutter.getId(), translationY);
		set.setTranslationY(albumButton.getId(), translationY);
		set.setTranslationY(flashButton2.getId(), translationY);
		set.setTranslationY(filterButton3.getId(), translationY);
		set.setTranslationY(captureButton.getId(), translationY);
		set.setTranslationY(beautyButton.getId(), translationY);
		set.setTranslationY(addFilterButton.getId(), translationY);
		set.setTranslationY(blingButton.getId(), translationY);

		set.setTranslationY(filterLabel.getId(), translationY);
		set.setTranslationY(beautyLabel.getId(), translationY);
		set.setTranslationY(cykikLabel.getId(), translationY);

		set.setTranslationY(filterIcon.getId(), translationY);
		set.setTranslationY(beautyIcon.getId(), translationY);
		set.setTranslationY(cykikIcon.getId(), translationY);

		set.applyTo(rootLayout);
	}

	/**
	 * Shows or hides the bottom panel
	 */
	private void animateBottomPanel(boolean visible) {

		// Every other panel and label is closed first, so only this panel is shown.
		if(effectPanelOpen){
			animateTopPanel(false);
		}

		if(filterListOpen){
			animateFilterList(false);
		}

		if(optionPanelOpen){
			animateOptionPanel(false);
		}

		if (gridOn) {
			animateFilterLabel(false);
		}

		if (filterOn) {
			toggleTopIndicator(false);
		}
		if (blingOn) {
			animateBeautyLabel(false);
		}

		isAnimating = true;


		// The flag takes the target state at once, before the fade runs.
		filterPanelOpen = visible;

		if (visible) {
			if (bottomPanel != null) {
				bottomPanel.setVisibility(View.VISIBLE);

				bottomPanel.clearAnimation();
				bottomPanel.setAlpha(0f);
				bottomPanel.animate()
						.alpha(1f)
						.setDuration(300)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								isAnimating = false;
							}
						})
						.start();

				// An open zoom bar is hidden while this panel is shown.
				if (exposurePanelOpen) {
					animateZoomBar(false);
				}
			}

		} else {
			if (bottomPanel != null) {
				bottomPanel.clearAnimation();
				// Fades always start from fully opaque. The panel goes GONE only when the fade
				// ends, so it stays visible while fading.
				bottomPanel.setAlpha(1f);
				bottomPanel.animate()
						.alpha(0f)
						.setDuration(300)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								if (bottomPanel != null) {
									bottomPanel.setVisibility(View.GONE);
								}
								isAnimating = false;
							}
						})
						.start();

				// The zoom bar returns when the panel closes, unless a filter effect is active.
				if (!hasFilterEffect) {
					animateZoomBar(true);
				}


			}
		}
	}

	/**
	 * Shows or hides the top panel
	 */
	private void animateTopPanel(boolean visible) {

		// While locked, nothing happens: no other panel is closed and no flag changes.
		if(isTransitionLocked)
			return;

		if(filterPanelOpen){
			animateBottomPanel(false);
		}

		if(optionPanelOpen){
			animateOptionPanel(false);
		}

		if(filterListOpen){
			animateFilterList(false);
		}

		if (gridOn) {
			animateFilterLabel(false);
		}

		if (filterOn) {
			toggleTopIndicator(false);
		}
		if (blingOn) {
			animateBeautyLabel(false);
		}

		isAnimating = true;

		effectPanelOpen = visible;

		if (visible) {

			if (gridOn) {
				animateFilterLabel(false);
			}
			if (filterOn) {
				toggleTopIndicator(false);
			}
			if (blingOn) {
				animateBeautyLabel(false);
			}

			if (topPanel != null) {
				topPanel.setVisibility(View.VISIBLE);

				topPanel.clearAnimation();
				topPanel.setAlpha(0f);
				topPanel.animate()
						.alpha(1f)
						.setDuration(300)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								isAnimating = false;
							}
						})
						.start();

				if (exposurePanelOpen) {
					animateZoomBar(false);
				}
			}

		} else {
			if (topPanel != null) {
				topPanel.clearAnimation();
				topPanel.setAlpha(1f);
				topPanel.animate()
						.alpha(0f)
						.setDuration(300)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								if (topPanel != null) {
									topPanel.setVisibility(View.GONE);
								}
								isAnimating = false;
							}
						})
						.start();

				// Show zoom bar again
				if (!hasFilterEffect) {
					animateZoomBar(true);
				}


			}
		}
	}


	/**
	 * Animates the zoom bar
	 */
	private void animateZoomBar(boolean visible) {
		if(visible){
			// The bar is shown only when getFilterFragment() returns non-null. Hiding is not gated
			// by it.
			if(getFilterFragment()== null){
				return;
			}
		}

		if (visible) {
				if (seekbar != null) {
					if (seekbar.getVisibility() == View.VISIBLE) {
						// Already visible, do nothing
						return;
					}
					// exposurePanelOpen changes only when the visibility actually changes, not on
					// the early returns.
					exposurePanelOpen = visible;
					// Make it visible and start its fade-in animation:
					seekbar.setVisibility(View.VISIBLE);
					seekbar.clearAnimation();
					seekbar.setAlpha(0f);
					// The view's animator keeps its listener between runs, so this clears any
					// fade-out listener left on it. Otherwise that listener would set the bar GONE
					// when this fade-in ends.
					seekbar.animate()
							.alpha(1f)
							.setDuration(300)
							.setListener(null)
							.start();
				}

		} else {

			if (seekbar.getVisibility() == View.GONE) {
				// Already gone, do nothing
				return;
			}

			if (seekbar != null) {
				exposurePanelOpen = visible;
				seekbar.clearAnimation();
				seekbar.setAlpha(1f);
				seekbar.animate()
						.alpha(0f)
						.setDuration(300)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								if (seekbar != null) {
									seekbar.setVisibility(View.GONE);
								}
							}
						})
						.start();
			}
		}
	}



	/**
	 * Utility to show/hide the slider panel
	 */
	private void showSliderDelayed(boolean visible) {

		isAnimating = true;

		isSliderShown = visible;

		if (bottomLayout2 != null) {

			// A GONE view is not laid out and reports height 0. INVISIBLE lets the next layout
			// pass measure it, and the posted slide then reads that height.
			if (bottomLayout2.getVisibility() == View.GONE) {
				bottomLayout2.setVisibility(View.INVISIBLE);
			}

			// Waits until the layout is actually laid out before getting the height:
			bottomLayout2.post(() -> slideSliderPanel(visible));
		}
	}

	/**
	 * Slides the slider panel up by its own height to show it, or back to 0 to hide it. Needs a
	 * laid-out height, so call it through showSliderDelayed.
	 */
	private void slideSliderPanel(boolean visible) {

		if (bottomLayout2 != null) {
			bottomLayout2.setVisibility(View.VISIBLE); // Refresh visibility if needed

			ConstraintSet set = new ConstraintSet();

			// Get current and target Y positions:
			int startY = (int) bottomLayout2.getTranslationY();
			// If visible, slide up by its height; if hidden, slide back to 0.
			int endY = visible ? -bottomLayout2.getHeight() : 0;

			// The slide starts from the current translation, so a reversal mid-slide continues
			// from where the panel is. E.g. a 240 px panel halfway at -120 slides -120 → -240 when
			// shown, or -120 → 0 when hidden.
			ValueAnimator animator = ValueAnimator.ofInt(startY, endY);
			animator.setDuration(300);

			animator.addUpdateListener(animation -> applySliderFrame(set, animation));

			animator.setInterpolator(new AccelerateDecelerateInterpolator());

			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// When hiding, set visibility to GONE so it'll be out of view.
					if (!visible && bottomLayout2 != null) {
						bottomLayout2.setVisibility(View.GONE);
					}

					if (leftSideButton != null) {
						// The side buttons are enabled only while the slider panel is fully shown.
						leftSideButton.setEnabled(visible);
					}
					if (rightSideButton != null) {
						rightSideButton.setEnabled(visible);
					}

					// Cleared only after the slide ends, not when it is posted.
					isAnimating = false;
				}
			});
			animator.start();
		}
	}

	private void applySliderFrame(ConstraintSet set, ValueAnimator animation) {
		// Frames stop updating once either view has been released.
		if (rootLayout == null || bottomLayout2 == null) {
			return;
		}
		int translation = (int) animation.getAnimatedValue();
		set.clone(rootLayout);
		set.setTranslationY(bottomLayout2.getId(), translation);
		set.applyTo(rootLayout);
	}

	// Fades the filter label and its icon in or out
	private void animateFilterLabel(boolean visible) {
		if(filterLabel == null || cykikIcon == null ){
			return;
		}
		// The flag is set right away rather than after the fade, so later checks of gridOn see the
		// target state and do not close the label twice.
		gridOn = visible;
		if (filterLabel.getVisibility() == View.GONE) {
			filterLabel.setVisibility(View.INVISIBLE);
		}
		if (cykikIcon.getVisibility() == View.GONE) {
			cykikIcon.setVisibility(View.INVISIBLE);
		}
		// Posting lets a view just switched from GONE to INVISIBLE be laid out before the fade
		// starts.
		filterLabel.post(new Runnable() {
			@Override
			public void run() {
				filterLabel.setVisibility(View.VISIBLE);
				cykikIcon.setVisibility(View.VISIBLE);

				ConstraintSet set = new ConstraintSet();
				// Animate between current alpha and the target
				ValueAnimator animator = ValueAnimator.ofFloat(filterLabel.getAlpha(),  visible ? 1f : 0f);
				animator.setDuration(300);
				// On each frame, update both views atomically:
				animator.addUpdateListener(anim -> {
					if(filterLabel == null || cykikIcon == null){
						return;
					}

					float alphaValue = (float) anim.getAnimatedValue();
					set.clone(rootLayout);
					set.setAlpha(filterLabel.getId(), alphaValue);
					set.setAlpha(cykikIcon.getId(), alphaValue);
					set.applyTo(rootLayout);
				});

				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// Views go GONE only after a fade-out. A fade-in leaves them VISIBLE.
						if (!visible) {
							if (filterLabel != null) {
								filterLabel.setVisibility(View.GONE);
							}
							if (cykikIcon != null) {
								cykikIcon.setVisibility(View.GONE);
							}
						}
					}
				});
				animator.start();
			}
		});
	}

	// Fades the beauty label and its icon in or out
	private void animateBeautyLabel(boolean visible) {
		if(beautyLabel == null || beautyIcon == null){
			return;
		}

		// Set right away, as with gridOn, so blingOn reflects the target state during the fade.
		blingOn = visible;
		if (beautyLabel.getVisibility() == View.GONE) {
			beautyLabel.setVisibility(View.INVISIBLE);
		}
		if (beautyIcon.getVisibility() == View.GONE) {
			beautyIcon.setVisibility(View.INVISIBLE);
		}
		beautyLabel.post(new Runnable() {
			@Override
			public void run() {

				beautyLabel.setVisibility(View.VISIBLE);
				beautyIcon.setVisibility(View.VISIBLE);

				ConstraintSet set = new ConstraintSet();
				// Animate between current alpha and the target
				ValueAnimator animator = ValueAnimator.ofFloat(beautyLabel.getAlpha(), visible ? 1f : 0f);
				animator.setDuration(300);
				// On each frame, update both views atomically:
				animator.addUpdateListener(anim -> {
					if(beautyLabel == null || beautyIcon == null){
						return;
					}

					float alphaValue = (float) anim.getAnimatedValue();
					set.clone(rootLayout);
					set.setAlpha(beautyLabel.getId(), alphaValue);
					set.setAlpha(beautyIcon.getId(), alphaValue);
					set.applyTo(rootLayout);
				});

				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// When fully hidden, reset visibility to GONE.
						if (!visible) {
							if (beautyLabel != null) {
								beautyLabel.setVisibility(View.GONE);
							}
							if (beautyIcon != null) {
								beautyIcon.setVisibility(View.GONE);
							}
						}
					}
				});

				animator.start();
			}
		});
	}

}
