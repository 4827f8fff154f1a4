/*
 * Builds the shot-mode buttons for photo and video: two RatioButtonFragment instances, photo first
 * and video second. Each wraps a locked ShotModeItem titled from a string resource, and both share
 * the one click listener. The list order is the index order, because ShotModePagerAdapter gives
 * each button its position, so photo is 0 and video is 1.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.app.Activity;

import com.lorrivex.camera.capture.xiaomi.mi11.R;

import java.util.ArrayList;
import java.util.List;

public class PhotoVideoModeProvider implements ShotModeProvider {
    @Override
    public List<RatioButtonFragment> buildModes(Activity activity, RatioButtonFragment.OnIndexClickListener clickListener) {
        List<RatioButtonFragment> shotModes = new ArrayList<>();

        // Photo
        final ShotModeItem photoMode = new ShotModeItem();
        photoMode.setTitle(activity.getString(R.string.camera_shot_mode_photo));
        photoMode.setLocked(true);

        RatioButtonFragment photoShotModeButton = RatioButtonFragment.newInstance(photoMode);
        photoShotModeButton.setClickListener(clickListener);
        shotModes.add(photoShotModeButton);

        // Video
        final ShotModeItem videoMode = new ShotModeItem();
        videoMode.setTitle(activity.getString(R.string.camera_shot_mode_video));
        videoMode.setLocked(true);

        RatioButtonFragment videoShotModeButton = RatioButtonFragment.newInstance(videoMode);
        videoShotModeButton.setClickListener(clickListener);
        shotModes.add(videoShotModeButton);

        return shotModes;
    }
}
