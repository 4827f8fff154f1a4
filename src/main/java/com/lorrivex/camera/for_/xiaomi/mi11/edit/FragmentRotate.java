/*
 * Rotates and mirrors an edited photo. The buttons only change the rotation and flip state of the
 * shared ImageRenderView preview. apply() later writes that state into the pixels with
 * ImageNativeLibrary, passes the result to the ImageSaver, shows it in the editor and resets the
 * editor to an unrotated, unflipped state. setup() must supply the editor and saver first: clicks
 * are ignored while the editor is null, and applyRotation uses both without null checks.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joeware.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.model.Rotation;
import com.elvaren.android.engine.view.ImageRenderView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.JPBeautyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

public class FragmentRotate extends JPBeautyFragment {

    private LinearLayout bottomLayout3;
    private ScaleRelativeLayout btnRotateCcw;
    private ScaleRelativeLayout btnRotateCw;
    private TextView labelRotateCcw;
    private TextView labelRotateCw;

    private ScaleRelativeLayout btnFlipLeft;
    private ScaleRelativeLayout btnFlipTop;

    private TextView labelFlipLeft;
    private TextView labelFlipTop;

    /**
     * Working copies of the editor's transform. applyRotation fills them from the editor, then
     * resets them to NORMAL/false and pushes that reset back through editor.setRotation.
     */
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipVertical;
    private boolean flipHorizontal;

    /**
     * Both stay null until setup() is called.
     */
    private ImageRenderView editor;
    private ImageSaver resultListener = null;

    public static FragmentRotate newInstance() {
        return new FragmentRotate();
    }

    @Override
    protected void applyLayout(View v) {
        // Finds the bottom bar, the four transform buttons and their labels, and routes every
        // button click through this fragment's onClickView.
        bottomLayout3 = root.findViewById(R.id.layout_bottom);

        btnRotateCcw = root.findViewById(R.id.btn_rotate_ccw);
        btnRotateCcw.setOnClickListener(this);
        btnRotateCw = root.findViewById(R.id.btn_rotate_cw);
        btnRotateCw.setOnClickListener(this);
        btnFlipLeft = root.findViewById(R.id.btn_flip_left);
        btnFlipLeft.setOnClickListener(this);
        btnFlipTop = root.findViewById(R.id.btn_flip_top);
        btnFlipTop.setOnClickListener(this);

        labelRotateCcw = root.findViewById(R.id.ro_rotate_ccw);
        labelRotateCw = root.findViewById(R.id.ro_rotate_cw);
        labelFlipLeft = root.findViewById(R.id.ro_flip_left);
        labelFlipTop = root.findViewById(R.id.ro_flip_top);

        // Gives all four labels the shared app typeface and the default bottom-menu font size.
        CameraLayoutHelper.getInstance(getContext()).applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.bottom_menu_default_font_size, new TextView[]{labelRotateCcw, labelRotateCw, labelFlipLeft, labelFlipTop});

        // Sets the bottom bar's height to the global CameraConfig.bottomBarHeight so it lines up
        // with the other edit screens, and paints it white.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) bottomLayout3.getLayoutParams();
        param.height = CameraConfig.bottomBarHeight;
        bottomLayout3.setLayoutParams(param);
        bottomLayout3.setBackgroundColor(Color.WHITE);
        backHandled = true;

        Logger.e("end");
    }

    /**
     * The work runs only when the Single is subscribed. No scheduler is set here, so it runs on
     * the subscribing thread. With RxJava's Single.create, an exception thrown inside
     * applyRotation is delivered to the subscriber as onError.
     */
    public Single<Bitmap> apply(Bitmap bitmap) {
        return Single.create(subscriber -> applyRotation(bitmap, subscriber));
    }

    /**
     * Reads the editor's current rotation and flips and applies them to a native copy of the
     * image. The result replaces the editor image, the editor's transform goes back to identity,
     * and the new bitmap is emitted.
     */
    private void applyRotation(Bitmap originBitmap, SingleEmitter<Bitmap> subscriber) throws Exception {
        rotation = editor.getIRotation();
        flipHorizontal = editor.isFlipHorizontal();
        flipVertical = editor.isFlipVertical();

        ImageNativeLibrary image = new ImageNativeLibrary(originBitmap);
        // The caller's bitmap is recycled as soon as the native image is built, so it must not be
        // drawn or read again after apply() runs.
        originBitmap.recycle();

        MemoryUtil.cleanUp();
        // Picks the pixel operations from the rotation in degrees. A value other than 0, 90, 180
        // or 270 matches no case, and the image is returned unrotated and unflipped.
        switch (editor.getIRotation().toDegrees()) {
            case 0:
                if (editor.isFlipHorizontal()) {
                    image.flipHorizontal();
                }
                if (editor.isFlipVertical()) {
                    image.flipVertical();
                }
                break;
            // For quarter turns, flags are applied as stored only when both are set. When exactly
            // one is set, the opposite axis is flipped instead. For example, 90° with only
            // flipHorizontal runs rotate90 and then flipVertical.
            case 90:
                image.rotate90();
                if (editor.isFlipHorizontal() && editor.isFlipVertical()) {
                    image.flipHorizontal();
                    image.flipVertical();
                } else if (editor.isFlipHorizontal() || editor.isFlipVertical()) {
                    if (!editor.isFlipHorizontal()) {
                        image.flipHorizontal();
                    }
                    if (!editor.isFlipVertical()) {
                        image.flipVertical();
                    }
                }
                break;
            // Half turns and no rotation apply each flip flag on its own axis.
            case 180:
                image.rotate180();
                if (editor.isFlipHorizontal()) {
                    image.flipHorizontal();
                }
                if (editor.isFlipVertical()) {
                    image.flipVertical();
                }
                break;
            case 270:
                image.rotate270();
                if (editor.isFlipHorizontal() && editor.isFlipVertical()) {
                    image.flipHorizontal();
                    image.flipVertical();
                } else if (editor.isFlipHorizontal() || editor.isFlipVertical()) {
                    if (!editor.isFlipHorizontal()) {
                        image.flipHorizontal();
                    }
                    if (!editor.isFlipVertical()) {
                        image.flipVertical();
                    }
                }
                break;
        }

        // The same bitmap goes to the saver, to the editor and finally to the subscriber.
        Bitmap compositionBitmap = image.getBitmap();
        resultListener.updateBitmap(compositionBitmap);

        editor.setImage(compositionBitmap);

        // The rotation and flips are now in the pixels. Resetting the preview transform keeps the
        // editor from rotating or flipping the new image a second time.
        rotation = Rotation.NORMAL;
        flipHorizontal = false;
        flipVertical = false;

        editor.setRotation(rotation, flipHorizontal, flipVertical);

        subscriber.onSuccess(compositionBitmap);
    }

    @Override
    protected void releaseResources() {
        if (root != null) {
            ViewUtil.release(root);
        }

        MemoryUtil.cleanUp();
    }

    @Override
    protected void onExitStateChanged(boolean start) {

    }

    @Override
    protected boolean hasValidBitmap() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_rotate;
    }

    /**
     * Must be called before apply(), and before the buttons do anything. It holds references to
     * the caller's editor and saver without taking ownership.
     */
    public void setup(ImageRenderView editor, ImageSaver resultListener) {
        this.editor = editor;
        this.resultListener = resultListener;
    }

    @Override
    protected void init() {

    }


    @Override
    protected void onClickView(View v) {
        // Clicks are dropped while touch is locked or the screen is exiting, before the base class
        // sees them.
        if (touchLocked) {
            return;
        }

        if (exiting) {
            return;
        }

        super.onClickView(v);
        // The base click handling runs first. Then the buttons are marked visible, even if the
        // editor is not set and nothing else happens.
        buttonsVisible = true;

        if (editor == null) {
            return;
        }

        switch (v.getId()) {
            // Counter-clockwise steps back one quarter turn and wraps around, for example NORMAL
            // becomes 270 and 90 becomes NORMAL. Only the preview changes; pixels change in
            // apply().
            case R.id.btn_rotate_ccw:
                Rotation iRotationCcw = editor.getIRotation();
                switch (iRotationCcw) {
                    case NORMAL:
                        iRotationCcw = Rotation.ROTATION_270;
                        break;
                    case ROTATION_90:
                        iRotationCcw = Rotation.NORMAL;
                        break;
                    case ROTATION_180:
                        iRotationCcw = Rotation.ROTATION_90;
                        break;
                    case ROTATION_270:
                        iRotationCcw = Rotation.ROTATION_180;
                        break;
                }

                editor.setRotation(iRotationCcw);

                editor.requestRender();

                break;

            // Clockwise steps forward one quarter turn, for example 270 wraps to NORMAL.
            case R.id.btn_rotate_cw:
                Rotation iRotationCw = editor.getIRotation();
                switch (iRotationCw) {
                    case NORMAL:
                        iRotationCw = Rotation.ROTATION_90;
                        break;
                    case ROTATION_90:
                        iRotationCw = Rotation.ROTATION_180;
                        break;
                    case ROTATION_180:
                        iRotationCw = Rotation.ROTATION_270;
                        break;
                    case ROTATION_270:
                        iRotationCw = Rotation.NORMAL;
                        break;
                }

                editor.setRotation(iRotationCw);

                editor.requestRender();

                break;
            // The top-flip button toggles the vertical flag at 0° or 180°. At 90° or 270° it
            // toggles the horizontal flag instead, because the flags are stored against the
            // unrotated image.
            case R.id.btn_flip_top: {
                boolean isNewFlipH = editor.isFlipHorizontal();
                boolean isNewFlipV = editor.isFlipVertical();
                switch (editor.getIRotation()) {
                    case NORMAL:
                    case ROTATION_180:
                        if (isNewFlipV) {
                            isNewFlipV = false;
                        } else {
                            isNewFlipV = true;
                        }
                        break;
                    case ROTATION_90:
                    case ROTATION_270:
                        if (isNewFlipH) {
                            isNewFlipH = false;
                        } else {
                            isNewFlipH = true;
                        }
                        break;
                }

                // Keeps the current rotation and changes only the flip flags.
                editor.setRotation(editor.getIRotation(), isNewFlipH, isNewFlipV);

                editor.requestRender();
            }
            break;
            // The left-flip button is the mirror of the top-flip case. It toggles horizontal at 0°
            // or 180° and vertical at 90° or 270°.
            case R.id.btn_flip_left: {
                boolean isNewFlipH = editor.isFlipHorizontal();
                boolean isNewFlipV = editor.isFlipVertical();

                switch (editor.getIRotation()) {
                    case NORMAL:
                    case ROTATION_180:
                        if (isNewFlipH) {
                            isNewFlipH = false;
                        } else {
                            isNewFlipH = true;
                        }
                        break;
                    case ROTATION_90:
                    case ROTATION_270:
                        if (isNewFlipV) {
                            isNewFlipV = false;
                        } else {
                            isNewFlipV = true;
                        }
                        break;
                }

                editor.setRotation(editor.getIRotation(), isNewFlipH, isNewFlipV);

                editor.requestRender();
            }
            break;

        }
    }

    @Override
    protected void rotateButtons(float from, int time, float offset) {
        super.rotateButtons(from, time, offset);

        if (getView() != null) {
            try {
                btnRotateCcw.animate().setDuration(time).rotation(from);
                btnRotateCw.animate().setDuration(time).rotation(from);
                btnFlipLeft.animate().setDuration(time).rotation(from);
                btnFlipTop.animate().setDuration(time).rotation(from);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
