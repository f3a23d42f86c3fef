/*
 * Hosts two swipeable pages for a merchant under a pair of tappable titles: a card purchase page
 * at index 0 and a personal coach plan page at index 1. Both the pager and the title clicks write
 * currItem, and updateTitle moves the pager to it and restyles the titles, which keeps tabs and
 * pages in step in either direction. The starting page comes from the intent extra
 * card_merchant_buy_func, and both fragments receive the whole intent extras as arguments.
 * Fragments the FragmentManager already holds for the pager are reused rather than created again.
 */
package com.dorbeza.activity.gym;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.fragment.merchantbuy.FragmentMerchantPersonalPlan;
import com.dorbeza.fragment.merchantbuy.FragmentMerchantYearCard;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.view.MainViewPager;
import com.dorbeza.xx.R;

import java.util.ArrayList;

/**
 * merchantActivity 点击专属卡和点击私教计划转过来，showfragment不同
 */
public class MerchantCardBuyCardActivity extends BaseActivity{

    @From(R.id.left_layout)
    private LinearLayout leftLayout;

    @From(R.id.main_viewpager)
    private MainViewPager viewpager;

    @From(R.id.tv_vip_card_title)
    private TextView vipTitle;

    @From(R.id.tv_coach_plan_title)
    private TextView coachPlanTitle;

    @From(R.id.layout_title_vip_card_title_layout)
    private RelativeLayout vipTitleLayout;

    @From(R.id.layout_title_coach_plan_title_layout)
    private RelativeLayout coachPlanTitleLayout;

    private BuyPagerAdapter pagerAdapter;
    /**
     * These indices must match the order in which fragments are added to the list in
     * initViewPager.
     */
    private int INDEX_OF_VIP_BUY = 0;   //专属卡
    private int INDEX_OF_PERSONAL_COACH =   1;  //私教计划
    /**
     * Used only as the list's initial capacity; the list still grows to hold both pages.
     */
    private int TAB_NUM = 1;



    private int currItem =  INDEX_OF_VIP_BUY;   //默认的请求页
    /**
     * The value read from the extras also becomes the start page, so 0 opens the card page and 1
     * the coach plan.
     */
    private int func    = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_card_buy_card);
        initUI();
    }

    private void initUI()
    {
        initViewPager();
        updateTitle();
        leftLayout.setOnClickListener(this);
        vipTitleLayout.setOnClickListener(this);
        coachPlanTitleLayout.setOnClickListener(this);
    }

    private void initViewPager()
    {
        Bundle b = getIntent().getExtras();
        // Without extras, no adapter is set; the pager stays empty and getFragment returns null.
        if (b != null)
        {
            func = b.getInt("card_merchant_buy_func", 0);
            currItem = func;
            ArrayList<Fragment> fragmentList = new ArrayList<>(TAB_NUM);
            // After the activity is recreated, the FragmentManager restores the pager's fragments;
            // looking them up first avoids creating a second copy for the same page.
            Fragment personalPlanFragment = getFragmentCache(INDEX_OF_PERSONAL_COACH);
            if (personalPlanFragment == null) {
                //无缓存时新建
                personalPlanFragment = new FragmentMerchantPersonalPlan();
            }
            personalPlanFragment.setArguments(getIntent().getExtras());

            Fragment yearCardFragment = getFragmentCache(INDEX_OF_VIP_BUY);
            if (yearCardFragment == null) {
                //无缓存时新建
                yearCardFragment = new FragmentMerchantYearCard();
            }
            yearCardFragment.setArguments(getIntent().getExtras());
            // The order of adding fixes the positions: the year card at 0 and the personal plan at
            // 1.
            fragmentList.add(yearCardFragment);
            fragmentList.add(personalPlanFragment);
            pagerAdapter = new BuyPagerAdapter(fragmentList, getSupportFragmentManager());
            viewpager.setAdapter(pagerAdapter);
            viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // A swipe updates currItem before updateTitle, so its setCurrentItem targets
                    // the page already showing and only the titles change.
                    currItem = position;
                    updateTitle();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

        }
    }


    @Override
    public void onClick(View v) {
        if (v == leftLayout){
            onBackPressed();
        } else if (v == vipTitleLayout) {
            // A title tap sets the index and lets updateTitle move the pager, which then fires
            // onPageSelected with the same index.
            currItem = INDEX_OF_VIP_BUY;
            updateTitle();
        } else if (v == coachPlanTitleLayout){
            currItem = INDEX_OF_PERSONAL_COACH;
            updateTitle();
        }
    }

    private Fragment getFragment(int position) {
        Fragment fragment = null;
        if (viewpager == null || viewpager.getAdapter() == null)
        {
        }
        else
        {
            fragment = getFragmentCache(position);
            LogUtils.d(">>>> MainActivity getFragment(%s)=%s", position, fragment);
        }
        return fragment;
    }

    //    获取viewpager缓存的fragment
    private Fragment getFragmentCache(int position)
    {
        // FragmentPagerAdapter tags each fragment it adds as android:switcher:<pager view
        // id>:<position>, so position 1 finds the coach plan fragment if the manager holds one.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + position);
    }


    /**
     * Index 0 makes the card title white at 17sp and sets the other to the normal colour at 16sp;
     * index 1 does the reverse; any other index leaves both titles unchanged.
     */
    private void updateTitle() {
        viewpager.setCurrentItem(currItem);
        if (currItem == 0){
            vipTitle.setTextColor(getResources().getColor(R.color.white));
            vipTitle.setTextSize(17f);
            coachPlanTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
            coachPlanTitle.setTextSize(16f);
        } else if (currItem == 1) {
            coachPlanTitle.setTextColor(getResources().getColor(R.color.white));
            coachPlanTitle.setTextSize(17f);
            vipTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
            vipTitle.setTextSize(16f);
        }
    }


    class BuyPagerAdapter extends FragmentPagerAdapter
    {
        private ArrayList<Fragment> _fragments;

        public BuyPagerAdapter(ArrayList<Fragment> fragments, FragmentManager fm)
        {
            super(fm);
            _fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions map straight to list order, so 0 returns the year card fragment and 1 the
            // personal plan.
            return _fragments == null ? null : _fragments.get(position);
        }

        @Override
        public int getCount() {
            return _fragments.size();
        }
    }
}
