package com.lorrivex.camera.for_.xiaomi.mi11.edit;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import com.elvaren.android.engine.view.GPUImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.CameraInfoHelper;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.FragmentAlbumDetail;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.FragmentGridAlbum;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.NativeAdItem;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.StorageUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CustomHorizontalScrollView;

import io.reactivex.h_2;
import io.reactivex.l;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The type Fragment edit image.
 */
public class FragmentEditImage extends EditFragment implements ImageSaver.EditResultListener, StartPointSeekBar.OnSeekBarChangeListener {

    private ProgressBar progressBar;
    private Uri pendingUri;
    private boolean exitPending, pendingSave, pendingFlag;
    private Uri savedUri;
    private boolean bottomPanelOpen;
    private boolean finishOnResume;
    private ImageView logoImage;
    private LogoManager logoManager;
    private SharedPreferences prefs;
    private ImageSaver beautyController;
    private String cachedTag;
    private AcceptDismissCallback callback;
    private EditSaveListener editListener;
    private int barHeight = 120;
    private float logoScale = 1;
    private boolean autoApply = true;
    private ConstraintLayout containerLayout;
    private ConstraintLayout adjustLayout;
    private ConstraintLayout beautyLayout;
    private View rootView;
    private ScaleTextView btnSkintone;
    private ScaleTextView btnLiquifyBody;
    private CustomHorizontalScrollView beautyScrollView;
    private boolean fromCamera = false;
    private ScaleTextView btnPecs, btnMaleAbs, btnFemaleAbs;
    private ScaleTextView leftLabel, rightLabel;
    private ScaleTextView autoBeautyText;
    private ScaleTextView blurLabel;
    private View overlayView;
    private GPUImageView glView;
    private GestureDetector gestureDetector;

    /**
     * getFirst returns the width and getSecond returns the height.
     */
    public static class IntPair {

        private int width;
        private int height;

        /**
         * Instantiates a new Int pair.
         *
         * @param width  the width
         * @param height the height
         */
        public IntPair(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Gets second.
         *
         * @return the second
         */
        public int getSecond() {
            return height;
        }

        /**
         * Gets first.
         *
         * @return the first
         */
        public int getFirst() {
            return width;
        }
    }

    /**
     * The file at the uri's path is copied in 1024-byte chunks into the cache as "sharedPicture"
     * plus the extension, replacing any file of that name.
     */
    @TargetApi(24)
    private boolean copyFile(Context context, Uri uri, String extension) {
        String originFile = uri.getPath();
        String tmpFile = context.getCacheDir() + "/sharedPicture"+extension;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        // Any earlier copy with the same name is deleted first, so the cache holds one
        // "sharedPicture" file per extension.
        File toRemove = new File(context.getCacheDir(),"sharedPicture"+extension);
        if(toRemove.exists()) {
            Logger.e("alex delete old shared file");
            toRemove.delete();
        }
        try {
            in = new BufferedInputStream(
                    new FileInputStream(originFile));
            out = new BufferedOutputStream(
                    new FileOutputStream(tmpFile, false));
            byte buffer[] = new byte[1024];
            int count;
            // read returns -1 at end of stream and may fill only part of the buffer, so only count
            // bytes are written each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    /**
     * Below API 24 the uri is returned unchanged. From API 24 it becomes a FileProvider content
     * uri with the authority "<packageName>.provider". Files on the secondary storage are first
     * copied into the cache, and the content uri points at that copy.
     */
    private Uri toShareUri(Uri fileUri) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String secondPath = StorageUtil.getSecondaryStoragePath(getActivity());
            boolean isFromSd = fileUri.toString().contains(secondPath);
            Logger.e("alex Nougat file share, is from Sd ? "+isFromSd);
            if(isFromSd) {
                // The extension is ".jpg" unless the uri ends in ".png". It picks the cache file
                // name, so a ".jpg" copy and a ".png" copy have separate names.
                String extension = ".jpg";
                if(fileUri.toString().endsWith(".png")) {
                    extension=".png";
                }
                if(copyFile(getActivity(), fileUri, extension)) {
                    fileUri = FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName()+".provider",
                            new File(getActivity().getCacheDir(), "/sharedPicture"+extension));
                }else {
                    Logger.e("alex fail to create file");
                }

            }else {
                String[] splittedArray = fileUri.toString().split(Environment.getExternalStorageDirectory().toString());
                if(splittedArray!=null && splittedArray.length>0) {

                    fileUri = FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName()+".provider",
                            new File(Environment.getExternalStorageDirectory(), splittedArray[splittedArray.length-1]));
                }
                else {
                    Logger.e("alex fail to make content uri");
                }
            }
            Logger.e("alex converted uri : "+fileUri);

        }
        return fileUri;
    }

    /**
     * With the bottom panel open or autoApply off, the save dialog is shown instead of saving
     * directly.
     */
    private void saveOrFinish(){
        if(bottomPanelOpen || !autoApply) {
            showSaveDialog(false);
            return;
        }

        saveImageDefault();
    }

    /**
     * Only with the bottom panel open or autoApply off is the long saveImage overload called.
     * Otherwise this just hides the progress bar and turns the ripple listeners back on.
     */
    private void saveEditedBitmap2() {
        if (CameraConfig.lastVideoPath != null) {
            savedUri = pathToUri(CameraConfig.lastVideoPath);
        }
        if(bottomPanelOpen || !autoApply) {
            Logger.e("start " + (CameraConfig.thumbnailBitmap != null && CameraConfig.thumbnailBitmap.isRecycled()));

            // This condition reduces to: the thumbnail is non-null and not recycled.
            if (CameraConfig.thumbnailBitmap != null && !(CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled())) {

                long dataTaken = System.currentTimeMillis();
                Logger.e("datataken : " + dataTaken);

                // With autoApply off, the save reuses the last image's own path and file name, and
                // ratioSetting gets the new timestamp. The MediaStore _ID is looked up by matching
                // the _data column to that path, and only the first row is read.
                if(!autoApply) {
                    File f = new File(CameraConfig.lastImageUri.getPath());
                    CameraConfig.lastVideoPath = f.getPath();
                    CameraConfig.currentRatio = f.getName();
                    CameraConfig.ratioSetting = String.valueOf(dataTaken);
                    String filePath = Uri.parse(f.getPath()).getPath();
                    Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{filePath}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToNext();
                        CameraConfig.lastImageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        cursor.close();
                    }
                }

                beautyController.saveImage(getActivity(), dataTaken, CameraConfig.thumbnailBitmap,
                        getActivity().getContentResolver(), (CameraConfig.locationEnabled) ? CameraConfig.location : null,
                        CameraConfig.lastVideoPath, CameraConfig.currentRatio, logoManager != null ? logoManager.getSaveInfo() : null,
                        logoScale, CameraConfig.ratioSetting, (logoImage!=null && logoImage.getVisibility()==View.VISIBLE));

            } else {
                Logger.d("TAG", "!#!# C.imgBitmap is null");
            }

        }
        else {
            if(progressBar!=null && progressBar.getVisibility()==View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            setRippleListeners(true);

        }
    }

    private void saveImage() {
        Logger.e("saveImage start " + (CameraConfig.thumbnailBitmap != null && CameraConfig.thumbnailBitmap.isRecycled()));

        if (glView == null) {
            Logger.d("TAG", "!#!# saveImage() mGPUImageView is null");
            // onImageSaved is posted to messageHandler instead of being called directly, so it
            // runs on a later pass of that handler's loop, never inside saveImage.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onImageSaved(null, CameraConfig.thumbnailBitmap);
                }
            });
            return;
        }

        if (CameraConfig.thumbnailBitmap != null && !(CameraConfig.thumbnailBitmap == null || CameraConfig.thumbnailBitmap.isRecycled())) {

            if(progressBar!=null) {
                progressBar.setVisibility(View.VISIBLE);
            }


            long dataTaken = System.currentTimeMillis();
            String fileName = ImageSaver.buildFileName(dataTaken);
            Logger.e("datataken : " +dataTaken);
            // A name with neither ".png" nor ".jpg" at the end gets ".jpg" appended, so "IMG_1"
            // becomes "IMG_1.jpg". A null or empty name is passed on unchanged.
            if (fileName != null && !fileName.isEmpty() &&
                    !fileName.endsWith(".png") && !fileName.endsWith(".jpg")) {
                fileName = fileName + ".jpg";
            }
            // The two calls differ only in the location argument, which is passed only when
            // locationEnabled is set.
            if (CameraConfig.locationEnabled) {
                beautyController.saveImage(CameraConfig.thumbnailBitmap, getActivity().getContentResolver(), fileName,
                        dataTaken,  CameraConfig.location, CameraConfig.saveDir, fileName, this,
                        logoManager != null ? logoManager.getSaveInfo() : null, logoScale,
                        (logoImage!=null && logoImage.getVisibility()==View.VISIBLE));
            } else {
                beautyController.saveImage(CameraConfig.thumbnailBitmap, getActivity().getContentResolver(), fileName,
                        dataTaken, null,
                        CameraConfig.saveDir, fileName, this,
                        logoManager != null ? logoManager.getSaveInfo() : null, logoScale,
                        (logoImage!=null && logoImage.getVisibility()==View.VISIBLE));
            }
            CameraInfoHelper.reset();
        } else {
            Logger.d("TAG", "!#!# saveImage() C.imgBitmap is null");
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onImageSaved(null, CameraConfig.thumbnailBitmap);
                }
            });
        }
    }

    private void saveImageDefault(){
        saveImage();
    }

    @Override
    public void onImageSaved(final Uri uri, final Bitmap bt) {
        if (uri != null) {
            handleSavedUri(uri);

        }

        if(progressBar!=null && progressBar.getVisibility()==View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        if(adjustLayout!=null && adjustLayout.getVisibility()==View.VISIBLE ) {
            showBottomPanel(false);
        }

        if(beautyLayout !=null && beautyLayout.getVisibility()==View.VISIBLE ) {
            showBeautyPanel(false, false);
        }
        // With autoApply on and no cachedTag, or with an exit pending, handling ends here. If the
        // layout is not complete yet, the uri and the bitmap check are kept in pendingUri,
        // pendingFlag and pendingSave. Otherwise the state is set to SAVED right away.
        if ((autoApply && cachedTag == null) || exitPending) {
            if(!mIsLayoutComplete) {
                pendingSave = true;
                // A result counts as having a path only when the bitmap is non-null and not
                // recycled. The same test is repeated in the immediate branch below.
                pendingFlag = bt!=null && !bt.isRecycled();
                pendingUri = uri;
            }else {
                setSaveState(EditFragment.SaveState.SAVED);
                onSaveFinished(uri, bt != null && !bt.isRecycled());
            }

            return;
        }
        if (getActivity() == null) return;

        boolean proceedToCheckFileName = true;
        // When the front camera flag is set and the edit was not opened from the camera, the
        // activity finishes with RESULT_OK, and no toast is shown and no further step runs.
        if(CameraConfig.frontCamera) {
            if (!fromCamera) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                proceedToCheckFileName = false;
            }
        }
        if (proceedToCheckFileName) {
            //set file save path here

            final String savePath = prefs.getString("imageSavePathVisible",
                    CameraConfig.saveDirPath);
            // Buttons are disabled and saving is set before the chain below is started. Only its
            // onComplete acts: it finishes the activity if the fragment is still attached.
            setButtonEnabled(false);
            saving = true;
            showToast(getString(R.string.edit_save_noti).replace("%", savePath));
            h_2.a(3000L, TimeUnit.MILLISECONDS)
                    .a(io.reactivex.a.b.a_2.a())
                    .b(io.reactivex.g.a_2.a())
                    .a(new l() {
                        @Override
                        public void onSubscribe(io.reactivex.b.b d) {

                        }

                        @Override
                        public void onNext(Object o) {
                            onTimerTick((Long) o);
                        }
                        public void onTimerTick(Long ms) {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {
                            if (getActivity() == null) return;
                            getActivity().finish();
                        }
                    });
        }
    }
    private void onSaveFinished(final Uri uri, boolean hasPath) {
        Logger.e("result bitmap : "+hasPath);
        if(callback!=null) {
            callback.onApply();
        }

        // When there is no path, the user sees the error toast, and none of the album refresh,
        // thumbnail recycling or sharing below runs.
        if(!hasPath) {
            if (getActivity() != null) {
                showToast(true, getString(R.string.not_saved_error));
            }
            if(progressBar!=null) {
                progressBar.setVisibility(View.GONE);
            }
        }else {
            showToast(getString(R.string.saved));
            CameraConfig.showLevel = true;
            // savedUri is replaced only by a non-null uri, so a save without one keeps the earlier
            // value.
            if (uri != null) {
                savedUri = uri;
            }
            if(progressBar!=null) {
                progressBar.setVisibility(View.GONE);
            }
            // With the bottom panel open, the shared thumbnail is recycled and set to null here.
            // Later save calls then find no bitmap and take their null branches.
            if(bottomPanelOpen) {
                if (editListener != null) {
                    editListener.onImageSaved(uri);
                }
                if (fromCamera) {
                    ((ActivityAlbum) getActivity()).loadAlbum(new ActivityAlbum.AlbumLoadCallback() {
                        @Override
                        public void onAlbumLoaded() {
                            if (getActivity() == null) {
                                return;
                            }
                            if (getActivity().getSupportFragmentManager() == null) {
                                return;
                            }
                            FragmentGridAlbum grid = (FragmentGridAlbum) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                            if (grid != null) {
                                grid.refreshAll();
                                List tempList = grid.getItems();
                                ArrayList categoryImages = new ArrayList<>(tempList);
                                // The loop runs from the end so that remove(index) only shifts
                                // entries already visited. It keeps an item only when isEnabled() returns
                                // true, and it also drops every NativeAdItem whose isDraggable()
                                // is true.
                                for (int index = categoryImages.size() - 1; index >= 0; index--) {
                                    if (!((com.elvaren.base.ui.flexibleadapter.items.AdapterItem) categoryImages.get(index)).isEnabled()) {
                                        categoryImages.remove(index);
                                    } else if (categoryImages.get(index) instanceof NativeAdItem) {
                                        if (((NativeAdItem) categoryImages.get(index)).isDraggable()) {
                                            categoryImages.remove(index);
                                        }
                                    }
                                }
                                FragmentAlbumDetail fragAlbumDetail =
                                        (FragmentAlbumDetail) getActivity()
                                                .getSupportFragmentManager()
                                                .findFragmentByTag("frag_album_detail");

                                if (fragAlbumDetail != null) {
                                    fragAlbumDetail.setItems(categoryImages);
                                    fragAlbumDetail.refresh();
                                    fragAlbumDetail.moveToPosition(0);
                                }
                            }
                        }
                    });

                }

                finishOnResume = false;

                if (CameraConfig.thumbnailBitmap != null) {
                    if (!CameraConfig.thumbnailBitmap.isRecycled()) {
                        CameraConfig.thumbnailBitmap.recycle();
                    }
                    CameraConfig.thumbnailBitmap = null;
                }
                hideGpuImage();

            }
            // Sharing happens only after a successful save. The flag is cleared after shareImage
            // so the share is not repeated.
            if (exitPending) {
                shareImage();
                exitPending = false;
            }
        }
    }


    /**
     * The uri must be non-null, because its path is read for the log line before any check. The
     * thumbnail is recycled here but the field is not cleared.
     */
    @Override
    public void onUriSaved(final Uri uri, boolean hasPath) {

        Logger.e("alex");
        Logger.e("onCallSaved uri : " + new File(uri.getPath()).length()+" hasPath : "+hasPath);
        if (getActivity() == null) return;

        if (CameraConfig.thumbnailBitmap != null) {
            if (!CameraConfig.thumbnailBitmap.isRecycled()) {
                CameraConfig.thumbnailBitmap.recycle();
            }
        }
        CameraInfoHelper.reset();
        getActivity().finish();
    }
    public static class EditItem {
        private String label;
        private int width;
        private int height;

        public EditItem(String label, int width, int height) {
            this.label = label;
            this.width = width;
            this.height = height;
        }

        public String getLabel() {
            return label;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * The interface Done listener.
     */
    public interface DoneListener {
        /**
         * On done.
         */
        void onDone();
    }

    /**
     * The interface Toggle listener.
     */
    public interface ToggleListener {
        /**
         * On toggle.
         *
         * @param isOn the is on
         */
        void onToggle(boolean isOn);
    }

    /**
     * The interface On dismiss listener.
     */
    public interface OnDismissListener {
        /**
         * On dismiss.
         */
        void onDismiss();
    }

    /**
     * The interface Accept dismiss callback.
     */
    public interface AcceptDismissCallback {
        /**
         * On accept.
         */
        void onAccept();

        /**
         * On apply.
         */
        void onApply();
    }

}
