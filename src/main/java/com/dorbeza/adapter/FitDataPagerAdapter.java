/*
 * Serves a fixed list of fragments to a ViewPager; the list is kept by reference, not copied, and
 * a null list counts as zero pages.
 */
package com.dorbeza.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorbeza.utils.LogUtils;

import java.util.ArrayList;

public class FitDataPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> _fragments;

	public FitDataPagerAdapter(ArrayList<Fragment> fragments,
			FragmentManager fm) {
		super(fm);
		_fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		LogUtils.d(">>>> MainActivity FragmentPagerAdapter getItem(%s)",
				position);
		// FragmentPagerAdapter calls this only when its FragmentManager does not already hold the
		// fragment for that page; the position must lie within the list.
		return _fragments == null ? null : _fragments.get(position);
	}

	@Override
	public int getCount() {
		return _fragments == null ? 0 : _fragments.size();
	}
}
