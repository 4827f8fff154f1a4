/*
 * Handles outside requests to take a picture by starting CameraActivity and, for capture requests,
 * passing its result back to the caller. checkCaptureIntent reads the intent action into two
 * flags. For ACTION_IMAGE_CAPTURE, readOutputUri copies the caller's output target into the static
 * CameraConfig.lastImageUri, where other code can read it. startPermissionFlow checks the camera
 * permission under request code 13. Once it is granted, launchCamera either starts the camera for
 * a result (request code 1) or starts it plainly. onActivityResult forwards the outcome and
 * finishes.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;

import java.util.ArrayList;

public class ExternCameraActivity extends ActivityExternBase {

    /**
     * Set from the intent action in checkCaptureIntent and read by launchCamera to choose how
     * the camera starts.
     */
    private boolean isStillImageCamera = false;
    /**
     * True only for ACTION_IMAGE_CAPTURE. It makes launchCamera wait for a result and makes
     * readOutputUri store the output target.
     */
    private boolean isImageCaptureIntent = false;

    // =========================
    //          onCreate
    // =========================

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extern_camera);
        Logger.e("external take picture request start");

        // For any action other than the two camera actions, this call finishes the activity.
        checkCaptureIntent();
    }

    // =========================
    //          onRefreshUi
    // =========================

    @Override
    protected void onRefreshUi() {

        super.onRefreshUi();

        try {
            // Any analytics failure is swallowed, so a tracking error cannot break the UI refresh.
            AnalyticsManager.getInstance(this).sendEvent("APP_OPEN", "App", "Share_Open", "Camera");
        } catch (Exception e) {
        }
    }

    @Override
    protected void startPermissionFlow() {
        super.startPermissionFlow();

        // 13 is the request code that onPermissionsDenied and onPermissionsGranted match. If the
        // permission is not already granted, launchCamera waits until onPermissionsGranted runs.
        if (JPActivity.PermissionResult.ALL_GRANTED == checkPermissions(new String[] {
        		"android.permission.CAMERA"}, 13)) {
            launchCamera();
        }
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> allPermits, ArrayList<String> deniedPermits, boolean firstDenied) {
        super.onPermissionsDenied(requestCode, allPermits, deniedPermits, firstDenied);
        // Without the camera permission no picture can be taken, so a denial ends the request.
        if (requestCode == 13) {
            finish();
        }
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        if (requestCode == 13) {
            launchCamera();
        }
    }

    private void launchCamera() {
        // The capture flag is checked first, so it wins if both flags are true. If neither is
        // true, nothing is started.
        if (isImageCaptureIntent) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("isImageCaptureIntent", true);
            // Request code 1 is what onActivityResult matches to forward the picture to the
            // caller.
            startActivityForResult(intent, 1);
        } else if (isStillImageCamera) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("isImageCaptureIntent", false);
            // No result is awaited here, so this activity stays open after the camera starts.
            startActivity(intent);
        }
    }

    // =========================
    //       onNewIntent
    // =========================

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so checkCaptureIntent and readOutputUri read the new
        // request, not the first one.
        setIntent(intent);

        // Flags must be updated before startPermissionFlow, which may start the camera at once.
        checkCaptureIntent();
        startPermissionFlow();
    }

    // =========================
    //       onActivityResult
    // =========================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {

                    // The camera's returned EXTRA_OUTPUT uri is put into a fresh result intent
                    // under the same key.
                    Uri uri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (uri != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                        setResult(RESULT_OK, resultIntent);
                        Logger.e("uri : " + uri.getPath());
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setData(uri);

                        setResult(RESULT_OK, resultIntent);
                        Logger.e("uri2 : " + uri);
                    }
                } else {
                    setResult(RESULT_OK);
                }
            } else {
                // A cancel or any other non-OK code is passed through with no data.
                setResult(resultCode);
            }
        }

        // This runs for every request code, so this activity ends as soon as any result comes
        // back.
        finish();
    }

    private void checkCaptureIntent() {

        final String action = getIntent().getAction();
        // A null action fails both tests and reaches the finish branch.
        if (action != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            isImageCaptureIntent = true;
            readOutputUri();
        } else if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
            // Because isImageCaptureIntent is false here, readOutputUri stores nothing for a
            // still-image request.
            isImageCaptureIntent = false;
            isStillImageCamera = true;
            readOutputUri();
        } else {
            isImageCaptureIntent = false;
            finish();
        }
        Logger.e("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
    }

    /**
     * Only for capture intents, this copies the caller's EXTRA_OUTPUT target into the shared
     * lastImageUri. With no extras at all it becomes Uri.parse("") rather than keeping the previous
     * request's value.
     */
    private void readOutputUri() {
        // Returns without touching CameraConfig.lastImageUri, which keeps its earlier value.
        if (getIntent() == null) {
            return;
        }

        Bundle extras = getIntent().getExtras();

        if (isImageCaptureIntent) {
            if (extras != null) {
                CameraConfig.lastImageUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
            } else {
                CameraConfig.lastImageUri = Uri.parse("");
            }
            Logger.e("mIsImageCaptureIntent C.mSaveUri : " + CameraConfig.lastImageUri);
        }
    }

}
