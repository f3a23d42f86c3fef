/*
 * Feeds a list of ready-made views to a pager. The constructor and setLists copy the given views
 * into an internal list. instantiateItem attaches the view at a position to the container and
 * returns that same view as the page key, isViewFromObject matches pages to views by identity, and
 * destroyItem detaches the view again.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dorbeza.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

public class MyPagerAdapter extends PagerAdapter {
	private Context mContext;
	private List<View> mViews;

	/**
	 * The views are copied into a new internal list, so later changes to the caller's list do not
	 * reach the pager until setLists is called with it.
	 */
	public MyPagerAdapter(Context context, List<View> adViews) {
		if (mViews == null) {
			mViews = new ArrayList<View>();
		}
		this.mContext = context;
		mViews.addAll(adViews);
	}

	public void setLists(List<View> adViews) {
		mViews.clear();
		if (mViews == null) {
			mViews = new ArrayList<View>();
		}
		mViews.addAll(adViews);
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (LangUtils.isEmpty(mViews)) {
			return null;
		}
		if (position < mViews.size()) {
			container.addView(mViews.get(position));
			return mViews.get(position);
		}
		return mViews.get(0);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object instanceof View) {
			container.removeView((View) object);
		}

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}

	@Override
	public int getCount() {
		return null == mViews ? 0 : mViews.size();
	}

}
