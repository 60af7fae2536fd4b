/*
 * Serves a list of fragments as pager pages, page i being fragments.get(i). The list is held, not
 * copied, so its size at each call sets the page count.
 */
package com.zalterel.wiiwatch.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages are the fragments in list order.
 */
public class MyTabPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public MyTabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
