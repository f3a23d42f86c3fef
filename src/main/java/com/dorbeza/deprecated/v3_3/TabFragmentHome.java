package com.dorbeza.deprecated.v3_3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps2d.AMapUtils;
import com.dorbeza.activity.AdvertisementActivity;
import com.dorbeza.activity.FeedbackActivity;
import com.dorbeza.activity.HomeMerchantsFilterActivity;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.MapOfMerchantsActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.gym.GymSearchActivity;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.adapter.HomeMerchantsAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.AdvertisementMessage;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.HomeMerchant;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.model.event.AdUnreadExistedEvent;
import com.dorbeza.model.event.CityChangedEvent;
import com.dorbeza.model.event.LocationChangedEvent;
import com.dorbeza.model.event.NetWorkChangedEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.model.event.UserInfoUpdatedEvent;
import com.dorbeza.model.event.WebFollowMerchantEvent;
import com.dorbeza.model.event.WebHomeMerchantsEvent;
import com.dorbeza.utils.AdvertisementsHelper;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.CirclePageIndicator;
import com.dorbeza.view.TabFragmentHomeLayout;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;


public class TabFragmentHome extends BaseFragment implements
        XListView.IXListViewListener, View.OnClickListener {
    private static final int INDEX_OF_PAGE_XX = 0;
    private static final int INDEX_OF_PAGE_MERCHANT = INDEX_OF_PAGE_XX + 1;
    private static final int INDEX_OF_PAGE_SPECIAL = INDEX_OF_PAGE_MERCHANT + 1;
    /**
     * Page indices count up from 0, which makes TAB_COUNT 3.
     */
    private static final int TAB_COUNT = INDEX_OF_PAGE_SPECIAL + 1;
    private static final int LIMIT = 10;
    private int mCurrentPagerIndex = 0;
    /**
     * Static, so both lists are shared by all instances and outlive recreation of this fragment.
     */
    private static ArrayList<AdvertisementMessage> adLists = new ArrayList<AdvertisementMessage>();
    private static ArrayList<AdvertisementMessage> adListsOld = new ArrayList<AdvertisementMessage>();

    private View layoutContent;
    private View titleBar;
    private LinearLayout layoutTitleAD;
    private View ivTitleADUnread;
    private ImageView ivTitleMap;
    private ImageView ivTitleFilter;
    private ImageView ivTitleSearch;

    private ViewPager viewpagerCard;
    private CirclePageIndicator viewpagerIndicator;

    private RelativeLayout layoutFilter;

    private LinearLayout layoutFilterCourseType;
    private TextView tvFilterCourseType;
    private ImageView ivFilterCourseTypeCancel;

    private LinearLayout layoutFilterBD;
    private TextView tvFilterBD;
    private ImageView ivFilterBDCancel;

    private TextView tvCancelFilter;

    private HomeMerchantsAdapter mAdapterMerchants;

    private final int DIVIDER_HEIGHT = 8;

    private XListView mListView;
    private RelativeLayout layoutLoading;
    private LinearLayout layoutLoadedTip;

    private AnimationDrawable mLoadingAnimation;
    private ImageView ivLoading;
    private Button btnLoadedTip;
    private TextView tvLoadedTip;
    private ImageView ivLoadedTip;

    private List<HomeMerchant> mMerchantsData;
    private Date mFetchDateOriginal;

    /**
     * Written while handling list responses on the posting thread and read on the main thread.
     */
    private volatile boolean mHasMore = false;
    private volatile int mCurrentOffset = 0;
    private volatile int mNextOffset = 0;
    private volatile boolean isFetching = false;
    private volatile int mGymType = 0;
    private volatile long mBdId = -1;
    private volatile LocationCoordinate2D mLocation;
    private volatile String mCity = "";
    private String mDistrictAndBDName = "";

    private long firstClickTime = 0;
    private boolean clickable = true;

    private AlertDialog guideDialog = null;
    /**
     * Starts true, so a fresh advertisement list can open the advertisement screen at once.
     */
    private volatile boolean bHasShowGuideDlg = true;
    private volatile boolean bCanShowAdvertisement = false;

    /**
     * Unread code shared by the advertisement callbacks and parseAdvertisements.
     */
    private int hasNew;

    public TabFragmentHome() {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentPagerIndex = savedInstanceState.getInt("current_index");
        }
        IOUtils.savePreferenceValue("ad_skim_position", "-1");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.d("v3030 TabFragmentHome onSaveInstanceState()");
        // Restored in onCreate and used by initViewPager to reopen page 1 without animation.
        outState.putInt("current_index", mCurrentPagerIndex);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout rootLayout = new RelativeLayout(getActivity());

        View statusBar = ViewUtils.generateStatusBar(getActivity());
        if (statusBar != null) {
            RelativeLayout.LayoutParams paramsStatusBar = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, (int) getResources().getDimension(
                            R.dimen.status_bar_height));
            statusBar.setId(R.id.tab_fragment_home_status_bar);
            rootLayout.addView(statusBar, paramsStatusBar);
        }

        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleBar = View.inflate(getActivity(), R.layout.tab_fragment_home_title_bar, null);
        titleBar.setId(R.id.tab_fragment_home_title_bar);
        if (statusBar != null) {
            paramsTitle.addRule(RelativeLayout.BELOW, statusBar.getId());
        }
        rootLayout.addView(titleBar, paramsTitle);
        layoutTitleAD = (LinearLayout) titleBar.findViewById(R.id.layout_home_title_left);
        layoutTitleAD.setOnClickListener(this);
        ivTitleADUnread = titleBar.findViewById(R.id.new_ad_message);
        // Every title control routes through onClick, which tells them apart by identity.
        ivTitleMap = (ImageView) titleBar.findViewById(R.id.iv_home_title_right_map);
        ivTitleMap.setOnClickListener(this);
        ivTitleFilter = (ImageView) titleBar.findViewById(R.id.iv_home_title_right_filter);
        ivTitleFilter.setOnClickListener(this);
        ivTitleSearch = (ImageView) titleBar.findViewById(R.id.iv_home_title_right_search);
        ivTitleSearch.setOnClickListener(this);

        layoutContent = inflater.inflate(R.layout.tab_fragment_home, container, false);
        // Order matters: updateList reads the filter fields set by initData and the filter views
        // found in initUI.
        initData();
        initUI();
        updateList(true, true);

        RelativeLayout.LayoutParams paramsContent = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        paramsContent.addRule(RelativeLayout.BELOW, titleBar.getId());
        rootLayout.addView(layoutContent, paramsContent);

        // Both guide dialogs need the view pager and the main activity's tab index, so they come
        // after the views exist.
        showGuideDialog();
        showGuideDialogLeftRight();
        fetchAdvertisements();
        return rootLayout;
    }

    public void onResume() {
        super.onResume();

        // The fetch date is passed to the merchant page as the selected date, so a new day resets
        // it and reloads the list.
        if (!LangUtils.isSameDay(mFetchDateOriginal, new Date())) {
            LogUtils.d(">>>> onResume() !isSameDay");
            mFetchDateOriginal = new Date();
            updateList(true, true);
        }

        if (layoutLoading.getVisibility() == View.VISIBLE
                && mLoadingAnimation != null) {
            mLoadingAnimation.start();
        }

        IOUtils.savePreferenceValue("ad_skim_position", "-1");
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ((MainActivity)getActivity()).startLocation();
            showGuideDialog();

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mLoadingAnimation != null) {
            mLoadingAnimation.stop();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionChangedEventMainThread(SessionChangedEvent event) {
        LogUtils.d("v3030 TabFragmentHome onSessionChangedEventMainThread event.sessionStatus=%s", event.sessionStatus);
        updateList(true, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event) {
        if (btnLoadedTip != null && btnLoadedTip.getVisibility() == View.VISIBLE
                && btnLoadedTip.getText().equals(getResources().getString(R.string.merchant_net_fail_btn))) {
            updateList(true, true);
        }
        ((MainActivity) getActivity()).startLocation();
    }
    private void initData() {
        mFetchDateOriginal = new Date();
        mLocation = CardLocationManager.getInstance().getLocation();
        mGymType = 0;
        mBdId = -1;
        mCity = CardLocationManager.getInstance().getCityName();
        mDistrictAndBDName = "";
    }

    private void initUI() {
        if (layoutContent != null) {
            initViewPager();

            initListView();

            // The page stored in preferences is applied after initViewPager, so it takes
            // precedence over the restored mCurrentPagerIndex; a parsed value of -1 shows the
            // first page.
            int currItem = LangUtils.parseInt(IOUtils.getPreferenceValue("tab_fragment_last_show_position"));
            if (currItem != -1) {
                viewpagerCard.setCurrentItem(currItem);
            } else {
                viewpagerCard.setCurrentItem(0);
            }

            layoutFilter = (RelativeLayout) layoutContent.findViewById(R.id.layout_home_filter);

            layoutFilterCourseType = (LinearLayout) layoutContent.findViewById(R.id.layout_filter_course_type);
            tvFilterCourseType = (TextView) layoutContent.findViewById(R.id.tv_filter_course_type);
            ivFilterCourseTypeCancel = (ImageView) layoutContent.findViewById(R.id.iv_filter_course_type_cancel);
            layoutFilterCourseType.setOnClickListener(this);

            layoutFilterBD = (LinearLayout) layoutContent.findViewById(R.id.layout_filter_bd);
            tvFilterBD = (TextView) layoutContent.findViewById(R.id.tv_filter_bd);
            ivFilterBDCancel = (ImageView) layoutContent.findViewById(R.id.iv_filter_bd_cancel);
            layoutFilterBD.setOnClickListener(this);

            tvCancelFilter = (TextView) layoutContent.findViewById(R.id.tv_cancel_filter);
            tvCancelFilter.setOnClickListener(this);
        }
    }

    private void initViewPager() {
        viewpagerCard = (ViewPager) layoutContent.findViewById(R.id.viewpager_home_card);
        viewpagerIndicator = (CirclePageIndicator) layoutContent.findViewById(R.id.home_page_indicator);

        // Fragments already registered under the pager tag are reused, so after recreation the
        // list holds the instances the pager actually shows.
        Fragment fragmentHomeXX = getFragmentCache(INDEX_OF_PAGE_XX);
        if (fragmentHomeXX == null) {
            fragmentHomeXX = new FragmentHomeXX();
        }

        Fragment fragmentHomeMerchant = getFragmentCache(INDEX_OF_PAGE_MERCHANT);
        if (fragmentHomeMerchant == null) {
            fragmentHomeMerchant = new FragmentHomeMerchant();
        }

        Fragment fragmentHomeSpecical = getFragmentCache(INDEX_OF_PAGE_SPECIAL);
        if (fragmentHomeSpecical == null) {
            fragmentHomeSpecical = new FragmentHomeSpecial();
        }

        ArrayList<Fragment> fragmentList = new ArrayList<Fragment>(3);
        fragmentList.add(fragmentHomeXX);
        fragmentList.add(fragmentHomeMerchant);
        fragmentList.add(fragmentHomeSpecical);

        // A limit of TAB_COUNT keeps all three pages alive while switching.
        viewpagerCard.setOffscreenPageLimit(TAB_COUNT);
        viewpagerCard.setAdapter(new HomePagerAdapter(fragmentList, getActivity()
                .getSupportFragmentManager()));
        if (mCurrentPagerIndex == 1) {
            viewpagerCard.setCurrentItem(1, false);
        }
        viewpagerIndicator.setViewPager(viewpagerCard);
        viewpagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                if(position ==0){
                    showGuideDialog();
                }
                // The selected page is stored so the next creation reopens it.
                IOUtils.savePreferenceValue("tab_fragment_last_show_position", String.valueOf(position));
            }
        });
    }

    private void initListView() {
        layoutLoading = (RelativeLayout) layoutContent.findViewById(R.id.layout_loading);
        layoutLoading.setOnClickListener(null);
        ivLoading = (ImageView) layoutContent.findViewById(R.id.iv_loading);
        mLoadingAnimation = (AnimationDrawable) ivLoading.getBackground();
        mLoadingAnimation.start();

        layoutLoadedTip = (LinearLayout) layoutContent.findViewById(R.id.layout_load_tip);
        layoutLoadedTip.setOnClickListener(null);
        btnLoadedTip = (Button) layoutContent.findViewById(R.id.btn_load_again);
        tvLoadedTip = (TextView) layoutContent.findViewById(R.id.tv_load_tip);
        ivLoadedTip = (ImageView) layoutContent.findViewById(R.id.iv_fail_tip);
        btnLoadedTip.setOnClickListener(this);

        mListView = (XListView) layoutContent.findViewById(R.id.lv_home_merchants);
        mListView.setPullLoadEnable(true);
        mAdapterMerchants = new HomeMerchantsAdapter(getActivity());
        mListView.setAdapter(mAdapterMerchants);
        mAdapterMerchants.setOnCareItemClickListener(new HomeMerchantsAdapter.OnCareItemClickListener() {

            // Not logged in opens phone confirmation, not followed sends a follow request, already
            // followed opens the merchant page.
            @Override
            public void onCareItemClick(View view, int merchantPosition) {
                HomeMerchant cardMerchant = mAdapterMerchants.getItem(merchantPosition);
                if (cardMerchant != null) {
                    if (CardSessionManager.getSessionManager().getSessionStatus() != CardSessionManager.SessionStatus.Login) {
                        JumpCenter.Jump2Activity(getActivity(), PhoneConfirmActivity.class,
                                Activity.RESULT_OK, null);
                    }

                    else if (!cardMerchant.isFollowed()) {
                        CardDataManager.uploadFollowMerchant(cardMerchant.getMerchantID());
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("card_merchant_select_date", mFetchDateOriginal);
                        bundle.putSerializable("single_card_merchant_id",
                                cardMerchant.getMerchantID());
                        JumpCenter.Jump2Activity(getActivity(), MerchantActivity.class,
                                Activity.RESULT_OK, bundle);
                    }
                }
            }
        });
        mListView.setDividerHeight(ViewUtils.rp(DIVIDER_HEIGHT));
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CardManager.logUmengEvent("gym_click");
                HomeMerchant cardMerchant = mAdapterMerchants.getItem(position);
                if (cardMerchant != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("card_merchant_select_date", mFetchDateOriginal);
                    bundle.putSerializable("single_card_merchant_id",
                            cardMerchant.getMerchantID());
                    JumpCenter.Jump2Activity(getActivity(), MerchantActivity.class, Activity.RESULT_OK, bundle);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebFollowMerchantEventMainThread(WebFollowMerchantEvent event) {
        LogUtils.d("v3030 FragmentHomeMerchant onWebFollowMerchantEventMainThread gid=%s",
                event.gid);
        // The fan count is adjusted by one locally instead of reloading, and only the first
        // merchant with the matching id is changed.
        if (event.bResult && LangUtils.isNotEmpty(mMerchantsData)) {
            for (HomeMerchant cardMerchant : mMerchantsData) {
                if (cardMerchant.getMerchantID() == event.gid) {
                    cardMerchant.setIsFollowed(event.isFollowed);
                    if (event.isFollowed) {
                        cardMerchant.setFansCount(cardMerchant.getFansCount() + 1);
                    } else {
                        cardMerchant.setFansCount(cardMerchant.getFansCount() - 1);
                    }
                    if (mAdapterMerchants != null) {
                        mAdapterMerchants.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdUnreadExistedEventMainThread(AdUnreadExistedEvent event) {
        LogUtils.d("v3030 TabFragmentHome onAdUnreadExistedEventMainThread .hasUnread=%s", event.hasUnread);
        setAdUnreadExisted(event.hasUnread);
    }

    private void setAdUnreadExisted(boolean hasUnread) {
        if (titleBar != null) {
            if (hasUnread) {
                ivTitleADUnread.setVisibility(View.VISIBLE);
            } else {
                ivTitleADUnread.setVisibility(View.GONE);
            }
        }
    }

    /**
     * mBdId -1 and mGymType 0 mean no filter; the filter bar is hidden only when both are unset.
     */
    private void updateList(boolean isNew, boolean bShowLoading) {
        if (mBdId == -1 && mGymType == 0) {
            if (layoutFilter.getVisibility() == View.VISIBLE) {
                layoutFilter.setVisibility(View.GONE);
            }
        } else {
            if (layoutFilter.getVisibility() == View.GONE) {
                layoutFilter.setVisibility(View.VISIBLE);
            }

            if (mGymType != 0) {
                layoutFilterCourseType.setVisibility(View.VISIBLE);
                // mGymType is used as an index into bd_gym_types, so it must stay within that
                // array.
                String[] mBdGymTypes = getResources().getStringArray(R.array.bd_gym_types);
                tvFilterCourseType.setText(mBdGymTypes[mGymType]);
            } else {
                layoutFilterCourseType.setVisibility(View.GONE);
            }

            if (mBdId != -1) {
                layoutFilterBD.setVisibility(View.VISIBLE);
                if (LangUtils.isNotEmpty(mDistrictAndBDName)) {
                    tvFilterBD.setText(mDistrictAndBDName);
                }
            } else {
                layoutFilterBD.setVisibility(View.GONE);
            }
        }
        updateList(isNew, mLocation, mGymType, mBdId, mDistrictAndBDName, bShowLoading);
    }

    /**
     * A new list resets both offsets to 0 and clears the cached merchants; a paged request keeps
     * the list and asks from mCurrentOffset with page size LIMIT.
     */
    private void updateList(boolean isNew, LocationCoordinate2D location, int gymsType, long bdId,
            String district, boolean bShowLoading) {
        if (isNew) {
            mCurrentOffset = 0;
            mNextOffset = 0;
            mHasMore = false;

            if (bShowLoading) {
                if (layoutLoading.getVisibility() != View.VISIBLE) {
                    layoutLoading.setVisibility(View.VISIBLE);
                    mLoadingAnimation.start();
                }
            }
            layoutLoadedTip.setVisibility(View.GONE);

            // The emptied list is handed to the adapter only when the loading overlay is shown, so
            // a pull-to-refresh keeps the old rows on screen until the response arrives.
            if (!LangUtils.isEmpty(mMerchantsData)) {
                mMerchantsData.clear();
                if (bShowLoading) {
                    mAdapterMerchants.setList(mMerchantsData);
                }
            }
        }
        // Cleared again in onWebHomeMerchantsEvent; while it is true onLoadMore starts no request.
        isFetching = true;
        CardDataManager.fetchHomeMerchantList(location, gymsType, district, bdId, mCurrentOffset,
                LIMIT, false, mCity);
    }

    /**
     * Delivered on the posting thread rather than the main thread, so every view change is left to
     * the runnable in updateListView.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onWebHomeMerchantsEvent(WebHomeMerchantsEvent event) {
        // Events raised while binding are ignored here and do not clear isFetching.
        if (event.isInBinding) {
            return;
        }
        isFetching = false;

        // A response counts only when its location, gym type, BD id and district all match the
        // current filters, so pages requested under earlier filters are dropped.
        boolean bIsNewList = event.location == null ? mLocation == null : event.location
                .equals(mLocation);

        if (bIsNewList) {
            LogUtils.d("v3030 onWebHomeMerchantsEvent  gymsType＝%s, mGymType=%s; bdID=%s, mBdId=%s; district=%s, mDistrictAndBDName=%s",
                    event.gymsType, mGymType, event.bdId, mBdId, event.district, mDistrictAndBDName);
            if (event.gymsType == mGymType && event.bdId == mBdId
                    && event.district.equals(mDistrictAndBDName)) {
                if (event.bResult) {
                    mNextOffset = event.nextOffset;
                    mHasMore = event.hasMore;

                    if (mMerchantsData == null) {
                        mMerchantsData = new ArrayList<HomeMerchant>();
                    }

                    // An offset of 0 or 1 marks a first page, which replaces the list instead of
                    // appending to it.
                    if (mCurrentOffset <= 1) {
                        mMerchantsData.clear();
                    }
                    mMerchantsData.addAll(event.merchants);
                }
                updateListView(event.bResult);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(ivTitleSearch)) {
            JumpCenter.Jump2Activity(getActivity(), GymSearchActivity.class, Activity.RESULT_OK,
                    null);
            CardManager.logUmengEvent("search_click");
        } else if (v.equals(ivTitleMap)) {
            JumpCenter.Jump2Activity(getActivity(), MapOfMerchantsActivity.class,
                    Activity.RESULT_OK, null);
            CardManager.logUmengEvent("map_click");
        } else if (v.equals(layoutTitleAD)) {
            // A tap within 500 ms of the previous tap is ignored, and every tap moves the
            // reference time, for example taps at 0, 300 and 1000 ms open, skip, then open.
            long tmpTime = System.currentTimeMillis();
            if (firstClickTime == 0) {
                firstClickTime = tmpTime;
            } else {
                clickable = !((tmpTime - firstClickTime) <= 500);
                firstClickTime = tmpTime;
            }
            if (clickable) {
                if (fetchFromSD() != 0) {
                    // Started on the activity with request code 8, so its result reaches the
                    // activity, not this fragment's onActivityResult.
                    getActivity().startActivityForResult(new Intent(getActivity(), AdvertisementActivity.class), 8);
                } else {
                    Intent tmpIntent = new Intent(getActivity(), AdvertisementActivity.class);
                    tmpIntent.putExtra("has_advertisements_or_not", false);

                    getActivity().startActivityForResult(tmpIntent, 8);
                }
            }
        } else if (v.equals(btnLoadedTip)) {
            // The button's text decides its action: the empty-list text opens feedback, the
            // network-failure text reloads.
            if (btnLoadedTip.getText().equals(getResources().getString(R.string.merchant_list_empty_btn))) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FeedbackActivity.class);
                getActivity().startActivity(intent);
            } else if (btnLoadedTip.getText().equals(getResources().getString(R.string.merchant_net_fail_btn))) {
                updateList(true, true);
            }

            ((MainActivity) getActivity()).startLocation();
        } else if (v.equals(ivTitleFilter)) {
            Bundle bundle = new Bundle();
            bundle.putInt("home_merchants_filter_course_type", mGymType);
            bundle.putLong("home_merchants_filter_bd_id", mBdId);
            bundle.putString("home_merchants_filter_bd_name", mDistrictAndBDName);
            Intent intent = new Intent(getActivity(), HomeMerchantsFilterActivity.class);
            intent.putExtras(bundle);
            // Started on the fragment so the result comes back to onActivityResult below with the
            // same request code.
            startActivityForResult(intent, 17775);
        } else if (v.equals(layoutFilterCourseType)) {
            mGymType = 0;
            updateList(true, true);
        } else if (v.equals(layoutFilterBD)) {
            mBdId = -1;
            mDistrictAndBDName = "";
            updateList(true, true);
        } else if (v.equals(tvCancelFilter)) {
            // Clears every filter and rereads location and city from the location manager before
            // reloading.
            initData();
            updateList(true, true);
        }
    }

    /**
     * All view changes happen inside this runnable; a failure keeps pull-to-load enabled so the
     * user can pull again.
     */
    private void updateListView(final boolean bSuccess) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                if (bSuccess) {
                    layoutLoadedTip.setVisibility(View.GONE);
                    mAdapterMerchants.setList(mMerchantsData);

                    // The empty-result tip is shown only when a location is known.
                    if (LangUtils.isEmpty(mMerchantsData) && mLocation != null) {
                        layoutLoadedTip.setVisibility(View.VISIBLE);
                        tvLoadedTip.setText(R.string.merchant_list_empty);
                        btnLoadedTip.setText(R.string.merchant_list_empty_btn);
                        ivLoadedTip.setImageResource(R.drawable.ic_no_project);
                    }

                    if (!mHasMore) {
                        mListView.setPullLoadEnable(false);
                    } else {
                        mListView.setPullLoadEnable(true);
                    }
                } else {
                    mListView.setPullLoadEnable(true);
                    tvLoadedTip.setText(getResources().getString(R.string.merchant_net_fail_tip));
                    btnLoadedTip.setText(R.string.merchant_net_fail_btn);
                    ivLoadedTip.setImageResource(R.drawable.ic_network_failed);
                    layoutLoadedTip.setVisibility(View.VISIBLE);
                }
                layoutLoading.setVisibility(View.GONE);
                mLoadingAnimation.stop();
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

    @Override
    public void onRefresh() {
        updateList(true, false);
        ((MainActivity) getActivity()).startLocation();
    }

    /**
     * Paging needs no request in flight, a server signal of more data and a positive next offset;
     * the next offset becomes the current one before the request goes out.
     */
    @Override
    public void onLoadMore() {
        if (!isFetching && mHasMore && mNextOffset > 0) {
            mCurrentOffset = mNextOffset;
            CardManager.logUmengEvent("list_load");
            updateList(false, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChangedEventMainThread(LocationChangedEvent event) {
        LogUtils.d(">>>> TabFragmentHome onLocationChangedEventMainThread location=%s", event.mLocation);
        afterChangeLocation(event.mLocation);
    }

    /**
     * When the new and previous locations are equal only their distance is logged; a reload
     * happens when they differ or exactly one of them is null.
     */
    private void afterChangeLocation(LocationCoordinate2D newLocation) {
        LogUtils.d(">>>> afterChangeLocation new=%s, last=%s", newLocation, mLocation);

        boolean isLocationChanged = false;
        if (newLocation != null && mLocation != null && newLocation.equals(mLocation)) {
            float betweenDistance = AMapUtils.calculateLineDistance(LocationCoordinate2D
                    .toMapData(mLocation), LocationCoordinate2D.toMapData(newLocation));

            LogUtils.d(">>>> afterChangeLocation betweenDistance=%s", betweenDistance);
        }
        else if (!(newLocation == null && mLocation == null)){
            isLocationChanged = true;
        }

        if (isLocationChanged) {
            mLocation = (newLocation == null) ? null : newLocation;

            updateList(true, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCityChangedEventMainThread(CityChangedEvent event) {
        LogUtils.d(">>>> TabFragmentHome onCityChangedEventMainThread city=%s", event.city);
        afterChangeCity(event.city);
    }

    private void afterChangeCity(String newCity) {
        // A city change clears the BD filter but keeps the gym type, and takes the location the
        // manager reports after the new city name is set.
        if (!LangUtils.isEmpty(newCity) && !mCity.equals(newCity)) {

            CardLocationManager.getInstance().setCityName(newCity);
            mLocation = CardLocationManager.getInstance().getLocation();

            mCity = newCity;
            mBdId = -1;
            mDistrictAndBDName = "";
            updateList(true, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The layout is scrolled to the card height before the new filters are applied, and the
        // list reloads only when a filter value differs from the current one.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 17775 && data != null
                && data.getExtras() != null) {
            TabFragmentHomeLayout fragmentHome = (TabFragmentHomeLayout) layoutContent.findViewById(R.id.id_tab);
            fragmentHome.scrollTo(0,
                    (int) getResources().getDimension(R.dimen.tab_home_card_height));
            fragmentHome.invalidate();

            long bdId = data.getLongExtra("home_merchants_filter_bd_id", -1);
            int gymType = data.getIntExtra("home_merchants_filter_course_type", 0);
            String bdName = data.getStringExtra("home_merchants_filter_bd_name");
            LogUtils.d("v3030 tabHome bdId=%s; gymType=%s; bdName=%s", bdId, gymType, bdName);
            if (mBdId != bdId || gymType != mGymType || !mDistrictAndBDName.equals(bdName)) {
                mBdId = bdId;
                mGymType = gymType;
                mDistrictAndBDName = bdName;
                updateList(true, true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoUpdatedEventMainThread(UserInfoUpdatedEvent event) {
        LogUtils.d("v3030 tabfragmentHome onUserInfoUpdatedEventMainThread event.cardUserInfo=%s", (event != null ? event.cardUserInfo : null));
        showGuideDialog();
    }

    /**
     * The two-step guide shows only when logged in with at least one order, on main tab 0 and
     * inner page 0, and while either step is unfinished.
     */
    private void showGuideDialog() {
        LogUtils.d("v3030 tabfragmentHome showGuideDialog() this.isAdded()=%s, this.isVisible = %s", this.isAdded(), this.isVisible());
        if (this.isAdded()) {
            CardUser cardUser = CardManager.getCardUser();
            if (CardSessionManager.getSessionManager().isLogin() && cardUser != null && cardUser.hasOrder()) {
                boolean hasShowGuideMyOrders = !LangUtils.isEmpty(IOUtils.getPreferenceValue("has_show_guide_my_orders"));
                boolean hasShowGuideGoToOrder = !LangUtils.isEmpty(IOUtils.getPreferenceValue("has_show_guide_go_to_order"));
                if (((MainActivity)getActivity()).getViewPagerCurrentIndex() == 0 && viewpagerCard.getCurrentItem()== 0 && (!hasShowGuideMyOrders || !hasShowGuideGoToOrder)) {
                    // An open guide is not replaced, so repeated triggers do not stack dialogs.
                    if (guideDialog == null || !guideDialog.isShowing()) {
                        guideDialog = new AlertDialog.Builder(getActivity(), R.style.BkgAlphaBlackDialog).create();
                        guideDialog.show();
                        guideDialog.setCanceledOnTouchOutside(true);
                        int screenWidth = SysUtils.WIDTH;
                        Window window = guideDialog.getWindow();
                        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_home_xx_guide,
                                null);
                        final ImageView ivMyOrders = (ImageView) contentView.findViewById(R.id.iv_my_orders);
                        final ImageView ivMyOrdersTip = (ImageView) contentView.findViewById(R.id.iv_guide_my_orders_tip);
                        final ImageView ivGoToOrder = (ImageView) contentView.findViewById(R.id.iv_go_to_order);
                        final ImageView ivGoToOrderTip = (ImageView) contentView.findViewById(R.id.iv_guide_go_order_tip);
                        contentView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // first tap switches to the second guide step, the next one closes the dialog
                                if (LangUtils.isEmpty(IOUtils.getPreferenceValue("has_show_guide_my_orders"))) {
                                    IOUtils.savePreferenceValue("has_show_guide_my_orders", "true");
                                    ivMyOrders.setVisibility(View.INVISIBLE);
                                    ivMyOrdersTip.setVisibility(View.INVISIBLE);
                                    ivGoToOrder.setVisibility(View.VISIBLE);
                                    ivGoToOrderTip.setVisibility(View.VISIBLE);
                                } else {
                                    IOUtils.savePreferenceValue("has_show_guide_go_to_order", "true");
                                    guideDialog.dismiss();
                                }
                            }
                        });
                        window.setContentView(contentView);
                        int statePadding = getActivity().getResources().getDimensionPixelOffset(R.dimen.status_bar_height);
                        // Height adds the status bar height to the screen height; the size is
                        // applied only when both values are positive.
                        int screenHeight = SysUtils.HEIGHT + statePadding;
                        if (screenHeight > 0 && screenWidth > 0) {
                            window.setLayout(screenWidth, screenHeight);
                        }
                        window.setGravity(Gravity.TOP);
                    }
                }
            }
        }
    }

    /**
     * Shown until a tap on the content stores the flag; touching outside cancels without storing
     * it, so it appears again on the next creation.
     */
    private void showGuideDialogLeftRight() {
        boolean hasShowGuideLeftRight = !LangUtils.isEmpty(IOUtils.getPreferenceValue("has_show_guide_left_right"));
        if (((MainActivity)getActivity()).getViewPagerCurrentIndex() == 0 && !hasShowGuideLeftRight) {
                final AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.BkgAlphaBlackDialog).create();
                dlg.show();
                dlg.setCanceledOnTouchOutside(true);
                int screenWidth = SysUtils.WIDTH;
                Window window = dlg.getWindow();
                View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_tab_fragment_home_guide,
                        null);
                contentView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        IOUtils.savePreferenceValue("has_show_guide_left_right", "true");
                        dlg.dismiss();
                    }
                });
                window.setContentView(contentView);
                int statePadding = getActivity().getResources().getDimensionPixelOffset(R.dimen.status_bar_height);
                int screenHeight = SysUtils.HEIGHT + statePadding;
                if (screenHeight > 0 && screenWidth > 0) {
                    window.setLayout(screenWidth, screenHeight);
                }
                window.setGravity(Gravity.TOP);
            }
    }

    /**
     * Pages come from the fixed list built in initViewPager.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> _fragments;

        public HomePagerAdapter(ArrayList<Fragment> fragments, FragmentManager fm) {
            super(fm);

            _fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return _fragments == null ? null : _fragments.get(position);
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

    }

    // FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<position>"
    private Fragment getFragmentCache(int position) {
        return getActivity().getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.viewpager_home_card + ":" + position);
    }

    private void fetchAdvertisements() {
        IOUtils.savePreferenceValue("ad_skim_position", "-1");
        UrlRequest r = new UrlRequest("/client/activities/");
        r.setDelegate(new UrlRequest.RequestDelegate() {

            // The network branch decides unread state as a code in hasNew: -2 means the server
            // list differs from the stored one and is saved, 2 means the same set of IDs, and 1
            // means the same set while the stored copy still holds an unread ad.
            @Override
            public void requestFinished(final UrlRequest request) {
                // fetchFromSD must run before the comparison below, because it refills adListsOld
                // from the stored data that the loop matches IDs against.
                final int hasNewTmp = fetchFromSD();

                adLists.clear();

                JSONObject jsonData = request.getJsonData();
                try {
                    JSONArray array = jsonData.getJSONArray("data");

                    // With a missing or empty "data" array, hasNew keeps the value fetchFromSD
                    // left, 0 or 1, and the stored ads decide the unread dot.
                    if (array != null && array.size() > 0) {
                        hasNew = -2;
                        adLists.addAll(AdvertisementsHelper.fetchNetAdvertisements(array));

                        int count = 0;
                        // The read flag of each stored ad is copied onto the fresh ad with the
                        // same ID, so ads already seen stay read after a reload.
                        for (int kk = 0; kk < adLists.size(); kk++) {
                            for (AdvertisementMessage tmpNew : adListsOld) {
                                if (adLists.get(kk).getAdID() == tmpNew.getAdID()) {
                                    adLists.get(kk).setNew(tmpNew.getNew());
                                    count++;
                                }
                            }
                        }
                        // For example, stored IDs {3, 5} against server IDs {5, 3} give count 2
                        // and equal sizes, so hasNew becomes 2, while server IDs {3, 5, 7} give
                        // count 2 out of 3, so hasNew stays -2 and the new list is saved.
                        if (count == adLists.size()
                                && adLists.size() == adListsOld.size()) {
                            hasNew = 2;
                        }

                        if (hasNewTmp == 1 && hasNew == 2) {
                            hasNew = 1;
                        }

                        // Only a changed list is counted, sorted and written back, so an unchanged
                        // set keeps its stored read flags.
                        if (hasNew == -2) {
                            IOUtils.savePreferenceValue("ad_total_num", String.valueOf(adLists.size()));

                            Collections.sort(adLists);

                            CardDataManager.save(adLists);
                        }
                    }

                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            if (hasNew == 1 || hasNew == -2) {
                                setAdUnreadExisted(true);

                                if (bHasShowGuideDlg && judgeRemainGlancePos()) {
                                    jumpToAD();
                                }else{
                                    bCanShowAdvertisement = true;
                                }
                            } else{
                                setAdUnreadExisted(false);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    hasNew = 0;
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                // On failure the stored ads alone decide the unread dot, and the advertisement
                // screen opens only when some current ad ID is missing from the glance list.
                hasNew = fetchFromSD();
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                        if (hasNew == 1 || hasNew == -2) {
                            setAdUnreadExisted(true);

                            if(judgeRemainGlancePos()){
                                if (bHasShowGuideDlg) {
                                    jumpToAD();
                                }else{
                                    bCanShowAdvertisement = true;
                                }
                            }
                        } else{
                            setAdUnreadExisted(false);
                        }
                    }
                });
            }
        });
        r.start();
    }

    private void jumpToAD() {
        if (getActivity() != null && isAdded()) {
            getActivity().startActivityForResult(
                    new Intent(getActivity(), AdvertisementActivity.class), 8);
        }
    }

    /**
     * "ad_glance_position" is read as space-separated ad IDs; the result is true when at least one
     * ad in adLists has an ID not in that list, and false when adLists is empty.
     */
    private boolean judgeRemainGlancePos() {
        // An empty stored value splits into one empty element, which is the case the first branch
        // handles.
        String[] pos = IOUtils.getPreferenceValue("ad_glance_position").trim().split(" ");
        if (LangUtils.isEmpty(pos[0]) && adLists.size() >0) {
            return true;
        } else if (LangUtils.isNotEmpty(pos[0]) && adLists.size()>0){

            // For example, stored "3 5" with current ads 3, 5 and 7 returns true because 7 is
            // missing, while current ads 3 and 5 alone return false.
            for(int j=0; j< adLists.size(); j++){
                String newAd = LangUtils.parseString(adLists.get(j).getAdID());
                boolean bExisted = false;
                for (int i = 0; i < pos.length; i++) {
                    if (pos[i].equals(newAd)) {
                        bExisted = true;
                        break;
                    }
                }

                if(!bExisted){
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when no ad data is stored, otherwise the code from parseAdvertisements.
     */
    public int fetchFromSD() {
        String strADdata = IOUtils.getPreferenceValue("ad_save_data");

        if (!LangUtils.isEmpty(strADdata)) {
            JSONObject adData = WebUtils.parseJsonObject(strADdata);
            if (adData != null && adData.size() >= 0) {
                return parseAdvertisements(adData);
            }
        }

        return 0;
    }

    /**
     * Returns 1 when any stored ad is still flagged new and 0 otherwise, including when nothing
     * could be read; it also refills adListsOld as a side effect.
     */
    private int parseAdvertisements(JSONObject adData) {
        hasNew = 0;
        adListsOld.clear();

        adListsOld.addAll(AdvertisementsHelper.fetchSDAdvertisements(adData));
        if (LangUtils.isEmpty(adListsOld)) {
            hasNew = 0;
        }
        for (AdvertisementMessage ad : adListsOld) {
            if (ad.getNew()) {
                hasNew = 1;
                break;
            }
        }

        if (!(hasNew == 0 || hasNew == 1)) {
            hasNew = -1;
        }

        return hasNew;
    }
}
