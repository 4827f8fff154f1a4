/*
 * Base for the beauty editing tools: it finds the controls they share (bottom bar, seek bars,
 * reset, original, move and undo/redo buttons), sizes them for the screen and works out how large
 * the photo can be drawn. The host passes the bitmap through setImage before the view is built,
 * because findViews reads it to compute imageSize, and a non-null action label there makes
 * findViews defer applyLayout and show the progress bar instead. After layout, posted checks
 * remove the fragment and report failure once if the bitmap or the shared thumbnail is missing or
 * recycled. Flags such as animating, moveMode, touchLocked and exiting gate the slide animations,
 * clicks and back handling. Subclasses supply releaseResources and onExitStateChanged.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.BaseDialog;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.RxBus;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.FailureListener;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.FragmentEditImage;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CandyDialog;

public abstract class JPBeautyFragment extends CandyFragment implements BeautyControlListener
{
	/**
	 * Set in findViews only when the parent fragment is the editor; updateEditImage forwards exit
	 * requests to it.
	 */
	protected FragmentEditImage editImageFragment;

	protected ConstraintLayout undoButton;
	protected ConstraintLayout redoButton;
	protected ConstraintLayout undoRedoLayout;
	protected ScaleTextView toggleButton;
	protected ImageView undoImage;
	protected ImageView redoImage;
	protected Button resetButton;
	protected Button moveButton;
	protected Button originalButton;
	protected TextView amountText;
	protected SeekBar valueSeekBar;
	protected StartPointSeekBar balanceSeekBar;
	protected ViewGroup bottomLayout;
	protected ProgressBar progressBar;
	protected String className;

	protected CameraLayoutHelper layoutHelper;
	protected Animation slideDownAnim;
	protected Animation slideUpAnim;

	private Animator enterAnimator;
	private Animator exitAnimator;

	/**
	 * Width and height, in pixels, at which the photo fits the screen area above the bottom and
	 * navigation bars; filled in by findViews.
	 */
	protected int[] imageSize;

	protected Bitmap bitmap;
	protected boolean keepSource;
	protected SharedPreferences preferences;
	protected SharedPreferences.Editor preferencesEditor;
	protected FailureListener failureCallback;

	protected int progressDrawable;
	protected int thumbDrawable;
	protected int undoIcon;
	protected int redoIcon;
	protected int okIcon;

	/**
	 * When false, the undo/redo group is left out of the slide animations and of the early-return
	 * visibility checks in showControls.
	 */
	protected boolean undoRedoEnabled;
	protected boolean backHandled;
	/**
	 * True while slideDownAnim or slideUpAnim runs; their listeners set and clear it, and it stops
	 * the show and hide methods from restarting a running animation.
	 */
	protected boolean animating;
	protected boolean buttonsVisible;
	protected boolean moveMode;
	/**
	 * While true, onClickView ignores every click and isBusy reports the fragment as busy.
	 */
	protected boolean touchLocked;
	/**
	 * True from the start to the end of the exit animation; blocks clicks and keeps onBackPressed
	 * from calling remove() twice.
	 */
	protected boolean exiting;
	/**
	 * Set by setImage when an action label is given; findViews then skips applyLayout and shows
	 * the progress bar.
	 */
	protected boolean deferred;

	private float rotationAngle;  // used to control enterAnimation
	private float rotationScale;
	private int animDuration;
	private CandyDialog resetDialog;
	private Runnable resetAction;
	private FragmentEditImage.ToggleListener toggleListener;
	protected int extraHeight;

	/**
	 * Posts the bitmap check so it runs after this layout pass. It also sizes both seek bars to
	 * 70% of the screen width (1080 px wide gives 756 px, or 0 when the screen size is not yet
	 * known) and pins the bottom bar to the configured height, in front of its siblings.
	 */
	protected void applyLayout(View parent)
	{
		parent.post(this::dismissOnNoBitmap);

		int sb_margin_top = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
		int sb_offset = (int) layoutHelper.getDimension(R.dimen.seekbar_thumb_offset);
		int sb_pading_left_right = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);

		int sb_width = 0;

		if(CameraConfig.screenSize != null)
			sb_width = (int) (CameraConfig.screenSize.x * 0.7f);

		if(valueSeekBar != null)
		{
			ViewGroup.LayoutParams param = valueSeekBar.getLayoutParams();
			param.width = sb_width;
			valueSeekBar.setLayoutParams(param);

			valueSeekBar.setPadding(sb_pading_left_right, sb_margin_top, sb_pading_left_right, sb_margin_top);
		}

		if(balanceSeekBar != null)
		{
			ViewGroup.LayoutParams param = balanceSeekBar.getLayoutParams();
			param.width = sb_width;
			balanceSeekBar.setLayoutParams(param);
			// The balance bar gets twice the top padding of the value bar; its left and right
			// inset is set through setLRPadding instead of view padding.
			balanceSeekBar.setPadding(0, sb_margin_top * 2, 0, sb_margin_top);
			balanceSeekBar.setLRPadding(sb_pading_left_right);
		}

		// 바텀바 높이 셋팅
		if(bottomLayout != null)
		{
			ViewGroup.LayoutParams param = bottomLayout.getLayoutParams();
			param.height = CameraConfig.bottomBarHeight;
			bottomLayout.setLayoutParams(param);
			bottomLayout.bringToFront();
		}
	}

	/**
	 * Rotates each present button to the given angle through its ViewPropertyAnimator. It does
	 * nothing once the view is gone, and any exception is printed, not thrown.
	 */
	protected void rotateButtons(float angle, int duration, float scale)
	{
		if(getView() == null) return;
		try
		{
			if(toggleButton != null)
				toggleButton.animate().setDuration(duration).rotation(angle);

			if(moveButton != null)
				moveButton.animate().setDuration(duration).rotation(angle);

			if(originalButton != null)
				originalButton.animate().setDuration(duration).rotation(angle);

			if(resetButton != null) resetButton.animate().setDuration(duration).rotation(angle);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Logger.e("");
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Logger.e("");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Logger.e("");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Logger.e("");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Logger.e("");
	}

	@Override
	public void onDestroy()
	{
		Logger.e("");
		super.onDestroy();
	}

	/**
	 * The subclass releases its resources first. The animations, the reset action and the view
	 * tree are then dropped, because the anonymous listeners hold this fragment.
	 */
	@Override
	public void onDestroyView()
	{
		Logger.e("");

		releaseResources();

		enterAnimator = null;
		exitAnimator = null;
		slideDownAnim = null;
		slideUpAnim = null;
		resetDialog = null;
		resetAction = null;

		ViewUtil.release(root);

		MemoryUtil.cleanUp();
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		Logger.e("");
		super.onDetach();
	}

	/**
	 * Only stores the angle and duration; enterAnim applies them through rotateView when the tool
	 * appears.
	 */
	public void applyRotation(float angle, int duration)
	{
		rotationAngle = angle;
		animDuration = duration;
	}

	public void rotateView(float angle, int duration)
	{
		// Sideways orientations get a 0.8 scale and upright ones 1.0; for example -90 gives abs
		// 90, so 0.8.
		if(Math.abs(angle) == 90 || Math.abs(angle) == 270)
			rotationScale = 0.8f;
		else
			rotationScale = 1.0f;
		rotateButtons(angle, duration, rotationScale);
	}

	/**
	 * Subclass overrides must call this first, since it builds imageSize, the animations,
	 * layoutHelper and the preferences that later code reads.
	 */
	@CallSuper
	@Override
	protected void findViews(View parent)
	{
		if(getActivity() == null)
			Logger.e("start get acitivity is null");

		if(imageSize != null)
			Logger.e("width : " + imageSize[0] + " height : " + imageSize[1]);

		// Queued on the view, so the check runs after the first layout and sees a bitmap handed in
		// late through setImage.
		parent.post(this::dismissOnNoBitmapAfterLayout);

		layoutHelper = CameraLayoutHelper.getInstance(getContext());


		thumbDrawable = R.drawable.draw_thumb_effect;
		progressDrawable = R.drawable.progress_effect_horizon;
		undoIcon = R.drawable.edit_btn_undo_sel;
		redoIcon = R.drawable.edit_btn_redo_sel;
		okIcon = R.drawable.btn_ic_ok;

		try
		{
			bottomLayout = parent.findViewById(R.id.layout_bottom);
			// prevent all clicks.
			// 클릭 금지를
			bottomLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}

			});
		}
		catch(ClassCastException e)
		{
			e.printStackTrace();
		}

		originalButton = parent.findViewById(R.id.btn_original);
		undoButton = parent.findViewById(R.id.btn_undo);
		redoButton = parent.findViewById(R.id.btn_redo);
		undoRedoLayout = parent.findViewById(R.id.layout_undo_redo);
		toggleButton = parent.findViewById(R.id.btn_toggle);
		undoImage = parent.findViewById(R.id.iv_undo);
		redoImage = parent.findViewById(R.id.iv_redo);
		moveButton = parent.findViewById(R.id.btn_move);
		progressBar = parent.findViewById(R.id.pb_beauty);
		amountText = parent.findViewById(R.id.tv_amount);

		if(amountText != null)
			layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, amountText);


		try
		{
			valueSeekBar = parent.findViewById(R.id.sb_value);
		}
		catch(ClassCastException e)
		{
			e.printStackTrace();
		}

		resetButton = parent.findViewById(R.id.btn_reset);


		if(bottomLayout != null)
		{
			// The height is written to the params without a new layout request; applyLayout sets
			// it again through setLayoutParams.
			bottomLayout.getLayoutParams().height = CameraConfig.bottomBarHeight;
			bottomLayout.setAlpha(1);
		}
		else
		{
			parent.findViewById(R.id.layout_bottom).setAlpha(1);
		}

		if(resetButton != null)
		{
			resetButton.setOnClickListener(this);
			resetButton.setBackgroundResource(R.drawable.draw_icon_reset);
			layoutHelper.styleButton(resetButton);
		}

		if(valueSeekBar != null)
		{
			valueSeekBar.setThumb(ContextCompat.getDrawable(getContext(), thumbDrawable));
			valueSeekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), progressDrawable));
		}

		balanceSeekBar = parent.findViewById(R.id.sb_balance);
		if(balanceSeekBar != null)
		{
			// The balance bar always starts at its centre value of 0.
			balanceSeekBar.setValue(0.0);
		}

		// Photo fitting: first scale the bitmap so its height equals screen height minus bottom
		// bar, then shrink it if too wide, then shrink it if taller than the area that also
		// excludes the navigation bar. Example with a 1080x2400 screen, a 400 bottom bar and a 100
		// nav bar: a 2000x4000 bitmap becomes 1000x2000, stays within 1080 wide, then exceeds the
		// 1900 gap and ends at roughly 950x1900.
		imageSize = new int[2];
		int realHeight = CameraConfig.screenSize.y - CameraConfig.bottomBarHeight;
		int realWidth = CameraConfig.screenSize.x;
		if(bitmap != null && !bitmap.isRecycled())
		{
			if(bitmap.getHeight() != realHeight)
			{
				float diff = (float) bitmap.getHeight() / realHeight;
				imageSize[0] = (int) ((float) bitmap.getWidth() / diff);
				imageSize[1] = (int) ((float) bitmap.getHeight() / diff);
			}
			else
			{
				imageSize[0] = bitmap.getWidth();
				imageSize[1] = bitmap.getHeight();
			}
		}
		else
		{
			// Without a usable bitmap, the full screen size is the starting point.
			imageSize[0] = CameraConfig.screenSize.x;
			imageSize[1] = CameraConfig.screenSize.y;
		}

		if(imageSize[0] > realWidth)
		{
			// Scaling by the same ratio keeps the aspect ratio while making the width equal to
			// realWidth.
			float diff = (float) imageSize[0] / realWidth;
			imageSize[0] = (int) ((float) imageSize[0] / diff);
			imageSize[1] = (int) ((float) imageSize[1] / diff);
		}

		// 하단바와 navBarHeight를 뺀 값이 실제 이미지를 표시하는 크기가 된다.
		// 따라서 해당값보다 큼경우만 조절하도록 한다.
		int gap = CameraConfig.screenSize.y - CameraConfig.bottomBarHeight - CameraConfig.navigationBarHeight;
		if(imageSize != null && imageSize[1] > gap)
		{
			// bottombar의 height + navBarHeight를 기준으로 줄인다.
			float diff = (float) gap / imageSize[1];
			imageSize[0] = (int) ((float) imageSize[0] * diff);
			imageSize[1] = (int) ((float) imageSize[1] * diff);
		}

		slideDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_top_beauty);
		// Slide-down brings the controls in: they stay hidden while the animation runs and turn
		// visible only at its end.
		slideDownAnim.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				if(resetButton != null) resetButton.setVisibility(View.INVISIBLE);
				if(originalButton != null) originalButton.setVisibility(View.INVISIBLE);
				if(undoRedoEnabled && undoRedoLayout != null) undoRedoLayout.setVisibility(View.INVISIBLE);
				animating = true;
			}


			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}


			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(resetButton != null) resetButton.setVisibility(View.VISIBLE);
				if(originalButton != null) originalButton.setVisibility(View.VISIBLE);
				if(undoRedoEnabled && undoRedoLayout != null) undoRedoLayout.setVisibility(View.VISIBLE);
				animating = false;
			}

		});

		slideUpAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_top_beauty);
		// Slide-up takes the controls out; they are hidden only when it finishes, so they stay
		// visible while they slide away.
		slideUpAnim.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				animating = true;
			}


			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}


			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(resetButton != null) resetButton.setVisibility(View.INVISIBLE);
				if(originalButton != null) originalButton.setVisibility(View.INVISIBLE);
				if(undoRedoLayout != null) undoRedoLayout.setVisibility(View.INVISIBLE);
				animating = false;
			}
		});

		// Stays null unless the tool sits inside the editor (its parent), which makes updateEditImage do
		// nothing.
		if(getActivity() != null && getActivity().getSupportFragmentManager() != null)
		{
			editImageFragment = getParentFragment() instanceof FragmentEditImage ? (FragmentEditImage) getParentFragment() : null;
		}

		// large version.
		if(layoutHelper.isLargeScreen())
		{
			int moveBtnSize = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_btn_move_size);
			int moveBtnMarginTopBottom = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_tb);
			int moveBtnMarginRightLift = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_lr);

			if(moveButton != null)
			{
				ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) moveButton.getLayoutParams();
				layout.width = moveBtnSize;
				layout.height = moveBtnSize;
				layout.topMargin = moveBtnMarginTopBottom;
				layout.rightMargin = moveBtnMarginRightLift;
				moveButton.setLayoutParams(layout);
			}

			if(originalButton != null)
			{
				ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) originalButton.getLayoutParams();
				layout.width = moveBtnSize;
				layout.height = moveBtnSize;
				layout.topMargin = moveBtnMarginTopBottom;
				layout.rightMargin = moveBtnMarginRightLift;
				originalButton.setLayoutParams(layout);
			}

			if(resetButton != null)
			{
				ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) resetButton.getLayoutParams();
				layout.width = moveBtnSize;
				layout.height = moveBtnSize;
				layout.topMargin = moveBtnMarginTopBottom;
				layout.rightMargin = moveBtnMarginRightLift;
				resetButton.setLayoutParams(layout);
			}

			if(undoRedoLayout != null)
			{
				int recentWidth = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_recent_undo_redo_wrapper_layout_width);
				int recentHeight = (int) layoutHelper.getDimension(R.dimen.original_button_width);
				int recentMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_recent_undo_redo_wrapper_layout_margin_right);

				// The undo/redo group reuses the original button's width resource as its height.
				ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) undoRedoLayout.getLayoutParams();
				layout.width = recentWidth;
				layout.height = recentHeight;
				layout.topMargin = recentMargin;
				undoRedoLayout.setLayoutParams(layout);
			}
		}

		if(originalButton != null)
		{
			layoutHelper.styleButton(originalButton);
		}

		if(moveButton != null)
		{
			layoutHelper.styleButton(moveButton);
		}

		if(!deferred)
		{
			applyLayout(parent);
		}
		else if(progressBar != null)
		{
			progressBar.setVisibility(View.VISIBLE);
		}


		// The bottom bar slides up from previewBottom to its resting place in 300 ms; exitAnimator
		// plays the reverse.
		enterAnimator = ObjectAnimator.ofFloat(bottomLayout, View.TRANSLATION_Y, CameraConfig.previewBottom, 0);
		enterAnimator.setDuration(300);

		exitAnimator = ObjectAnimator.ofFloat(bottomLayout, View.TRANSLATION_Y, 0, CameraConfig.previewBottom);
		exitAnimator.setDuration(300);

		preferences = getContext().getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
	}

	/**
	 * Both checks remove the fragment when the bitmap is unusable. The callback is cleared after
	 * its first call, so failure is reported once even when both posted checks run.
	 */
	private void dismissOnNoBitmap()
	{
		if(!hasValidBitmap())
		{
			detachFragment();
			if(failureCallback != null) { failureCallback.onFailed(); failureCallback = null; }
		}
	}

	private void dismissOnNoBitmapAfterLayout()
	{
		if(!hasValidBitmap())
		{
			detachFragment();
			if(failureCallback != null) { failureCallback.onFailed(); failureCallback = null; }
		}
	}

	protected abstract void releaseResources();

	@Override
	public void onShow()
	{
	}

	@Override
	public void onHide()
	{
	}

	@Override
	public void onReset()
	{
	}

	@Override
	public void onSizeChanged(int width, int height)
	{
	}

	@Override
	public void onLayoutChanged(int left, int top, int right, int bottom)
	{
	}

	/**
	 * Before HTML parsing, each '.' in the message opens a font tag and each ',' closes it, so the
	 * text between them is coloured. For example, "A.B,C" becomes "A<font …>B</font>C".
	 */
	private void showResetDialog(final Runnable action)
	{
		String title = getString(R.string.beauty_reset_title);
		String message = getString(R.string.coll_reset);
		message = message.replace(".", "<font color='#454545'>");
		message = message.replace(",", "</font>");

		CandyDialog dialog = new CandyDialog(getActivity(), title, Html.fromHtml(message), new BaseDialog.OnResultListener()
		{
			@Override
			public void onResultPositive(BaseDialog dialog)
			{
				// The reset action runs before the dialog closes; a null action just closes it.
				if(action != null) action.run();
				dialog.dismiss();
				resetDialog = null;
			}


			@Override
			public void onResultNegative(BaseDialog dialog)
			{
				dialog.dismiss();
				resetDialog = null;
			}

		})
		{
			@Override
			protected void onInitLayout()
			{
				super.onInitLayout();
				// The soft-key spacer is collapsed and the dialog is sized to cover exactly the
				// bottom bar plus navigation bar.
				View v = findViewById(R.id.dummy_softkey);
				if(v != null)
					v.getLayoutParams().height = 0;


				if(ly_dialog != null)
					ly_dialog.getLayoutParams().height = CameraConfig.bottomBarHeight + CameraConfig.navigationBarHeight;
			}


			@Override
			protected int getChideLayoutRes()
			{
				return R.layout.custom_dialog_candy_edit;
			}
		};


		dialog.setDialogType(BaseDialog.DialogType.CUSTOM);
		dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
		dialog.show();
	}

	public void setResetAction(Runnable action)
	{
		this.resetAction = action;
	}

	/**
	 * The lock and exit guards come before super, so a locked or exiting tool ignores every click,
	 * including those the base class would handle.
	 */
	@Override
	protected void onClickView(View v)
	{
		if(touchLocked)
			return;

		if(exiting)
			return;

		super.onClickView(v);
		int id = v.getId();
		if(id == R.id.ly_guide)
		{
			onBackPressed();
		}
		else if(id == R.id.btn_reset)
		{
			showResetDialog(resetAction);
		}
	}

	public void setEditCallback(FailureListener cb)
	{
		failureCallback = cb;
	}

	/**
	 * keepSource is only stored here; the rest of the call goes through the shorter overloads.
	 */
	public void setImage(Bitmap image, boolean newBitmap, boolean keepSource, String actionLabel)
	{
		this.keepSource = keepSource;
		setImage(image, newBitmap, actionLabel);
	}

	public void setImage(Bitmap image, boolean newBitmap, String actionLabel)
	{
		// Any non-null label, even an empty one, defers the layout step.
		if(actionLabel != null)
			deferred = true;

		setImage(image, newBitmap);
	}

	/**
	 * With a null image the screen backs out through the activity when it is a JPActivity, and
	 * otherwise removes this fragment. The field is still assigned afterwards.
	 */
	public void setImage(Bitmap image, boolean newBitmap)
	{

		if(image == null)
		{
			if(getActivity() != null && getActivity() instanceof JPActivity)
			{
				JPActivity act = (JPActivity) getActivity();
				act.goBack();
			}
			else
			{
				detachFragment();
			}
		}

		bitmap = image;
	}


	/**
	 * Without animation the animating flag is reset first, so the hide starts even while another
	 * slide is running. Nothing happens unless buttonsVisible is true.
	 */
	protected void hideControls(boolean useAnimation)
	{
		if(!useAnimation)
			animating = false; // reset
		if(!animating && buttonsVisible)
		{
			if(slideUpAnim != null)
			{
				if(resetButton != null)
				{
					resetButton.clearAnimation();
					resetButton.startAnimation(slideUpAnim);
				}

				if(originalButton != null)
				{
					originalButton.clearAnimation();
					originalButton.startAnimation(slideUpAnim);
				}

				if(undoRedoLayout != null)
				{
					if(undoRedoEnabled)
					{
						undoRedoLayout.clearAnimation();
						undoRedoLayout.startAnimation(slideUpAnim);
					}
				}
			}
		}
	}

	/**
	 * With animation, the call returns if any control is already visible or a slide is running, so
	 * a shown set is not replayed. Without animation it always restarts the slide-down.
	 */
	protected void showControls(boolean useAnimation)
	{
		if(useAnimation)
		{
			if(originalButton != null && originalButton.getVisibility() == View.VISIBLE) return;
			if(undoRedoLayout != null)
			{
				if(undoRedoEnabled && undoRedoLayout.getVisibility() == View.VISIBLE) return;
			}
			if(resetButton != null && resetButton.getVisibility() == View.VISIBLE) return;
			if(animating) return;
		}


		if(originalButton != null)
		{
			originalButton.clearAnimation();
			originalButton.startAnimation(slideDownAnim);
		}

		if(undoRedoLayout != null)
		{
			if(undoRedoEnabled)
			{
				undoRedoLayout.clearAnimation();
				undoRedoLayout.startAnimation(slideDownAnim);
			}
		}

		if(resetButton != null)
		{
			resetButton.clearAnimation();
			resetButton.startAnimation(slideDownAnim);
		}
	}

	protected void updateEditImage(boolean requested)
	{
		if(editImageFragment != null)
			editImageFragment.setExitRequested(requested);
	}

	protected void setUndoRedoEnabled(boolean enabled)
	{
		undoRedoEnabled = enabled;
	}

	public boolean isBackHandled()
	{
		return backHandled;
	}

	/**
	 * Returns false when backHandled is false, so the host handles back itself. Otherwise it
	 * starts remove() unless an exit is already running, and still returns false.
	 */
	@Override
	public boolean onBackPressed()
	{
		if(!isBackHandled())
			return false;

		if(!isBackHandled())
			return true;

		if(!exiting)
			remove();

		return false;
	}

	/**
	 * Entering move mode hides the controls at once and marks the move button selected. Leaving it
	 * restores the icon and shows the controls again only if buttonsVisible. The listener always
	 * receives the new mode.
	 */
	protected void toggleMoveMode()
	{
		if(moveMode)
		{
			moveMode = false;

			if(moveButton != null)
				moveButton.setBackgroundResource(R.drawable.edit_btn_move);

			if(buttonsVisible)
				showControls(false);
		}
		else
		{
			moveMode = true;

			if(moveButton != null)
				moveButton.setBackgroundResource(R.drawable.edit_btn_move_sel);

			hideControls(false);
		}

		if(toggleListener != null)
			toggleListener.onToggle(moveMode);
	}

	protected abstract void onExitStateChanged(boolean exiting);


	public boolean isBusy()
	{
		return touchLocked;
	}

	public void setOnToggleListener(FragmentEditImage.ToggleListener l)
	{
		toggleListener = l;
	}

	protected void sendSizeEvent(int w, int h)
	{
		// The simple class name is cached on first use and tags each size event posted on the bus.
		if(className == null) className = this.getClass().getSimpleName();
		RxBus.getInstance().post(new FragmentEditImage.EditItem(className, w, h));
	}

	@Override
	public void detachFragment()
	{
		remove();
	}

	/**
	 * Applies the rotation stored by applyRotation before sliding the bottom bar in.
	 */
	@Override
	protected void enterAnim()
	{
		rotateView(rotationAngle, animDuration);
		if(enterAnimator != null) enterAnimator.start();
	}

	@Override
	protected void exitAnim(AnimatorListenerAdapter adapter)
	{
		if(exitAnimator != null)
		{
			// The start callback sets exiting, which blocks clicks and back, and tells the
			// subclass. At the end the flag is cleared and the fragment from getCurrentFragment is
			// removed through the parent's child manager, or else the activity's.
			// commitAllowingStateLoss lets this run after the state has been saved.
			exitAnimator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					exiting = false;
					onExitStateChanged(exiting);

					try
					{
						if(getParentFragment() != null)
						{
							getParentFragment().getChildFragmentManager().beginTransaction().remove(getCurrentFragment()).commitAllowingStateLoss();
						}
						else if(getActivity() != null)
						{
							getActivity().getSupportFragmentManager().beginTransaction().remove(getCurrentFragment()).commitAllowingStateLoss();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}


				@Override
				public void onAnimationStart(Animator animation)
				{
					exiting = true;
					onExitStateChanged(exiting);
				}
			});

			exitAnimator.start();
		}
	}

	/**
	 * Both this tool's bitmap and the shared thumbnail must exist and not be recycled.
	 */
	protected boolean hasValidBitmap()
	{
		return bitmap != null && !bitmap.isRecycled() && CameraConfig.thumbnailBitmap != null && !CameraConfig.thumbnailBitmap.isRecycled();
	}
}
