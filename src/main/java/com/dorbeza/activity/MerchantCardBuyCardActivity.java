/*
 * Hosts a two-tab ViewPager, with a year-card purchase fragment at index 0 and a personal-plan
 * fragment at index 1, and both fragments receive the activity's intent extras as arguments.
 * currItem holds the selected tab. A swipe (onPageSelected) or a tap on either title sets it and
 * calls updateTitle, which moves the pager to that tab and styles the two titles. The selected
 * title turns white at size 17 and the other gets the normal color at size 16.
 */
package com.dorbeza.activity;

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

public class MerchantCardBuyCardActivity extends BaseActivity {

    //=========all views
    @From(R.id.left_layout) private LinearLayout leftLayout;
    @From (R.id.main_viewpager)  private MainViewPager viewpager;

    //trainer
    @From(R.id.tv_coach_plan_title) private TextView coachPlanTitle;
    @From(R.id.layout_title_coach_plan_title_layout) private RelativeLayout coachPlanTitleLayout;

    //vip card
    @From(R.id.tv_vip_card_title) private TextView vipTitle;
    @From(R.id.layout_title_vip_card_title_layout) private RelativeLayout vipTitleLayout;

    private BuyPagerAdapter pagerAdpater;

    /**
     * Used only as the starting capacity of the fragment list.
     */
    private int TAB_NUM = 2 ;

    /**
     * These indexes have to match the order the fragments are added in initViewPager and the 0/1
     * branches in updateTitle.
     */
    private int INDEX_OF_VIP_BUY = 0;
    private int INDEX_OF_PERSONAL_COACH = 1;
    private int currItem = INDEX_OF_VIP_BUY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_card_buy_card);
        initUI() ;
    }

    private void initUI() {
        initViewPager() ;
        updateTitle() ;
        leftLayout.setOnClickListener(this);
        vipTitleLayout.setOnClickListener(this);
        coachPlanTitleLayout.setOnClickListener(this);
    }

    private void initViewPager() {
        // The FragmentManager may already hold these fragments, for example after the activity is
        // recreated. New instances are made only when the tag lookup finds none.
        Fragment vipFragment = getFragmentCache(INDEX_OF_VIP_BUY) ;
        Fragment planFragment = getFragmentCache(INDEX_OF_PERSONAL_COACH) ;
        if(vipFragment == null){
            vipFragment = new FragmentMerchantYearCard() ;
        }

        if(planFragment == null){
            planFragment = new FragmentMerchantPersonalPlan() ;
        }
        // Both fragments get the same extras Bundle, so each reads whatever keys it needs from it.
        vipFragment.setArguments(getIntent().getExtras());
        planFragment.setArguments(getIntent().getExtras());
        ArrayList<Fragment> arrayList = new ArrayList<Fragment>(TAB_NUM);
        arrayList.add(vipFragment);
        arrayList.add(planFragment) ;
        pagerAdpater = new BuyPagerAdapter(arrayList , getSupportFragmentManager());
        this.viewpager .setAdapter(pagerAdpater);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A swipe updates currItem, and updateTitle then calls setCurrentItem with the
                // position the pager is already on.
                currItem = position;
                updateTitle() ;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The left header area acts as the back button.
        if(v == leftLayout){
            this.onBackPressed();
        }
        else if(v == vipTitleLayout){
            currItem = INDEX_OF_VIP_BUY ;
            updateTitle() ;
        }
        else if(v == coachPlanTitleLayout){
            currItem = INDEX_OF_PERSONAL_COACH ;
            updateTitle() ;
        }
    }

    class BuyPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> _fragments;

        public BuyPagerAdapter(ArrayList<Fragment> arrayList, FragmentManager fm) {
            super(fm);
            _fragments = arrayList;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for a position that has no fragment yet, and
            // the fragment comes from the list built in initViewPager.
            return _fragments == null ? null : _fragments.get(position);
        }

        @Override
        public int getCount() {
            // Always 2, one for each fragment added in initViewPager.
            return _fragments.size();
        }
    }

    /**
     * 取得ViewPager中已缓存的Fragment
     */
    private Fragment getFragment(int viewIndex) {
        // Returns null until the pager has an adapter, then returns the cached fragment and logs
        // the lookup.
        Fragment fragment = null;
        if (viewpager == null || viewpager.getAdapter() == null) {
            return fragment;
        }
        else {
            fragment = getFragmentCache(viewIndex);
            LogUtils.d(">>>> MainActivity getFragment(%s)=%s", viewIndex, fragment);
        }
        return fragment;
    }

    private Fragment getFragmentCache(int viewIndex) {
        int id = R.id.main_viewpager;
        int pos = viewIndex;
        // FragmentPagerAdapter tags the fragments it adds as "android:switcher:" plus the pager
        // view id plus ":" plus the position, so index 1 looks up "android:switcher:<id>:1".
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + id + ":" + pos);
        return fragment;
    }

    private void updateTitle() {
        viewpager.setCurrentItem(currItem);
        // A currItem other than 0 or 1 would move the pager but leave both title styles unchanged.
        if (currItem == 0) {
            vipTitle.setTextColor(getResources().getColor(R.color.white));
            vipTitle.setTextSize(17);
            coachPlanTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
            coachPlanTitle.setTextSize(16);
        }
        else if (currItem == 1) {
            coachPlanTitle.setTextColor(getResources().getColor(R.color.white));
            coachPlanTitle.setTextSize(17);
            vipTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
            vipTitle.setTextSize(16);
        }
    }

}
