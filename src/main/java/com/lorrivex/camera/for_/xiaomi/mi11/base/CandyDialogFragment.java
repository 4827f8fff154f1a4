package com.lorrivex.camera.for_.xiaomi.mi11.base;

import androidx.fragment.app.Fragment;

/**
 * The full-screen dialog layer of the app's activities. CandyActivity looks it up by {@link #TAG}
 * to tell whether a dialog of this kind is showing.
 */
public class CandyDialogFragment extends Fragment {

    public static final String TAG = "CandyDialogFragment";
}
