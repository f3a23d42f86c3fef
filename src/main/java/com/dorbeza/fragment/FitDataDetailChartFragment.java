/*
 * Hosts one FitDataDetailChart as a pager page. newInstance stores a page index and a date range
 * unit in the argument bundle. onCreateView builds the chart with its percent at zero, and each
 * time the fragment is reported invisible the percent is set back to zero. getChart returns null
 * until onCreateView has run with a non-null container.
 */
package com.dorbeza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbeza.base.BaseFragment;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.view.FitDataDetailChart;

public class FitDataDetailChartFragment extends BaseFragment {

    private FitDataDetailChart mChart;

    public FitDataDetailChart getChart() {
        return mChart;
    }

    /**
     * The values go into the argument bundle rather than fields, so they are still there when the
     * system re-creates the fragment.
     */
    public static FitDataDetailChartFragment newInstance(int pageIndex, int dateRangeUnit) {
        Bundle args = new Bundle();
        FitDataDetailChartFragment fragment = new FitDataDetailChartFragment();
        args.putInt("page_index", pageIndex);
        args.putInt("date_range_unit", dateRangeUnit);
        fragment.setArguments(args);
        return fragment;
    }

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
        // Only hiding acts here; showing the page does not change the chart's percent.
        if (!isVisibleToUser) {
            if (mChart != null) {
                mChart.setPercent(0f);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no chart is built and mChart stays
        // null.
        if (container == null) {
            return null;
        } else {
            LogUtils.d("2525 FitDataDetailChartFragment onCreateView page=%s; ", getCurrentPageIndex());
            mChart = new FitDataDetailChart(getActivity());
            mChart.setPercent(0f);
            return mChart;
        }
    }

}
