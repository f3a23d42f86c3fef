/*
 * Hosts a two-page pager for opening a merchant's door by QR code: page 0 is a picture fragment,
 * page 1 a scanner fragment, with two tab TextViews above it. The scanning hooks that
 * QRScanBaseActivity calls are forwarded to the scanner fragment, and activity results to the
 * picture fragment. Tabs and pager stay in step both ways: a tab tap moves the pager, and a swipe
 * restyles the tabs through the page-change listener. initUI must run before initData, because
 * initData hands the intent extras to the fragment objects that initViewPager creates.
 */
package com.dorbeza.activity.gym;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;
import com.dorbeza.base.QRScanBaseActivity;
import com.dorbeza.fragment.opendoor.OpenDoorQRPicFragment;
import com.dorbeza.fragment.opendoor.OpenDoorQRScanFragment;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;
import com.dorbeza.zxing.view.ViewfinderView;

import java.util.ArrayList;

public class MerchantOpenDoorActivity extends QRScanBaseActivity {

    /**
     * Each position is both the index in the fragment list and the suffix of the pager's fragment
     * tags.
     */
    private static final int INDEX_OF_PIC = 0;
    private static final int INDEX_OF_SCAN = 1;
    private static final int TAB_NUM = 2;

    /**
     * Null until initViewPager runs; the forwarding methods check for that.
     */
    private OpenDoorQRScanFragment openDoorQRScanFragment;
    private OpenDoorQRPicFragment openDoorQRPicFragment;
    private long merchantID = -1;
    private ViewPager mViewPager;
    private TextView mScanView;
    private TextView mPicView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_open_merchant_door);
        ViewUtils.createTitleBarRightTextView(this, "使用说明");
        setTitle("",true);

        mTitleBar.setBackPressedImageResource(R.drawable.gym_card_manager_close_white);

        initUI();

        initData();

    }

    @Override
    protected boolean isTitleBarOverlay() {
        return true;
    }

    /**
     * Each scanner hook forwards to the scan fragment and returns null or does nothing while that
     * fragment does not exist yet.
     */
    @Override
    public ViewfinderView getViewfinderView() {
        return openDoorQRScanFragment != null ? openDoorQRScanFragment.getViewfinderView() : null;
    }

    @Override
    public Handler getHandler() {
        return openDoorQRScanFragment != null ? openDoorQRScanFragment.getHandler() : null;
    }

    @Override
    public void drawViewfinder() {
        if (openDoorQRScanFragment != null) {
            openDoorQRScanFragment.drawViewfinder();
        }
    }

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        if(openDoorQRScanFragment!=null){
            openDoorQRScanFragment.handleDecode(result,barcode);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the base handling, results go to the picture fragment only while it is attached to
        // this activity.
        if (openDoorQRPicFragment != null && openDoorQRPicFragment.isAdded()) {
            openDoorQRPicFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initUI() {
        mViewPager = ViewUtils.find(this, R.id.qr_code_viewpager);
        mScanView = ViewUtils.find(this, R.id.qr_code_scan);
        mPicView = ViewUtils.find(this, R.id.qr_code_pic);

        mScanView.setOnClickListener(this);
        mPicView.setOnClickListener(this);

        initViewPager();

    }

    private void initViewPager() {
        // Reuses fragments the FragmentManager restored under the pager's tags and creates new
        // ones only when none is found.
        openDoorQRPicFragment = (OpenDoorQRPicFragment) getFragmentCache(INDEX_OF_PIC);
        if (openDoorQRPicFragment == null) {
            openDoorQRPicFragment = new OpenDoorQRPicFragment();
        }
        openDoorQRScanFragment = (OpenDoorQRScanFragment) getFragmentCache(INDEX_OF_SCAN);
        if (openDoorQRScanFragment == null) {
            openDoorQRScanFragment = new OpenDoorQRScanFragment();
        }

        // Marks the picture tab as selected, matching page 0, where a new pager starts.
        choosePic();

        ArrayList<Fragment> fragments = new ArrayList<Fragment>(TAB_NUM);
        fragments.add(openDoorQRPicFragment);
        fragments.add(openDoorQRScanFragment);

        // With TAB_NUM at 2 both pages stay alive, so the scanner page is not torn down while the
        // picture page shows.
        mViewPager.setOffscreenPageLimit(TAB_NUM);
        mViewPager.setAdapter(new OpenDoorPagerAdapter(fragments, getSupportFragmentManager()));
        mViewPager.setOnPageChangeListener(new OpenDoorPagerChangeListener());
    }


    private Fragment getFragment(int idx) {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return null;
        }

        return getFragmentCache(idx);
    }

    /**
     * Same tag scheme as FragmentPagerAdapter: "android:switcher:", the pager's view ID, ":" and
     * the position.
     */
    private Fragment getFragmentCache(int position) {
        return getSupportFragmentManager().findFragmentByTag("android" +
                ":switcher:" + R.id.qr_code_viewpager + ":" + position);
    }


    /**
     * Moves to page 1 and shifts the highlight background and text colour onto the scan tab;
     * choosePic does the mirror image. Tab clicks and page changes both call these, and setting
     * the page that is already current does not fire onPageSelected again, so the two paths do not
     * loop.
     */
    private void chooseScan() {
        mViewPager.setCurrentItem(INDEX_OF_SCAN);
        mScanView.setBackgroundResource(R.color.search_white_gray);
        mScanView.setTextColor(getResources().getColor(R.color.papaya_primary_color));

        mPicView.setTextColor(getResources().getColor(R.color.text_color_gray_black));
        mPicView.setBackgroundResource(R.color.white);
    }

    private void choosePic() {
        mViewPager.setCurrentItem(INDEX_OF_PIC);
        mPicView.setTextColor(getResources().getColor(R.color.papaya_primary_color));
        mPicView.setBackgroundResource(R.color.search_white_gray);

        mScanView.setBackgroundResource(R.color.white);
        mScanView.setTextColor(getResources().getColor(R.color.text_color_gray_black));
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // merchantID stays -1 when the extra or the whole bundle is missing. Both pages
            // receive the entire extras bundle as their arguments.
            merchantID = extras.getLong("merchant_open_door_merchant_id", -1);
            // setArguments is refused once a fragment is active, so restored fragments keep the
            // arguments they were saved with.
            if (!openDoorQRPicFragment.isAdded()) {
                openDoorQRPicFragment.setArguments(extras);
            }
            if (!openDoorQRScanFragment.isAdded()) {
                openDoorQRScanFragment.setArguments(extras);
            }
        }

    }


    @Override
    public void onClick(View v) {

        // A tap on the already selected tab changes nothing.
        if (v == mScanView) {
            if (mViewPager.getCurrentItem() != INDEX_OF_SCAN) {
                chooseScan();
            }
        } else if (v == mPicView) {
            if (mViewPager.getCurrentItem() != INDEX_OF_PIC) {
                choosePic();
            }
        }

    }

    /**
     * Wraps the list built in initViewPager; getItem is consulted only for positions whose tagged
     * fragment is not already in the FragmentManager.
     */
    private class OpenDoorPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> _fragments;

        public OpenDoorPagerAdapter(ArrayList<Fragment> fragments, FragmentManager fm) {
            super(fm);
            _fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int idx) {
            return _fragments == null ? null : _fragments.get(idx);
        }

        /**
         * The count is fixed at TAB_NUM: the picture page and the scan page.
         */
        @Override
        public int getCount() {
            return TAB_NUM;
        }
    }


    /**
     * Only page selection matters here, so both scroll callbacks are empty.
     */
    private class OpenDoorPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
              if (position == INDEX_OF_PIC) {
                choosePic();
            } else if (position == INDEX_OF_SCAN) {
                chooseScan();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
