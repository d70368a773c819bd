/*
 * Keeps a ViewPager in step with a fragment list that changes. setFragments marks the fragments
 * that left the list as stale and gives each new fragment the next id. getItemId and
 * getItemPosition let the pager match each page to its fragment by that id and treat dropped ones
 * as gone. After the pager's own update, finishUpdate removes the stale fragments it has detached.
 * The list, the id map, the stale list and the id counter are shared between these steps, and the
 * order is always setFragments, then notifyDataSetChanged().
 */
package com.dalvonor.healthy.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The device pages of the temperature tab, whose list changes when devices are added or
 * deleted: setFragments(list), then notifyDataSetChanged().
 *
 * Each fragment keeps one item id for as long as it is in the list, so a page that stays moves
 * with its fragment, and a fragment no longer in the list gets POSITION_NONE. Pages that only go
 * off screen are detached and kept alive (a detached page ignores readings: NewTempFragment keeps
 * every device page on screen); a fragment dropped from the list is removed from the
 * FragmentManager once the pager has let go of it, so it is destroyed. Every page the pager holds
 * is resumed, not only the current one: TemperatureFragment reads its unit, thresholds and family
 * member in onResume.
 */
public class MyFragmentPagerAdapter2 extends FragmentPagerAdapter {

    /**
     * Kept here because finishUpdate needs its own transaction on the same manager that holds the
     * pages.
     */
    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Ids are only handed out from nextItemId, which only grows, so a newly added fragment never
     * gets the id, and so the manager tag, of an earlier page.
     */
    private final Map<Fragment, Long> itemIds = new HashMap<>();
    /**
     * Fragments that left the list but may still be attached to the pager; finishUpdate removes
     * them from the manager.
     */
    private final List<Fragment> staleFragments = new ArrayList<>();
    private long nextItemId = 0;

    public MyFragmentPagerAdapter2(FragmentManager fm, List<Fragment> fragments) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.fragmentManager = fm;
        setFragments(fragments);
    }

    /**
     * Replaces the pages (the list is copied). Call notifyDataSetChanged() afterwards.
     */
    public void setFragments(List<Fragment> newFragments) {
        List<Fragment> next = new ArrayList<>();
        if (newFragments != null) {
            next.addAll(newFragments);
        }
        // For example, old [A, B, C] and new [A, C, D]: B becomes stale, A and C keep their ids,
        // and D gets the next id.
        for (Fragment old : fragments) {
            if (!next.contains(old) && !staleFragments.contains(old)) {
                staleFragments.add(old);
            }
        }
        // A fragment put back before finishUpdate removed it leaves the stale list, so it is not
        // removed while shown, and it keeps its old id because its itemIds entry was never
        // dropped.
        staleFragments.removeAll(next);
        fragments.clear();
        fragments.addAll(next);
        for (Fragment fragment : fragments) {
            if (!itemIds.containsKey(fragment)) {
                itemIds.put(fragment, nextItemId++);
            }
        }
    }

    public List<Fragment> getFragments() {
        // A copy, so callers can only change the pages through setFragments.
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
        // Uses equals on the current list. The index moves a kept page to its new place, and
        // POSITION_NONE makes the pager destroy the page, which detaches the fragment.
        int index = fragments.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        // Runs first so the pager's own transaction, including the detach of dropped pages, is
        // committed before isDetached is checked below.
        super.finishUpdate(container);
        // Without any stale fragments there is nothing to remove, and a destroyed manager cannot
        // begin a transaction.
        if (staleFragments.isEmpty() || fragmentManager.isDestroyed()) {
            return;
        }
        FragmentTransaction transaction = null;
        Iterator<Fragment> iterator = staleFragments.iterator();
        while (iterator.hasNext()) {
            Fragment fragment = iterator.next();
            String tag = fragment.getTag();
            // A null tag means the manager never added it; a different fragment under that tag
            // means this one has already been replaced, so it is only forgotten.
            if (tag == null || fragmentManager.findFragmentByTag(tag) != fragment) {
                // Never added, or already gone.
                iterator.remove();
                itemIds.remove(fragment);
            } else if (fragment.isDetached()) {
                // The pager has destroyed its page: nothing holds it any more.
                if (transaction == null) {
                    transaction = fragmentManager.beginTransaction();
                }
                transaction.remove(fragment);
                iterator.remove();
                itemIds.remove(fragment);
            }
            // Otherwise its page is still shown; the pager destroys it on its next update.
        }
        if (transaction != null) {
            // Runs synchronously, so the removal is done when finishUpdate returns, and allowing
            // state loss lets it run after the host has saved its state.
            transaction.commitNowAllowingStateLoss();
        }
    }
}
