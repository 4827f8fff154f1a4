/*
 * Applies automatic face-shaping edits to the editor's bitmap. When the layout is applied it
 * copies the input and runs face detection in a background AsyncTask. Once a face is found, it
 * hands the copy and that face's features to a BeautyProcessor. Four seek bars (facelift, big eye,
 * nose, smile) then drive the processor: releasing one disables the controls and shows the
 * progress bar until restoreResultView shows the result and re-enables them. Holding the original
 * button shows the unedited bitmap and sets the inherited touchLocked flag, which blocks seek-bar
 * passes, clicks and apply().
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.BaseDialog;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CandyDialog;

import io.reactivex.Single;

/**
 * Implements BeautyCallback because init passes this fragment to the processor as its callback.
 */
public class FragmentAutoBeauty extends JPBeautyFragment implements BeautyProcessor.BeautyCallback {
    /**
     * Made from bitmap before detection starts and given to the processor's init, so edits start
     * from this copy; releaseResources recycles it.
     */
    private Bitmap originalBitmapCopy;
    private ImageView mainImage;
    private SeekBar faceliftSeekBar;
    private SeekBar bigeyeSeekBar;
    private SeekBar smileSeekBar;
    private BeautyProcessor beautyProcessor;
    private SeekBar noseSeekBar;
    private FaceFeatures faceFeatures;
    /**
     * Written on the AsyncTask's background thread and read on the main thread in
     * onFaceDetectionDone, which runs only after doInBackground has finished.
     */
    private SparseArray<Face> detectedFaces;
    /**
     * Null until detection succeeds; apply() and the final enabling of the bars in
     * onFaceDetectionDone both require it.
     */
    private Face largestFace;
    private ProgressBar progressBar3;
    private ConstraintLayout bottomLayout4;
    private Activity hostActivity;
    private TextView faceliftLabel;
    private TextView bigeyeLabel;
    private TextView noseLabel;
    private TextView smileLabel;
    private CandyDialog failureDialog;
    /**
     * All false until setupBeautyProcessor reads them from FaceFeatures, so until then
     * setSeekBarsEnabled leaves these three bars untouched and only the facelift bar toggles.
     */
    private boolean noseEnabled, bigeyeEnabled, smileEnabled;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Only the end of a drag triggers work, so one whole drag produces a single processing
        // pass.
        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            if (exiting) {
                return;
            }

            if (touchLocked) {
                return;
            }

            // A visible progress bar means a pass is already running, so the release is dropped
            // rather than queued; a null bar means the layout was never applied.
            if (progressBar3 == null || progressBar3.getVisibility() == View.VISIBLE) {
                return;
            }

            // The bars are disabled before dispatch so no second bar can start a pass meanwhile;
            // restoreResultView re-enables them.
            setSeekBarsEnabled(false);

            progressBar3.setVisibility(View.VISIBLE);

            if (originalButton != null) {
                originalButton.setEnabled(false);
            }

            // Each setter gets true and no apply() call follows, whereas setupBeautyProcessor
            // passes false for every setting and then calls apply() once.
            switch (seekBar.getId()) {
                case R.id.sb_facelift:
                    if (beautyProcessor != null) {
                        beautyProcessor.setFacelift(seekBar.getProgress(), true);
                    }
                    break;
                case R.id.sb_bigeye:
                    if (beautyProcessor != null) {
                        beautyProcessor.setBigEye(seekBar.getProgress(), true);
                    }
                    break;
                case R.id.sb_nose:
                    if (beautyProcessor != null) {
                        beautyProcessor.setNose(seekBar.getProgress(), true);
                    }
                    break;
                case R.id.sb_smile:
                    if (beautyProcessor != null) {
                        beautyProcessor.setSmile(seekBar.getProgress(), true);
                    }
                    break;
            }
        }
    };

    // Shows the untouched image while the original button is held down
    View.OnTouchListener touchListener =
            new View.OnTouchListener() {
                // Returns true for every view while not exiting, so the root view and main image
                // consume their touches as well as the original button.
                public boolean onTouch(View v, MotionEvent event) {
                    if (exiting) {
                        return false;
                    }

                    if (v.getId() == R.id.btn_original) {

                        // Masking strips the pointer index bits, so multi-touch down/up actions
                        // compare correctly against the plain constants.
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {

                            case MotionEvent.ACTION_DOWN:

                                // touchLocked stays true for the whole press, which makes the
                                // seek-bar listener, onClickView and apply() return early.
                                touchLocked = true;

                                originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);

                                if (bitmap != null && !bitmap.isRecycled()) {
                                    mainImage.setImageBitmap(bitmap);
                                    mainImage.invalidate();
                                }

                                break;

                            // CANCEL is handled like UP so a gesture taken over by a parent still
                            // unlocks input and restores the processed image.
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:

                                touchLocked = false;

                                originalButton.setBackgroundResource(R.drawable.edit_btn_original);

                                if (beautyProcessor.getResultBitmap() != null && !beautyProcessor.getResultBitmap().isRecycled()) {
                                    mainImage.setImageBitmap(beautyProcessor.getResultBitmap());
                                    mainImage.invalidate();
                                }
                                break;
                        }
                    }
                    return true;
                }
            };


    public static FragmentAutoBeauty newInstance() {
        FragmentAutoBeauty fragment = new FragmentAutoBeauty();
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_autobeauty;
    }

    /**
     * Wires the views, copies the bitmap, builds the processor and failure dialog, then starts
     * detection.
     */
    @Override
    protected void applyLayout(final View view) {
        // Posted, so the bitmap check runs on a later main-thread turn, after this method has
        // returned.
        view.post(new Runnable() {
            @Override
            public void run() {
                checkBitmapOrFail();
            }
        });

        bottomLayout4 = root.findViewById(R.id.layout_bottom);
        ConstraintLayout.LayoutParams bottomParams = (ConstraintLayout.LayoutParams) bottomLayout4.getLayoutParams();
        bottomParams.height = CameraConfig.bottomBarHeight;
        bottomLayout4.setLayoutParams(bottomParams);

        view.setOnTouchListener(touchListener);

        mainImage = root.findViewById(R.id.iv_main);
        mainImage.setOnTouchListener(touchListener);

        faceliftSeekBar = root.findViewById(R.id.sb_facelift);
        bigeyeSeekBar = root.findViewById(R.id.sb_bigeye);
        noseSeekBar = root.findViewById(R.id.sb_nose);
        smileSeekBar = root.findViewById(R.id.sb_smile);

        // Bars stay off until detection finishes; onFaceDetectionDone decides which ones to turn
        // on.
        faceliftSeekBar.setEnabled(false);
        bigeyeSeekBar.setEnabled(false);
        smileSeekBar.setEnabled(false);
        noseSeekBar.setEnabled(false);

        faceliftLabel = root.findViewById(R.id.tv_sb_facelift);
        bigeyeLabel = root.findViewById(R.id.tv_sb_bigeye);
        noseLabel = root.findViewById(R.id.tv_sb_nose);
        smileLabel = root.findViewById(R.id.tv_sb_smile);
        smileLabel.setText(smileLabel.getText().toString().toUpperCase());

        progressBar3 = root.findViewById(R.id.pb_beauty);
        originalButton.setOnTouchListener(touchListener);
        originalButton.setEnabled(false);

        undoRedoLayout = null;
        resetButton = null;

        moveButton = null;

        layout_toast = root.findViewById(R.id.layout_toast);

        // On a missing bitmap the method returns before the processor exists, so beautyProcessor
        // stays null and the null checks in the listener matter; backHandled is set so back still
        // leaves the screen.
        if (bitmap == null || bitmap.isRecycled()) {
            backHandled = true;
            showToast(true, getString(R.string.problem_retry));
            return;
        }

        // The copy keeps the source config and mutability.
        originalBitmapCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
        mainImage.setImageBitmap(bitmap);

        hostActivity = getActivity();
        beautyProcessor = new BeautyProcessor(hostActivity);
        failureDialog = new CandyDialog(hostActivity, true);
        failureDialog.setDialogType(BaseDialog.DialogType.CUSTOM);
        failureDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());

        // Dismissing the face-detection failure dialog, by any means, makes the host activity go
        // back.
        failureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (getActivity() != null && getActivity() instanceof JPActivity) {
                    ((JPActivity) getActivity()).goBack();
                }
            }
        });

        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.fragment_edit_beauty_auto_tv_hint_font_size, new TextView[]{faceliftLabel, bigeyeLabel, noseLabel, smileLabel});

        int seekBarThumbOffset = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset);
        int seekBarMarginLargest = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_auto_seekbar_margin_outside);
        int seekBarMarginSmall = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_auto_seekbar_margin_inside);
        int seekBarPaddingLR = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
        int textViewPaddingLR = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);
        int commentBottomMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);

        faceliftSeekBar.setPadding(seekBarPaddingLR, commentBottomMargin, seekBarPaddingLR, commentBottomMargin);
        bigeyeSeekBar.setPadding(seekBarPaddingLR, commentBottomMargin, seekBarPaddingLR, commentBottomMargin);
        noseSeekBar.setPadding(seekBarPaddingLR, commentBottomMargin, seekBarPaddingLR, commentBottomMargin);
        smileSeekBar.setPadding(seekBarPaddingLR, commentBottomMargin, seekBarPaddingLR, commentBottomMargin);

        faceliftSeekBar.setThumbOffset(seekBarThumbOffset);
        bigeyeSeekBar.setThumbOffset(seekBarThumbOffset);
        noseSeekBar.setThumbOffset(seekBarThumbOffset);
        smileSeekBar.setThumbOffset(seekBarThumbOffset);

        // Margins are mirrored: facelift and big eye get the large margin on the left, nose and
        // smile on the right.
        ViewGroup.MarginLayoutParams p_facelift = (ViewGroup.MarginLayoutParams) faceliftSeekBar.getLayoutParams();
        p_facelift.leftMargin = seekBarMarginLargest;
        p_facelift.rightMargin = seekBarMarginSmall;
        faceliftSeekBar.setLayoutParams(p_facelift);

        ViewGroup.MarginLayoutParams p_eyes = (ViewGroup.MarginLayoutParams) bigeyeSeekBar.getLayoutParams();
        p_eyes.leftMargin = seekBarMarginLargest;
        p_eyes.rightMargin = seekBarMarginSmall;
        bigeyeSeekBar.setLayoutParams(p_eyes);

        ViewGroup.MarginLayoutParams p_nose = (ViewGroup.MarginLayoutParams) noseSeekBar.getLayoutParams();
        p_nose.leftMargin = seekBarMarginSmall;
        p_nose.rightMargin = seekBarMarginLargest;
        noseSeekBar.setLayoutParams(p_nose);

        ViewGroup.MarginLayoutParams p_smile = (ViewGroup.MarginLayoutParams) smileSeekBar.getLayoutParams();
        p_smile.leftMargin = seekBarMarginSmall;
        p_smile.rightMargin = seekBarMarginLargest;
        smileSeekBar.setLayoutParams(p_smile);

        faceliftLabel.setPadding(textViewPaddingLR, commentBottomMargin, textViewPaddingLR, commentBottomMargin);
        bigeyeLabel.setPadding(textViewPaddingLR, commentBottomMargin, textViewPaddingLR, commentBottomMargin);
        noseLabel.setPadding(textViewPaddingLR, commentBottomMargin, textViewPaddingLR, commentBottomMargin);
        smileLabel.setPadding(textViewPaddingLR, commentBottomMargin, textViewPaddingLR, commentBottomMargin);

        smileSeekBar.setEnabled(false);
        faceliftSeekBar.setEnabled(false);
        noseSeekBar.setEnabled(false);
        bigeyeSeekBar.setEnabled(false);

        // Detection starts last so hostActivity, the processor and failureDialog all exist before
        // its result is handled.
        new DetectFacesTask().execute();
    }

    @Override
    protected void init() {
    }

    /**
     * failureCallback is cleared after its first call, so repeated checks report failure at most
     * once.
     */
    private void checkBitmapOrFail() {
        if (!hasValidBitmap()) {
            detachFragment();
            if (failureCallback != null) {
                failureCallback.onFailed(); failureCallback = null;
            }
        }
    }

    @Override
    protected void onClickView(View v) {
        // Same three guards as the seek-bar listener: no clicks while exiting, while the original
        // is held, or while a pass runs.
        if (exiting) {
            return;
        }

        if (touchLocked) {
            return;
        }

        if (progressBar3 != null && progressBar3.getVisibility() == View.VISIBLE) {
            return;
        }

        super.onClickView(v);
    }

    /**
     * Re-enables only the bars whose feature was detected, because setSeekBarsEnabled skips the
     * disabled features.
     */
    @Override
    public void restoreResultView() {
        buttonsVisible = true;

        if (mainImage != null && beautyProcessor != null && beautyProcessor.getResultBitmap() != null && !beautyProcessor.getResultBitmap().isRecycled()) {
            mainImage.setImageBitmap(beautyProcessor.getResultBitmap());
            mainImage.invalidate();
        }

        setSeekBarsEnabled(true);

        if (progressBar3 != null) {
            progressBar3.setVisibility(View.INVISIBLE);
        }

        if (originalButton != null) {
            originalButton.setEnabled(true);
        }
    }

    @Override
    protected void onExitStateChanged(boolean exiting) {
    }

    private class DetectFacesTask extends AsyncTask<Void, Void, Void> {
        private boolean shouldDetect = true;

        /**
         * If the CandyActivity check fails, detection is skipped but onPostExecute still runs with
         * detectedFaces null, so the failure dialog appears.
         */
        @Override
        protected void onPreExecute() {
            if (hostActivity != null && hostActivity instanceof CandyActivity) {
                CandyActivity candyActivity = (CandyActivity) hostActivity;
                if (!candyActivity.canProceed(false, true)) {
                    shouldDetect = false;
                    return;
                }
            }

            if (progressBar3 != null) {
                progressBar3.setVisibility(View.VISIBLE);
            }
            if (originalButton != null) {
                originalButton.setEnabled(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (shouldDetect) {
                if (bitmap == null || bitmap.isRecycled()) {
                    Logger.e("FaceDetector : bitmap is null or recycled");
                    return null;
                }

                // Tracking is enabled on the builder; the detector is used once and released right
                // after detect.
                FaceDetector detector =
                        new FaceDetector.Builder(hostActivity)
                                .setTrackingEnabled(true)
                                .setLandmarkType(1)
                                .build();

                // The wrapper's detect fills detectedFaces, which onFaceDetectionDone then checks
                // for size.
                FaceDetectorWrapper faceDetector = new FaceDetectorWrapper(detector);

                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                detectedFaces = faceDetector.detect(frame);
                faceDetector.release();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            onFacesDetected(v);
        }

        /**
         * onPostExecute runs on the main thread, so from there the first branch is taken; the
         * runOnUiThread path covers calls from other threads and logs when there is no Activity
         * context.
         */
        protected void onFacesDetected(Void v) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                onFaceDetectionDone();
            } else {
                if (getContext() != null) {
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onFaceDetectionDone();
                            }
                        });
                    } else {
                        Logger.e("Error : Context is not activity");
                    }
                } else {
                    Logger.e("Error : Context is null");
                }
            }
        }
    }

    /**
     * Chooses the success or failure path from detectedFaces, then always hides the progress bar,
     * enables the original button and sets backHandled.
     */
    private void onFaceDetectionDone() {
        if (detectedFaces != null && detectedFaces.size() > 0) {
            Logger.e("Success. Face size : " + detectedFaces.size());
            // Takes the face at index 0 of the SparseArray, the one with the smallest key; no size
            // comparison is made here.
            largestFace = detectedFaces.valueAt(0);

            if (mainImage != null) {
                mainImage.setImageBitmap(bitmap);
                mainImage.invalidate();
            }

            setSeekBarsEnabled(true);
            setupBeautyProcessor();
        } else {
            Logger.e("Face detect failed");

            if (mainImage != null && bitmap != null && !bitmap.isRecycled()) {
                mainImage.setImageBitmap(bitmap);
            }

            // On failure all bars stay disabled, and the dialog's dismiss listener then leaves the
            // screen.
            setSeekBarsEnabled(false);

            if (failureDialog != null) {
                failureDialog.show();
            }
        }

        if (progressBar3 != null) {
            progressBar3.setVisibility(View.INVISIBLE);
        }

        if (originalButton != null) {
            originalButton.setEnabled(true);
        }

        // Facelift needs only a face; each other bar also needs its feature flag. Example: a face
        // found with supportsNose false leaves the nose bar disabled.
        smileSeekBar.setEnabled(largestFace != null && smileEnabled);
        faceliftSeekBar.setEnabled(largestFace != null);
        noseSeekBar.setEnabled(largestFace != null && noseEnabled);
        bigeyeSeekBar.setEnabled(largestFace != null && bigeyeEnabled);

        // Set on both paths, so back is no longer swallowed once detection has finished.
        backHandled = true;
    }

    @Override
    public boolean onBackPressed() {
        // While detection is still running, back is consumed by returning true without leaving.
        if (!backHandled) {
            return true;
        }
        return super.onBackPressed();
    }

    public void dismissOnNoBitmap() {
    }

    private void setupBeautyProcessor() {
        // Any missing bitmap, bar or processor aborts the setup silently, leaving listeners unset
        // so the bars do nothing.
        if (originalBitmapCopy == null || originalBitmapCopy.isRecycled() ||
                bitmap == null || bitmap.isRecycled() ||
                faceliftSeekBar == null ||
                noseSeekBar == null ||
                smileSeekBar == null ||
                bigeyeSeekBar == null ||
                beautyProcessor == null) {
            return;
        }

        // Null after releaseResources, which clears the listener.
        if (seekBarListener != null) {
            faceliftSeekBar.setOnSeekBarChangeListener(seekBarListener);
            noseSeekBar.setOnSeekBarChangeListener(seekBarListener);
            smileSeekBar.setOnSeekBarChangeListener(seekBarListener);
            bigeyeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        }

        if (largestFace != null && bitmap != null && !bitmap.isRecycled()) {
            faceFeatures = new FaceFeatures(largestFace, bitmap, null);
        }

        if (faceFeatures == null) {
            return;
        }

        // Passes the facelift, nose and smile maxima; the big-eye maximum is not passed here.
        beautyProcessor.init(originalBitmapCopy, faceliftSeekBar.getMax(), noseSeekBar.getMax(), smileSeekBar.getMax(), this);
        beautyProcessor.setFaceFeatures(faceFeatures);

        bigeyeEnabled = faceFeatures.supportsBigEye();
        noseEnabled = faceFeatures.supportsNose();
        smileEnabled = faceFeatures.supportsSmile();

        // Always true when reached from onFaceDetectionDone, which calls this only for a non-empty
        // result.
        if (detectedFaces.size() != 0) {
            beautyProcessor.setFacelift(faceliftSeekBar.getProgress(), false);

            // Features that could not be located on the face stay disabled at zero
            if (noseEnabled) {
                // Features the detector could not place are forced to zero so no stale progress is
                // sent to the processor.
                beautyProcessor.setNose(noseSeekBar.getProgress(), false);
            } else {
                noseSeekBar.setEnabled(false);
                noseSeekBar.setProgress(0);
            }

            if (bigeyeEnabled) {
                beautyProcessor.setBigEye(bigeyeSeekBar.getProgress(), false);
            } else {
                bigeyeSeekBar.setEnabled(false);
                bigeyeSeekBar.setProgress(0);
            }

            if (smileEnabled) {
                beautyProcessor.setSmile(smileSeekBar.getProgress(), false);
            } else {
                smileSeekBar.setEnabled(false);
                smileSeekBar.setProgress(0);
            }

            // A single apply() after every value is set, so the first render uses all current
            // slider positions together.
            beautyProcessor.apply();
        }

        backHandled = true;
    }

    /**
     * Facelift always follows the argument; nose, big eye and smile follow it only when their
     * feature flag is true, so unsupported features stay off.
     */
    private void setSeekBarsEnabled(boolean enabled) {
        if (faceliftSeekBar != null) {
            faceliftSeekBar.setEnabled(enabled);
        }

        if (noseSeekBar != null && noseEnabled) {
            noseSeekBar.setEnabled(enabled);
        }

        if (bigeyeSeekBar != null && bigeyeEnabled) {
            bigeyeSeekBar.setEnabled(enabled);
        }

        if (smileSeekBar != null && smileEnabled) {
            smileSeekBar.setEnabled(enabled);
        }
    }

    @Override
    protected void releaseResources() {
        // The processor is released and nulled first, so listener and apply paths that check for
        // null stop reaching it.
        if (beautyProcessor != null) {
            beautyProcessor.release();
            beautyProcessor = null;
        }

        // Only the local copy is recycled; bitmap itself is left as it is.
        if (originalBitmapCopy != null && !originalBitmapCopy.isRecycled()) {
            originalBitmapCopy.recycle();
        }

        if (root != null) {
            ViewUtil.release(root);
        }

        // Clearing the listeners makes setupBeautyProcessor skip attaching a seek-bar listener if
        // it runs afterwards.
        seekBarListener = null;
        touchListener = null;

        largestFace = null;

        if (detectedFaces != null) {
            detectedFaces.clear();
            detectedFaces = null;
        }

        faceFeatures = null;
        failureDialog = null;
    }

    /**
     * Returns null when the original is being shown, the input is null or recycled, a pass is
     * running, or no face was found. Otherwise it returns the processor's observable. The progress
     * bar is shown only when a face was found, and this method hides it only when applyToBitmap returns
     * null.
     */
    public Single<Bitmap> apply(Bitmap processedBitmap) {
        if (touchLocked) {
            return null;
        }

        if (processedBitmap == null || processedBitmap.isRecycled()) {
            return null;
        }

        // The check and the show happen together for a found face, so a second call while the bar
        // is visible returns null; with no face the bar is left untouched.
        if (progressBar3 != null && largestFace != null) {
            if (progressBar3.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                progressBar3.setVisibility(View.VISIBLE);
            }
        }

        if (largestFace == null) {
            return null;
        }

        // When a Single comes back, the bar is left visible for the caller's pass.
        Single<Bitmap> bitmapObservable = beautyProcessor.applyToBitmap(processedBitmap);

        if (bitmapObservable != null) {
            return bitmapObservable;
        }

        // GONE, unlike the INVISIBLE used elsewhere; both differ from VISIBLE, so later calls are
        // not blocked.
        if (progressBar3 != null) {
            progressBar3.setVisibility(View.GONE);
        }

        return null;
    }
}
