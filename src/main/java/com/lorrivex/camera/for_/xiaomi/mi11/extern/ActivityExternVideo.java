/*
 * Serves MediaStore.ACTION_VIDEO_CAPTURE requests from other apps by recording through
 * CameraActivity and returning the recorded URI. onCreate records OpenGL ES 3 support and reads
 * the caller's EXTRA_OUTPUT target into CameraConfig.lastImageUri. Once camera, storage and audio
 * access are granted in the permission flow, the camera opens for request 1. Whatever comes back,
 * the activity finishes, and it sets RESULT_OK only when a URI is returned.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.CameraActivity;

import java.util.ArrayList;

public class ActivityExternVideo extends ActivityExternBase {

	private boolean isVideoCapture = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_extern_camera);

		Logger.error("external take video request start");

		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in the upper 16 bits and the minor version in the
		// lower, so 0x30002 (3.2) passes and 0x20000 (2.0) does not.
		CameraConfig.glEs3Supported = configurationInfo.reqGlEsVersion >= 0x30000;

		checkVideoCaptureIntent();
	}


	@Override
	protected void onActivityReady() {
		super.onActivityReady();
		// Sent after super, so the permission flow has already started; an analytics failure is
		// swallowed.
		try {
			AnalyticsManager.getInstance(this).sendEvent("APP_OPEN", "App", "Share_Open", "Video");
		} catch (Exception e) {
		}
	}

	@Override
	protected void startPermissionFlow() {

		super.startPermissionFlow();

		// 여기서 Permission Check

		//@formatter:off
		// Permission 처리
		final JPActivity.PermissionResult result = requestPermissionsIfNeeded(
				new String[] {
					Manifest.permission.CAMERA,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.RECORD_AUDIO,
				}, 13);
		//@formatter:on

		if (result == JPActivity.PermissionResult.ALL_GRANTED) {
			launchVideoCamera();
		}
	}

	@Override
	protected void onPermissionsResult(final int reqCode, final ArrayList<String> granted,
			final ArrayList<String> denied, final boolean canIgnore) {
		super.onPermissionsResult(reqCode, granted, denied, canIgnore);

		// Every result for request 13, granted or not, finishes this screen.
		if (reqCode == 13) {
			finish();
		}
	}

	@Override
	protected void onPermissionGranted(final int reqCode) {
		super.onPermissionGranted(reqCode);

		if (reqCode == 13) {
			launchVideoCamera();
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		checkVideoCaptureIntent();
		
		startPermissionFlow();
	}

	private void launchVideoCamera() {
		if (isVideoCapture) {
			final Intent i = new Intent(ActivityExternVideo.this, CameraActivity.class);
			i.putExtra("isVideoCaptureIntent", isVideoCapture);
			startActivityForResult(i, 1);
		} 
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without a returned URI the activity still finishes, leaving the default RESULT_CANCELED
		// unless a result was set earlier.
		if (requestCode == 1) {
			if (data != null) {
				final Uri uri = data.getData();
				if (uri != null) {
					final Intent intent = new Intent();
					intent.setData(uri);
					setResult(RESULT_OK, intent);
					Logger.error("uri : " + uri.getPath());
				}
			}
		}
		finish();
	}


	private void checkVideoCaptureIntent() {

		// 호출 정보 체크
		final String action = getIntent().getAction();

		// Any other action resets isVideoCapture so that launchVideoCamera does nothing, then
		// finishes the activity.
		if (action != null && MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
			isVideoCapture = true;
			readOutputUri();
		} else {
			isVideoCapture = false;
			finish();
		}

		Logger.error("mIsImageCaptureIntent action " + action + " | "
				+ getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
	}

	private void readOutputUri() {

		if (getIntent() == null) return;

		final Bundle b = getIntent().getExtras();

		if (isVideoCapture) {
			// 대상
			if (b != null) {
				// If the extras lack EXTRA_OUTPUT this stores null; with no extras at all an empty
				// Uri is stored, so the previous static value never carries over.
				CameraConfig.lastImageUri = b.getParcelable(MediaStore.EXTRA_OUTPUT);
			} else {
				CameraConfig.lastImageUri = Uri.parse("");
			}
			Logger.error("isVideoCaptureIntent C.mSaveUri : " + CameraConfig.lastImageUri);
		} 

	}

}
