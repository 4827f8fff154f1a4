/*
 * Runs the crop step of the editor. A CropImageView shows the bitmap passed to newInstance, and a
 * horizontally scrolling bar of ratio buttons either fixes the crop frame to a ratio or frees it.
 * applyLayout loads the image into the view, sizes the bar and its buttons from the screen width,
 * and routes every button to onClickView, then starts in free mode. onClickView sets the ratio for
 * the pressed button, and updateRatioSelection restyles all labels; five ratios flip orientation
 * on repeated presses through shared toggle flags. applyCrop asks the view for the cropped result
 * as a Single and uses the progress bar as its busy marker.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CropImageView;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;

import io.reactivex.Single;

public class FragmentCrop extends JPBeautyFragment {
	private CropImageView cropView;
	/**
	 * The source image received through newInstance; it is only held here until applyLayout passes
	 * it to cropView, so it must be set before the layout is applied.
	 */
	private Bitmap bitmap2;

	private ScaleRelativeLayout freeRatioButton;
	private TextView freeLabel;

	private ScaleRelativeLayout circleRatioButton;
	private TextView circleLabel;

	private ScaleRelativeLayout kakao6x7Button;
	private TextView kakao6x7Label;

	private ScaleRelativeLayout insta1x1Button;
	private TextView insta1x1Label;

	private ScaleRelativeLayout insta4x5Button;
	private TextView insta4x5Label;

	private ScaleRelativeLayout insta191x1Button;
	private TextView insta191x1Label;

	private ScaleRelativeLayout facebook3x1Button;
	private TextView facebook3x1Label;

	private ScaleRelativeLayout ratio16x9Button;
	private TextView ratio16x9Label;

	private ScaleRelativeLayout ratio3x2Button;
	private TextView ratio3x2Label;

	private ScaleRelativeLayout ratio4x3Button;
	private TextView ratio4x3Label;

	private ScaleRelativeLayout ratio4x5Button;
	private TextView ratio4x5Label;

	private ScaleRelativeLayout ratio6x7Button;
	private TextView ratio6x7Label;

	/**
	 * One flag per rotatable ratio, true when its label shows the orientation its field name
	 * spells (e.g. 16 : 9 rather than 9 : 16); updateRatioSelection reads it to choose the next
	 * orientation and dismissOnNoBitmap clears all five together.
	 */
	private boolean ratio16x9Toggled;
	private boolean ratio3x2Toggled;
	private boolean ratio4x3Toggled;
	private boolean ratio4x5Toggled;
	private boolean ratio6x7Toggled;

	/**
	 * Held as a field because the scroll listener created in applyLayout animates its alpha.
	 */
	private ImageView rightArrow;

	@Override
	protected int getLayoutRes() {
		return R.layout.layout_crop;
	}

	/**
	 * Stores the bitmap on the new instance for applyLayout to read; a fragment built without this
	 * factory reaches applyLayout with bitmap2 still null.
	 */
	public static FragmentCrop newInstance(Bitmap bitmap) {
		FragmentCrop fragment = new FragmentCrop();
		fragment.setBitmap(bitmap);
		return fragment;
	}

	private void setBitmap(Bitmap bitmap) {
		bitmap2 = bitmap;
	}

	@Override
	protected void init() {

	}

	@Override
	protected void applyLayout(View view) {
		cropView = root.findViewById(R.id.layout_crop);
		// Builds and wires the whole ratio bar before the image is loaded; its final
		// onClickView(freeRatioButton) already calls setFixedAspectRatio(false), which the lines
		// below repeat.
		dismissOnNoBitmapAfterLayout();
		cropView.setImageBitmap(bitmap2,false,false);
		cropView.setGuidelines(2);
		cropView.setFixedAspectRatio(false);

		backHandled = true;

		Logger.e("end");
	}

	private void dismissOnNoBitmapAfterLayout() {
		// Forces both the bottom bar and its scroll view to the shared bottom bar height from
		// CameraConfig, so the ratio strip matches the bar.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
		params.height = CameraConfig.bottomBarHeight;
		bottomLayout.setLayoutParams(params);

		CustomHorizontalScrollView scrollView = bottomLayout
				.findViewById(R.id.layout_crop_scroll);

		params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
		params.height = CameraConfig.bottomBarHeight;
		scrollView.setLayoutParams(params);

		// Every ratio button sends its clicks to this fragment, which dispatches on the view id in
		// onClickView.
		freeRatioButton = scrollView.findViewById(R.id.btn_ratio_free);
		freeRatioButton.setOnClickListener(this);

		circleRatioButton = scrollView.findViewById(R.id.btn_ratio_circle);
		circleRatioButton.setOnClickListener(this);

		kakao6x7Button = scrollView.findViewById(R.id.btn_ratio_kakao_6x7);
		kakao6x7Button.setOnClickListener(this);

		insta1x1Button = scrollView.findViewById(R.id.btn_ratio_insta_1x1);
		insta1x1Button.setOnClickListener(this);

		insta4x5Button = scrollView.findViewById(R.id.btn_ratio_insta_4x5);
		insta4x5Button.setOnClickListener(this);

		insta191x1Button = scrollView.findViewById(R.id.btn_ratio_insta_1_91x1);
		insta191x1Button.setOnClickListener(this);

		facebook3x1Button = scrollView
				.findViewById(R.id.btn_ratio_facebook_3x1_11);
		facebook3x1Button.setOnClickListener(this);

		ratio16x9Button = scrollView.findViewById(R.id.btn_ratio_16x9);
		ratio16x9Button.setOnClickListener(this);

		ratio3x2Button = scrollView.findViewById(R.id.btn_ratio_3x2);
		ratio3x2Button.setOnClickListener(this);

		ratio4x3Button = scrollView.findViewById(R.id.btn_ratio_4x3);
		ratio4x3Button.setOnClickListener(this);

		ratio4x5Button = scrollView.findViewById(R.id.btn_ratio_4x5);
		ratio4x5Button.setOnClickListener(this);

		ratio6x7Button = scrollView.findViewById(R.id.btn_ratio_6x7);
		ratio6x7Button.setOnClickListener(this);

		// These labels are the views whose alpha, icon and text updateRatioSelection changes to
		// show the current choice.
		freeLabel = scrollView.findViewById(R.id.ro_ratio_free);
		circleLabel = scrollView.findViewById(R.id.ro_ratio_circle);
		kakao6x7Label = scrollView.findViewById(R.id.ro_ratio_kakao_6x7);
		insta1x1Label = scrollView.findViewById(R.id.ro_ratio_insta_1x1);
		insta4x5Label = scrollView.findViewById(R.id.ro_ratio_insta_4x5);
		insta191x1Label = scrollView.findViewById(R.id.ro_ratio_insta_1_91x1);
		facebook3x1Label = scrollView
				.findViewById(R.id.ro_ratio_facebook_3x1_11);
		ratio16x9Label = scrollView.findViewById(R.id.ro_ratio_16x9);
		ratio3x2Label = scrollView.findViewById(R.id.ro_ratio_3x2);
		ratio4x3Label = scrollView.findViewById(R.id.ro_ratio_4x3);
		ratio4x5Label = scrollView.findViewById(R.id.ro_ratio_4x5);
		ratio6x7Label = scrollView.findViewById(R.id.ro_ratio_6x7);

		// Applies the same margin settings (0, MarginMode.NONE, -2.0f) to all twelve labels in one
		// call.
		layoutHelper
				.applyMargin(
						0,
						CameraLayoutHelper.MarginMode.NONE,
						-2.0f,
						freeLabel, circleLabel, kakao6x7Label, insta1x1Label,
						insta4x5Label, insta191x1Label, facebook3x1Label,
						ratio16x9Label, ratio3x2Label, ratio4x3Label,
						ratio4x5Label, ratio6x7Label);

		// 마진 적용
		final float BUTTON_RATIO_HORIZONTAL = 5.5f;
		final float BUTTON_RATIO_VERTICAL = 9.3f;
		final float BUTTON_RATIO_SIDE_MARGIN = 4f;
		// Widths scale with the screen width. For a 1080 px screen: horizontal unit 1080/5.5 =
		// 196.36, vertical unit 1080/9.3 = 116.13, defaultMargin = (int)(196.36/4) = 49, margin =
		// (int)(196.36 + (196.36-49)/5) = 225, verticalMargin = (int)(116.13 + (116.13-29)/5) =
		// 133.
		float buttonWidthHorizontal = CameraConfig.screenSize.x / BUTTON_RATIO_HORIZONTAL;
		float buttonWidthVertical = CameraConfig.screenSize.x / BUTTON_RATIO_VERTICAL;
		int defaultMargin = (int) (buttonWidthHorizontal / BUTTON_RATIO_SIDE_MARGIN);
		int margin = (int) (buttonWidthHorizontal
				+ (buttonWidthHorizontal - defaultMargin) / 5f);
		int verticalMargin = (int) (buttonWidthVertical
				+ (buttonWidthVertical - ((int) (buttonWidthVertical / BUTTON_RATIO_SIDE_MARGIN))) / 5f);
		// Both values are used as button widths: the free, circle, kakao and facebook buttons take
		// the wider one, and the other eight take the narrower one.
		CameraLayoutHelper.setWidth(margin,
				freeRatioButton, circleRatioButton, kakao6x7Button,
				facebook3x1Button);

		CameraLayoutHelper.setWidth(verticalMargin,
				insta1x1Button, insta191x1Button, insta4x5Button,
				ratio16x9Button, ratio3x2Button, ratio4x3Button, ratio4x5Button,
				ratio6x7Button);

        /* 구분자 이미지 마진 */
		int dividerMargin = (int) layoutHelper
				.getDimension(R.dimen.hlist_shadow_size);
		// The left and right shadow views at the strip edges are sized from the hlist_shadow_size
		// dimension.
		CameraLayoutHelper.setWidth(dividerMargin,
				bottomLayout.findViewById(R.id.v_shadow_left),
				bottomLayout.findViewById(R.id.v_shadow_right));

		int labelMarginBottom = (int) layoutHelper
				.getDimension(R.dimen.fragment_edit_crop_hint_font_margin_bottom);
		float labelSize = layoutHelper
				.getDimension(R.dimen.fragment_edit_crop_hint_font_size);
		// The hint text views under four buttons share one font, pixel text size and bottom
		// margin; the insta hint sits under the 4x5 button.
		TextView circle = circleRatioButton
				.findViewById(R.id.tv_ratio_circle_hint);
		TextView kakao = kakao6x7Button.findViewById(R.id.tv_ratio_kakao_hint);
		TextView insta = insta4x5Button.findViewById(R.id.tv_ratio_insta_hint);
		TextView facebook = facebook3x1Button
				.findViewById(R.id.tv_ratio_facebook_hint);
		applyLabelStyle(labelMarginBottom, labelSize, circle, kakao, insta,
				facebook);

        /* 가로 스크롤 화살표 */
		CustomHorizontalScrollView hScrollView = root
				.findViewById(R.id.layout_crop_scroll);
		// setShowArrow(false) on the scroll view pairs with the listener below, which animates
		// rightArrow's alpha directly.
		hScrollView.setShowArrow(false);
		rightArrow = bottomLayout.findViewById(R.id.iv_right_arrow);
		RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightArrow
				.getLayoutParams();
		rightParams.rightMargin = (int) CameraLayoutHelper.getInstance(
				getActivity()).getDimension(R.dimen.di_9);
		scrollView
				.setOnCustomScrollListener(new CustomHorizontalScrollView.OnCustomScrollListener() {
					@Override
					public void onCustomScroll(int scrollX, int maxScrollX,
											   int oldScrollX, int oldScrollY) {
						// At the left edge the arrow fades to 0.7 alpha over 250 ms, and scrolling
						// further right from a positive offset fades it to 0. For example, 0→40
						// leaves the arrow as it is, 40→80 hides it, and 80→40 changes nothing.
						if (scrollX == 0) {
							if (rightArrow != null) {
								ObjectAnimator alpha = ObjectAnimator.ofFloat(
										rightArrow, View.ALPHA,
										rightArrow.getAlpha(), 0.7f);
								alpha.setDuration(250);
								alpha.start();
							}
						} else {
							if (oldScrollX > 0 && oldScrollX < scrollX) {
								if (rightArrow != null) {
									ObjectAnimator alpha = ObjectAnimator
											.ofFloat(rightArrow, View.ALPHA,
													rightArrow.getAlpha(), 0.0f);
									alpha.setDuration(250);
									alpha.start();
								}
							}
						}
					}
				});

		// The right padding on the wrapper reuses defaultMargin (49 px in the 1080 px example).
		root.findViewById(R.id.layout_crop_wrapper).setPadding(0,0, defaultMargin,0);

		// Selects free mode on entry through the normal click path, so if touchLocked or exiting
		// is already set here, no initial selection is made.
		onClickView(freeRatioButton);
	}

	/**
	 * Sets each hint view's typeface, pixel-unit text size and bottom margin; the params are
	 * written back with setLayoutParams so the new margin is laid out.
	 */
	private void applyLabelStyle(int margin, float textSize, TextView... params) {
		for (TextView f : params) {
			Typeface typeface = FontUtil.getTypeface(getContext());
			f.setTypeface(typeface);

			f.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) f
					.getLayoutParams();
			layoutParams.bottomMargin = margin;
			f.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Returns null both when a crop is already running (progress bar visible) and when cropView
	 * gives no Single, so callers must check for null. The progress bar is shown before the crop
	 * starts and hidden here only on the null path; on success it stays visible. Without a
	 * progressBar there is no busy check.
	 */
	public Single<Bitmap> applyCrop(Bitmap bitmap) {
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.VISIBLE) {
				return null;
			}
			progressBar.setVisibility(View.VISIBLE);
		}

		Single<Bitmap> rac = cropView.getCroppedImage(bitmap);

		if (rac != null) {
			return rac;
		} else {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			return null;
		}
	}

	@Override
	protected void onClickView(View v) {
		// Clicks are ignored while touch is locked or the fragment is exiting; only after both
		// checks does the base class see the click and buttonsVisible get set.
		if (touchLocked) {
			return;
		}

		if (exiting) {
			return;
		}

		super.onClickView(v);

		buttonsVisible = true;

		// Each case passes width and height (160, 90 is 16:9, 300, 111 is 3 : 1.11), then
		// updateRatioSelection restyles the labels. For the five rotatable buttons,
		// updateRatioSelection sets the ratio again, overriding the value set here when its flag
		// says to flip.
		switch (v.getId()) {
			case R.id.btn_ratio_16x9:
				cropView.setFixedAspectRatio(true);
				cropView.setAspectRatio(160, 90);
				updateRatioSelection(ratio16x9Label);
				break;

			case R.id.btn_ratio_3x2:
				cropView.setFixedAspectRatio(true);
				cropView.setAspectRatio(30, 20);
				updateRatioSelection(ratio3x2Label);
				break;

			case R.id.btn_ratio_4x3:
				cropView.setFixedAspectRatio(true);
				cropView.setAspectRatio(40, 30);
				updateRatioSelection(ratio4x3Label);
				break;

			case R.id.btn_ratio_4x5:
				cropView.setFixedAspectRatio(true);
				cropView.setAspectRatio(40, 50);
				updateRatioSelection(ratio4x5Label);
				break;

			case R.id.btn_ratio_6x7:
				cropView.setFixedAspectRatio(true);
				cropView.setAspectRatio(60, 70);
				updateRatioSelection(ratio6x7Label);
				break;

			// Circle and insta 1x1 both use a square 10, 10 frame; updateRatioSelection gives the
			// circle guideline mode 3 instead of 2.
			case R.id.btn_ratio_circle:
				cropView.setFixedAspectRatio(true);
				cropView.setAspectRatio(10, 10);
				updateRatioSelection(circleLabel);
				break;

			case R.id.btn_ratio_facebook_3x1_11:
				cropView.setFixedAspectRatio(true);
				cropView.setAspectRatio(300, 111);
				updateRatioSelection(facebook3x1Label);
				break;

			case R.id.btn_ratio_free:
				cropView.setFixedAspectRatio(false);
				updateRatioSelection(freeLabel);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ratio6x7Button.getLayoutParams();
				break;

			case R.id.btn_ratio_insta_1_91x1:
				cropView.setFixedAspectRatio(true);
				cropView.setAspectRatio(191, 100);
				updateRatioSelection(insta191x1Label);
				break;

			case R.id.btn_ratio_insta_1x1:
				cropView.setFixedAspectRatio(true);
				cropView.setAspectRatio(10, 10);
				updateRatioSelection(insta1x1Label);
				break;

			case R.id.btn_ratio_insta_4x5:
				cropView.setFixedAspectRatio(true);
				cropView.setAspectRatio(40, 50);
				updateRatioSelection(insta4x5Label);
				break;

			// Kakao 6x7 and insta 4x5 match the 6x7 and 4x5 ratios but have no toggle flag, so
			// repeated presses never flip them.
			case R.id.btn_ratio_kakao_6x7:
				cropView.setFixedAspectRatio(true);
				cropView.setAspectRatio(60, 70);
				updateRatioSelection(kakao6x7Label);
				break;
		}
	}

	/**
	 * Every label ends at alpha 1.0 if it is the selected one and 0.4 otherwise. The five
	 * rotatable labels also swap their top drawable and text; unselected ones reset to their
	 * default icon and field-named text but keep their toggle flag.
	 */
	private void updateRatioSelection(View selected) {
		if (selected == freeLabel) {
			freeLabel.setAlpha(1.0f);
		} else {
			freeLabel.setAlpha(0.4f);
		}

		// The guideline mode is decided here on every selection: 3 only for the circle label, 2
		// for all others.
		if (selected == circleLabel) {
			circleLabel.setAlpha(1.0f);
			cropView.setGuidelines(3);
		} else {
			circleLabel.setAlpha(0.4f);
			cropView.setGuidelines(2);
		}

		if (selected == kakao6x7Label) {
			kakao6x7Label.setAlpha(1.0f);
		} else {
			kakao6x7Label.setAlpha(0.4f);
		}

		if (selected == insta1x1Label) {
			insta1x1Label.setAlpha(1.0f);
		} else {
			insta1x1Label.setAlpha(0.4f);
		}

		if (selected == insta4x5Label) {
			insta4x5Label.setAlpha(1.0f);
		} else {
			insta4x5Label.setAlpha(0.4f);
		}

		if (selected == insta191x1Label) {
			insta191x1Label.setAlpha(1.0f);
		} else {
			insta191x1Label.setAlpha(0.4f);
		}

		if (selected == facebook3x1Label) {
			facebook3x1Label.setAlpha(1.0f);
		} else {
			facebook3x1Label.setAlpha(0.4f);
		}

		// Trace for 16:9: the first press finds the flag false, clears all flags, sets this one
		// and shows 16 : 9. The second press finds it true, clears it and sets 90, 160 with text 9
		// : 16, and the third returns to 16 : 9. Free, circle and the insta, kakao and facebook
		// buttons leave the flag alone, so a later 16:9 press continues from the stored value.
		if (selected == ratio16x9Label) {
			if (ratio16x9Toggled) {
				ratio16x9Toggled = false;
				ratio16x9Label
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.edit_btn_ratio_9x16_sel,
								0, 0
						);
				ratio16x9Label.setAlpha(1.0f);
				cropView.setAspectRatio(90, 160);
				ratio16x9Label.setText("9 : 16");
			} else {
				// Clearing all flags before setting this one keeps at most one rotatable ratio
				// marked as showing its field-named orientation.
				dismissOnNoBitmap();
				ratio16x9Toggled = true;
				ratio16x9Label
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.edit_btn_ratio_16x9_sel,
								0, 0
						);
				ratio16x9Label.setAlpha(1.0f);
				cropView.setAspectRatio(160, 90);
				ratio16x9Label.setText("16 : 9");
			}
		} else {
			ratio16x9Label.setCompoundDrawablesWithIntrinsicBounds(
					0,
					R.drawable.edit_btn_ratio_16x9,
					0, 0
			);
			ratio16x9Label.setAlpha(0.4f);
			ratio16x9Label.setText("16 : 9");
		}

		// The 3x2, 4x3, 4x5 and 6x7 blocks repeat the 16x9 pattern with their own drawables, texts
		// and flipped ratios (20, 30; 30, 40; 50, 40; 70, 60).
		if (selected == ratio3x2Label) {
			if (ratio3x2Toggled) {
				ratio3x2Toggled = false;
				ratio3x2Label
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.edit_btn_ratio_2x3_sel,
								0, 0
						);
				ratio3x2Label.setAlpha(1.0f);
				cropView.setAspectRatio(20, 30);
				ratio3x2Label.setText("2 : 3");
			} else {
				dismissOnNoBitmap();
				ratio3x2Toggled = true;
				ratio3x2Label
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.edit_btn_ratio_3x2_sel,
								0, 0
						);
				ratio3x2Label.setAlpha(1.0f);
				cropView.setAspectRatio(30, 20);
				ratio3x2Label.setText("3 : 2");
			}
		} else {
			ratio3x2Label.setCompoundDrawablesWithIntrinsicBounds(
					0,
					R.drawable.edit_btn_ratio_3x2,
					0, 0
			);
			ratio3x2Label.setAlpha(0.4f);
			ratio3x2Label.setText("3 : 2");
		}

		if (selected == ratio4x3Label) {
			if (ratio4x3Toggled) {
				ratio4x3Toggled = false;
				ratio4x3Label
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.edit_btn_ratio_3x4_sel,
								0, 0
						);
				ratio4x3Label.setAlpha(1.0f);
				cropView.setAspectRatio(30, 40);
				ratio4x3Label.setText("3 : 4");
			} else {
				dismissOnNoBitmap();
				ratio4x3Toggled = true;
				ratio4x3Label
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.edit_btn_ratio_4x3_sel,
								0, 0
						);
				ratio4x3Label.setAlpha(1.0f);
				cropView.setAspectRatio(40, 30);
				ratio4x3Label.setText("4 : 3");
			}
		} else {
			ratio4x3Label.setCompoundDrawablesWithIntrinsicBounds(
					0,
					R.drawable.edit_btn_ratio_4x3,
					0, 0
			);
			ratio4x3Label.setAlpha(0.4f);
			ratio4x3Label.setText("4 : 3");
		}

		if (selected == ratio4x5Label) {
			if (ratio4x5Toggled) {
				ratio4x5Toggled = false;
				ratio4x5Label
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.edit_btn_ratio_5x4_sel,
								0, 0
						);
				ratio4x5Label.setAlpha(1.0f);
				cropView.setAspectRatio(50, 40);
				ratio4x5Label.setText("5 : 4");
			} else {
				dismissOnNoBitmap();
				ratio4x5Toggled = true;
				ratio4x5Label
						.setCompoundDrawablesWithIntrinsicBounds(
							0,
							R.drawable.edit_btn_ratio_4x5_sel,
							0, 0
						);
				ratio4x5Label.setAlpha(1.0f);
				cropView.setAspectRatio(40, 50);
				ratio4x5Label.setText("4 : 5");
			}
		} else {
			ratio4x5Label.setCompoundDrawablesWithIntrinsicBounds(
					0,
					R.drawable.edit_btn_ratio_4x5,
					0, 0
			);
			ratio4x5Label.setAlpha(0.4f);
			ratio4x5Label.setText("4 : 5");
		}

		if (selected == ratio6x7Label) {
			if (ratio6x7Toggled) {
				ratio6x7Toggled = false;
				ratio6x7Label
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.edit_btn_ratio_7x6_sel,
								0, 0
						);
				ratio6x7Label.setAlpha(1.0f);
				cropView.setAspectRatio(70, 60);
				ratio6x7Label.setText("7 : 6");
			} else {
				dismissOnNoBitmap();
				ratio6x7Toggled = true;
				ratio6x7Label
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								R.drawable.edit_btn_ratio_6x7_sel,
								0, 0
						);
				ratio6x7Label.setAlpha(1.0f);
				cropView.setAspectRatio(60, 70);
				ratio6x7Label.setText("6 : 7");
			}
		} else {
			ratio6x7Label.setCompoundDrawablesWithIntrinsicBounds(
					0,
					R.drawable.edit_btn_ratio_6x7,
					0, 0
			);
			ratio6x7Label.setAlpha(0.4f);
			ratio6x7Label.setText("6 : 7");
		}
	}

	/**
	 * Resets all five orientation flags, so the next press on any rotatable button shows its
	 * field-named orientation first.
	 */
	private void dismissOnNoBitmap() {
		ratio6x7Toggled = false;
		ratio4x5Toggled = false;
		ratio4x3Toggled = false;
		ratio3x2Toggled = false;
		ratio16x9Toggled = false;
	}

	@Override
	protected void onExitStateChanged(boolean show) {

	}

	@Override
	protected void releaseResources() {
		// Releases the root view tree only when it exists, but runs MemoryUtil.cleanUp even when
		// root is null.
		if (root != null) {
			ViewUtil.release(root);
		}

		MemoryUtil.cleanUp();
	}
}
