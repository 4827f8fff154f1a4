/*
 * Pages through a fixed list of shot-mode button fragments and keeps one selected index that every
 * button is told to highlight. The adapter returns the list's own instances instead of creating
 * fragments. Each button gets its position as its index when it is first asked for, and the
 * highlight is applied again whenever the pager asks for an item or its position. setSelection
 * stores the index and the animation flag and pushes them to all buttons at once.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ShotModePagerAdapter extends FragmentPagerAdapter {
    private List<RatioButtonFragment> modes;
    private int selectedIndex = 0;

    private boolean animated = false;

    public ShotModePagerAdapter(FragmentManager fm, List<RatioButtonFragment> modes) {
        super(fm);
        this.modes = modes;
    }

    @Override
    public Fragment getItem(int position) {
        final RatioButtonFragment button = modes.get(position);
        button.setSelectedIndex(position);
        button.setRatioHighlight(selectedIndex, animated);
        return button;
    }

    @Override
    public int getItemPosition(Object object) {
        RatioButtonFragment button = (RatioButtonFragment) object;
        if (button != null) {
            button.setRatioHighlight(selectedIndex, animated);
        }

        // The inherited result keeps every page where it is, so this call only refreshes the
        // highlight.
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        return modes.size();
    }

    public void setSelection(int selectedIndex, boolean animated) {
        this.animated = animated;
        this.selectedIndex = selectedIndex;
        for (RatioButtonFragment button: modes) {
            button.setRatioHighlight(this.selectedIndex, animated);
        }
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }
}
