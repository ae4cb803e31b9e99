package com.nornezo.hdnews.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.nornezo.adapters.AssertListFragmentPagerAdapter;

import java.util.List;

/**
 * 首页标签页, one fragment per page, as the library's pager adapter pages them.
 */
public class TabAdapter extends AssertListFragmentPagerAdapter {

    public TabAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, fragments, null);
    }
}
