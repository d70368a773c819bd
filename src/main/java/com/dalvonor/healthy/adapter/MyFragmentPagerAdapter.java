/*
 * Supplies a fixed list of fragments to a ViewPager. FragmentPagerAdapter's default item id is the
 * position, so a page fragment, once created, is found again by position. Replacing a list entry
 * after its page exists therefore keeps showing the old fragment.
 */
package com.dalvonor.healthy.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The main screen's pages: a fixed list of fragments, one page each, in list order. Pages that
 * leave the screen are kept (detached, not destroyed); only the page shown is resumed.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as no pages.
        return fragments == null ? 0 : fragments.size();
    }
}
