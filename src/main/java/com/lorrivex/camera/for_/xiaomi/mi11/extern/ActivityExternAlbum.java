/*
 * Answers ACTION_GET_CONTENT requests from other apps by opening the in-app album and handing the
 * picked image's URI back to the caller. onCreate checks the incoming action. The base class
 * starts the permission flow once the activity is ready, and after storage access is granted the
 * album opens for request 1000. Its result is copied into a fresh intent, so only the data URI
 * goes back. A new intent arriving later repeats the check and the permission flow.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.elvaren.base.JPActivity;
import com.elvaren.base.analytics.AnalyticsManager;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;

import java.util.ArrayList;

import io.reactivex.disposables.CompositeDisposable;

public class ActivityExternAlbum extends ActivityExternBase {

	/**
	 * Set true only by checkGetContentIntent; launchAlbum and onActivityResult do nothing while it
	 * is false.
	 */
	private boolean imageGetRequested;

	private CompositeDisposable disposables3 = new CompositeDisposable();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_edit);

		prepareAlbum();

		// Any action other than GET_CONTENT finishes the activity here; imageGetRequested then
		// stays false, so the later permission flow opens nothing.
		checkGetContentIntent();

		Logger.error("external image request start");
	}

	@Override
	protected void onActivityReady() {
		// An analytics failure is swallowed so it cannot stop super.onActivityReady, which starts
		// the permission flow.
		try {
			AnalyticsManager.getInstance(this).sendEvent("APP_OPEN", "App", "Share_Open", "Album");
		} catch (Exception e) {
		}
		super.onActivityReady();
	}

	@Override
	protected void startPermissionFlow() {

		super.startPermissionFlow();

		// 여기서 Permission Check

		// Permission 처리
		final JPActivity.PermissionResult result = requestPermissionsIfNeeded(
				new String[] {
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, 13);

		if (result == JPActivity.PermissionResult.ALL_GRANTED) {
			launchAlbum();
		}
	}

	@Override
	protected void onPermissionsResult(final int reqCode, final ArrayList<String> granted,
			final ArrayList<String> denied, final boolean canIgnore) {
		super.onPermissionsResult(reqCode, granted, denied, canIgnore);

		// Every result for storage request 13, granted or not, finishes this screen.
		if (reqCode == 13) {
			finish();
		}
	}

	@Override
	protected void onPermissionGranted(final int reqCode) {

		super.onPermissionGranted(reqCode);

		if (reqCode == 13) {
			launchAlbum();
		}
	}

	private void launchAlbum() {

		if (imageGetRequested) {
			// 이미지 Import Intent
			final Intent i = new Intent(ActivityExternAlbum.this, ActivityAlbum.class);
			i.putExtra("isImageGetIntent", true);
			startActivityForResult(i, 1000);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// 인텐트를 교체
		setIntent(intent);

		checkGetContentIntent();

		startPermissionFlow();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (imageGetRequested) {
			if (requestCode == 1000) {
				if (resultCode == RESULT_OK && data != null) {
					// Only the picked data URI is forwarded; any extras in the album's result are
					// dropped.
					final Intent intent = new Intent();
					intent.setData(data.getData());
					setResult(RESULT_OK, intent);
					finish();
				} else if (resultCode == RESULT_CANCELED) {
					finish();
				}
			}
		}
	}

	// 외부 인텐트를 체크한다.
	private void checkGetContentIntent() {

		final String action = getIntent().getAction();

		if (action != null && Intent.ACTION_GET_CONTENT.equals(action)) {

			// Image Get 처리.

			imageGetRequested = true;
		} else {
			// 외부 Intent가 아니면 아래 처리 안해도됨
			finish();
		}

		Logger.error("mIsImageCaptureIntent action " + action + " | "
				+ getIntent().hasExtra(Intent.EXTRA_STREAM));
	}


	@Override
	protected void onDestroy() {
		disposables3.dispose();
		super.onDestroy();
	}

	private void prepareAlbum() {
	}

	private void releaseAlbum() {
	}
}
