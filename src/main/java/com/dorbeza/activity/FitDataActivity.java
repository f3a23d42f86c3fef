/*
 * Builds four tab labels and four fragment pages in the same order, so tab i and page i are the
 * same screen. A tap on a tab moves the pager. Every page change, by swipe or by tap, recolours
 * the tabs through selectTab.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dorbeza.adapter.FitDataPagerAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.fragment.fitdata.FitDataFragmentHistory;
import com.dorbeza.fragment.fitdata.FitDataFragmentRank;
import com.dorbeza.fragment.fitdata.FitDataFragmentToday;
import com.dorbeza.fragment.fitdata.FitDataFragmentWeek;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;

/**
 * 健身数据页面：今日、本周、历史、排行四个标签页（fragment.fitdata 下的四个页面），
 * 点击标签或左右滑动切换。
 */
public class FitDataActivity extends BaseActivity {

    private ViewPager mViewPager;
    /**
     * The order must match the fragments list, because onClick and selectTab use the array index
     * as the pager position.
     */
    private TextView[] mTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fit_data);
        setTitle(getString(R.string.activity_fit_data_title), true);

        mTabs = new TextView[] {
                ViewUtils.<TextView>find(this, R.id.tv_fit_data_tab_today),
                ViewUtils.<TextView>find(this, R.id.tv_fit_data_tab_week),
                ViewUtils.<TextView>find(this, R.id.tv_fit_data_tab_history),
                ViewUtils.<TextView>find(this, R.id.tv_fit_data_tab_rank) };
        for (TextView tab : mTabs) {
            tab.setOnClickListener(this);
        }

        // the pages in tab order: today, week, history, rank
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new FitDataFragmentToday());
        fragments.add(new FitDataFragmentWeek());
        fragments.add(new FitDataFragmentHistory());
        fragments.add(new FitDataFragmentRank());

        mViewPager = ViewUtils.find(this, R.id.fit_data_viewpager);
        // every page loads its data once, when the screen opens
        mViewPager.setOffscreenPageLimit(fragments.size() - 1);
        mViewPager.setAdapter(new FitDataPagerAdapter(fragments, getSupportFragmentManager()));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The pager does not report its first page through onPageSelected, so the first tab is
        // coloured here.
        selectTab(0);
    }

    private void selectTab(int index) {
        for (int i = 0; i < mTabs.length; i++) {
            // Only the tab at index gets the primary colour and all others turn gray; an index
            // outside the array leaves every tab gray.
            mTabs[i].setTextColor(getResources().getColor(
                    i == index ? R.color.papaya_primary_color : R.color.text_color_gray_black));
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mTabs.length; i++) {
            if (v == mTabs[i]) {
                // setCurrentItem fires onPageSelected when the page changes, and that recolours
                // the tabs; tapping the tab already shown changes nothing.
                mViewPager.setCurrentItem(i);
                return;
            }
        }
        // Clicks on anything that is not a tab go to the base class.
        super.onClick(v);
    }
}
