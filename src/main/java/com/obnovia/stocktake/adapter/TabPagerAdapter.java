package com.obnovia.stocktake.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds a ViewPager the fragments in the list given to the constructor. The page count and page i
 * come straight from that list, which is kept rather than copied.
 */
public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private List<Fragment> pages = new ArrayList<Fragment>();

    public TabPagerAdapter(FragmentManager fm, List<Fragment> pageList) {
        super(fm);
        pages = pageList;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * Defers to the base class, which reports every page as unchanged in position.
     */
    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Fragment getItem(int i) {
        return pages.get(i);
    }
}
