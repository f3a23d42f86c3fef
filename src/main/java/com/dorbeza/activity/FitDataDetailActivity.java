/*
 * Each pager page is one week or one month. Showing a page works out that period's start and end
 * dates, displays the range and requests the records for it. The records are parsed in the request
 * callback. Only the UI work is posted to the handler thread, and only if the same unit and page
 * are still showing; there a FitDataDetail fills the three totals and gives the page's chart its
 * share of active days. The chart fragment may not have a view yet, so the share can wait in
 * mPendingPercents until a global layout delivers it. getStartDate and getDateCount read
 * mDateRangeUnit, so it must be set before showPage runs.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.adapter.FitDataDetailPagerAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.fragment.fitdata.FitDataDetailChartFragment;
import com.dorbeza.model.FitDataDetail;
import com.dorbeza.model.FitDataDetail.FitDataEnergyItem;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.FitDataDetailChart;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 健身数据详情页面：按周或按月翻看健身记录（/client/fitness/record），每页一个图表
 * （FitDataDetailChartFragment，最后一页是本周 / 本月，向左翻看更早的周期），
 * 显示该周期的日期范围、健身时长、消耗能量和健身次数；图表高度是有健身记录的天数占该周期天数的比例。
 */
public class FitDataDetailActivity extends BaseActivity {

    /** dateRangeUnit of the pager pages. */
    private static final int DATE_RANGE_WEEK = 0;
    /**
     * Month unit; the same values go to the adapter through setDateRangeUnit.
     */
    private static final int DATE_RANGE_MONTH = 1;

    private TextView tvUnitWeek;
    private TextView tvUnitMonth;
    private TextView tvDateRange;
    private TextView tvFitTime;
    private TextView tvFitEnergy;
    private TextView tvFitCount;
    private ViewPager mViewPager;
    private FitDataDetailPagerAdapter mAdapter;

    /**
     * showPage copies this value into its request, so an answer that arrives after the unit has
     * changed can be recognised and dropped.
     */
    private int mDateRangeUnit = DATE_RANGE_WEEK;

    /**
     * Chart shares by page whose answer came before the pager had built the page; they are handed
     * to the chart once a layout has built it.
     */
    private final SparseArray<Float> mPendingPercents = new SparseArray<Float>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fit_data_detail);
        setTitle(getString(R.string.activity_fit_data_detail_title), true);

        tvUnitWeek = ViewUtils.find(this, R.id.tv_fit_detail_unit_week);
        tvUnitMonth = ViewUtils.find(this, R.id.tv_fit_detail_unit_month);
        tvDateRange = ViewUtils.find(this, R.id.tv_fit_detail_date_range);
        tvFitTime = ViewUtils.find(this, R.id.tv_fit_detail_time);
        tvFitEnergy = ViewUtils.find(this, R.id.tv_fit_detail_energy);
        tvFitCount = ViewUtils.find(this, R.id.tv_fit_detail_count);
        mViewPager = ViewUtils.find(this, R.id.vp_fit_detail_chart);

        tvUnitWeek.setOnClickListener(this);
        tvUnitMonth.setOnClickListener(this);

        // The adapter starts with the initial unit; selectUnit changes it later.
        mAdapter = new FitDataDetailPagerAdapter(getSupportFragmentManager(), mDateRangeUnit);
        mViewPager.setAdapter(mAdapter);
        // Runs after every layout pass. It walks the pending shares from the end, so removeAt(i)
        // does not shift entries still to be visited. Entries whose chart is still missing wait
        // for a later layout.
        mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                for (int i = mPendingPercents.size() - 1; i >= 0; i--) {
                    FitDataDetailChart chart = findChart(mPendingPercents.keyAt(i));
                    if (chart != null) {
                        chart.setPercent(mPendingPercents.valueAt(i));
                        mPendingPercents.removeAt(i);
                    }
                }
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // Starting in weeks also loads the page for the current week.
        selectUnit(DATE_RANGE_WEEK);
    }

    @Override
    public void onClick(View v) {
        if (v == tvUnitWeek) {
            selectUnit(DATE_RANGE_WEEK);
        } else if (v == tvUnitMonth) {
            selectUnit(DATE_RANGE_MONTH);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Switches between weeks and months and goes back to the current period (the last page).
     */
    private void selectUnit(int unit) {
        mDateRangeUnit = unit;
        // Pending shares belong to the other unit's periods; clearing them keeps them off the new
        // unit's charts.
        mPendingPercents.clear();
        tvUnitWeek.setTextColor(getResources().getColor(
                unit == DATE_RANGE_WEEK ? R.color.papaya_primary_color : R.color.text_color_gray_black));
        tvUnitMonth.setTextColor(getResources().getColor(
                unit == DATE_RANGE_MONTH ? R.color.papaya_primary_color : R.color.text_color_gray_black));
        mAdapter.setDateRangeUnit(unit);
        // The last page is the current period. If the pager is already on it, setCurrentItem would
        // not fire onPageSelected, so showPage is called directly.
        int last = mAdapter.getCount() - 1;
        if (mViewPager.getCurrentItem() == last) {
            showPage(last);
        } else {
            // onPageSelected shows the page
            mViewPager.setCurrentItem(last, false);
        }
    }

    /**
     * First day (00:00) of the period on the given page; the last page is the current week or
     * month, and each page to the left one period earlier.
     */
    private Date getStartDate(int position) {
        // Example: with getCount() 10 and position 7, periodsBack is 2, which means two weeks or
        // two months before the current one.
        int periodsBack = mAdapter.getCount() - 1 - position;
        Calendar calendar = Calendar.getInstance();
        if (mDateRangeUnit == DATE_RANGE_MONTH) {
            // Moving to day 1 before subtracting months keeps the day valid; from the 31st,
            // subtracting one month would otherwise be clamped to the last day of a shorter month.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -periodsBack);
        } else {
            // Monday of this week, also when the calendar's weeks start on Sunday
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                // Stepping back to Saturday keeps the date inside the Monday-started week, so
                // setting MONDAY gives the Monday six days earlier and not the day after.
                calendar.add(Calendar.DAY_OF_WEEK, -1);
            }
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            // Each page further to the left is seven days earlier.
            calendar.add(Calendar.DAY_OF_MONTH, -7 * periodsBack);
        }
        return LangUtils.cc_dateByMovingToBeginningOfDay(calendar.getTime());
    }

    private int getDateCount(Date startDate) {
        if (mDateRangeUnit == DATE_RANGE_MONTH) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            // A month has 28 to 31 days; a week is always 7.
            return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        return 7;
    }

    private void showPage(final int position) {
        // Position and unit are captured here and compared with the live state when the answer
        // arrives.
        final int unit = mDateRangeUnit;
        final Date startDate = getStartDate(position);
        final int dateCount = getDateCount(startDate);
        // The end date is the start plus dateCount - 1 days, moved to the end of that day; for a
        // 30-day month it is the 30th.
        final Date endDate = LangUtils.cc_dateByMovingToEndOfDay(LangUtils.dateByAddingTimeDay(startDate, dateCount - 1));

        // The same format is used for the shown range and for the start and end parameters, so the
        // server is asked for exactly the dates on screen.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_year_month_day_1));
        tvDateRange.setText(dateFormat.format(startDate) + " - " + dateFormat.format(endDate));

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("start", dateFormat.format(startDate));
        params.put("end", dateFormat.format(endDate));
        UrlRequest r = new UrlRequest("/client/fitness/record", params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                // A null records array gives an empty list. Null entries, and entries that
                // fromJson turns into null, are skipped.
                JSONArray recordsJsonArray = WebUtils.getJsonArray(request.getJsonData(), "records");
                final List<FitDataEnergyItem> energyItems = new ArrayList<FitDataEnergyItem>();
                if (recordsJsonArray != null) {
                    for (int j = 0; j < recordsJsonArray.size(); j++) {
                        JSONObject itemJson = WebUtils.getJsonObject(recordsJsonArray, j);
                        FitDataEnergyItem item = itemJson != null ? FitDataEnergyItem.fromJson(itemJson) : null;
                        if (item != null) {
                            energyItems.add(item);
                        }
                    }
                }
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        // an answer for a page or unit that is no longer shown is dropped
                        if (isFinishing() || unit != mDateRangeUnit || position != mViewPager.getCurrentItem()) {
                            return;
                        }
                        FitDataDetail detail = new FitDataDetail();
                        detail.setStartDate(startDate);
                        detail.setEndDate(endDate);
                        detail.setDateCount(dateCount);
                        detail.setEnergyItems(energyItems);
                        updateUI(position, detail);
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                // A failure only shows a toast; the totals keep their previous values, while the
                // date range already shows the new period.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.showToast(getString(R.string.fit_data_detail_fetch_failed_tip), Toast.LENGTH_LONG);
                    }
                });
            }
        });
        r.start();
    }

    private void updateUI(int position, FitDataDetail detail) {
        // The patterns group thousands and keep up to one decimal for hours and three for energy;
        // for example, 1234.56 hours shows as 1,234.6.
        DecimalFormat timeFormatter = new DecimalFormat("#,###,###.#");
        DecimalFormat energyFormatter = new DecimalFormat("#,###,###.###");
        tvFitTime.setText(getString(R.string.fit_data_detail_fit_time, timeFormatter.format(detail.getFitTimeInHour())));
        tvFitEnergy.setText(getString(R.string.fit_data_detail_fit_energy, energyFormatter.format(detail.getFitEnergy())));
        tvFitCount.setText(getString(R.string.activity_fit_data_detail_count, detail.getFitProjectNum()));

        int activeDays = 0;
        float[][] chartData = detail.getChartData();
        // A day counts as active when its energies add up to more than zero; 3 active days in a
        // 7-day week give 3/7, about 0.43.
        for (float[] day : chartData) {
            float sum = 0;
            for (float energy : day) {
                sum += energy;
            }
            if (sum > 0) {
                activeDays++;
            }
        }
        // Zero days gives a share of 0 rather than dividing by zero.
        float percent = detail.getDateCount() > 0 ? (float) activeDays / detail.getDateCount() : 0f;
        FitDataDetailChart chart = findChart(position);
        if (chart != null) {
            chart.setPercent(percent);
        } else {
            // The chart has no view yet, so the share waits under this position; a newer share for
            // the same position replaces the older one.
            mPendingPercents.put(position, percent);
        }
    }

    /**
     * The chart of the page at position, or null while that page has no view.
     */
    private FitDataDetailChart findChart(int position) {
        // Searches the manager's fragments for the page_index argument instead of asking the
        // adapter; getFragments() may return null, so that is checked first.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof FitDataDetailChartFragment && f.getArguments() != null
                        && f.getArguments().getInt("page_index") == position) {
                    return ((FitDataDetailChartFragment) f).getChart();
                }
            }
        }
        return null;
    }
}
