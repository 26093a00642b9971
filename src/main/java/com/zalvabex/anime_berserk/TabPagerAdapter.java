/*
 * Supplies the fragments for a two-tab pager, building a LockscreenHomeFragment at position 0 and
 * a MoreAppsFragment at position 1, with the page count taken from the constructor.
 */
package com.zalvabex.anime_berserk;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    int count;

    public TabPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 returns null, so a count above 2 would make the pager ask
        // for a null fragment.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new LockscreenHomeFragment();
                break;
            case 1:
                fragment = new MoreAppsFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return this.count;
    }
}
