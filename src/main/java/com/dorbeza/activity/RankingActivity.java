/*
 * Hosts a one-tab ranking pager holding a RankingFragmentCare, with a title chosen by whether the
 * launch intent carried extras. initUI finds the views and then calls initViewPager, which reuses
 * a fragment the FragmentManager already holds if there is one, builds the adapter and forwards
 * the intent extras to that fragment as its arguments. Tapping the left title area finishes the
 * activity.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.fragment.RankingFragmentCare;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;

/**
 * 排行Activity
 */
public class RankingActivity extends BaseActivity {

    /**
     * The adapter reports exactly this many pages whatever the list size, so the fragment list
     * must hold at least this many entries.
     */
    private static final int TAB_COUNT = 1;
    /**
     * Page positions used to build the fragment cache tag.
     */
    private static int INDEX_OF_CARE_PAGE = 0;
    private static int INDEX_OF_TOTAL_PAGE = 1;

    private LinearLayout layoutTitleLeft;

    private TextView tvCareTitle, tvTotalTitle, mTitle;
    private View viewCareLine, viewTotalLine;
    private ViewPager mViewPager;

    private int mCurrentPagerIndex = INDEX_OF_CARE_PAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        initUI();
    }

    private void initUI() {
        layoutTitleLeft = ViewUtils.find(this, R.id.left_layout);
        tvCareTitle = ViewUtils.find(this, R.id.tv_find_title);
        tvTotalTitle = ViewUtils.find(this, R.id.tv_total_title);
        viewCareLine = ViewUtils.find(this, R.id.view_care_line);
        viewTotalLine = ViewUtils.find(this, R.id.view_total_line);
        mViewPager = ViewUtils.find(this, R.id.viewpager_ranking_tab);
        mTitle = ViewUtils.find(this, R.id.tv_care_title);
        layoutTitleLeft.setOnClickListener(this);
        initViewPager();
    }

    private void initViewPager() {
        // 关注模块
        RankingFragmentCare carePage = (RankingFragmentCare) getFragmentCache(INDEX_OF_CARE_PAGE);
        // After the activity is recreated, the FragmentManager already holds the earlier fragment,
        // and reusing it avoids a second instance for the same page.
        if (carePage == null) {
            carePage = new RankingFragmentCare();
        }

        ArrayList<Fragment> _fragments = new ArrayList<>(TAB_COUNT);
        _fragments.add(carePage);

        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(new RankingPagerAdapter(_fragments, getSupportFragmentManager()));
        // With extras present, the fragment receives them as arguments and the title shows the
        // merchant ranking text; without them, the care-tab text.
        sentBundle(carePage);
    }

    private void sentBundle(Fragment carePage) {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            carePage.setArguments(b);
            mTitle.setText(getString(R.string.ranking_merchant_title));
        } else {
            mTitle.setText(R.string.ranking_care_tab);
        }
    }

    private Fragment getFragmentCache(int position) {
        // Matches the tag FragmentPagerAdapter gives the fragments it adds, "android:switcher:"
        // plus the pager id plus ":" plus the position, so the lookup finds an earlier instance.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_ranking_tab + ":" + position);
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        if (v == layoutTitleLeft) {
            finish();
        }
    }

    // 适配器
    private class RankingPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> _fragments;

        public RankingPagerAdapter(ArrayList<Fragment> fragments, FragmentManager fm) {
            super(fm);
            _fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            LogUtils.d(">>>> MainActivity FragmentPagerAdapter getItem(%s)", position);
            // Returns null when no list was given; otherwise position must be a valid list index.
            return _fragments == null ? null : _fragments.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at TAB_COUNT rather than taken from the list size.
            return TAB_COUNT;
        }
    }

}
