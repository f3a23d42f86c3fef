/*
 * Supplies a ViewPager with 8000 chart pages, each a new FitDataDetailChartFragment built from its
 * page index and the current date range unit. FragmentStatePagerAdapter keeps only the saved state
 * of pages that are off screen, which suits this large count.
 */
package com.dorbeza.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dorbeza.fragment.fitdata.FitDataDetailChartFragment;
import com.dorbeza.utils.LogUtils;

public class FitDataDetailPagerAdapter  extends FragmentStatePagerAdapter {
	private int dateRangeUnit;
	public FitDataDetailPagerAdapter(FragmentManager fm, int dateRangeUnit) {
		super(fm);
		this.dateRangeUnit = dateRangeUnit;
	}
	
	public void setDateRangeUnit(final int dateRangeUnit) {
		this.dateRangeUnit = dateRangeUnit;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(final int position) {
		LogUtils.d("2525 FitDataDetailPagerAdapter getItem postion=%s", position);
		return FitDataDetailChartFragment.newInstance(position, dateRangeUnit);
	}

	@Override
	public int getCount() {
		return 8000;
	}
	
	@Override   
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager recreate every page on notifyDataSetChanged,
        // which is how setDateRangeUnit rebuilds the charts with the new unit.
        return POSITION_NONE;
    }
}
