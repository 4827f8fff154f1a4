/*
 * Shows a just-captured image with share, delete, ad and image buttons, and each button's click
 * goes to a ClickListener together with the two paths that newInstance derived from an image id.
 * findViews wires the views and applies the scaled layout, and init starts the ad animation. When
 * ImageSaver reports a save, the share callback fires and a successful uri is kept. If a share was
 * requested by then, shareImage sends that uri, turning non-content uris into FileProvider uris on
 * Android N and later. The enter and exit animations set animating, and remove does nothing while
 * it is true.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.elvaren.base.ui.ArcProgress;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.util.BitmapUtil;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.StorageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FragmentLandingOld
        extends CandyFragment
        implements ImageSaver.EditResultListener {

    public static final String TAG;

    static {
        TAG = "FragmentLandingOld";
    }

    private ScaleTextView deleteButton;
    private ArcProgress progressView;
    private ImageView imageView;
    private ScaleTextView shareButton;
    /**
     * The share intent is limited to this package unless the value is the literal "...". The store
     * link opened after a failed send also uses it.
     */
    private String targetPackage = "";
    /**
     * Holds a bitmap that arrived before the root view existed, so that applyLayout can show it
     * later.
     */
    private Bitmap pendingBitmap;
    /**
     * Cleared in onResume and after each share. If it is true when a save is reported, the saved
     * image is shared at once.
     */
    private boolean shareRequested = false;
    private ClickListener clickListener;
    private boolean bitmapPending = false;
    private ShareCallback shareCallback;
    private Uri pendingUri;
    /**
     * Set by onImageSaved and cleared in init, and shareImage sends nothing while it is null.
     */
    private Uri savedUri;
    private ScaleConstraintLayout adLayout;
    private ImageView adImage;
    private String imagePath;
    private String secondaryImagePath;
    /**
     * True from the start of an enter or exit animation until its end, and remove is ignored for
     * that time.
     */
    private boolean animating;

    /**
     * The two paths are stored only so that onClickView can pass them to the ClickListener.
     */
    public static FragmentLandingOld newInstance(long imageId) {
        FragmentLandingOld fragmentLandingOld = new FragmentLandingOld();
        fragmentLandingOld.setPaths(
                ImageUtils.getImageFilePath(imageId),
                ImageUtils.getSecondaryImagePath(imageId)
        );
        return fragmentLandingOld;
    }

    private void setPaths(String imagePath, String secondaryImagePath) {
        this.imagePath = imagePath;
        this.secondaryImagePath = secondaryImagePath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops a share request made before a pause from firing on a later save.
        shareRequested = false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_landing_old;
    }

    /**
     * applyLayout runs last because it sizes the buttons found here and replays any pending bitmap
     * into imageView.
     */
    @Override
    protected void findViews(View root) {
        imageView = root.findViewById(R.id.tev_image);
        imageView.setOnClickListener(this);
        shareButton = root.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        deleteButton = root.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        progressView = root.findViewById(R.id.pb_save);
        progressView.setProgress(0);
        adLayout = root.findViewById(R.id.btn_ad);
        adLayout.setOnClickListener(this);
        adImage = root.findViewById(R.id.iv_ad);
        applyLayout();
    }

    @Override
    protected void init() {
        // Clears both uris so that a share can use only a uri saved after this init.
        pendingUri = null;
        savedUri = null;

        if (adImage != null) {
            // The ad animation is picked by CameraConfig.isKorea.
            if (CameraConfig.isKorea) {
                adImage.setBackgroundResource(R.drawable.ad1_animation_kr);
            } else {
                adImage.setBackgroundResource(R.drawable.ad1_animation_eng);
            }
            try {
                if (adImage != null) {
                    Drawable drawable = adImage.getBackground();
                    if (drawable != null) {
                        ((AnimationDrawable) drawable).start();
                    }
                }
            } catch (Exception e) {
                Logger.e("jayden landing error : " + e.toString());
            }
        }
    }

    private void applyLayout() {
        // Without an activity there is no layout helper, so the text size, the pending bitmap and
        // the padding are all skipped.
        if (getActivity() == null) {
            return;
        }
        CameraLayoutHelper helper = CameraLayoutHelper.getInstance(getActivity());

        // Layout for buttons
        android.graphics.Typeface font = FontUtil.getTypeface(getContext());
        helper.applyTextSize(font, R.dimen.di_9, new TextView[]{deleteButton, shareButton});

        // Replays a bitmap that setPreviewBitmap stored before the root existed.
        if (bitmapPending) {
            setPreviewBitmap(pendingBitmap);
        }
        // The extra padding and the ad sizing apply only when the helper reports that a resize is
        // needed.
        if (!helper.isResizeNeeded()) {
            return;
        }
        if (shareButton != null) {
            int padding_v = helper.scale(10);
            int padding_h = helper.scale(10);
            int padding_b = helper.scale(20);
            shareButton.setPadding(padding_h, padding_v, padding_h, padding_b);

            // The icon gap is half the vertical padding. For example, if scale(10) returned 24,
            // the gap would be 12.
            int drawable_p = padding_v / 2;
            shareButton.setCompoundDrawablePadding(drawable_p);
        }
        if (deleteButton != null) {
            int padding_v = helper.scale(10);
            int padding_h = helper.scale(10);
            int padding_b = helper.scale(20);
            deleteButton.setPadding(padding_h, padding_v, padding_h, padding_b);

            int drawable_p = padding_v / 2;
            deleteButton.setCompoundDrawablePadding(drawable_p);
        }
        if (adLayout != null) {
            // The ad button is made square, with its width and height both taken from one
            // dimension.
            int size = (int) helper.getDimension(R.dimen.fragment_landing_ad_size);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adLayout.getLayoutParams();
            params.width = size;
            params.height = size;
            adLayout.setLayoutParams(params);
        }
    }

    public void setPreviewBitmap(Bitmap bm) {
        // The flag is cleared first, so any later call, even one with a null or recycled bitmap,
        // cancels an earlier pending bitmap.
        bitmapPending = false;
        if (bm == null || (bm != null && bm.isRecycled())) {
            return;
        }
        if (root == null) {
            // The root is not inflated yet, so the bitmap is kept for applyLayout, which findViews
            // calls.
            bitmapPending = true;
            pendingBitmap = bm;
            return;
        }
        if (imageView != null) {
            imageView.setImageBitmap(bm);
        }
    }

    @Override
    protected void enterAnim(final AnimatorListenerAdapter listener) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 0, 1);
        // Over 300 ms the root fades in while scaling from 0.6 to 1.1 and settling at 1, a small
        // overshoot.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(root, View.SCALE_X, .6f, 1.1f, 1f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(root, View.SCALE_Y, .6f, 1.1f, 1f);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
        set.removeAllListeners();
        if (listener != null) {
            set.addListener(listener);
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animating = false;
                // Only after the entrance ends does a tap anywhere on the root remove the
                // fragment.
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remove();
                    }
                });
            }
        });
        // Set before start so that remove calls made during the animation are dropped.
        animating = true;
        set.start();
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        // The exit is a 200 ms fade of the whole root, with no scaling.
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
                animation.removeListener(this);
                super.onAnimationEnd(animation);
                if (imageView != null) {
                    // Once faded, the image bitmap is recycled and the ad background is cleared,
                    // so these views must not be shown again afterwards.
                    BitmapUtil.recycleImageView(imageView);
                }
                if (adImage != null) {
                    adImage.setBackgroundResource(0);
                }
                animating = false;
            }
        });
        animating = true;
        set.start();
    }

    @Override
    public void remove() {
        // A remove call during an animation is dropped, not queued, so the caller has to call
        // again after it ends.
        if (animating) {
            return;
        }
        super.remove();
    }

    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onImageSaved(Uri uri, Bitmap bitmap) {
        // The uri is stored even when it is null. handlePictureSaved then stores it again only on
        // success with a non-null uri.
        savedUri = uri;
        Logger.e("jayden landing onPictureSaved : " + ((uri == null) ? "uri is null" : uri.toString()) + " / " + (bitmap == null));
        Logger.e("jayden toast");
        // Success means the bitmap is non-null and not recycled, so the uri alone does not decide
        // it.
        handlePictureSaved(uri, bitmap != null && !bitmap.isRecycled());
    }

    @Override
    public void onUriSaved(Uri uri, boolean success) {
    }

    /**
     * Notifies the share callback and keeps the saved uri when saving succeeded.
     */
    private void handlePictureSaved(Uri uri, boolean isSuccess) {

        // The share callback fires on every save report, successful or not.
        if (shareCallback != null) {
            shareCallback.onShare();
        }

        if (!isSuccess) {
            getActivity();
        } else {
            // Only a successful save sets CameraConfig.showLevel.
            CameraConfig.showLevel = true;
            if (uri != null) {
                savedUri = uri;
            }
        }
        // shareImage reads savedUri, which must already hold the uri from this save, and the flag
        // is then reset so the share runs once.
        if (shareRequested) {
            shareImage();
            shareRequested = false;
        }
    }

    @Override
    protected void onClickView(View view) {
        super.onClickView(view);
        // Each of the four known ids goes to the listener with the same paths, and clicks on other
        // views are ignored.
        switch (view.getId()) {
            case R.id.btn_share:
                if (clickListener != null) {
                    clickListener.onClickView(view.getId(), imagePath, secondaryImagePath);
                }
                break;
            case R.id.btn_ad:
                if (clickListener != null) {
                    clickListener.onClickView(view.getId(), imagePath, secondaryImagePath);
                }
                break;
            case R.id.btn_delete:
                if (clickListener != null) {
                    clickListener.onClickView(view.getId(), imagePath, secondaryImagePath);
                }
                break;
            case R.id.tev_image:
                if (clickListener != null) {
                    clickListener.onClickView(view.getId(), imagePath, secondaryImagePath);
                }
                break;
            default:
                break;
        }
    }

    private void shareImage() {
        if (getActivity() == null) {
            return;
        }
        Uri inUri = null;
        // With no saved uri, nothing is sent and no fallback runs.
        if (savedUri != null) {
            inUri = savedUri;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");

            if (!targetPackage.equals("...")) {
                intent.setPackage(targetPackage);
            }
            if (!inUri.toString().contains("content://")) {
                inUri = convertForSharing(savedUri);
            }

            intent.putExtra(Intent.EXTRA_TEXT, android.R.attr.tag);
            intent.putExtra(Intent.EXTRA_STREAM, inUri);

            try {
                startActivity(intent);
            } catch (Exception e) {
                // If no activity takes the send intent, the target's store page opens instead; when
                // no store takes it either, the share is dropped.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + targetPackage));
                try { startActivity(intent); } catch (Exception storeError) { Logger.e("jayden no store for " + targetPackage); }
                e.printStackTrace();
            }
        }
    }

    /**
     * Below Android N the uri is returned unchanged. From N on, an image on secondary storage is
     * copied into the cache and shared from there, while any other image is mapped back to a file
     * under external storage. Both kinds are wrapped with the FileProvider authority packageName +
     * ".provider".
     */
    private Uri convertForSharing(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String secondaryStorage = StorageUtil.getSecondaryStoragePath(getActivity());
            boolean isFromSd = uri.toString().contains(secondaryStorage);
            Logger.e("jayden Nougat file share, is from Sd ? " + isFromSd);
            if (isFromSd) {
                String fileType = ".jpg";
                // Only a ".png" ending is detected, and every other name is copied as ".jpg".
                if (uri.toString().endsWith(".png")) {
                    fileType = ".png";
                }
                // The path built here must match the cache file name that copyToCache writes. If
                // the copy fails, the original uri is returned.
                if (copyToCache(getActivity(), uri, fileType)) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",
                            new File(getActivity().getCacheDir(), "/sharedPicture" + fileType));
                } else {
                    Logger.e("jayden fail to create file");
                }
            } else {
                final String SEPARATOR = Environment.getExternalStorageDirectory().toString();
                // String.split treats the storage path as a regular expression. The last piece is
                // used as the path relative to external storage, so for a hypothetical
                // ".../ext/DCIM/a.jpg" split on ".../ext" that piece is "/DCIM/a.jpg".
                String[] split = uri.toString().split(SEPARATOR);
                if (split != null && split.length > 0) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",
                            new File(Environment.getExternalStorageDirectory(), split[split.length - 1]));
                } else {
                    Logger.e("jayden fail to make content uri");
                }
            }
            Logger.e("jayden converted uri : " + uri);
        }
        return uri;
    }


    @TargetApi(Build.VERSION_CODES.N)
    private boolean copyToCache(Context context, Uri source, String fileType) {
        String fromPath = source.getPath();

        String toPath = context.getCacheDir() + "/sharedPicture" + fileType;
        File oldFile = new File(context.getCacheDir(), "sharedPicture" + fileType);
        // The old copy is deleted first, and the output stream also opens without append.
        if (oldFile.exists()) {
            Logger.e("jayden delete old shared file");
            oldFile.delete();
        }
        BufferedInputStream bi = null;
        BufferedOutputStream bo = null;
        try {
            bi = new BufferedInputStream(new FileInputStream(fromPath));
            bo = new BufferedOutputStream(new FileOutputStream(toPath, false));
            byte[] buf = new byte[1024];
            // The first read happens before the loop. An empty file gives -1 there, the length
            // check skips the write, and the next read ends the loop.
            int length = bi.read(buf);
            do {
                if (length > 0) bo.write(buf, 0, length);
            } while ((length = bi.read(buf)) != -1);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bi != null)
                    bi.close();
                if (bo != null)
                    bo.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Any other failure is swallowed once the streams are closed.
            return true;
        }
    }

    /**
     * Receives the clicked view's id and both image paths.
     */
    public interface ClickListener {
        void onClickView(int target, String path1, String path2);
    }

    /**
     * Called on every onImageSaved, before the share step.
     */
    public interface ShareCallback {
        void onShare();
    }
}
