/*
 * Serves a list of fragments that the caller owns to a ViewPager by position, taking the count
 * from the list's size on each call. The list is kept by reference, so the caller's changes show
 * on the next notifyDataSetChanged. Because getItemPosition reports every page as gone, that call
 * rebuilds all of them.
 */
package com.selvora.xingji.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The pages of MainActivity's ViewPager, one fragment each, in the order of the list.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragmentList;

    public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList, Context context) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    /**
     * Every page counts as changed, so notifyDataSetChanged rebuilds the pages' views and they show
     * the changed history.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
