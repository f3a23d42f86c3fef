/*
 * Hosts one FitDataDetailChart built in code and exposes it through getChart. The page index and
 * date range unit travel in the arguments bundle set by newInstance and are read back here only
 * for logging. The chart's percent starts at 0 when the view is created and is reset to 0 whenever
 * the fragment is hidden.
 */
package com.dorbeza.fragment.fitdata;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbeza.base.BaseFragment;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.view.FitDataDetailChart;

public class FitDataDetailChartFragment extends BaseFragment {
    /**
     * Null until onCreateView runs with a non-null container, and stays null otherwise, so
     * getChart can return null.
     */
    private FitDataDetailChart mChart;

    public FitDataDetailChart getChart() {
        return mChart;
    }

    public static FitDataDetailChartFragment newInstance(int currentPageIndex, int currentDateRangeUnit) {
        Bundle args = new Bundle();
        FitDataDetailChartFragment f = new FitDataDetailChartFragment();
        args.putInt("page_index", currentPageIndex);
        args.putInt("date_range_unit", currentDateRangeUnit);
        f.setArguments(args);
        return f;
    }

    /**
     * Relies on the arguments bundle set by newInstance; a missing key reads as 0.
     */
    private int getCurrentPageIndex() {
        return getArguments().getInt("page_index");
    }

    private int getCurrentDateRangeUnit() {
        return getArguments().getInt("date_range_unit");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.d("2525 FitDataDetailChartFragment page=%s; setUserVisibleHint= %s", getCurrentPageIndex(), isVisibleToUser);
        // Only the hide transition resets the chart; becoming visible leaves the percent for
        // callers to set.
        if (!isVisibleToUser) {
            if (mChart != null) {
                mChart.setPercent(0f);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        LogUtils.d("2525 FitDataDetailChartFragment onCreateView page=%s; ", getCurrentPageIndex());
        mChart = new FitDataDetailChart(getActivity());
        mChart.setPercent(0f);
        return mChart;
    }
}
