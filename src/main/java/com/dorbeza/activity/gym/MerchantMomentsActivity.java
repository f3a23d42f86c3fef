/*
 * Shows one merchant's moments feed under a header with the merchant's name, fan count and logo,
 * and lets the user post a new moment. onCreate builds the single-page pager, registers with
 * EventBus, then reads the merchant ID from the intent and starts the fetch. The CardMerchantInfo
 * that arrives through onMerchantReceiveMainThread fills the header. The floating button opens
 * MessagePostEmptyActivity with request code 1124, and onActivityResult hands the returned
 * CardCircle to CardMessagePostManager. Registration in onCreate is paired with unregister in
 * onDestroy.
 */
package com.dorbeza.activity.gym;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.circle.MessagePostEmptyActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.fragment.merchant.MerchantInfoMomentsFragment;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardMessagePostManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.CardMerchantInfo;
import com.dorbeza.model.event.CircleTitlePerformClickEvent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ShowNickNameDlgHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.LazyImageView;
import com.dorbeza.view.StickySeparateNavLayout;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MerchantMomentsActivity extends BaseActivity implements StickySeparateNavLayout.ScrollListener {

    /**
     * Page list for the pager; it holds only the moments fragment, so its size matches TAB_NUM.
     */
    private ArrayList<Fragment> _fms;
    private static final int TAB_NUM = 1;
    private static final int INDEX_OF_MOMENTS = 0;

    @From(R.id.center_title_text)
    private TextView tvTitle;

    @From(R.id.stick_nav_layout)
    private StickySeparateNavLayout navLayout;

    @From(R.id.id_stickynavlayout_viewpager)
    private ViewPager viewPager;

    @From(R.id.layout_title)
    private RelativeLayout layoutTitle;


    @From(R.id.merchant_moments_mechant_name)
    private TextView merchantName;

    @From(R.id.merchant_moments_mechant_fans)
    private TextView merchantFans;

    @From(R.id.merchant_pic_failed_or_no_exist)
    private LazyImageView merchantImg;

    @From(R.id.floating_btn)
    private ImageButton floatingBtn;

    /**
     * Either the fragment the FragmentManager restored after recreation or a new one carrying the
     * intent extras.
     */
    private MerchantInfoMomentsFragment mMomentsFragment;
    private ShowNickNameDlgHelper mShowNickNameDlgHelper;


    /**
     * Stays 0 when the intent lacks "single_card_merchant_id", and then fetchMerchantInfo does
     * nothing.
     */
    private long cardMerchantInfoID;
    /**
     * Null until the fetch answer arrives; onClick checks it before reading the name.
     */
    private CardMerchantInfo cardMerchantInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_moments);
        setTitle("",true);
        initUI();
        // Subscribed before initData fetches, as the answer is posted from the request's thread.
        EventBus.getDefault().register(this);
        initData();
    }

    private void initUI() {
        // FragmentPagerAdapter finds restored fragments by tag, so reusing the cached instance
        // keeps the page list and the pager on the same object instead of a detached duplicate.
        mMomentsFragment = (MerchantInfoMomentsFragment) getFragmentCache(INDEX_OF_MOMENTS);
        if (mMomentsFragment == null) {
            mMomentsFragment = new MerchantInfoMomentsFragment();
            Bundle extras = getIntent().getExtras();
            // Only a new fragment gets arguments: the extras bundle plus a from_merchant_moments
            // flag. A restored fragment keeps the arguments it was saved with.
            if (extras != null) {
                extras.putBoolean("from_merchant_moments", true);
                mMomentsFragment.setArguments(extras);
            }
        }

        // Sets the fallback drawable for a missing or failed logo and lays a translucent black
        // filter over whatever image shows.
        merchantImg.setDefaultImageResId(R.drawable.bg_merchant_pic_load_failed);
        merchantImg.setColorFilter(getResources().getColor(R.color.alpha_20_percent_black));

        navLayout.setOnScrollListener(this);

        floatingBtn.setOnClickListener(this);
        // Darkens the button while pressed and clears the tint on release. Returning false leaves
        // the event unconsumed, so the click still reaches onClick.
        floatingBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    floatingBtn.setColorFilter(getResources().getColor(R.color.alpha_50_percent_black));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    floatingBtn.setColorFilter(getResources().getColor(R.color.trans_bg));
                }

                return false;
            }
        });


        _fms = new ArrayList<Fragment>();
        _fms.add(mMomentsFragment);

        // Keeps up to TAB_NUM pages on each side of the current one alive; with a single page that
        // is all of them.
        viewPager.setOffscreenPageLimit(TAB_NUM);
        viewPager.setAdapter(new MerchantComentsPagerAdpater(_fms, getSupportFragmentManager()));
    }

    private void initData() {
        if (mShowNickNameDlgHelper == null) {
            mShowNickNameDlgHelper = new ShowNickNameDlgHelper(this);
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // getLong returns 0 when the key is absent.
            cardMerchantInfoID = extras.getLong("single_card_merchant_id");
        }

        fetchMerchantInfo();
    }

    /**
     * Needs cardMerchantInfo to be set; it is only called from the event handler right after the
     * assignment.
     */
    private void updateUI() {
        tvTitle.setText(cardMerchantInfo.getName());
        merchantName.setText(cardMerchantInfo.getName());

        // favor_count is a format string, and the fan count fills its placeholder.
        merchantFans.setText(String.format(getString(R.string.favor_count), cardMerchantInfo.getFansCount()));

        String imgUrl = cardMerchantInfo.getLogo();

        if (LangUtils.isEmpty(imgUrl)) {
            merchantImg.setImageUrl("");
        } else {
            merchantImg.setImageUrl(imgUrl);
        }
    }


    /**
     * Runs on the main thread whatever thread posted the event, so views can be touched directly.
     * Any CardMerchantInfo posted while this activity is registered replaces the header contents.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantReceiveMainThread(CardMerchantInfo cardMerchantInfo) {
        this.cardMerchantInfo = cardMerchantInfo;
        updateUI();
    }

    @Override
    protected boolean isTitleBarOverlay() {
        return true;
    }

    /**
     * Visibility comes from the nav layout's scroll offset alone: at or beyond ViewUtils.rp(105)
     * the title layout is visible, below that it is gone.
     */
    @Override
    public void showTitle(boolean show) {
        boolean shouldshow = false;
        if (navLayout.getScrollY() >= ViewUtils.rp(105)) {
            shouldshow = true;
        }

        layoutTitle.setVisibility(shouldshow ? View.VISIBLE : View.GONE);

    }

    /**
     * Does nothing for an ID of 0 or less. In offline session mode it only shows a toast, so
     * neither the loading dialog nor the request happens and the header stays empty.
     */
    private void fetchMerchantInfo() {
        if (cardMerchantInfoID > 0) {
            if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
                ViewUtils.showToast(getString(R.string.no_network_warn),
                        Toast.LENGTH_SHORT);
                return;
            }

            showLoadingDialog();
            CardDataManager.fetchMerchantInfo(cardMerchantInfoID);

        }

    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives its fragments: "android:switcher:", the pager's
     * view ID, ":" and the item ID, which here equals the position.
     */
    private Fragment getFragmentCache(int position) {
        return getSupportFragmentManager().findFragmentByTag("android" +
                ":switcher:" + R.id.id_stickynavlayout_viewpager + ":" + position);
    }

    @Override
    public void onClick(View v) {
        // Only the floating button is handled; any other click routed here is ignored.
        if (v == floatingBtn) {
            Bundle bundle = new Bundle();
            // The name is added only once info has loaded, so a tap before the fetch answers sends
            // the ID without it.
            bundle.putInt("msy_type", 2);
            bundle.putLong("msg_gym_id", cardMerchantInfoID);

            if (cardMerchantInfo != null) {
                bundle.putString("msg_gym_name", cardMerchantInfo.getName());
            }

            // Request code 1124 must match the check in onActivityResult.
            JumpCenter.Jump2Activity(this, MessagePostEmptyActivity.class, 1124, bundle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Needs RESULT_OK, code 1124 and a non-null CardCircle under "msg_cirle_data"; any other
        // result is dropped.
        if (resultCode == RESULT_OK && requestCode == 1124) {
            if (data != null && data.getExtras() != null) {
                CardCircle message = (CardCircle) data.getSerializableExtra(
                        "msg_cirle_data");

                if (message != null) {
                    CardMessagePostManager.getInstance().postMessage(message);
                    // After the message is handed over for posting, a CircleTitlePerformClickEvent
                    // goes out to EventBus subscribers.
                    EventBus.getDefault().post(new CircleTitlePerformClickEvent());
                }
            }


        }
    }


    /**
     * Fixed adapter over the page list; getItem is only asked for positions whose tagged fragment
     * FragmentPagerAdapter cannot find.
     */
    private class MerchantComentsPagerAdpater extends FragmentPagerAdapter {
        private List<Fragment> _fms;

        public MerchantComentsPagerAdpater(ArrayList<Fragment> fragments, FragmentManager fm) {
            super(fm);
            _fms = fragments;

        }

        @Override
        public Fragment getItem(int idx) {
            Fragment fragment = _fms.get(idx);

            return fragment;
        }


        @Override
        public int getCount() {
            return _fms.size();
        }

    }

    @Override
    public void onBackPressed() {
        // Set before super so the caller receives RESULT_OK when the user leaves with back.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the register in onCreate; without it EventBus would keep a reference to the
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
