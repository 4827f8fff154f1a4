/*
 * Full-screen consent fragment whose initViews adds no setup, leaving its views to the superclass;
 * newInstance attaches the given click listener before returning it.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.view.View;

import com.elvaren.base.eugdpr.EUGDPRFUllFragment;

/**
 *  Custom EUGDPR fragment for Candy
 */
public class CandyEUGDPRFragment extends EUGDPRFUllFragment {
	public static final String TAG = "CandyEUGDPRFragment";

	@Override
	protected void initViews() {
	}

	public static CandyEUGDPRFragment newInstance(View.OnClickListener listener) {
		CandyEUGDPRFragment f = new CandyEUGDPRFragment();
		f.setClickListener(listener);
		return f;
	}



}
