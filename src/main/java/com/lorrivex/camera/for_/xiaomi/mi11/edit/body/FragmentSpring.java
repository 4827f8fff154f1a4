/*
 * Lets the user mark a horizontal band of an image with two draggable handles, then change that
 * band with a seek bar whose value goes to a SpringImageView; it also offers undo, redo, a
 * hold-to-compare original view and an apply step that returns the result as a Single<Bitmap>.
 * After layout, the handles' screen positions are worked out and handed to the view. One shared
 * touch listener then keeps topPosition and bottomPosition in sync with the dragged handles.
 * onSizeChanged must run before the seek bar reacts or back presses pass to the base class,
 * because it installs the seek bar listener and sets initCoordOffset and backHandled. The exiting
 * and touchLocked flags gate both touch and seek bar input.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.body;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.SpringImageView;

import io.reactivex.Single;

public class FragmentSpring extends JPBeautyFragment {
    /**
     * One listener serves the two range handles and the undo, redo and original buttons, told
     * apart by view id. While exiting it returns false so the event is not consumed; otherwise it
     * returns true for every id, including ids no case matches.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (exiting) {
                return false;
            }
            // Raw Y is in screen coordinates, the same space as imageTop and bottomLocation, which
            // come from getLocationOnScreen.
            int y = (int) event.getRawY();
            switch (view.getId()) {
                case R.id.btn_spring_range_top:
                    // The first handle touch after onShow resets the view, and the callback keeps
                    // topPosition in step with it. Clearing buttonsVisible means this happens once
                    // per onShow, not on every event.
                    if (buttonsVisible) {
                        springView.reset(new SpringImageView.OnTopPositionChangeListener() {
                            @Override
                            public void onPositionChanged(int topPosition) {
                                FragmentSpring.this.topPosition = topPosition;
                            }
                        });
                        buttonsVisible = false;
                    }
                    // Masking strips the pointer index bits, so extra fingers report
                    // ACTION_POINTER_DOWN/UP, which no case here handles.
                    switch (event.getAction() & event.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            topRangeIcon.setImageResource(topIconSelected);
                            rangeLayoutParams = (RelativeLayout.LayoutParams) topRangeLayout.getLayoutParams();
                            // Stores the finger's distance from the handle so a drag does not make
                            // it jump: with y 900, topMargin 800 and height 60, touchOffset is
                            // 130, and the first move at y 900 gives topMargin 900 - 130 + 30 =
                            // 800 again.
                            touchOffset = y - rangeLayoutParams.topMargin + topRangeLayout.getHeight() / 2;
                            springView.processSpring(false, true);
                            // The view is given handle centres (margin plus half height) rather
                            // than top edges. buttonsVisible is always false by this point,
                            // because the block above has just cleared it.
                            springView.setMoving(true, rangeLayoutParams.topMargin
                                + topRangeLayout.getHeight() / 2,
                                bottomPosition + topRangeLayout.getHeight() / 2,
                                buttonsVisible);
                            // Resetting to 0 also fires onProgressChanged, but progress 0 is
                            // skipped there, so initSpring is not called.
                            valueSeekBar.setProgress(0);
                            springView.startFadeInAnimation();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A move is applied only while the new position lies strictly between
                            // the image's top edge (less one handle height) and the bottom handle
                            // (less its height). Outside that range the event is dropped and the
                            // handle stays, which keeps the top handle above the bottom one.
                            if (y - touchOffset > imageTop + initCoordOffset + springView.getInitBitmapCoords() - topRangeLayout.getHeight()
                                && y - touchOffset < bottomPosition - bottomRangeLayout.getHeight()) {
                                rangeLayoutParams.topMargin = y - touchOffset + topRangeLayout.getHeight() / 2;
                                rangeLayoutParams.bottomMargin = (int) CameraLayoutHelper.getInstance(getContext()).dpToPx(-250.0F);
                                // topPosition keeps the handle's top margin; the half-height shift
                                // to its centre is added only when calling setMoving.
                                topPosition = rangeLayoutParams.topMargin;
                                topRangeLayout.setLayoutParams(rangeLayoutParams);
                                springView.setMoving(true, topPosition + topRangeLayout.getHeight() / 2, bottomPosition + topRangeLayout.getHeight() / 2, false);
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            topRangeIcon.setImageResource(R.drawable.edit_btn_top);
                            springView.startFadeOutAnimation();

                            break;
                    }
                    break;
                case R.id.btn_spring_range_bottom:
                    if (buttonsVisible) {
                        springView.reset(new SpringImageView.OnTopPositionChangeListener() {
                            @Override
                            public void onPositionChanged(int topPosition) {
                                FragmentSpring.this.topPosition = topPosition;
                            }
                        });
                        buttonsVisible = false;
                    }
                    switch (event.getAction() & event.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            bottomRangeIcon.setImageResource(bottomIconSelected);
                            rangeLayoutParams = (RelativeLayout.LayoutParams) bottomRangeLayout.getLayoutParams();
                            // Uses half the top handle's height, as the top branch does, so the
                            // same offset arithmetic applies to both handles.
                            touchOffset = y - rangeLayoutParams.topMargin + topRangeLayout.getHeight() / 2;
                            springView.processSpring(false, true);
                            springView.setMoving(true, topPosition + topRangeLayout.getHeight() / 2,
                                    rangeLayoutParams.topMargin + topRangeLayout.getHeight() / 2,
                                    buttonsVisible);
                            valueSeekBar.setProgress(0);
                            springView.startFadeInAnimation();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The bottom handle must stay below topPosition and above the bottom
                            // bar by one and a half handle heights. Integer division runs first,
                            // so a 61 px handle gives 30 * 3 = 90, not 91.5.
                            if (y - touchOffset > topPosition && y - touchOffset < bottomLocation[1] - bottomRangeLayout.getHeight() / 2 * 3) {
                                rangeLayoutParams.topMargin = y - touchOffset + bottomRangeLayout.getHeight() / 2;
                                rangeLayoutParams.bottomMargin = (int) CameraLayoutHelper.getInstance(getContext()).dpToPx(-250.0F);
                                bottomPosition = rangeLayoutParams.topMargin;
                                bottomRangeLayout.setLayoutParams(rangeLayoutParams);
                                springView.setMoving(true, topPosition + topRangeLayout.getHeight() / 2, bottomPosition + topRangeLayout.getHeight() / 2, false);
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            bottomRangeIcon.setImageResource(R.drawable.edit_btn_bottom);
                            springView.startFadeOutAnimation();

                            break;
                    }
                    break;
                case R.id.btn_undo:
                    switch (event.getAction() & event.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // On press, the icon only changes when an undo step exists. On
                            // release, undo is always called, and onShow then redraws both icons
                            // from the new state.
                            if (springView.isUndo()) {
                                undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoIcon, null));
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            springView.undo();
                            onShow();

                            break;
                    }
                    break;
                case R.id.btn_redo:
                    switch (event.getAction() & event.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (springView.isRedo()) {
                                redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoIcon, null));
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            springView.redo();
                            onShow();

                            break;
                    }
                    break;
                case R.id.btn_original:
                    switch (event.getAction() & event.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // While the original is shown, touchLocked makes every seek bar
                            // callback return early, so the value cannot change the image during
                            // the comparison.
                            touchLocked = true;

                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);

                            springView.showOriginalBitmap(true);

                            break;
                        case MotionEvent.ACTION_UP:
                        // ACTION_CANCEL is handled like release so the lock and the original view
                        // are not left on when the gesture is taken away.
                        case MotionEvent.ACTION_CANCEL:
                            touchLocked = false;

                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);

                            springView.showOriginalBitmap(false);

                            break;
                    }

                    // Runs for every event on this button, moves included, passing the current
                    // lock state.
                    updateEditImage(touchLocked);

                    break;
            }
            return true;
        }
    };
    /**
     * Vertical distance between the finger and the dragged handle's margin, set on ACTION_DOWN and
     * reused on each move.
     */
    private int touchOffset;
    /**
     * Screen Y of the image view's top edge, refreshed by updateSpringPositions.
     */
    private int imageTop;
    private RelativeLayout.LayoutParams rangeLayoutParams;
    private ConstraintLayout bottomLayout;
    private RelativeLayout topRangeLayout;
    /**
     * Screen coordinates of the bottom bar; index 1 is the lower limit for dragging the bottom
     * handle.
     */
    private int[] bottomLocation;
    /**
     * Top margin of the bottom handle; set from layout, then from drags.
     */
    private int bottomPosition;
    /**
     * Top margin of the top handle; written by layout, drags, onLayoutChanged and the view's reset
     * callback.
     */
    private int topPosition;
    private int topIconSelected;
    private int bottomIconSelected;
    private SpringImageView springView;
    /**
     * Half the height gap between the image view and the size reported to onSizeChanged; it is 0
     * until that call.
     */
    private int initCoordOffset;
    private RelativeLayout bottomRangeLayout;
    private ImageView topRangeIcon;
    private ImageView topRangeBar;
    private ImageView bottomRangeIcon;
    private ImageView bottomRangeBar;
    /**
     * Makes the failure toast appear at most once per fragment instance.
     */
    private boolean toastShown;
    /**
     * Set in onSizeChanged and onLayoutChanged; in onLayoutChanged it is initCoordOffset minus the
     * reported offset.
     */
    private int moveOffset;
    private int themeColor;

    public static FragmentSpring newInstance() {
        FragmentSpring fragment = new FragmentSpring();
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_spring;
    }

    @Override
    protected void init() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container adds the view itself; findViews binds the shared
        // controls before applyLayout runs.
        this.root = inflater.inflate(getLayoutRes(), container, false);

        findViews(root);

        return this.root;
    }

    @Override
    protected void applyLayout(View view) {
        super.applyLayout(view);

        // Handle positions need measured sizes and screen locations, which exist only after
        // layout. The listener removes itself after its first run, so the positions and setData
        // are applied once; the older remove method covers API levels below 16.
        this.root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                updateSpringPositions();

                themeColor = CameraConfig.themeColorDark;

                if (bitmap != null) {
                    springView.setData(bitmap, topRangeLayout.getHeight() / 2, imageSize, imageTop, themeColor, progressBar, FragmentSpring.this);
                }

                if (springView != null) {
                    springView.setPosition(topPosition, bottomPosition, topRangeLayout.getHeight() / 2);
                }

                // The entry animation starts only after the handles and view data are placed.
                enterAnim();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        layout_toast = root.findViewById(R.id.layout_toast);

        springView = this.root.findViewById(R.id.layout_spring);
        // Setting a no-op click listener also makes the view clickable.
        springView.setOnClickListener(FragmentSpring::onSpringClick);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) springView.getLayoutParams();
        // Matches the view's width to the image width in imageSize[0].
        params.width = imageSize[0];
        springView.setLayoutParams(params);

        bottomLayout = this.root.findViewById(R.id.layout_bottom);

        ViewGroup.LayoutParams bottomParams = bottomLayout.getLayoutParams();
        bottomParams.height = CameraConfig.bottomBarHeight;
        bottomLayout.setLayoutParams(bottomParams);
        bottomLayout.setBackgroundColor(Color.WHITE);

        if (this.amountText != null) {
            this.amountText.setVisibility(View.VISIBLE);
        }

        if (undoRedoLayout != null) {
            undoRedoLayout.setVisibility(View.GONE);
        }

        if (resetButton != null) {
            resetButton.setVisibility(View.GONE);
        }

        topRangeLayout = this.root.findViewById(R.id.btn_spring_range_top);
        topRangeLayout.setOnTouchListener(touchListener);
        topRangeIcon = this.root.findViewById(R.id.iv_spring_range_top);
        topRangeBar = this.root.findViewById(R.id.iv_spring_range_top_bar);
        bottomRangeLayout = this.root.findViewById(R.id.btn_spring_range_bottom);
        bottomRangeLayout.setOnTouchListener(touchListener);
        bottomRangeIcon = this.root.findViewById(R.id.iv_spring_range_bottom);
        bottomRangeBar = this.root.findViewById(R.id.iv_spring_range_bottom_bar);

        originalButton.setOnTouchListener(touchListener);
        undoButton.setOnTouchListener(touchListener);
        redoButton.setOnTouchListener(touchListener);

        springView.setTopBar(topRangeLayout);

        bottomLayout.bringToFront();

        topIconSelected = R.drawable.edit_btn_top_sel;
        bottomIconSelected = R.drawable.edit_btn_bottom_sel;

        if (moveButton != null) {
            moveButton.setVisibility(View.GONE);
        }

        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.toast_text_size, new TextView[0]);

        // On screens that need resizing, margins, bar heights and seek bar padding are taken from
        // dimension resources instead of the layout's values.
        if (layoutHelper.isResizeNeeded()) {
            int spring_range_margin_lr = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_range_margin_lr);
            int spring_range_bar_height = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_range_bar_height);
            int spring_range_bar_margin_right = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_range_bar_margin_right);
            int spring_margin_lr = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_margin_lr);
            int spring_thumb_offset = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset);
            int spring_padding_lr = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);

            ViewGroup.MarginLayoutParams topRangeParams = (ViewGroup.MarginLayoutParams) topRangeLayout.getLayoutParams();
            topRangeParams.leftMargin = spring_range_margin_lr;
            topRangeParams.rightMargin = spring_range_margin_lr;
            topRangeLayout.setLayoutParams(topRangeParams);

            ViewGroup.MarginLayoutParams bottomRangeParams = (ViewGroup.MarginLayoutParams) bottomRangeLayout.getLayoutParams();
            bottomRangeParams.leftMargin = spring_range_margin_lr;
            bottomRangeParams.rightMargin = spring_range_margin_lr;
            bottomRangeLayout.setLayoutParams(bottomRangeParams);

            ViewGroup.MarginLayoutParams topRangeBarParams = (ViewGroup.MarginLayoutParams) topRangeBar.getLayoutParams();
            topRangeBarParams.height = spring_range_bar_height;
            topRangeBarParams.rightMargin = spring_range_bar_margin_right;
            topRangeBar.setLayoutParams(topRangeBarParams);
            topRangeBar.invalidate();

            ViewGroup.MarginLayoutParams bottomRangeBarParams = (ViewGroup.MarginLayoutParams) bottomRangeBar.getLayoutParams();
            bottomRangeBarParams.height = spring_range_bar_height;
            bottomRangeBarParams.rightMargin = spring_range_bar_margin_right;
            bottomRangeBar.setLayoutParams(bottomRangeBarParams);
            bottomRangeBar.invalidate();

            valueSeekBar.setThumbOffset(spring_thumb_offset);
            valueSeekBar.setPadding(spring_padding_lr, valueSeekBar.getPaddingTop(), spring_padding_lr, valueSeekBar.getPaddingBottom());

            ViewGroup.MarginLayoutParams seekbarParams = (ViewGroup.MarginLayoutParams) valueSeekBar.getLayoutParams();
            seekbarParams.leftMargin = spring_margin_lr;
            seekbarParams.rightMargin = spring_margin_lr;

            valueSeekBar.setLayoutParams(seekbarParams);
        }

        // Turns on undo/redo and routes the shared reset action to resetSpring.
        undoRedoEnabled = true;
        setResetAction(() -> resetSpring());

        ConstraintLayout.LayoutParams plp = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();

        plp.setMargins(
                layoutHelper.dpToPx(25),
                0,
                layoutHelper.dpToPx(25),
                0);

        // Sends the guide resources for this tool.
        sendSizeEvent(R.raw.guide_longer, R.string.guide_spring);

        Logger.e("end");
    }

    /**
     * Empty handler used only to give the view a click listener.
     */
    private static void onSpringClick(View view) {
        // do nothing.
    }

    /**
     * Order matters here: zero the seek bar, which is ignored because progress is 0, then stop and
     * destroy the view's state, recompute the 60%/80% handle positions, and hand fresh data and
     * positions to the view before redrawing controls. setData needs the recomputed imageTop.
     */
    private void resetSpring() {
        if (springView != null) {
            if (valueSeekBar != null) {
                valueSeekBar.setProgress(0);
            }

            springView.processSpring(false, false);
            springView.destory();

            updateSpringPositions();

            springView.setData(bitmap, topRangeLayout.getHeight() / 2, imageSize, imageTop, themeColor, progressBar, this);
            springView.setPosition(topPosition, bottomPosition, topRangeLayout.getHeight() / 2);

            onShow();

            springView.invalidate();

            hideControls(false);
        }
        MemoryUtil.cleanUp();
    }

    /**
     * Destroys and releases the view, drops this fragment's reference to the touch listener, and
     * clears the seek bar's touch listener.
     */
    @Override
    protected void releaseResources() {
        if (springView != null) {
            springView.destory();
            ViewUtil.release(springView);
        }

        touchListener = null;

        if (valueSeekBar != null) {
            valueSeekBar.setOnTouchListener(null);
        }
    }

    @Override
    protected void onExitStateChanged(boolean exiting) {
        if (springView != null) {
            springView.setHideStatus(exiting);
        }
    }

    /**
     * Places the top handle at 60% and the bottom at 80% of the view height, measured from
     * imageTop plus initCoordOffset. With imageTop 200, offset 40 and height 1000, topPosition is
     * 840 and bottomPosition 1040. Height is divided by 10 first, so 1005 also gives 600 and 800.
     */
    private void updateSpringPositions() {
        int[] topImageCoords = new int[2];
        springView.getLocationOnScreen(topImageCoords);
        imageTop = topImageCoords[1];

        bottomLocation = new int[2];
        bottomLayout.getLocationOnScreen(bottomLocation);

        topPosition = imageTop + initCoordOffset + springView.getHeight() / 10 * 6;
        bottomPosition = imageTop + initCoordOffset + springView.getHeight() / 10 * 8;

        // Handle margins are written only when the root, view and top handle are all present; the
        // position fields are updated in any case.
        if (root != null && springView != null && topRangeLayout != null) {
            RelativeLayout.LayoutParams tP = (RelativeLayout.LayoutParams) topRangeLayout.getLayoutParams();
            tP.topMargin = topPosition;
            topRangeLayout.setLayoutParams(tP);

            RelativeLayout.LayoutParams bP = (RelativeLayout.LayoutParams) bottomRangeLayout.getLayoutParams();
            bP.topMargin = bottomPosition;
            bottomRangeLayout.setLayoutParams(bP);
        }
    }

    /**
     * Returns null if the progress bar is already visible, so a second call during a save gets
     * nothing. When a Single comes back, the progress bar stays visible and this method does not
     * hide it. It is hidden only when saveBitmap returns null, and null is then returned too.
     */
    public Single<Bitmap> apply() {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> observable = springView.saveBitmap();
        if (observable != null) {
            return observable;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return null;
    }

    @Override
    public void onShow() {
        buttonsVisible = true;

        showControls(true);

        if (undoImage != null && redoImage != null) {
            if (springView.isUndo()) {
                undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
            } else {
                undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
            }

            if (springView.isRedo()) {
                redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
            } else {
                redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h) {
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) {
                    return;
                }

                if (touchLocked) {
                    return;
                }

                if (progress != 0) {
                    try {
                        // An IllegalStateException is only logged. Any other failure is logged,
                        // the progress is set again and the failure toast is shown the first time.
                        springView.initSpring(progress);
                    } catch (IllegalStateException e) {
                        Logger.e("SpringFailed : " + e.getMessage());
                    } catch (Exception e) {
                        Logger.e("SpringFailed : " + e.getMessage());
                        valueSeekBar.setProgress(progress);

                        if (!toastShown) {
                            showToast(true, getString(R.string.spring_failed_image_modified)); toastShown = true;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }

                if (touchLocked) {
                    return;
                }

                // While the thumb is dragged, the handles are hidden and buttonsVisible is set, so
                // the next handle touch resets the view.
                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showControls(true);
                }
                buttonsVisible = true;
                topRangeLayout.setVisibility(View.INVISIBLE);
                bottomRangeLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }

                if (touchLocked) {
                    return;
                }

                // When the drag ends, the view is told the move is over, the handles come back and
                // memory cleanup runs.
                springView.afterMove();

                topRangeLayout.setVisibility(View.VISIBLE);
                bottomRangeLayout.setVisibility(View.VISIBLE);

                MemoryUtil.cleanUp();
            }
        });

        // Centres the content vertically in the view: with view height 1200 and h 1000,
        // initCoordOffset is 100. Setting backHandled enables normal back handling.
        initCoordOffset = (springView.getHeight() - h) / 2;
        moveOffset = initCoordOffset;
        backHandled = true;
    }

    @Override
    public boolean onBackPressed() {
        // Until onSizeChanged has run, back presses are consumed here and never reach the base
        // class.
        if (!backHandled) {
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void onLayoutChanged(int top, int bottom, int offset, int maxOffset) {
        moveOffset = initCoordOffset - offset;
        int position = top + imageTop + springView.getInitBitmapCoords() + moveOffset - topRangeLayout.getHeight() / 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topRangeLayout.getLayoutParams();
        layoutParams.topMargin = position;
        topPosition = position;
        if (springView != null) {
            springView.setLastTopPosition(topPosition);
        }
        topRangeLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onReset() {

    }
}
