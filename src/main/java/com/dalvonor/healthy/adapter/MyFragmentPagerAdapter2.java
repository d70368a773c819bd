package com.dalvonor.healthy.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device pages of the temperature tab, whose list changes when devices are added or
 * deleted: setFragments(list), then notifyDataSetChanged().
 *
 * Each fragment keeps one item id for as long as it is in the list, so a page that stays moves
 * with its fragment, and a fragment that left the list gets POSITION_NONE and is removed from
 * the FragmentManager (so it is destroyed). Pages that only go off screen are detached and kept
 * alive, so every device page goes on receiving its device's readings.
 */
public class MyFragmentPagerAdapter2 extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments = new ArrayList<>();
    private final Map<Fragment, Long> itemIds = new HashMap<>();
    private final List<Fragment> pendingRemovals = new ArrayList<>();
    private long nextItemId = 0;

    public MyFragmentPagerAdapter2(FragmentManager fm, List<Fragment> fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragmentManager = fm;
        setFragments(fragments);
    }

    /**
     * Replaces the pages. The list is copied; call notifyDataSetChanged() afterwards.
     */
    public void setFragments(List<Fragment> newFragments) {
        fragments.clear();
        if (newFragments != null) {
            fragments.addAll(newFragments);
        }
        for (Fragment fragment : fragments) {
            if (!itemIds.containsKey(fragment)) {
                itemIds.put(fragment, nextItemId++);
            }
        }
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(fragments);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        Long id = itemIds.get(fragments.get(position));
        return id == null ? position : id;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = fragments.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        if (object instanceof Fragment && !fragments.contains(object)) {
            pendingRemovals.add((Fragment) object);
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
        if (pendingRemovals.isEmpty()) {
            return;
        }
        List<Fragment> removals = new ArrayList<>(pendingRemovals);
        pendingRemovals.clear();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : removals) {
            itemIds.remove(fragment);
            if (fragment.getFragmentManager() == fragmentManager) {
                transaction.remove(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }
}
