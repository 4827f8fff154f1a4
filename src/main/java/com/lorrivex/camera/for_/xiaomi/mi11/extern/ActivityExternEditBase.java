/*
 * Receives images shared or sent for editing by other apps and opens them in FragmentEditImage,
 * using the navFunction chosen by getNavFunction. onCreate parses the intent into the static
 * CameraConfig.lastImageUri and lastImagePath and checks the file type. Once storage is granted in
 * the permission flow, loadImageUri shows the fragment and hands it the URI; the hasImageUri and
 * canEdit flags gate that load. onNewIntent keeps the current session when the new intent points
 * at the same file, and otherwise reruns the parsing and the permission flow.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.elvaren.base.JPActivity;
import com.elvaren.base.util.BaseMessageHandler;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.FragmentEditImage;
import com.lorrivex.camera.for_.xiaomi.mi11.util.AppUtil;

import java.util.ArrayList;

import io.reactivex.disposables.CompositeDisposable;

public class ActivityExternEditBase extends ActivityExternBase {

	private CompositeDisposable disposables4 = new CompositeDisposable();

	/**
	 * Created on the first load by showEditFragment and reused after that; it is null before then,
	 * which handleBackPressed and onActivityResult check.
	 */
	protected FragmentEditImage editFragment = null;
	/**
	 * Stays true after the fragment is first shown, until a back press finishes the activity, so
	 * isEditFragmentActive counts the fragment as active even when isVisible is false.
	 */
	private boolean fragmentShown = false;
	// false when the incoming file type cannot be edited
	private boolean canEdit = true;

	/**
	 * Set by checkEditIntent for an accepted action; cleared when the intent has neither extras
	 * nor data, or when setImageUri fails.
	 */
	private boolean hasImageUri = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_other_edit);

		checkEditIntent();
		checkSavePath();
	}

	@Override
	protected void onActivityReady() {
		super.onActivityReady();
	}

	@Override
	protected void onPermissionsResult(final int reqCode, final ArrayList<String> granted,
			final ArrayList<String> denied, final boolean canIgnore) {
		super.onPermissionsResult(reqCode, granted, denied, canIgnore);

		if (reqCode == 13) {
			finish();
		}
	}

	@Override
	protected void onPermissionGranted(final int reqCode) {
		super.onPermissionGranted(reqCode);

		if (reqCode == 13) {
			if (canEdit) loadImageUri();
		}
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
			if (canEdit) loadImageUri();
		}
	}

	/**
	 * The fragment must exist before setImageUri is called, so showEditFragment runs first; a
	 * failed load clears hasImageUri and finishes.
	 */
	private void loadImageUri() {
		if (hasImageUri) {
			// Import Edit
			showEditFragment("TAG_FRAG_EDIT", false);
			editFragment.setEnabled(false);

			if (editFragment.setImageUri(CameraConfig.lastImageUri)) {
				Logger.error("success");
			} else {
				Logger.error("fail");
				hasImageUri = false;
				finish();
			}
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// 이전 이미지 Uri, Intent가 같은 경우 이전꺼를 유지한다.
		if (CameraConfig.lastImagePath != null && intent != null && intent.getExtras() != null
				&& intent.getAction() != null
				&& (Intent.ACTION_SEND.equals(intent.getAction()) || "android.intent.action.SENDB"
				.equals(intent.getAction()))) {
			if (intent.hasExtra(Intent.EXTRA_STREAM)) {
				final Uri uri = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
				// Returning keeps the current intent and edit state when the new stream resolves
				// to the path already in lastImagePath.
				if (CameraConfig.lastImagePath.equals(AppUtil.getRealPathFromURI(this, uri))) {
					return;
				}
			}
		}

		// 이전 이미지 Uri, Intent가 같은 경우 이전꺼를 유지한다. (EDIT)
		if (CameraConfig.lastImagePath != null && intent != null && intent.getData() != null
				&& intent.getAction() != null) {
			if (Intent.ACTION_EDIT.equals(intent.getAction())) {
				if (CameraConfig.lastImagePath.equals(AppUtil.getRealPathFromURI(this, intent.getData()))) {
					return;
				}
			}
		}

		// 인텐트를 교체
		setIntent(intent);

		// Parsing must come before startPermissionFlow so that loadImageUri sees the new intent's
		// flags and URI.
		checkEditIntent();

		startPermissionFlow();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void checkEditIntent() {
		final String action = getIntent().getAction();
		// SENDB is matched as a literal action string; a null action or any other action finishes
		// the activity.
		if (action != null && (Intent.ACTION_SEND.equals(action)
				|| "android.intent.action.SENDB".equals(action) || Intent.ACTION_EDIT.equals(action))) {
			// 이미지 Import Intent
			hasImageUri = true;
			readIntentData();
		} else {
			finish();
		}
		Logger.error("mIsImageCaptureIntent action " + action + " | "
				+ getIntent().hasExtra(Intent.EXTRA_STREAM));
	}

	private void readIntentData() {

		if (getIntent() == null) return;

		final Bundle b = getIntent().getExtras();
		if (hasImageUri) {

			if (b == null && getIntent().getData() == null) {
				hasImageUri = false;
			} else {
				// Missing extras overwrite these CameraConfig flags with false; below, the data
				// URI wins over EXTRA_STREAM when both are present.
				CameraConfig.frontCamera = getIntent().getBooleanExtra("isFromFBM", false);
				CameraConfig.hdrEnabled = getIntent().getBooleanExtra("isFromNoah", false);
				CameraConfig.mirrorFront = getIntent().getBooleanExtra("isFromAi", false);

				//@formatter:off
				if (getIntent().getData() != null) CameraConfig.lastImageUri = getIntent().getData();
				else CameraConfig.lastImageUri = b.getParcelable(Intent.EXTRA_STREAM);
				//@formatter:on

				Logger.error("C.mSaveUri pre : " + CameraConfig.lastImageUri);

				// 이미지가 스토리지기반일 경우
				if (CameraConfig.lastImageUri != null
						&& !CameraConfig.lastImageUri.toString().contains("file://")
						&& !CameraConfig.lastImageUri.toString().contains("file:///")) {
					try {
						CameraConfig.lastImagePath = AppUtil.getRealPathFromURI(this, CameraConfig.lastImageUri);
						CameraConfig.lastImageUri = Uri.parse("file://" + CameraConfig.lastImagePath);
					} catch (final Exception e) {
						// If resolution throws, the original URI stays in lastImageUri and is
						// copied to tempUri, and lastImagePath is cleared, which turns off
						// onNewIntent's same-file checks.
						CameraConfig.tempUri = CameraConfig.lastImageUri;
						CameraConfig.lastImagePath = null;
					}
				}

				Logger.error("C.mSaveUri post: " + CameraConfig.lastImageUri);
			}
		}

		if (CameraConfig.lastImageUri != null) {
			// The extension is the text after the last dot of the path, so /x/photo.JPG gives JPG,
			// which is accepted case-insensitively; with no dot, lastIndexOf returns -1 and the
			// whole path is compared.
			final String strFileExt = CameraConfig.lastImageUri.getPath().substring(
					CameraConfig.lastImageUri.getPath().lastIndexOf(".") + 1);
			if (!strFileExt.equalsIgnoreCase("jpg") && !strFileExt.equalsIgnoreCase("jpeg")
					&& !strFileExt.equalsIgnoreCase("png")) {

				// Nothing in this class sets canEdit back to true, so it blocks loading for the
				// rest of this instance.
				canEdit = false;
				try {
					Toast.makeText(this, strFileExt + " " + getString(R.string.image_not_supported),
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Logger.error("fail - extension : " + strFileExt);

				// The finish is delayed 2000 ms rather than done at once, so the toast first
				// appears over this screen.
				new BaseMessageHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				}, 2000);
			}
		}
	}

	/**
	 * Only the TAG_FRAG_EDIT tag is handled. The first call builds the fragment with its
	 * navFunction argument and adds it to ly_edit; later calls show it only if it is hidden.
	 * fragmentShown becomes true either way.
	 */
	private void showEditFragment(final String tag, final boolean bHidePrevious) {
		final FragmentTransaction ftransaction = getSupportFragmentManager().beginTransaction();

		switch (tag) {
			case "TAG_FRAG_EDIT":

				if (editFragment == null) {
					editFragment = new FragmentEditImage();

					final Bundle bundle1 = new Bundle();
					bundle1.putString("navFunction", getNavFunction());
					editFragment.setArguments(bundle1);

					ftransaction.add(R.id.ly_edit, editFragment, tag);

					ftransaction.commit();
				} else {
					// 기존 것 보이기만 하면 된다.
					if (editFragment.isHidden()) {
						ftransaction.show(editFragment);
						ftransaction.commit();
					}
				}

				fragmentShown = true;

				break;
		}
	}


	// True while the edit fragment is visible or has been shown
	private boolean isEditFragmentActive() {
		return editFragment != null && (editFragment.isVisible() || fragmentShown);
	}


	/**
	 * Read only when the fragment is first created, so the value is fixed for this instance.
	 */
	protected String getNavFunction() {
		return "nav_default_edit";
	}

	@Override
	public boolean handleBackPressed() {

		// The fragment decides first: true from its onBackPressed means it consumed the press and
		// the activity stays, while false finishes the activity. If editFragment is null after the
		// call, the activity finishes too.
		if (isEditFragmentActive()) {

			boolean askOpen = editFragment.onBackPressed();

			if (editFragment != null) {
				if (!askOpen) {
					fragmentShown = false;
					finish();
				}
			} else {
				fragmentShown = false;
				finish();
			}

			return askOpen;
		} else {

			return super.handleBackPressed();
		}

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1003) {
			if (editFragment != null) {
				editFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onDestroy() {

		onShutterDone();

		super.onDestroy();
	}

	private void checkSavePath() {

	}

	private void clearState() {
	}

}
