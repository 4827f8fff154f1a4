package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.FragmentEditImage;
import com.lorrivex.camera.for_.xiaomi.mi11.util.AppUtil;

import java.util.ArrayList;

/**
 * Edit entry point for "com.elvaren.edit.SEND" and ACTION_EDIT. The target image goes into the
 * shared C fields, then opens in FragmentEditImage once storage permissions are granted.
 */
public class JPEditActivity extends ActivityExternBase {

    /**
     * Created by the first showFragment call and reused by later calls.
     */
    protected FragmentEditImage editFragment = null;
    /**
     * Set by showFragment and cleared when a back press closes the editor. It lets isEditorShown
     * report true before the fragment is visible.
     */
    private boolean isFragmentShown = false;
    /**
     * True once an accepted action carries data or extras. It is cleared when there is no image or
     * when setImageUri fails, and loadImageUri acts only while it is true.
     */
    private boolean isEditIntent = false;

    // =========================
    //          onCreate
    // =========================

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_edit);

        // Reads the action and stores the image uri before any permission check, so loadImageUri
        // has a uri to load.
        checkEditIntent();
    }

    // =========================
    //        onRefreshUi
    // =========================

    @Override
    protected void onRefreshUi() {

        super.onRefreshUi();

        try {
            // Analytics errors are swallowed, so the UI refresh still completes.
            AnalyticsManager.getInstance(this).sendEvent("APP_OPEN", "App", "Open", "jp_edit");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> allPermits, ArrayList<String> deniedPermits, boolean firstDenied) {
        super.onPermissionsDenied(requestCode, allPermits, deniedPermits, firstDenied);
        // 13 matches the code passed to checkPermissions in startPermissionFlow.
        if (requestCode == 13) {
            finish();
        }
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        if (requestCode == 13) {
            loadImageUri();
        }
    }

    @Override
    protected void startPermissionFlow() {

        super.startPermissionFlow();

        // Both storage permissions must already be granted to load at once. Otherwise loading
        // waits for onPermissionsGranted.
        if (JPActivity.PermissionResult.ALL_GRANTED == checkPermissions(new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"}, 13)) {
            loadImageUri();
        }
    }

    private void loadImageUri() {

        if (isEditIntent) {
            showFragment("TAG_FRAG_EDIT", false);
            editFragment.setEnabled(false);
            boolean result = editFragment.setImageUri(CameraConfig.lastImageUri);
            if (result) {
                Logger.e("success");
            } else {
                Logger.e("fail");
                // Clearing the flag stops a later permission grant from retrying the load after
                // finish.
                isEditIntent = false;
                finish();
            }
        }
    }

    // =========================
    //       onNewIntent
    // =========================

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Ignore a repeated request for the image that is already being edited
        if (CameraConfig.lastImagePath != null && intent != null && intent.getExtras() != null && intent.getAction() != null) {
            // For SEND the image comes from EXTRA_STREAM. A match returns before setIntent, so the
            // current intent, flags and editor stay unchanged.
            if ("com.elvaren.edit.SEND".equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_STREAM)) {
                if (CameraConfig.lastImagePath.equals(AppUtil.getRealPathFromURI(this, (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM)))) {
                    return;
                }
            }
        }

        // For ACTION_EDIT the image comes from the intent data. It is compared the same way
        // against the stored path.
        if (CameraConfig.lastImagePath != null && intent != null && intent.getData() != null && intent.getAction() != null) {
            if (Intent.ACTION_EDIT.equals(intent.getAction())) {
                if (CameraConfig.lastImagePath.equals(AppUtil.getRealPathFromURI(this, intent.getData()))) {
                    return;
                }
            }
        }

        setIntent(intent);

        // The uri and flags must be stored before startPermissionFlow, which may load the image
        // immediately.
        checkEditIntent();

        startPermissionFlow();
    }

    private void checkEditIntent() {
        final String action = getIntent().getAction();
        if (action != null && ("com.elvaren.edit.SEND".equals(action) || Intent.ACTION_EDIT.equals(action))) {
            isEditIntent = true;
            readIntentData();
        } else {
            // Any other action, or none, ends the activity without opening the editor.
            finish();
        }
        Logger.e("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(Intent.EXTRA_STREAM));
    }

    private void readIntentData() {
        if (getIntent() == null) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (isEditIntent) {
            // With neither extras nor data there is no image to edit. Clearing isEditIntent makes
            // loadImageUri do nothing.
            if (extras == null && getIntent().getData() == null) {
                isEditIntent = false;
            } else {
                // Each extra defaults to false when absent, so a missing extra still overwrites
                // the shared value.
                CameraConfig.frontCamera = getIntent().getBooleanExtra("isFromFBM", false);
                CameraConfig.hdrEnabled = getIntent().getBooleanExtra("isFromNoah", false);
                CameraConfig.mirrorFront = getIntent().getBooleanExtra("isFromAi", false);

                // When both are present, the intent data wins over EXTRA_STREAM.
                if (getIntent().getData() != null) {
                    CameraConfig.lastImageUri = getIntent().getData();
                } else {
                    CameraConfig.lastImageUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                }
                Logger.e("C.mSaveUri pre : " + CameraConfig.lastImageUri);
                if (CameraConfig.lastImageUri != null) {
                    if (CameraConfig.lastImageUri.toString().contains("file://") || CameraConfig.lastImageUri.toString().contains("file:///")) {
                        CameraConfig.lastImagePath = CameraConfig.lastImageUri.getPath();
                    } else {
                        // Resolve a content uri to a file path
                        try {
                            CameraConfig.lastImagePath = AppUtil.getRealPathFromURI(this, CameraConfig.lastImageUri);
                            CameraConfig.lastImageUri = Uri.parse("file://" + CameraConfig.lastImagePath);
                        } catch (Exception e) {
                            // If resolution throws, mSaveUri stays the content uri and a copy is
                            // kept in CameraConfig.tempUri.
                            CameraConfig.tempUri = CameraConfig.lastImageUri;
                            CameraConfig.lastImagePath = null;
                        }
                    }
                }
                Logger.e("C.mSaveUri post: " + CameraConfig.lastImageUri + " " + CameraConfig.lastImagePath);
            }
        }
    }

    /**
     * Each call adds another full-screen RelativeLayout with id ly_edit to the decor view's root.
     * Only TAG_FRAG_EDIT does anything more, and other tags just add the layout.
     */
    protected void showFragment(final String TAG, boolean useAnimation) {
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setId(R.id.ly_edit);
        layout.setLayoutParams(lp);
        ViewGroup vContainer = (ViewGroup) getWindow().getDecorView().getRootView();
        vContainer.addView(layout);

        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();

        switch (TAG) {
            case "TAG_FRAG_EDIT":
                // The first call creates the fragment and adds it to ly_edit. Later calls only
                // un-hide it. commitAllowingStateLoss lets the commit happen even after state has
                // been saved.
                if (editFragment == null) {
                    editFragment = new FragmentEditImage();
                    fragmentManager.add(R.id.ly_edit, editFragment, TAG);
                    fragmentManager.commitAllowingStateLoss();
                } else {
                    if (editFragment.isHidden()) {
                        fragmentManager.show(editFragment);
                        fragmentManager.commitAllowingStateLoss();
                    }
                }
                // Counts as shown for isEditorShown even before isVisible reports true.
                isFragmentShown = true;
                break;
        }
    }

    protected boolean isEditorShown() {
        // Needs a non-null fragment that is either visible or marked shown by showFragment.
        return (editFragment != null && (editFragment.isVisible() || isFragmentShown));
    }

    @Override
    public boolean handleBackPressed() {
        if (isEditorShown()) {
            // A false return means the fragment did not consume the back press, so the editor
            // closes and the activity finishes. The fragment's answer is returned either way.
            boolean hadled = editFragment.onBackPressed();
            if (editFragment != null) {
                if (!hadled) {
                    isFragmentShown = false;
                    finish();
                }
            } else {
                isFragmentShown = false;
                finish();
            }
            return hadled;
        } else {
            // With no editor shown, the base class handles the back press.
            return super.handleBackPressed();
        }
    }
}
