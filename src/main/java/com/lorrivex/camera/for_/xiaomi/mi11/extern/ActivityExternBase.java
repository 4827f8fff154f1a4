/*
 * Sets up shared state for every external-intent screen. It reads saved preferences into
 * CameraConfig statics, requests network permissions under code 10 and loads remote config once
 * they are granted, and registers the bundled filter packs. Sticker and network-queue resources
 * are released on destroy.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

import android.Manifest;
import android.os.Bundle;

import com.elvaren.base.JPActivity;
import com.elvaren.base.util.DeviceUtils;
import com.elvaren.base.util.log.Logger;
import com.elvaren.android.filter.manager.FilterPackManager;
import com.elvaren.android.sticker.manager.StickerManager;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.VolleyQueue;

/**
 * Base for external-intent screens. It loads saved settings and filter packs, and calls
 * startPermissionFlow when the activity is ready; subclasses override startPermissionFlow to request
 * their own permissions.
 */
public class ActivityExternBase extends CandyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// prefs is inherited; when it is null the CameraConfig values stay as they were.
		if (prefs != null) {
			CameraConfig.saveDir = prefs.getString("imageSavePath",
					CameraConfig.saveDirPath);
			// timerSeconds and jpegQuality are read from the keys adBoxType and adTypeShowRatio,
			// defaulting to 1 and 100.
			CameraConfig.timerSeconds = prefs.getInt(
					"adBoxType", 1);
			CameraConfig.jpegQuality = prefs.getInt(
					"adTypeShowRatio", 100);
			CameraConfig.saveDir = prefs.getString("imageSavePath",
					CameraConfig.saveDirPath);
		}

		final JPActivity.PermissionResult result = requestPermissionsIfNeeded(
				new String[] {
						Manifest.permission.INTERNET,
						Manifest.permission.ACCESS_NETWORK_STATE,
						Manifest.permission.ACCESS_WIFI_STATE,
						Manifest.permission.CHANGE_WIFI_STATE,
						Manifest.permission.WAKE_LOCK
				}, 10);

		// If not all are granted yet, loadRemoteConfig runs later from onPermissionGranted with
		// code 10.
		if (result == JPActivity.PermissionResult.ALL_GRANTED) {
			loadRemoteConfig();
		}

		//@formatter:off
		FilterPackManager.initialize(this,
				DeviceUtils.readAssetText(this, "filter_pack_premium.json"),
				DeviceUtils.readAssetText(this, "filter_pack_selfie.json"),
				DeviceUtils.readAssetText(this, "filter_pack_basic.json"),
				DeviceUtils.readAssetText(this, "filter_pack_yummy.json"),
				DeviceUtils.readAssetText(this, "filter_pack_bluehawaii.json"),
				DeviceUtils.readAssetText(this, "filter_pack_limitededition.json"),
				DeviceUtils.readAssetText(this, "filter_pack_newyork.json"));
				//@formatter:on

		Logger.error("external image request start");

		
	}

	@Override
	protected void onActivityReady() {
		// Subclasses that override this must call super, or their permission flow never starts.
		startPermissionFlow();
	}

	@Override
	protected void onPermissionGranted(final int reqCode) {
		super.onPermissionGranted(reqCode);

		// Code 10 is this class's network request; subclasses call super, so it still reaches here
		// alongside their own code 13.
		if (reqCode == 10) {
			loadRemoteConfig();
		}
	}

	protected void startPermissionFlow() {

	}


	private void loadRemoteConfig() {
		fetchRemoteConfig();
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy; cancelAll drops every pending request on the shared Volley
		// queue.
		StickerManager.release();
		VolleyQueue.getInstance().cancelAll();
		super.onDestroy();
	}

}
