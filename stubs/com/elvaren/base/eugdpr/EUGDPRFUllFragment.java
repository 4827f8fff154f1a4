/*
 * Stand-in for the maker's full-screen EU GDPR consent screen (part of the consent service). It
 * shows the consent text and an Agree button (btn_agree) whose click goes to the listener the host
 * gives; recording the answer is the host's part (ConsentHelper).
 */
package com.elvaren.base.eugdpr;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/** A full-screen consent page; subclasses may replace {@link #initViews()}. */
public class EUGDPRFUllFragment extends Fragment {

    private View.OnClickListener clickListener;
    private View agreeButton;

    /** The listener that receives the click on btn_agree. */
    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        if (agreeButton != null) {
            agreeButton.setOnClickListener(listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eugdpr_full, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        agreeButton = view.findViewById(R.id.btn_agree);
        agreeButton.setOnClickListener(clickListener);
        initViews();
    }

    @Override
    public void onDestroyView() {
        agreeButton = null;
        super.onDestroyView();
    }

    /** Puts the app's name into the consent text. */
    protected void initViews() {
        View root = getView();
        if (root == null) {
            return;
        }
        TextView message = root.findViewById(R.id.tv_eugdpr_message);
        ApplicationInfo info = requireContext().getApplicationInfo();
        CharSequence appName = info.loadLabel(requireContext().getPackageManager());
        message.setText(getString(R.string.eugdpr_message_app, appName));
    }

    /** Removes this page from its fragment manager. */
    public void detachFragment() {
        if (!isAdded()) {
            return;
        }
        FragmentManager manager = getParentFragmentManager();
        manager.beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
