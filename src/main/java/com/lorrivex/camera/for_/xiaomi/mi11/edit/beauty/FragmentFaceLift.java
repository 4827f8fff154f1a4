/*
 * Drives a face-lift and liquify editing screen by wiring one FaceLiftView to a value seek bar, a
 * balance seek bar, undo, redo and hold-to-compare buttons, and an auto/manual toggle. applyLayout
 * sizes the views and hands the source bitmap to the view. The seek-bar and button listeners are
 * attached only later, in onSizeChanged, which also sets backHandled so the toggle and back key
 * start working. The touchLocked, exiting, undoRedoEnabled and extraHeight flags are shared by
 * every listener and decide whether input reaches the view. apply asks the view for the edited
 * result as a Single.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.elvaren.base.ui.BaseDialog;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CandyDialog;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.FaceLiftView;

import io.reactivex.Single;

public class FragmentFaceLift extends JPBeautyFragment {

    /**
     * Editing view that receives all image work. Several methods null-check it because applyLayout
     * looks it up and it may be absent.
     */
    private FaceLiftView faceLiftView;
    /**
     * Label and two end hints for the balance bar. They are visible only in auto mode;
     * hideManualControls hides all three.
     */
    private TextView balanceText;
    private TextView balanceLeftText;
    private TextView balanceRightText;

    /**
     * Shared by the original, undo and redo buttons and installed in onSizeChanged. It returns
     * true after handling so the button keeps getting the rest of the gesture; returning false on
     * ACTION_DOWN would mean ACTION_UP never arrives.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // While exiting, the event is left unconsumed so normal view handling applies.
            if (exiting) {
                return false;
            }
            int id = v.getId();
            // Branches by id: the final else handles the original button, the middle branch
            // handles redo, and the innermost handles undo.
            if (id != R.id.btn_original) {
                if (id != R.id.btn_redo) {
                    if (id == R.id.btn_undo && !touchLocked) {
                        // Masking strips the pointer-index bits, so multi-touch events still match
                        // the plain action codes.
                        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                            case android.view.MotionEvent.ACTION_DOWN:
                                // Pressing swaps in the undo icon only when a step exists. Release
                                // always calls undo, and onShow then recomputes both icons from
                                // the new history.
                                if (faceLiftView.isUndo()) {
                                    undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoIcon, null));
                                }
                                break;
                            case android.view.MotionEvent.ACTION_UP:
                                faceLiftView.undo();
                                onShow();
                                break;
                        }
                    }
                } else if (!touchLocked) {
                    // Mirrors the undo branch for redo, using isRedo and redoIcon.
                    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                        case android.view.MotionEvent.ACTION_DOWN:
                            if (faceLiftView.isRedo()) {
                                redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoIcon, null));
                            }
                            break;
                        case android.view.MotionEvent.ACTION_UP:
                            faceLiftView.redo();
                            onShow();
                            break;
                    }
                }
            } else {
                // Holding the original button sets touchLocked. That blocks undo, redo, clicks and
                // both seek bars until the finger lifts or the gesture is cancelled.
                switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        touchLocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        faceLiftView.showOriginalBitmap(true);
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        touchLocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        faceLiftView.showOriginalBitmap(false);

                        break;
                }

                // Runs for every action on the original button, including moves, so the edit image
                // always follows the current lock state.
                updateEditImage(touchLocked);
            }
            return true;
        }
    };

    public static FragmentFaceLift newInstance() {
        FragmentFaceLift faceFaceLift = new FragmentFaceLift();
        return faceFaceLift;
    }

    /**
     * Builds the static UI before the view is sized. The seek-bar listeners are not attached here;
     * that happens in onSizeChanged.
     */
    @Override
    protected void applyLayout(View view) {

        super.applyLayout(view);


        faceLiftView = root.findViewById(R.id.layout_beauty);
        // Consumes clicks so they do not reach the views below
        faceLiftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Uses the camera screen's bottom bar height so the edit bar lines up with it.
        ConstraintLayout linearLayout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
        layoutParams.height = CameraConfig.bottomBarHeight;
        linearLayout.setLayoutParams(layoutParams);
        undoRedoLayout.bringToFront();
        //===========================
        // Set Text
        //===========================
        balanceText = root.findViewById(R.id.tv_balance);


        balanceLeftText = root.findViewById(R.id.tv_balance_left);
        balanceRightText = root.findViewById(R.id.tv_balance_right);

        //===========================
        // Set Value
        //===========================
        if (amountText != null) {
            amountText.setText(getString(R.string.edit_face_lift_touch_area));
        }

        if (moveButton != null) {
            moveButton.setVisibility(View.GONE);
            moveButton.setOnClickListener(this);
        }

        // Measuring with 0, which is an UNSPECIFIED spec, gives a measured height before layout
        // has run. The balance bar copies that height so both bars match.
        valueSeekBar.measure(0, 0);
        valueSeekBar.setProgress(0);

        // The params object is changed in place, so the height applies when the next layout pass
        // reads it.
        final ConstraintLayout.LayoutParams balanceLayoutParams = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
        balanceLayoutParams.height = valueSeekBar.getMeasuredHeight();

        //===========================
        // Set Listener
        //===========================
        root.findViewById(R.id.btn_toggle).setOnClickListener(this);

        progressBar = root.findViewById(R.id.pb_beauty);

        //===========================
        // Balance Seekbar
        //===========================
        if (balanceSeekBar != null) {
            balanceSeekBar.setValue(0.0);
        }

        // Restores the view and zeroes the balance bar. The value bar is zeroed only in auto mode
        // (undoRedoEnabled false); in manual mode it keeps its position.
        setResetAction(new Runnable() {
            @Override public void run() {
                if (faceLiftView != null) {
                    faceLiftView.reset();
                }

                if (valueSeekBar != null && !undoRedoEnabled) {
                    valueSeekBar.setProgress(0);
                }

                if (balanceSeekBar != null) {
                    balanceSeekBar.setValue(0.0);
                }

                hideControls(false);
                MemoryUtil.cleanUp();
            }
        });

        // The fragment's own bitmap is preferred, and CameraConfig.thumbnailBitmap is used when
        // none was given. The value bar's maximum is passed along with the image.
        if (faceLiftView != null) {
            faceLiftView.setActivity(getActivity());
            if (bitmap != null) {
                faceLiftView.setData(bitmap, imageSize, valueSeekBar.getMax(), progressBar, keepSource, this);
            } else {
                faceLiftView.setData(CameraConfig.thumbnailBitmap, imageSize, valueSeekBar.getMax(), progressBar, keepSource, this);
            }
        }
        // In keepSource mode this overrides the touch-area text set earlier with the liquify
        // label.
        if (keepSource && amountText != null) {
            try {
                amountText.setText(getString(R.string.liquify));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_facelift_toggle_tv_text_size, new TextView[]{toggleButton});
        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountText, balanceText});
        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{balanceLeftText, balanceRightText});

        // Each cast truncates, so a dimension of 12.7 px becomes 12 px.
        final int facelift_toggle_btn_padding_lr = (int)layoutHelper
            .getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_btn_padding_lr);
        final int facelift_toggle_tv_size = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_tv_size);
        final int facelift_tv_comment_margin_bottom = (int)layoutHelper
            .getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
        final int facelift_tv_hint_margin_top = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
        final int facelift_tv_hint_padding_lr = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);

        CameraLayoutHelper.setWidth(facelift_toggle_tv_size, toggleButton);
        // Only the left and right padding change; top and bottom are kept.
        toggleButton
            .setPadding(facelift_toggle_btn_padding_lr, toggleButton.getPaddingTop(), facelift_toggle_btn_padding_lr,
                toggleButton.getPaddingBottom());

        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)toggleButton.getLayoutParams();
        lp.rightMargin = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_btn_margin_right);
        toggleButton.setLayoutParams(lp);

        ViewGroup.MarginLayoutParams lp_c = (ViewGroup.MarginLayoutParams)amountText.getLayoutParams();
        lp_c.bottomMargin = facelift_tv_comment_margin_bottom;
        amountText.setLayoutParams(lp_c);

        lp_c = (ViewGroup.MarginLayoutParams)balanceText.getLayoutParams();
        lp_c.bottomMargin = facelift_tv_comment_margin_bottom;
        balanceText.setLayoutParams(lp_c);

        ViewGroup.MarginLayoutParams lineItemLayoutParams = (ViewGroup.MarginLayoutParams)balanceLeftText.getLayoutParams();
        lineItemLayoutParams.topMargin = facelift_tv_hint_margin_top;
        balanceLeftText.setLayoutParams(lineItemLayoutParams);
        // Each hint gets padding only on its outer side: left padding on the left hint and right
        // padding on the right one.
        balanceLeftText.setPadding(facelift_tv_hint_padding_lr, balanceLeftText.getPaddingTop(), balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());

        lineItemLayoutParams = (ViewGroup.MarginLayoutParams)balanceRightText.getLayoutParams();
        lineItemLayoutParams.topMargin = facelift_tv_hint_margin_top;
        balanceRightText.setLayoutParams(lineItemLayoutParams);
        balanceRightText.setPadding(balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(), facelift_tv_hint_padding_lr, balanceRightText.getPaddingBottom());


        // Outside keepSource mode both bars stay disabled until onSizeChanged enables them and
        // attaches their listeners.
        if (keepSource) {
            className = getClass().getSimpleName() + "Liquify";
            sendSizeEvent(R.raw.guide_liquify, R.string.guide_liquift);
        } else {
            valueSeekBar.setEnabled(false);
            balanceSeekBar.setEnabled(false);
        }

        Logger.e("end");
    }

    /**
     * Ignored while the original button is held or while exiting. super.onClickView runs first for
     * the shared buttons, then the move and toggle ids are handled here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View v) {

        if (touchLocked) {
            return;
        }

        if (exiting) {
            return;
        }

        final int id = v.getId();
        super.onClickView(v);

        switch (id) {
            case R.id.btn_move: {
                if (faceLiftView == null) {
                    return;
                }

                // toggleMoveMode must run first because setMoving reads the updated moveMode.
                toggleMoveMode();
                faceLiftView.setMoving(moveMode);
            }
            break;

            case R.id.btn_toggle: {
                if (faceLiftView == null) {
                    return;
                }
                // The toggle does nothing until onSizeChanged has set backHandled.
                if (!backHandled) {
                    return;
                }

                // Every period becomes an opening font tag and every comma a closing tag, so the
                // text between them is coloured; for example "a.b,c" becomes "a<font
                // color='#454545'>b</font>c".
                String mHtmlString = getString(R.string.beauty_reset).replace(".", "<font color='#454545'>")
                    .replace(",", "</font>");
                // Both answers switch the mode; they differ only in the anim flag passed to
                // toggleFaceLiftMode.
                CandyDialog dialog = new CandyDialog(getActivity(), Html.fromHtml(mHtmlString),
                    new BaseDialog.OnResultListener() {

                        @Override
                        public void onResultPositive(BaseDialog baseDialog) {
                            toggleFaceLiftMode(true);
                            baseDialog.dismiss();
                        }

                        @Override
                        public void onResultNegative(BaseDialog baseDialog) {
                            toggleFaceLiftMode(false);
                            baseDialog.dismiss();
                        }

                    }) {

                    @Override
                    protected void onInitLayout() {
                        super.onInitLayout();
                        View v = findViewById(R.id.dummy_softkey);
                        if (v != null) {
                            v.getLayoutParams().height = 0;
                        }

                        if (ly_dialog != null) {
                            ly_dialog.getLayoutParams().height = CameraConfig.bottomBarHeight + CameraConfig.navigationBarHeight;
                        }
                    }

                    @Override
                    protected int getChideLayoutRes() {
                        return R.layout.custom_dialog_candy_edit;
                    }
                };

                dialog.setDialogType(BaseDialog.DialogType.CUSTOM);
                dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
                dialog.show();
            }
            break;
        }
    }

    /**
     * Before setup, back is consumed and nothing happens. In move mode the first back press only
     * leaves move mode; otherwise the superclass decides.
     */
    @Override
    public boolean onBackPressed() {
        if (!backHandled) {
            return true;
        }

        if (moveMode) {
            toggleMoveMode();
            faceLiftView.setMoving(false);
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * getStatus picks the branch. The true branch puts the view in AUTO, shows the balance row and
     * hides move and undo/redo. The other branch selects MANUAL. The toggle's label and icon
     * always name the mode the next tap would switch to.
     */
    private void toggleFaceLiftMode(boolean anim) {

        if (faceLiftView == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        if (faceLiftView.getStatus()) {
            //AUTO Mode
            if (toggleButton != null) {
                final Drawable drawable = ResourcesCompat
                    .getDrawable(getResources(), R.drawable.edit_btn_liquify, null);
                toggleButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                toggleButton.setText(getString(R.string.beauty_manual_mode));
            }
            faceLiftView.setImageSelectStatus(FaceLiftView.TOGGLE.AUTO, anim);

            if (balanceRightText != null) {
                balanceRightText.setVisibility(View.VISIBLE);
            }
            if (balanceLeftText != null) {
                balanceLeftText.setVisibility(View.VISIBLE);
            }
            if (balanceSeekBar != null) {
                balanceSeekBar.setVisibility(View.VISIBLE);
            }
            if (balanceText != null) {
                balanceText.setVisibility(View.VISIBLE);
            }


            if (amountText != null) {
                amountText.setText(getString(R.string.edit_face_lift_touch_area));
            }

            if (moveButton != null) {
                moveButton.setVisibility(View.GONE);
            }

            if (undoRedoLayout != null) {
                undoRedoLayout.setVisibility(View.GONE);
            }

            // Unpins the value bar from the parent's top and bottom (-1 is UNSET) and anchors its
            // bottom to the balance label, stacking it above the balance row.
            if (valueSeekBar != null) {
                valueSeekBar.setProgress(0);
                final ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
                lp.bottomToBottom = -1;
                lp.topToTop = -1;
                lp.bottomToTop = R.id.tv_balance;
                valueSeekBar.setLayoutParams(lp);
            }

            // Read by the reset action and by the value bar's start-tracking listener to tell auto
            // mode from manual.
            undoRedoEnabled = false;

        } else {
            //MANUAL Mode
            if (toggleButton != null) {
                final Drawable drawable = ResourcesCompat
                    .getDrawable(getResources(), R.drawable.edit_btn_auto, null);
                toggleButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                toggleButton.setText(R.string.beauty_auto_mode);
            }

            if (moveButton != null) {
                moveButton.setVisibility(View.VISIBLE);
            }
            if (amountText != null) {
                amountText.setGravity(Gravity.CENTER);
                amountText.setText(getString(R.string.liquify));
            }

            undoRedoEnabled = true;

            faceLiftView.setImageSelectStatus(FaceLiftView.TOGGLE.MANUAL, anim);
            if (valueSeekBar != null) {
                // Manual mode starts the value at 30. If the listener is attached and the value
                // changes, onProgressChanged forwards it to the view.
                valueSeekBar.setProgress(30);
            }
            hideManualControls();
        }

        // Runs after either branch has rearranged the controls.
        hideControls(false);
    }

    /**
     * A visible progress bar is treated as a save already running, so null is returned without
     * starting another. When the view returns a Single, the bar stays visible; it is hidden here
     * only when no Single comes back. Callers must handle null.
     */
    public Single<Bitmap> apply(Bitmap bmp) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }


        final Single<Bitmap> s = faceLiftView.saveBitmap(bmp);
        if (s != null) {
            return s;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        return null;
    }

    /**
     * Reports whether the fragment was opened keeping the source, the liquify variant.
     */
    public boolean isLiquifyMode() {
        return keepSource;
    }

    /**
     * Recomputes the undo and redo icons from the view's history. The touch listener calls it
     * after every undo or redo release.
     */
    @Override
    public void onShow() {
        buttonsVisible = true;

        showControls(true);

        if (faceLiftView.isUndo()) {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.edit_btn_undo_on, null));
        } else {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.edit_btn_undo, null));
        }

        if (faceLiftView.isRedo()) {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.edit_btn_redo_on, null));
        } else {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.edit_btn_redo, null));
        }
    }

    /**
     * Puts the screen into the manual layout: hides the toggle, gives both bars 25 dp side margins
     * (for example 68 px at density 2.75, after truncation), forwards the current value, then sets
     * both the bar and the view to 30.
     */
    @Override
    public void onReset() {
        toggleButton.setVisibility(View.GONE);
        final ConstraintLayout.LayoutParams valuekSlayout = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        valuekSlayout.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources()
            .getDisplayMetrics()), valuekSlayout.topMargin, (int)TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources()
                .getDisplayMetrics()), valuekSlayout.bottomMargin);

        final ConstraintLayout.LayoutParams balanceSlayout = (ConstraintLayout.LayoutParams) balanceSeekBar
            .getLayoutParams();
        balanceSlayout.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources()
            .getDisplayMetrics()), balanceSlayout.topMargin, (int)TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()),
            balanceSlayout.bottomMargin);

        faceLiftView.setProgress(valueSeekBar.getProgress());

        moveButton.setVisibility(View.VISIBLE);
        amountText.setGravity(Gravity.CENTER);

        undoRedoEnabled = true;

        hideManualControls();

        valueSeekBar.setProgress(30);
        faceLiftView.setProgress(30);
    }

    /**
     * Hides the balance row and pins the value bar back to the parent's top and bottom (0 is
     * PARENT_ID, -1 is UNSET). This undoes the constraints set in auto mode.
     */
    private void hideManualControls() {
        balanceRightText.setVisibility(View.GONE);
        balanceLeftText.setVisibility(View.GONE);
        balanceSeekBar.setVisibility(View.GONE);
        balanceText.setVisibility(View.GONE);

        final ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        lp.topToTop = 0;
        lp.bottomToBottom = 0;
        lp.bottomToTop = -1;
        valueSeekBar.setLayoutParams(lp);


        // The key defaults to true, so a missing entry counts as the first manual visit. The flag
        // is written to false once and never touched again.
        if (preferences != null && preferences.getBoolean("isFirstFaceLiftManual", true) && preferencesEditor != null) {
            preferencesEditor.putBoolean("isFirstFaceLiftManual", false).apply();
        }
    }

    /**
     * Editing goes live here: both bars are enabled, their listeners and the button touch listener
     * are attached, and backHandled is set. The size arguments are not read.
     */
    @Override
    public void onSizeChanged(int s_w, int s_h) {

        valueSeekBar.setEnabled(true);
        balanceSeekBar.setEnabled(true);

        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }

                // Paired with setProcessingFlag(true) at drag start, bracketing each drag for the
                // view.
                faceLiftView.setProcessingFlag(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }


                // In auto mode, starting a drag re-shows controls that were hidden.
                if (!undoRedoEnabled && originalButton.getVisibility() == View.INVISIBLE) {
                    showControls(true);
                }

                if (!undoRedoEnabled && !buttonsVisible && editImageFragment != null) {
                    buttonsVisible = true;
                }

                faceLiftView.setProcessingFlag(true);
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }


                // Stored so a later balance change can re-apply the same value.
                extraHeight = progress;

                faceLiftView.setProgress(extraHeight);
            }
        });

        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(StartPointSeekBar sb) {

            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar sb) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }

                if (buttonsVisible) {
                    if (originalButton.getVisibility() == View.INVISIBLE) {
                        showControls(true);
                    }
                }
            }

            @Override
            public void onProgressChanged(StartPointSeekBar sb, double value) {
                if (exiting) {
                    return;
                }
                if (touchLocked) {
                    return;
                }

                // The cast truncates toward zero, so -2.7 becomes -2. The stored extraHeight is
                // then re-sent so the view recomputes with the new balance.
                faceLiftView.setBalance((int)value);
                faceLiftView.setProgress(extraHeight);
            }
        });

        backHandled = true;

        originalButton.setOnTouchListener(touchListener);
        undoButton.setOnTouchListener(touchListener);
        redoButton.setOnTouchListener(touchListener);

        // Keeps the bottom bar above the sized image view.
        root.findViewById(R.id.layout_bottom).bringToFront();


        // The guide and className follow the view's status; a true status uses the same liquify
        // naming as the keepSource path in applyLayout.
        if (faceLiftView.getStatus()) {
            className = getClass().getSimpleName() + "Liquify";
            sendSizeEvent(R.raw.guide_liquify, R.string.guide_liquift);
        } else {
            className = getClass().getSimpleName();
            sendSizeEvent(R.raw.guide_facelift, R.string.guide_facelift);
        }
    }

    /**
     * Any layout change marks the buttons visible; the coordinates are not used.
     */
    @Override
    public void onLayoutChanged(int offsetX, int offsetY, int centerX, int centerY) {
        buttonsVisible = true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_facelift;
    }

    @Override
    protected void init() {
    }

    /**
     * Detaches the view's touch handling, then lets the view and ViewUtil free it. touchListener
     * is cleared last.
     */
    @Override
    protected void releaseResources() {
        if (faceLiftView != null) {
            faceLiftView.setOnTouchListener(null);
            faceLiftView.destory();
            ViewUtil.release((View) faceLiftView);
        }

        touchListener = null;
    }

    @Override
    protected void onExitStateChanged(boolean exiting) {
        // Forwards the exit state so the view can hide itself while the fragment exits.
        if (faceLiftView != null) {
            faceLiftView.setHideStatus(exiting);
        }
    }
}
