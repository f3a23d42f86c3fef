package com.dorbeza.base.adapter;

import android.view.View;

import com.dorbeza.adapter.ViewPagerAdapter;

import java.util.List;

/**
 * A PagerAdapter over a fixed list of views, one page per view (the base-package name of
 * {@link ViewPagerAdapter}).
 */
public class XViewPagerAdapter extends ViewPagerAdapter {

    public XViewPagerAdapter(List<View> views) {
        super(views);
    }
}
