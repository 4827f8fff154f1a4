/*
 * Shows the filter-experience screen by hosting one FragmentFilterExperience in
 * R.id.frame_filter_edit. onCreate loads the seven filter pack JSON assets into FilterPackManager
 * when it is not yet initialized and marks isFilterEx in prefs. It then reuses the fragment the
 * fragment manager restored under FragmentFilterExperience.TAG, or creates and adds a new one.
 * Back presses, results for request 1003 and the close callback all look the fragment up through
 * getFilterExperienceFragment, so they act on whichever instance currently holds that tag.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.filter;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.elvaren.android.filter.manager.FilterPackManager;
import com.elvaren.base.util.DeviceUtils;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.FragmentFilterExperience;

public class FilterExActivity extends CandyActivity {

    public static String TAG = "tag_filter_ex";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_ex);

        // Filter packs are read from the assets only once
        if (!FilterPackManager.isInitialized()) {
            // initialize takes these texts by position, so they must stay in the order they are
            // passed below or a pack would receive another pack's JSON.
            String contentsPremium = DeviceUtils.readAssetText(this, "filter_pack_premium.json");
            String contentsSelfie = DeviceUtils.readAssetText(this, "filter_pack_selfie.json");
            String contentsNormal = DeviceUtils.readAssetText(this, "filter_pack_basic.json");
            String contentsYummy = DeviceUtils.readAssetText(this, "filter_pack_yummy.json");
            String contentsBlueHawaii = DeviceUtils.readAssetText(this, "filter_pack_bluehawaii.json");
            String contentsLimitededition = DeviceUtils.readAssetText(this, "filter_pack_limitededition.json");
            String contentsNewYork = DeviceUtils.readAssetText(this, "filter_pack_newyork.json");
            FilterPackManager.initialize(FilterExActivity.this, contentsPremium,
                    contentsSelfie, contentsNormal, contentsYummy, contentsBlueHawaii, contentsLimitededition,
                    contentsNewYork);
        }

        prefs.edit().putBoolean("isFilterEx", true).apply();

        FragmentFilterExperience restoredFragment = getFilterExperienceFragment();
        // After a configuration change the fragment manager has already re-added the old fragment
        // under its tag. Reusing it avoids a second copy, and it keeps the arguments it was
        // created with, so the new bundle is only attached to a fresh instance.
        FragmentFilterExperience fragmentFilterEx = restoredFragment != null
                ? restoredFragment : FragmentFilterExperience.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("navFunction", "filter_experience_sight");
        bundle.putBoolean("isFirstUse", true);
        if (restoredFragment == null) {
            fragmentFilterEx.setArguments(bundle);
        }

        // The listener is set on a reused instance too, because a restored fragment is a new
        // object and does not carry the listener over.
        fragmentFilterEx.setListener(new FragmentFilterExperience.ExperienceListener() {
            @Override
            public void onClose() {
                if (getFilterExperienceFragment() != null) {
                    // commitNow removes the fragment synchronously, before finish() starts tearing
                    // down the activity.
                    getSupportFragmentManager().beginTransaction().remove(getFilterExperienceFragment()).commitNow();
                }
                finish();
            }

            @Override
            public void onApply() {

            }

            @Override
            public void onReset() {

            }
        });

        if (restoredFragment == null) {
            // commitNowAllowingStateLoss adds the fragment immediately and does not throw if the
            // activity state has already been saved.
            getSupportFragmentManager().beginTransaction().add(R.id.frame_filter_edit,
                    fragmentFilterEx, FragmentFilterExperience.TAG).commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // A true return means the fragment handled back itself; otherwise the activity's default
        // back behaviour runs.
        if (getFilterExperienceFragment() != null && getFilterExperienceFragment().onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    private FragmentFilterExperience getFilterExperienceFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentFilterExperience.TAG);
        if (fragment != null && fragment instanceof FragmentFilterExperience) {
            return (FragmentFilterExperience) fragment;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1003 is forwarded, and the fragment receives the same code, result and
        // data unchanged.
        if (requestCode == 1003) {
            if (getFilterExperienceFragment() != null) {
                getFilterExperienceFragment().onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
