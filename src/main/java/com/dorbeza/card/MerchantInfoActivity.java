/*
 * Shows one merchant's detail screen as two swipeable pages. The info page holds the summary,
 * facilities, photos, comments, phone numbers, location and year cards, and the booking page lists
 * classes for one chosen day. initUI must run before initData, because initData reads the merchant
 * id and date from the intent and starts fetchMerchantInfo, whose callback and updateUI write into
 * the views that initUI looked up. updateUI fills every section and calls afterChooseDate, which
 * moves the date labels and calls updateClassList to load the booking list. Network callbacks are
 * handed back through ViewUtils before they touch views, and mCardMerchant, mSelectDate and the
 * comment counters are shared by the click handlers, the share button and the comment-list result.
 */
package com.dorbeza.card;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.adapter.CommentPicturesAdapter;
import com.dorbeza.adapter.ImageRecyclerAdapter;
import com.dorbeza.adapter.MerchantChildAdapter;
import com.dorbeza.adapter.ViewPagerAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.CardClass;
import com.dorbeza.card.model.CardComment;
import com.dorbeza.card.model.CardMerchant;
import com.dorbeza.card.model.CardYear;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.CollapsibleBlueTextView;
import com.dorbeza.view.CollapsibleTextViewMerchant;
import com.dorbeza.view.MyLayoutButton;
import com.dorbeza.view.NoScrollGridView;
import com.dorbeza.view.RandomTransitionLazyView;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.view.TagFlowLayout;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own fixed views, and onClick tells them apart by identity. It
 * is also the pull-to-refresh listener of the booking list, so a pull calls onRefresh and reloads
 * the classes.
 */
public class MerchantInfoActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener{

    /**
     * Set to -1 in onCreate and then replaced by the "single_card_merchant_id" extra if one is
     * present. A value of zero or less means there is no merchant to fetch, and initData stops
     * early in that case.
     */
    private long mCardMerchantID;
    /**
     * Stays null until fetchMerchantDetails returns a merchant. Once it is non-null,
     * fetchMerchantInfo skips the network and calls updateUI on this object directly. Most click
     * handlers check it for null, because a tap can come before loading finishes.
     */
    private CardMerchant mCardMerchant;
    private ShareHelper mShareHelper;

    /**
     * Set to true in onCreate and cleared in onStop. onResume reloads the class list only when the
     * flag is false, so the first resume after create does no extra fetch, while every return
     * after a stop does one.
     */
    private boolean hasBeenInitFromCreate = false;
    /**
     * The day the booking page shows. It is sent to the class fetch and passed on to
     * ClassInfoActivity when a class is opened. afterChooseDate replaces it.
     */
    private Date mSelectDate;
    /**
     * 用来标记进入本界面的时间
     */
    private Date mEnterDate;

    // UI
    // 本模块UI 跟topbar不在一个布局文件里 所以就分开调
    private LinearLayout layoutContent;
    /**
     * Shown in place of layoutContent when the session is offline or the merchant fetch fails.
     * btnReload inside it calls fetchMerchantInfo again.
     */
    private LinearLayout layoutNetworkFailed;
    private Button btnReload;


    private RandomTransitionLazyView logoImageView;
    /**
     * Two-label tab above the pager. onClick asks isLeft() which half was hit and turns to that
     * page.
     */
    private MyLayoutButton infAndBookButton;
    // remain
    private RelativeLayout layoutRemains;
    /**
     * Three check images. updateRemainingInfo shows as many check_out images as there are bookings
     * left, from zero to three.
     */
    private ImageView ivRemain1;
    private ImageView ivRemain2;
    private ImageView ivRemain3;
    private TextView tvRemainTimes;
    /**
     * Shows the merchant name, which updateUI may split over two lines at the first bracket.
     */
    private TextView clubNameTextView;

    /**
     * Indicator under the tab. initUI sets its width to half the screen, and
     * MyOnPageChangeListener slides it by changing its left margin.
     */
    private View animationView;

    /**
     * Holds exactly two pages in a fixed order, info first and booking second, which the
     * INDEX_OF_* constants depend on.
     */
    private ViewPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;

    // view pager info
    private RelativeLayout layoutInfoSummary;
    /**
     * Expands or collapses when the whole summary row is tapped, because onClick forwards that tap
     * through performOnClick. ivInfoSummaryRightArrow is handed to it in updateUI.
     */
    private CollapsibleTextViewMerchant ctvInfoSummary;
    private ImageView ivInfoSummaryRightArrow;
    private View layoutInfoSummaryBottomLine;
    private RelativeLayout layoutFacilities;
    private TagFlowLayout layoutFacilitiesContainer;
    private View layoutFacilitiesBottomLine;
    private LinearLayout layoutPics;
    /**
     * Supplies the horizontal photo strip. Its URL list is also handed to the photo viewer, so the
     * viewer pages through the same images in the same order.
     */
    private ImageRecyclerAdapter mImageRecyclerAdapter;
    private RecyclerView rvPics;
    private View layoutPicsBottomLine;
    private RelativeLayout layoutComment;
    /**
     * Gets either the first two comment views or an empty-state picture with text, and is rebuilt
     * each time comments arrive.
     */
    private LinearLayout layoutCommentsContainer;
    private TextView tvRecomend;
    private TextView tvComment;
    /**
     * The phone section. The first number goes into the fixed row tvPhoneNumber, and any further
     * numbers are added as generated rows in layoutCallContainer.
     */
    private RelativeLayout layoutCall;
    private LinearLayout layoutCallContainer;
    private TextView tvCallTitle;
    private TextView tvPhoneNumber;
    private ImageView ivCall;
    private View viewCallBottomLine;
    private RelativeLayout layoutLocation;
    private TextView tvLocation;
    private RelativeLayout layoutYearCard;
    private TextView tvYearCardMore;
    private LinearLayout layoutYearCardContainer;
    private RelativeLayout layoutYearCardBottonLine;
    /**
     * Visible while the comment summary is loading. It is hidden when comments arrive or the
     * request fails, and shown again when the comment list screen returns a result.
     */
    private ProgressBar pbRecomend;



    // view pager book

    // to yesterday
    private RelativeLayout layoutToYesterday;
    private TextView tvToday;
    private TextView tvYesterday;
    // to tomorrow
    private RelativeLayout layoutToTomorrow;
    private TextView tvTomorrow;
    // listview
    private XListView mListView;
    /**
     * Holds the classes of mSelectDate. updateClassList replaces its contents with setList on the
     * main thread.
     */
    private MerchantChildAdapter mAdapter;

    /**
     * These indices must match the order in which initViewPager adds the pages, info first and
     * booking second.
     */
    private static final int INDEX_OF_INFO_VIEW = 0;
    private static final int INDEX_OF_BOOK_VIEW = 1;
    /**
     * Passed as the request code when CommentListActivity is started, and checked in
     * onActivityResult so that only that screen's result refreshes the comment counters.
     */
    private static final int REQUEST_CODE_COMMENT_LIST_ACTIVITY = 777;


    /**
     * -1 means not known yet. updateCommentsTitle raises a negative value to 0 before showing it.
     * Both counters are sent to the comment list screen and read back from its result.
     */
    private int mTotalCommentsNum = -1;
    private int mTotalFavorsNum = -1;


    /**
     * Records whether any class of the selected day has restrict type 1. It is written inside the
     * class-fetch callback and read on the main thread by updateRemainingInfo to choose the
     * wording when no bookings are left, so it is volatile.
     */
    private volatile boolean isCiKaSupportedByOneClass = false;

    /**
     * Registered by initData through createOnStatusChangedListener. It is unregistered in onStop,
     * or by the listener itself after the first switch to online.
     */
    private CardSessionManager.OnStatusChangedListener onStatusChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, because every findViewById there reads from it.
        setContentView(R.layout.activity_merchant_inf);

        // Puts the share icon and the not-yet-favorited icon in the top bar. updateUI later sets
        // the favorite icon to the merchant's real state.
        setRightImg(R.drawable.pic_share);
        setRight0Img(R.drawable.pic_fav_not_selcted);
        setLeft("");
        mCardMerchantID = -1;

        // Marks that this start comes from create, so the onResume that follows does not load the
        // class list a second time.
        hasBeenInitFromCreate = true;

        initUI();
        initData();
        initShare();

        // The optional "go_to_book" extra opens the screen on the booking page. The page switch is
        // posted 300 ms later through ViewUtils.postDelayed rather than made at once.
        if (getIntent() != null && getIntent().getExtras() != null) {
            boolean goToBook = getIntent().getExtras().getBoolean("go_to_book", false);
            if (goToBook) {
                ViewUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(INDEX_OF_BOOK_VIEW, true);
                    }
                }, 300);
            }
        }
    }

    @Override
    protected boolean needOverlayTitle() {
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because initData reads getIntent() and not the intent
        // parameter.
        setIntent(intent);
        initData();
        // Handles "go_to_book" the same way onCreate does, so a reused screen can also jump to the
        // booking page.
        if (intent != null && intent.getExtras() != null) {
            boolean goToBook = intent.getExtras().getBoolean("go_to_book", false);
            if (goToBook) {
                ViewUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(INDEX_OF_BOOK_VIEW, true);
                    }
                }, 300);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("dddddddddd merchant on resume");

        // Reacts when the day has changed since the screen was entered. For example, if the screen
        // was opened late in the evening and resumed after midnight, afterChooseDate resets both
        // the enter date and the selected day to now, and the list reloads.
        if (!LangUtils.isSameDay(mEnterDate, new Date())) {
            LogUtils.d(">>>> onResume() !isSameDay");
            mEnterDate = new Date();
            afterChooseDate(mEnterDate);
        }

        // The flag is false here only after an onStop, so classes are refetched when the user
        // comes back, for instance from a booking screen.
        if (!hasBeenInitFromCreate) {
            updateClassList();
            hasBeenInitFromCreate = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops network events from reaching this screen while it is not visible. The flag reset
        // below makes the next onResume refetch the classes.
        if (onStatusChangedListener != null) {
            CardSessionManager.getSessionManager().unregisterStatusChangedListener(onStatusChangedListener);
        }
        hasBeenInitFromCreate = false;
    }

    @Override
    protected boolean onRightClick(View view) {
        // Replaces the default share texts set by initShare with this merchant's texts, then
        // starts sharing with the merchant's URL for each channel. Before the merchant has loaded
        // the tap does nothing, but true is still returned.
        if (mCardMerchant != null) {
            mShareHelper.setWxFriendShareDec(
                    mCardMerchant.getStrWeiXinTitle(), mCardMerchant.getStrWeiXinDesc());
            mShareHelper.setWxAllShareDec(
                    mCardMerchant.getStrPYQTitle(), mCardMerchant.getStrPYQDesc());
            mShareHelper.setQQShareDec(
                    mCardMerchant.getStrQQTitle(), mCardMerchant.getStrQQDesc());
            // The Weibo channel takes one string, so title and description are joined with a line
            // break, as initShare also does.
            mShareHelper.setWeiboShareDec(
                    mCardMerchant.getStrWeiboTitle() + "\n" + mCardMerchant.getStrWeiboDesc());
            mShareHelper.inviteMerchantOrClass(
                    mCardMerchant.getStrQQUrl(), mCardMerchant.getStrWeiboUrl(),
                    mCardMerchant.getStrWeiXinUrl(), mCardMerchant.getStrPYQUrl());
        }
        return true;
    }

    @Override
    protected boolean onRight0Click(View view) {
        // The second right icon toggles the favorite state. collectMerchant handles login and the
        // change of icon.
        collectMerchant();
        return true;
    }

    private void initUI() {
        layoutContent = ((LinearLayout) findViewById(R.id.layout_content));
        layoutNetworkFailed = ((LinearLayout) findViewById(R.id.layout_load_tip));
        // btnReload is looked up inside the failure layout rather than the whole screen, so the
        // match is the retry button of that layout.
        btnReload = ((Button) layoutNetworkFailed.findViewById(R.id.btn_load_again));
        btnReload.setOnClickListener(this);

        logoImageView = ((RandomTransitionLazyView) findViewById(R.id.imageView_merchant_logo));

        // tab
        infAndBookButton = ((MyLayoutButton) findViewById(R.id.button_choose_page));
        infAndBookButton.setText(
                getString(R.string.detail_inf_club_inf), getString(R.string.book_order));
        infAndBookButton.setOnClickListener(this);

        // remain
        layoutRemains = ((RelativeLayout) findViewById(R.id.layout_times));
        ivRemain1 = ((ImageView) findViewById(R.id.iv_times_1));
        ivRemain2 = ((ImageView) findViewById(R.id.iv_times_2));
        ivRemain3 = ((ImageView) findViewById(R.id.iv_times_3));
        tvRemainTimes = ((TextView) findViewById(R.id.tv_remain_times));


        clubNameTextView = ((TextView) findViewById(R.id.site_name));
        animationView = findViewById(R.id.View_animation);
        // The indicator is half the screen wide because there are two tabs. MyOnPageChangeListener
        // slides it over the same half-width distance.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animationView.getLayoutParams();
        lp.width = SysUtils.WIDTH / 2;
        animationView.setLayoutParams(lp);

        // initViewPager must run after animationView is found, because MyOnPageChangeListener
        // reads that view's layout params when it is created.
        initViewPager();
    }

    private void initViewPager() {
        // The order of the two add calls fixes the page indices: info is 0 and booking is 1.
        ArrayList<View> views = new ArrayList<View>();
        views.add(initInfoView());
        views.add(initBookView());

        mPagerAdapter = new ViewPagerAdapter(views);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // View.setAlpha exists from API 11, so older devices get the pager without the fade.
        if (Build.VERSION.SDK_INT >= 11) {
            //viewPager透明渐变
            mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @SuppressLint("NewApi")
                public void transformPage(View view, float position) {
                    // Opacity is 1 minus the page's distance from the center. For example,
                    // position 0 gives 1 (opaque), -0.5 gives 0.5, and ±1 gives 0 (invisible), so
                    // pages fade as they slide out.
                    float normalizedposition = Math.abs(Math.abs(position) - 1);
                    view.setAlpha(normalizedposition);
                }
            });
        }
    }

    /**
     * Tracks the pager to colour the tab labels and move the indicator. Its fields are set once
     * when the listener is built: offset is half the screen width and lp is the indicator's own
     * params object.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        int offset = SysUtils.WIDTH / 2;
        int start = 0;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animationView.getLayoutParams();

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Highlights the label of the selected page in the primary colour and greys the other.
            // Any index other than 1 is drawn like the info page.
            switch (position) {
                case 0:
                    infAndBookButton.setText1Color(MerchantInfoActivity.this.getResources().getColor(R.color.papaya_primary_color));
                    infAndBookButton.setText2Color(MerchantInfoActivity.this.getResources().getColor(R.color.text_color_deep_gray));
                    break;
                case 1:
                    infAndBookButton.setText1Color(MerchantInfoActivity.this.getResources().getColor(R.color.text_color_deep_gray));
                    infAndBookButton.setText2Color(MerchantInfoActivity.this.getResources().getColor(R.color.papaya_primary_color));
                    break;
                default:
                    infAndBookButton.setText1Color(MerchantInfoActivity.this.getResources().getColor(R.color.papaya_primary_color));
                    infAndBookButton.setText2Color(MerchantInfoActivity.this.getResources().getColor(R.color.text_color_deep_gray));
                    break;
            }
        }

        @Override
        public void onPageScrolled(int postion, float positionOffset, int positionOffsetPixels) {
            // Both branches need postion to be 0, that is, info must be the left page of the pair
            // being scrolled. Then the margin is offset × positionOffset. For example, on a screen
            // 1080 px wide offset is 540, and a half swipe (0.5) puts the indicator at 270 px.
            // When postion is 1 the margin is left unchanged.
            if ((mViewPager.getCurrentItem() == INDEX_OF_INFO_VIEW && postion == INDEX_OF_INFO_VIEW)
                    || (mViewPager.getCurrentItem() == INDEX_OF_BOOK_VIEW && postion == INDEX_OF_INFO_VIEW)) {
                // item1
                LogUtils.d("ddddddddddddd margin:%s", (start + offset * positionOffset));
                lp.leftMargin = (int) (start + offset * positionOffset);
                animationView.setLayoutParams(lp);
            }
        }
    }

    private View initInfoView() {
        // Inflated with no parent because ViewPagerAdapter receives the finished views and
        // attaches them itself.
        View infoView = View.inflate(this, R.layout.merchant_info_page, null);
        layoutInfoSummary = ((RelativeLayout)infoView.findViewById(R.id.layout_summary));
        layoutInfoSummary.setOnClickListener(this);
        ctvInfoSummary = ((CollapsibleTextViewMerchant)infoView.findViewById(R.id.textView_summary));
        ivInfoSummaryRightArrow = ((ImageView)infoView.findViewById(R.id.iv_right_arrow_summary));
        layoutInfoSummaryBottomLine = infoView.findViewById(R.id.layout_info_summary_bottom_line);


        layoutFacilities = ((RelativeLayout)infoView.findViewById(R.id.layout_facilities));
        layoutFacilitiesContainer = ((TagFlowLayout) infoView.findViewById(R.id.layout_facilities_container));
        layoutFacilitiesBottomLine = infoView.findViewById(R.id.layout_facilities_bottom_line);
        layoutFacilities.setOnClickListener(this);


        layoutPics = ((LinearLayout)infoView.findViewById(R.id.layout_pics));
        rvPics = ((RecyclerView) infoView.findViewById(R.id.rv_pics));
        mImageRecyclerAdapter = new ImageRecyclerAdapter(this);
        // Tapping a photo opens the full-screen viewer at that index, with the adapter's whole URL
        // list, so the user can swipe to the other photos.
        mImageRecyclerAdapter.setOnRecyclerViewListener(new ImageRecyclerAdapter.OnRecyclerViewListener() {
            @Override
            public void onItemClick(int position) {
                PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(MerchantInfoActivity.this);
                intent.setCurrentIndex(position);
                intent.setTotalPhotoes((ArrayList<String>)mImageRecyclerAdapter.getImageUrls());
                startActivity(intent);
            }
        });

        // A horizontal, non-reversed layout manager makes the photos one row that scrolls
        // sideways.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false);
        rvPics.setLayoutManager(layoutManager);
        rvPics.setAdapter(mImageRecyclerAdapter);
        layoutPicsBottomLine = infoView.findViewById(R.id.layout_pics_bottom_line);

        layoutComment = ((RelativeLayout)infoView.findViewById(R.id.layout_comments));
        tvRecomend = ((TextView)infoView.findViewById(R.id.tv_recommends));
        pbRecomend = ((ProgressBar) infoView.findViewById(R.id.pb_comments));
        tvComment = ((TextView)infoView.findViewById(R.id.tv_comments));
        layoutCommentsContainer = ((LinearLayout)infoView.findViewById(R.id.layout_comments_container));


        layoutCall = ((RelativeLayout)infoView.findViewById(R.id.layout_call));
        layoutCallContainer = ((LinearLayout)infoView.findViewById(R.id.layout_call_container));
        tvCallTitle = ((TextView)infoView.findViewById(R.id.tv_call_title));
        tvPhoneNumber = ((TextView)infoView.findViewById(R.id.tv_phone_number));
        ivCall = ((ImageView)infoView.findViewById(R.id.iv_call_icon));
        viewCallBottomLine = infoView.findViewById(R.id.call_bottom_line);
        // Anti-aliasing smooths the phone number's text. generateCallItemView does the same for
        // the extra numbers.
        tvPhoneNumber.getPaint().setAntiAlias(true);
        // The icon and the number of the fixed call row share one path in onClick, which dials the
        // text currently shown in tvPhoneNumber.
        ivCall.setOnClickListener(this);
        tvPhoneNumber.setOnClickListener(this);


        layoutLocation = ((RelativeLayout)infoView.findViewById(R.id.layout_location_title));
        layoutLocation.setOnClickListener(this);
        tvLocation = ((TextView)infoView.findViewById(R.id.tv_location));


        layoutYearCard = ((RelativeLayout)infoView.findViewById(R.id.layout_year_card));
        tvYearCardMore = ((TextView) infoView.findViewById(R.id.tv_year_card_more));
        layoutYearCard.setOnClickListener(this);
        layoutYearCardContainer = ((LinearLayout) infoView.findViewById(R.id.layout_year_card_container));
        layoutYearCardBottonLine = ((RelativeLayout) infoView.findViewById(R.id.layout_year_card_bottom_line));

        return infoView;
    }

    private View initBookView() {
        View viewBook = View.inflate(this, R.layout.merchant_book_page, null);
        // The three date labels are the centre day and its neighbours. afterChooseDate rewrites
        // them whenever the selected day changes.
        tvYesterday = ((TextView)viewBook.findViewById(R.id.tv_yesterday));
        tvToday = ((TextView)viewBook.findViewById(R.id.tv_today));
        tvTomorrow = ((TextView)viewBook.findViewById(R.id.tv_tomorrow));
        layoutToYesterday = ((RelativeLayout)viewBook.findViewById(R.id.layout_yesterday));
        layoutToYesterday.setOnClickListener(this);
        layoutToTomorrow = ((RelativeLayout)viewBook.findViewById(R.id.layout_tomorrow));
        layoutToTomorrow.setOnClickListener(this);

        mListView = (XListView) viewBook.findViewById(R.id.listView_club_lession);
        mAdapter = new MerchantChildAdapter(this);

        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        TextView noClassView = (TextView) viewBook.findViewById(R.id.tv_no_class_msg);
        // The "no class" message replaces the list whenever the adapter is empty, including before
        // the first fetch finishes.
        mListView.setEmptyView(noClassView);
        // Only pull-to-refresh is enabled. A pull calls onRefresh, which reloads the classes of
        // the current day, and there is no paging.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the merchant is banned, a tap only shows the dialog and no class is opened.
                // The list is filled only after mCardMerchant is set, so it is non-null when a row
                // exists.
                if (mCardMerchant.isBanned()) { //所选场馆被封店，点击跳出
                    showConflictDialog();
                } else {
                    Bundle bundle = new Bundle();
                    // The class id and the selected day go to ClassInfoActivity, so the details
                    // shown there match the day on this page.
                    if (mAdapter.getItem(position) != null) {
                        bundle.putSerializable("single_card_class_id", mAdapter.getItem(position).getClassID());
                        bundle.putSerializable("card_merchant_select_date", mSelectDate);
                        JumpCenter.Jump2Activity(MerchantInfoActivity.this, ClassInfoActivity.class, -1, bundle);
                    }
                }
            }
        });

        return viewBook;
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        // When no date is passed the booking page starts on today. mEnterDate is set on every
        // call, so onResume measures the day change from the latest intent.
        if (bundle.get("card_merchant_select_date") != null) {
            mSelectDate = (Date)bundle.get("card_merchant_select_date");
        } else {
            mSelectDate = new Date();
        }
        LogUtils.d("dddddddddd mSelectDate:%s", mSelectDate);
        mEnterDate = new Date();

        // The id is taken only if present, so a later intent without an id keeps the previous one.
        if (bundle.get("single_card_merchant_id") != null) {
            mCardMerchantID = ((Long)bundle.get("single_card_merchant_id"));
        }


        // With neither a loaded merchant nor a valid id, no listener is registered and nothing is
        // fetched, so the screen keeps its layout as inflated.
        if (mCardMerchant == null && mCardMerchantID <= 0){
            LogUtils.w("Merchant data error!");
            return;
        }

        // The listener is registered before the fetch, so a switch to online after an offline
        // start reloads the class list.
        createOnStatusChangedListener();
        fetchMerchantInfo();
    }

    /**
     * Has three outcomes. When offline, it shows a toast and the failure layout. When online, it
     * shows a loading dialog and fetches, and the dialog is dismissed whether the fetch succeeds
     * or fails. When a merchant is already loaded, it simply calls updateUI. When there is no
     * merchant and no valid id, it reaches updateUI, which does nothing for a null merchant.
     */
    private void fetchMerchantInfo() {
        if (mCardMerchant == null && mCardMerchantID > 0) {
            if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
                ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
                layoutContent.setVisibility(View.GONE);
                layoutNetworkFailed.setVisibility(View.VISIBLE);
            } else {
                showLoadingDialog();
                layoutContent.setVisibility(View.VISIBLE);
                layoutNetworkFailed.setVisibility(View.GONE);
                CardDataManager.fetchMerchantDetails(mCardMerchantID, new CardDataManager.DataResultListener() {
                    @Override
                    public void onFinish(boolean ret, Object... params) {
                        // Success needs both ret and at least one param. params[0] is taken as the
                        // merchant, and a null merchant leaves the screen as it was, with no
                        // failure layout.
                        if (ret && params != null && params.length > 0) {
                            mCardMerchant = (CardMerchant) params[0];
                            if (mCardMerchant != null) {
                                ViewUtils.runInHandlerThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUI();
                                    }
                                });
                            }
                        } else {
                            // The fetch callback may run off the main thread, so every view change
                            // in it is posted through runInHandlerThread.
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    layoutContent.setVisibility(View.GONE);
                                    layoutNetworkFailed.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        // Posted separately from the success and failure branches so that the
                        // dialog closes on either result.
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                            }
                        });
                    }
                }, true);
            }
        } else {
            updateUI();
        }
    }

    private void updateUI() {
        if (mCardMerchant != null) {
            layoutContent.setVisibility(View.VISIBLE);
            layoutNetworkFailed.setVisibility(View.GONE);
            // Sets the booking-page labels for mSelectDate and starts the class fetch, so both
            // pages are filled from a single updateUI call.
            afterChooseDate(mSelectDate);
            // autoSetFavorited runs before isFavorited is read below, so the top-bar icon shows
            // the state it sets.
            mCardMerchant.autoSetFavorited();

            if (LangUtils.isNotEmpty(mCardMerchant.getLogoKey())) {
                logoImageView.setImageKey(mCardMerchant.getLogoKey());
            } else {
                logoImageView.setImageResource(R.drawable.venue_pic);
            }
            if (mCardMerchant.isFavorited()) {
                setRight0Img(R.drawable.pic_fav_selcted);
            } else {
                setRight0Img(R.drawable.pic_fav_not_selcted);
            }


            String merchantName = mCardMerchant.getName();
            if (LangUtils.isNotEmpty(merchantName)) {
                // Breaks a name at the first bracket so that the bracketed part sits on a second
                // line. For example, "Gym (North)" becomes "Gym " on one line and "(North)" on the
                // next. An ASCII bracket is checked first, and the full-width bracket only when
                // there is none. Names that split into ten or more pieces are left unchanged.
                if (merchantName.contains("(")) {
                    String[] names = merchantName.split("\\(");
                    if ((names.length>1)&&(names.length<10)){
                        merchantName = names[0] + "\n(" + names[1];
                    }
                } else if (merchantName.contains("（")) {
                    String[] names = merchantName.split("（");
                    if ((names.length>1)&&(names.length<10)){
                        merchantName = names[0] + "\n（" + names[1];
                    }
                }

                clubNameTextView.setText(merchantName);
            }

            // The first counter drawing uses the current isCiKaSupportedByOneClass.
            // updateClassList draws it again after the classes of the day arrive.
            updateRemainingInfo();

            // summary
            if (LangUtils.isNotEmpty(mCardMerchant.getDesc())) {
                layoutInfoSummary.setVisibility(View.VISIBLE);
                ctvInfoSummary.setDesc(mCardMerchant.getDesc(), TextView.BufferType.NORMAL, ivInfoSummaryRightArrow);
                layoutInfoSummaryBottomLine.setVisibility(View.VISIBLE);
                ivInfoSummaryRightArrow.setVisibility(View.VISIBLE);
            } else {
                layoutInfoSummary.setVisibility(View.GONE);
                layoutInfoSummaryBottomLine.setVisibility(View.GONE);
            }

            // facilities
            updateFacilitiesLayout(mCardMerchant.getFacilities());
            // pics
            updatePicturesLayout(mCardMerchant.getPics());
            // comments
            updateCommentsLayout();
            // phone
            updateCallsLayout();
            // year card
            updateYearCardLayout(mCardMerchant.getYearCards());
            if (LangUtils.isNotEmpty(mCardMerchant.getLocation())) {
                tvLocation.setText(mCardMerchant.getLocation());
                tvLocation.setVisibility(View.VISIBLE);
            } else {
                tvLocation.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns true as soon as one class has restrict type 1. A null or empty list gives false, so
     * a failed or empty fetch counts as not supported.
     */
    private boolean isCikaSupportedByOneClass(List<CardClass> classes) {
        boolean supportCiKa =false;
        if (LangUtils.isNotEmpty(classes)) {
            for (CardClass cc : classes){
                if (cc.getRestrictType()== 1){
                    supportCiKa = true;
                    break;
                }
            }
        }
        return supportCiKa;
    }

    private void updateRemainingInfo(){
        if (mCardMerchant != null) {
            // Any restrict type other than 0 hides the counter row. The tip text is still set, but
            // it is not seen while the row is hidden.
            if (mCardMerchant.getRestrictType() != 0){
                layoutRemains.setVisibility(View.GONE);
                tvRemainTimes.setText(getString(R.string.merchant_remain_times_cika_tip));
            } else {
                layoutRemains.setVisibility(View.VISIBLE);
                // Allows at most three bookings, and the result is clamped to 0..3. For example,
                // orderNum 1 leaves 2, orderNum 5 gives -2 and is raised to 0, and a negative
                // orderNum is lowered to 3.
                int remainingNum = 3 - mCardMerchant.getOrderNum();
                if (remainingNum < 0){
                    remainingNum = 0;
                }
                if (remainingNum > 3){
                    remainingNum = 3;
                }
                // All three images are reset to check_in first. Each case then turns as many
                // images to check_out as there are bookings left, from the right, so a screen
                // reused for another count does not keep old images.
                ivRemain1.setImageResource(R.drawable.pic_check_in);
                ivRemain2.setImageResource(R.drawable.pic_check_in);
                ivRemain3.setImageResource(R.drawable.pic_check_in);
                switch (remainingNum) {
                    case 0:
                        // 如果不是卡时兼容而且当前选中的场馆是不可以约的 那么提示是暂时不可约
                        if (isCiKaSupportedByOneClass){
                            tvRemainTimes.setText(getString(R.string.tmp_order_times_support_cika));
                        } else {
                            tvRemainTimes.setText(getString(R.string.tmp_order_times));
                        }
                        break;
                    case 1:
                        ivRemain3.setImageResource(R.drawable.pic_check_out);
                        tvRemainTimes.setText(getString(R.string.merchant_remain_times_1));
                        break;
                    case 2:
                        ivRemain2.setImageResource(R.drawable.pic_check_out);
                        ivRemain3.setImageResource(R.drawable.pic_check_out);
                        tvRemainTimes.setText(getString(R.string.merchant_remain_times_2));
                        break;
                    case 3:
                        ivRemain1.setImageResource(R.drawable.pic_check_out);
                        ivRemain2.setImageResource(R.drawable.pic_check_out);
                        ivRemain3.setImageResource(R.drawable.pic_check_out);
                        tvRemainTimes.setText(getString(R.string.merchant_remain_times_3));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 生成健身房设施
     */
    private void updateFacilitiesLayout(List<CardMerchant.CardFacility> facilitiesTypeArray) {
        // The container is emptied first, so repeated updateUI calls do not add the icons twice.
        // If the container is null, nothing changes, including the visibility of the section.
        if (layoutFacilitiesContainer != null) {
            layoutFacilitiesContainer.removeAllViews();
            if (LangUtils.isEmpty(facilitiesTypeArray)) {
                layoutFacilities.setVisibility(View.GONE);
                layoutFacilitiesBottomLine.setVisibility(View.GONE);
            } else {
                List<CardMerchant.CardFacility> facilitiesProvided = new ArrayList<>();
                // Only facilities whose isProvided is set are shown. A list with none of them
                // hides the section just as an empty list does.
                for (CardMerchant.CardFacility cf : facilitiesTypeArray) {
                    if (cf.isProvided) {
                        facilitiesProvided.add(cf);
                    }
                }
                if (LangUtils.isEmpty(facilitiesProvided)) {
                    layoutFacilities.setVisibility(View.GONE);
                    layoutFacilitiesBottomLine.setVisibility(View.GONE);
                } else {
                    layoutFacilities.setVisibility(View.VISIBLE);
                    layoutFacilitiesBottomLine.setVisibility(View.VISIBLE);
                    for (int i = 0; i < facilitiesProvided.size(); i++) {
                        // 用这个LL只是为了把logo跟文字纵向居中放到flowLayout中
                        LinearLayout itemLayout = new LinearLayout(this);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        itemLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        itemLayout.setPadding(0, ViewUtils.rp(10), 0, 0);
                        ImageView ivLogo = new ImageView(this);
                        // The icon is chosen from the facility's name by
                        // MerchantFacilitiesActivity.getLogoResID, the same lookup the full
                        // facility screen uses.
                        ivLogo.setImageResource(MerchantFacilitiesActivity.getLogoResID(facilitiesProvided.get(i).facilityName));
                        ivLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        itemLayout.addView(ivLogo, ViewUtils.rp(18), ViewUtils.rp(18));
                        TextView tvName = new TextView(this);
                        tvName.setPadding(ViewUtils.rp(8), 0, ViewUtils.rp(20), 0);
                        tvName.setTextColor(getResources().getColor(R.color.text_color_gray));
                        tvName.setText(facilitiesProvided.get(i).facilityName);
                        tvName.setSingleLine();
                        // A long facility name stays on one line and is cut with an ellipsis at
                        // the end, so one item cannot grow taller than the others.
                        tvName.setEllipsize(TextUtils.TruncateAt.END);
                        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        itemLayout.addView(tvName);
                        layoutFacilitiesContainer.addView(itemLayout, params);
                    }
                }
            }

        }
    }

    /**
     * 年卡
     */
    private void updateYearCardLayout(List<CardYear> yearCards) {
        if (layoutYearCardContainer != null) {
            // The container is cleared before rebuilding, so calling updateUI again shows each
            // card once.
            layoutYearCardContainer.removeAllViews();
        }
        if (LangUtils.isEmpty(yearCards)) {
            layoutYearCard.setVisibility(View.GONE);
            layoutYearCardBottonLine.setVisibility(View.GONE);
        } else {
            layoutYearCard.setVisibility(View.VISIBLE);
            layoutYearCardBottonLine.setVisibility(View.VISIBLE);
            // More than three cards shows the "more" label. Tapping the section then opens
            // YearCardActivity without a card id so that the full list can be seen.
            boolean beyond3yearCard = yearCards.size() > 3;
            // 如果多余三条年卡显示更多icon
            if (beyond3yearCard) {
                tvYearCardMore.setVisibility(View.VISIBLE);
            } else {
                tvYearCardMore.setVisibility(View.GONE);
            }
            // Builds at most three card rows. The divider is hidden on index size − 1, so with two
            // cards the second has none. With five cards that index is never built, and all three
            // rows shown keep their dividers.
            for (int i = 0; i < Math.min(yearCards.size(), 3); i++) {
                if (layoutYearCardContainer != null) {
                    layoutYearCardContainer.addView(generateYearCardItemView(
                            yearCards.get(i), i == yearCards.size() - 1, beyond3yearCard));
                }
            }
        }

    }

    /**
     * 生成年卡item项
     */
    private View generateYearCardItemView(final CardYear yearCard, boolean bHideBottomLine, boolean beyond3yearCard) {
        // Inflated without a parent, so the container's addView gives it the container's default
        // layout params.
        View convertView = View.inflate(this, R.layout.merchant_info_year_card_item, null);
        View viewCallBottomLine = convertView.findViewById(R.id.year_card_item_bottom_line);
        if (bHideBottomLine) {
            viewCallBottomLine.setVisibility(View.INVISIBLE);
        } else {
            viewCallBottomLine.setVisibility(View.VISIBLE);
        }
        TextView tvRealPrice = ((TextView) convertView.findViewById(R.id.tv_year_card_price));
        TextView tvOldPrice = ((TextView) convertView.findViewById(R.id.tv_year_card_price_old));
        // Sets the paint flags directly, so the old price is struck through and also anti-aliased.
        tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        TextView tvTitle = ((TextView) convertView.findViewById(R.id.tv_year_card_title));
        TextView tvDesc = ((TextView) convertView.findViewById(R.id.tv_year_card_tip));

        tvTitle.setText(yearCard.getTitle());
        tvDesc.setText(yearCard.getShortDesc());
        tvRealPrice.setText(getString(R.string.format_money, yearCard.getSellPriceDesc()));

        // An original price of -1 means there is none, so the struck-through old price is hidden
        // and only the sale price shows.
        if (yearCard.getOrgPrice() == -1) {
            tvOldPrice.setVisibility(View.GONE);
        } else {
            tvOldPrice.setVisibility(View.VISIBLE);
            tvOldPrice.setText(getString(R.string.format_money, yearCard.getOrgPriceDesc()));
        }
        // The row opens YearCardActivity for its own card. The merchant id comes from the card's
        // GID and is passed as a string, as the section click in onClick also does.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("single_card_merchant_id", String.valueOf(yearCard.getGID()));
                bundle.putString("activity_card_year_id", yearCard.getCardID());
                JumpCenter.Jump2Activity(MerchantInfoActivity.this, YearCardActivity.class, -1, bundle);
            }
        });
        return convertView;
    }

    private void updatePicturesLayout(List<String> picUrls) {

        // Photos are set only when there are some. An empty list hides the strip and leaves the
        // adapter with its previous URLs.
        if (LangUtils.isEmpty(picUrls)) {
            layoutPics.setVisibility(View.GONE);
            layoutPicsBottomLine.setVisibility(View.GONE);
        } else {
            layoutPics.setVisibility(View.VISIBLE);
            layoutPicsBottomLine.setVisibility(View.VISIBLE);
            mImageRecyclerAdapter.setImageUrls(picUrls);
        }

    }

    private void updateCommentsTitle() {
        // Negative counters, including the initial -1, are raised to 0 and stored that way, so the
        // comment list screen later receives 0 and not -1.
        if (mTotalCommentsNum < 0) {
            mTotalCommentsNum = 0;
        }
        String strCommentTitle = getString(R.string
                .merchant_comments_title, mTotalCommentsNum);
        if (mTotalFavorsNum < 0) {
            mTotalFavorsNum = 0;
        }
        tvRecomend.setText(getString(R.string.merchant_recommend, mTotalFavorsNum));
        // Styles the title from the first "(" to the end with a 14-unit size and a separate
        // colour. If the formatted title were "Reviews(12)", only "(12)" would get the smaller,
        // coloured style.
        int index = strCommentTitle.indexOf("(");
        Spannable spanString = new SpannableString(strCommentTitle);
        spanString.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),
                index, strCommentTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_net_btn)), index, strCommentTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tvComment.setText(spanString);
    }

    /**
     * Called from the comment request callback, so all view work is posted to the main thread. The
     * counters it shows were stored by fetchMerchantComments just before the call.
     */
    private void afterFetchComments(final List<CardComment> listComments) {
        ViewUtils.post(new Runnable() {
            @Override
            public void run() {
                updateCommentsTitle();
                if (layoutCommentsContainer != null) {
                    pbRecomend.setVisibility(View.INVISIBLE);

                    // The header becomes clickable only after comments arrive, so a tap cannot
                    // open the comment list before the counters are known.
                    layoutComment.setOnClickListener(MerchantInfoActivity.this);

                    layoutCommentsContainer.setVisibility(View.VISIBLE);
                    // The container is emptied before filling, so a refetch after returning from
                    // the comment list replaces the old items instead of adding to them.
                    layoutCommentsContainer.removeAllViews();
                    // With no comments, a placeholder picture and text are shown. The placeholder
                    // itself also opens the comment list, with the same extras as the header.
                    if (LangUtils.isEmpty(listComments)) {
                        ImageView ivCommentsEmpty = new ImageView(MerchantInfoActivity.this);
                        ivCommentsEmpty.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        ivCommentsEmpty.setImageResource(R.drawable.no_review_pic);
                        ivCommentsEmpty.setPadding(0, ViewUtils.rp(36), 0, ViewUtils.rp(15));
                        layoutCommentsContainer.addView(ivCommentsEmpty);
                        TextView tvEmpty = new TextView(MerchantInfoActivity.this);
                        tvEmpty.setTextColor(getResources().getColor(R.color.hint_gray));
                        tvEmpty.setText(R.string.merchant_comment_empty);
                        tvEmpty.setSingleLine();
                        tvEmpty.setEllipsize(TextUtils.TruncateAt.END);
                        tvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        tvEmpty.setPadding(0, 0, 0, ViewUtils.rp(36));
                        tvEmpty.setGravity(Gravity.CENTER);
                        layoutCommentsContainer.addView(tvEmpty);
                        layoutCommentsContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mCardMerchant != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("publish_comment_merchant_total_comment_num", mTotalCommentsNum);
                                    bundle.putInt("publish_comment_merchant_total_favor_num", mTotalFavorsNum);
                                    bundle.putInt("publish_comment_merchant_id", (int) mCardMerchant.getMerchantID());
                                    bundle.putString("publish_comment_merchant_name", mCardMerchant.getName());
                                    JumpCenter.Jump2Activity(MerchantInfoActivity.this, CommentListActivity.class, REQUEST_CODE_COMMENT_LIST_ACTIVITY, bundle);
                                }
                            }
                        });
                    } else {
                        // Shows at most the first two comments, in the order the server returned
                        // them. All the comments are on the comment list screen.
                        for (int i = 0; i < Math.min(2, listComments.size()); i++) {
                            layoutCommentsContainer.addView(generateCommentItemView(listComments.get(i)));
                        }
                    }
                }
            }
        });

    }

    /**
     * 加载评论
     */
    private void updateCommentsLayout() {
        if (mCardMerchant != null || mCardMerchantID > 0) {
            // Styles the zero-count title the same way updateCommentsTitle does, so the header
            // looks the same before and after loading.
            String strCommentTitle = getString(R.string.merchant_comments_title, 0);
            int index = strCommentTitle.indexOf("(");
            Spannable spanString = new SpannableString(strCommentTitle);
            spanString.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),
                    index, strCommentTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_net_btn)), index, strCommentTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tvComment.setText(spanString);
            tvRecomend.setText(getString(R.string.merchant_recommend, 0));
            layoutCommentsContainer.setVisibility(View.GONE);
            pbRecomend.setVisibility(View.VISIBLE);
            fetchMerchantComments(mCardMerchant.getMerchantID());
        }else{
            LogUtils.w("Merchant data error!");
            return;
        }
    }

    private void updateCallsLayout() {
        if (layoutCallContainer != null) {
            // Removes the rows generated last time, so numbers are not repeated when updateUI runs
            // again.
            layoutCallContainer.removeAllViews();
        }
        if (LangUtils.isNotEmpty(mCardMerchant.getPhone())){
            layoutCall.setVisibility(View.VISIBLE);
            String phoneString = mCardMerchant.getPhone();
            String[] phoneArrays = null;
            // Splits on the first separator found, in this order: space, ASCII comma, full-width
            // comma. For example, "111 222 333" gives three numbers. The first goes into the fixed
            // row titled as contact 1, and the generated rows are titled 2 and 3.
            if (phoneString.contains(" ")) {
                phoneArrays = phoneString.split(" ");
            } else if (phoneString.contains(",")) {
                phoneArrays = phoneString.split(",");
            } else if (phoneString.contains("，")) {
                phoneArrays = phoneString.split("，");
            }
            if (null != phoneArrays && phoneArrays.length > 1) {
                viewCallBottomLine.setVisibility(View.VISIBLE);
                tvCallTitle.setText(getString(R.string.merchant_contact_2, 1));
                tvPhoneNumber.setText(phoneArrays[0]);
                // Index i + 1 gives the generated rows titles numbered from 2, after the fixed row
                // numbered 1. Only the last row hides its divider.
                for (int i = 1; i < phoneArrays.length; i++) {
                    if (layoutCallContainer != null) {
                        layoutCallContainer.addView(generateCallItemView(phoneArrays[i], i + 1, i == phoneArrays.length - 1));
                    }
                }
            } else {
                tvCallTitle.setText(getString(R.string.merchant_contact));
                tvPhoneNumber.setText(phoneString);
                viewCallBottomLine.setVisibility(View.INVISIBLE);
            }
        }else{
            layoutCall.setVisibility(View.GONE);
        }

    }

    /**
     * 生成电话item项
     */
    private View generateCallItemView(final String phoneString, int index, boolean bHideBottomLine) {
        View convertView = View.inflate(this, R.layout.merchant_info_call_item, null);
        TextView tvPhoneNumber = ((TextView) convertView.findViewById(R.id.tv_phone_number));
        TextView tvCallTitle = ((TextView) convertView.findViewById(R.id.tv_call_title));
        ImageView ivCall = ((ImageView) convertView.findViewById(R.id.iv_call_icon));
        View viewCallBottomLine = convertView.findViewById(R.id.call_bottom_line);
        if (bHideBottomLine) {
            viewCallBottomLine.setVisibility(View.INVISIBLE);
        } else {
            viewCallBottomLine.setVisibility(View.VISIBLE);
        }
        tvCallTitle.setText(getString(R.string.merchant_contact_2, index));
        tvPhoneNumber.setText(phoneString);
        tvPhoneNumber.getPaint().setAntiAlias(true);
        ivCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number already filled in and does not
                // place the call. The number is joined to "tel:" as written, with no cleanup.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                        .parse("tel:" + phoneString));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        tvPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                        .parse("tel:" + phoneString));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Builds one comment row from the comment's fields. A null comment returns the inflated layout
     * unchanged, with its default texts and images.
     */
    private View generateCommentItemView(final CardComment userComment) {
        View convertView = View.inflate(this, R.layout.comment_item, null);
        TextView tvName = ((TextView) convertView.findViewById(R.id.tv_name));
        CollapsibleBlueTextView tvDec = ((CollapsibleBlueTextView) convertView.findViewById(R.id.tv_dec));
        TextView tvPraiseNum = ((TextView) convertView.findViewById(R.id.tv_praise_num));
        TextView tvDate = ((TextView) convertView.findViewById(R.id.tv_date));
        RoundLazyImageView ivLogo = ((RoundLazyImageView) convertView.findViewById(R.id.iv_user_logo));
        ImageView ivLevel1 = ((ImageView) convertView.findViewById(R.id.iv_judge_1));
        ImageView ivLevel2 = ((ImageView) convertView.findViewById(R.id.iv_judge_2));
        ImageView ivLevel3 = ((ImageView) convertView.findViewById(R.id.iv_judge_3));
        ImageView ivLevel4 = ((ImageView) convertView.findViewById(R.id.iv_judge_4));
        ImageView ivLevel5 = ((ImageView) convertView.findViewById(R.id.iv_judge_5));

        LinearLayout layoutPraise = ((LinearLayout) convertView.findViewById(R.id.layout_praise));
        ImageView ivPraise = ((ImageView) convertView.findViewById(R.id.iv_praise));

        ImageView ivCourseSwim = ((ImageView) convertView.findViewById(R.id.iv_swim));
        ImageView ivCourseBike = ((ImageView) convertView.findViewById(R.id.iv_bike));
        ImageView ivCourseDance = ((ImageView) convertView.findViewById(R.id.iv_dance));
        ImageView ivCourseHickey = ((ImageView) convertView.findViewById(R.id.iv_hickey));
        ImageView ivCourseWushu = ((ImageView) convertView.findViewById(R.id.iv_wushu));
        ImageView ivCourseYoga = ((ImageView) convertView.findViewById(R.id.iv_yoga));

        NoScrollGridView gvPics = ((NoScrollGridView) convertView.findViewById(R.id.gv_pic));

        if (userComment != null) {
            // username
            tvName.setText(userComment.getUserName() != null ? userComment.getUserName() : "");
            // commemt
            tvDec.setDesc(userComment.getContent() != null ? userComment.getContent() : "",
                    TextView.BufferType.NORMAL, null);
            // praise
            tvPraiseNum.setText(String.valueOf(userComment.getLikeNum()));
            // Shown as liked only when the user liked it and the count is above zero, so a stale
            // like flag with a count of 0 is drawn grey.
            if (userComment.isLike() && (userComment.getLikeNum() > 0)) {
                ivPraise.setImageResource(R.drawable.pic_zan_blue);
                tvPraiseNum.setTextColor(getResources().getColor(R.color.text_color_blue));
            } else {
                ivPraise.setImageResource(R.drawable.pic_zan_gray);
                tvPraiseNum.setTextColor(getResources().getColor(R.color.text_color_gray));
            }
            layoutPraise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Liking needs a logged-in session. Otherwise PhoneConfirmActivity is opened
                    // and no request is sent.
                    if (!CardSessionManager.getSessionManager().isLogin()) {
                        Intent i = new Intent(MerchantInfoActivity.this, PhoneConfirmActivity.class);
                        startActivity(i);
                    } else {
                        if (userComment != null) {
                            // A negative comment id cannot be sent to the server, so a failure
                            // toast is shown instead.
                            if (userComment.getCommentID() < 0) {
                                ViewUtils.showToast(getString(R.string.comment_like_fail_tip_0), Toast.LENGTH_LONG);
                            } else {
                                // Sends the opposite of the current state, so one tap likes and
                                // the next removes the like. The local state changes only after
                                // the server replies with code 0.
                                performLikeOrNot(!userComment.isLike(), userComment.getCommentID(), new UrlRequest.RequestDelegate() {
                                    @Override
                                    public void requestFinished(UrlRequest request) {
                                        JSONObject json = request.getJsonData();
                                        LogUtils.d("#### performLikeOrNot json=%s", json);
                                        int code = WebUtils.getJsonInt(json, "code", -1);
                                        if (code == 0) {
                                            ViewUtils.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The count is worked out from the old like flag
                                                    // before the flag flips. For example, liked with 4
                                                    // becomes unliked with 3, and unliked with 4 becomes
                                                    // liked with 5.
                                                    userComment.setLikeNum(userComment.isLike() ? (userComment.getLikeNum() - 1) : (userComment.getLikeNum() + 1));
                                                    userComment.setLike(!userComment.isLike());
                                                    ((TextView) v.findViewById(R.id.tv_praise_num)).setText(String.valueOf(userComment.getLikeNum()));
                                                    if (userComment.isLike() && (userComment.getLikeNum() > 0)) {
                                                        ((ImageView) v.findViewById(R.id.iv_praise)).setImageResource(R.drawable.pic_zan_blue);
                                                        ((TextView) v.findViewById(R.id.tv_praise_num)).setTextColor(getResources().getColor(R.color.text_color_blue));
                                                    } else {
                                                        ((ImageView) v.findViewById(R.id.iv_praise)).setImageResource(R.drawable.pic_zan_gray);
                                                        ((TextView) v.findViewById(R.id.tv_praise_num)).setTextColor(getResources().getColor(R.color.text_color_gray));
                                                    }
                                                }
                                            });
                                        } else {
                                            // Any code other than 0, or a missing one (read as
                                            // -1), counts as a failure, and the local like state
                                            // stays as it was.
                                            ViewUtils.showToast(getString(R.string.comment_like_fail_tip_1), Toast.LENGTH_LONG);
                                        }
                                    }

                                    @Override
                                    public void requestFailed(UrlRequest request, int statusCode) {
                                        ViewUtils.showToast(getString(R.string.comment_like_fail_tip_1), Toast.LENGTH_LONG);
                                    }
                                });
                            }
                        }

                    }
                }
            });
            // date
            if (LangUtils.isNotEmpty(userComment.getEditTime())) {
                String strTime = userComment.getEditTime();
                // Keeps only the part before the first "T", which turns an ISO-style timestamp
                // into its date part. A string with no "T", or one that starts with it, is shown
                // whole.
                int indexOfT = strTime.indexOf("T");
                if (indexOfT > 0) {
                    strTime = strTime.substring(0, indexOfT);
                }
                tvDate.setText(strTime);
            } else {
                tvDate.setText("");
            }
            // flags
            if (userComment.getCourses() != null) {
                ivCourseHickey.setVisibility(View.GONE);
                ivCourseSwim.setVisibility(View.GONE);
                ivCourseYoga.setVisibility(View.GONE);
                ivCourseDance.setVisibility(View.GONE);
                ivCourseBike.setVisibility(View.GONE);
                ivCourseWushu.setVisibility(View.GONE);
                for (int type : userComment.getCourses()) {
                    if (type == 1) {
                        ivCourseHickey.setVisibility(View.VISIBLE);
                    } else if (type == 2) {
                        ivCourseSwim.setVisibility(View.VISIBLE);
                    } else if (type == 3) {
                        ivCourseYoga.setVisibility(View.VISIBLE);
                    } else if (type == 4) {
                        ivCourseDance.setVisibility(View.VISIBLE);
                    } else if (type == 5) {
                        ivCourseBike.setVisibility(View.VISIBLE);
                    } else if (type == 6) {
                        ivCourseWushu.setVisibility(View.VISIBLE);
                    }
                }
            }
            // logo
            ivLogo.setDefaultImageResId(R.drawable.ic_user_default_logo_in_comments_list);
            if (userComment.getUserLogo() != null) {
                ivLogo.setImageKey(userComment.getUserLogo());
            }
            //pictures
            final List<String> picList = userComment.parseImgsPathes();
            if (LangUtils.isNotEmpty(picList)) {
                gvPics.setVisibility(View.VISIBLE);
                CommentPicturesAdapter adapter = new CommentPicturesAdapter(this, picList);
                gvPics.setAdapter(adapter);
                gvPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (LangUtils.isEmpty(picList)) {
                            return;
                        }
                        PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(MerchantInfoActivity.this);
                        intent.setCurrentIndex(position);
                        intent.setTotalPhotoes((ArrayList<String>) picList);
                        startActivity(intent);
                    }
                });
            } else {
                gvPics.setVisibility(View.GONE);
            }
            // level
            switch (userComment.getRating()) {
                case 1:
                    ivLevel1.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel2.setImageResource(R.drawable.pic_star_gray);
                    ivLevel3.setImageResource(R.drawable.pic_star_gray);
                    ivLevel4.setImageResource(R.drawable.pic_star_gray);
                    ivLevel5.setImageResource(R.drawable.pic_star_gray);
                    break;
                case 2:
                    ivLevel1.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel2.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel3.setImageResource(R.drawable.pic_star_gray);
                    ivLevel4.setImageResource(R.drawable.pic_star_gray);
                    ivLevel5.setImageResource(R.drawable.pic_star_gray);
                    break;
                case 3:
                    ivLevel1.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel2.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel3.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel4.setImageResource(R.drawable.pic_star_gray);
                    ivLevel5.setImageResource(R.drawable.pic_star_gray);
                    break;
                case 4:
                    ivLevel1.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel2.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel3.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel4.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel5.setImageResource(R.drawable.pic_star_gray);
                    break;
                case 5:
                    ivLevel1.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel2.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel3.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel4.setImageResource(R.drawable.pic_star_yellow);
                    ivLevel5.setImageResource(R.drawable.pic_star_yellow);
                    break;
                default:
                    break;
            }
        }
        return convertView;
    }


    /**
     * 执行评论“赞”“不赞”操作
     */
    private void performLikeOrNot(boolean bLike, int cid, UrlRequest.RequestDelegate rd) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("cid", cid);
        params.put("like", bLike ? 1 : -1);
        UrlRequest r = new UrlRequest("comment/like", params);
        LogUtils.d("#### performLikeOrNot url=%s", r.getUrl());
        r.setDelegate(rd);
        r.start();
    }

    /**
     * 修改tab2界面的日期，并更新list
     */
    private void afterChooseDate(Date date) {
        LogUtils.d("dddddddddd after choosedate");
        // The three formats come from string resources and follow the device locale. They are
        // rebuilt on every call.
        SimpleDateFormat formatWeekAndDay = new SimpleDateFormat(getString(R.string
                .fomat_tab2_date_with_week2), Locale.getDefault());
        SimpleDateFormat formatWeek = new SimpleDateFormat(getString(R.string
                .fomat_tab2_week), Locale.getDefault());
        SimpleDateFormat formatDay = new SimpleDateFormat(getString(R.string
                .fomat_tab2_date), Locale.getDefault());

        Date today = new Date();
        // Booking is open from today to six days later. This bound must match the one onClick
        // checks before moving forward.
        Date nextWeekOfToday = LangUtils.dateByAddingTimeDay(today, 6);

        // On today the back arrow loses its pressed background, because onClick refuses to go
        // before today. On the last bookable day the forward arrow loses it. Every other day gives
        // both arrows the pressed background.
        if (LangUtils.isSameDay(date, today)) {
            tvToday.setText(getString(R.string.today));
            layoutToYesterday.setBackgroundColor(getResources().getColor(R.color.transparency));
        } else if (LangUtils.isSameDay(date, nextWeekOfToday)) {
            layoutToTomorrow.setBackgroundColor(getResources().getColor(R.color.transparency));
            tvToday.setText(formatWeekAndDay.format(date));
            layoutToYesterday.setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
        } else {
            layoutToTomorrow.setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
            tvToday.setText(formatWeekAndDay.format(date));
            layoutToYesterday.setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
        }

        // A neighbour that is today is labelled as today instead of with a date. For example, when
        // tomorrow is selected, the left label reads as today.
        Date lastDate = LangUtils.dateByAddingTimeDay(date, -1);
        tvYesterday.setText(LangUtils.isSameDay(lastDate, today) ?
                getString(R.string.today) : formatDay.format(lastDate));

        Date nextDate = LangUtils.dateByAddingTimeDay(date, 1);
        tvTomorrow.setText(LangUtils.isSameDay(nextDate, today) ?
                getString(R.string.today) : formatWeek.format(nextDate));

        // The selected day is stored before the fetch, because updateClassList reads mSelectDate.
        // The list's refresh indicator is started to show loading, and the fetch callback stops
        // it.
        mSelectDate = date;
        updateClassList();
        mListView.startRefresh();
    }

    /**
     * 更新课程信息（价格 时间）
     */
    private void updateClassList() {
        // Needs a loaded merchant with an id of zero or more. Otherwise it only stops the refresh
        // indicator so that it does not keep spinning.
        if (mCardMerchant != null && mCardMerchant.getMerchantID() >= 0) {
            CardDataManager.fetchClassDataOfMerchant(mCardMerchant.getMerchantID(), mSelectDate, new CardDataManager.DataResultListener() {
                @Override
                public void onFinish(boolean ret, Object... params) {
                    LogUtils.d("dddddddddddddd fetch class ret:%s",ret);
                    if (ret) {
                        if (params != null && params.length > 0) {
                            final ArrayList<CardClass> list = (ArrayList<CardClass>) params[0];
                            // The support flag is worked out in the callback, before the adapter
                            // is updated, so the updateRemainingInfo posted later sees the value
                            // for this day.
                            isCiKaSupportedByOneClass = isCikaSupportedByOneClass(list);
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is told two things: whether the merchant's
                                    // restrict type is 1, and whether the merchant has used its
                                    // three bookings (orderNum of 3 or more), which matches the
                                    // limit in updateRemainingInfo.
                                    boolean onlySupportCika = false;
                                    boolean merchantRemaining0= false;
                                    if (mCardMerchant!=null){
                                        onlySupportCika = (mCardMerchant.getRestrictType()==1);
                                        merchantRemaining0 = (mCardMerchant.getOrderNum()>=3);
                                    }
                                    mAdapter.setList(list,onlySupportCika,merchantRemaining0);
                                }
                            });
                        } else {
                            // A success without a list, and also a failure, clear the flag and
                            // leave the adapter with its previous classes.
                            isCiKaSupportedByOneClass = false;
                        }
                    } else {
                        isCiKaSupportedByOneClass = false;

                    }

                    // Always redraws the counter and stops the refresh, whatever the result, so
                    // the pull-to-refresh indicator cannot be left spinning.
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            updateRemainingInfo();
                        }
                    });
                    stopLoadInmainThread();
                }
            });
        } else {
            stopLoadInmainThread();
        }
    }


    private void showConflictDialog() {
        // The positive button's listener has an empty body, so the dialog only shows the banned
        // message with its icon.
        CustomDialog.Builder b = new CustomDialog.Builder(this)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        CustomDialog d = b.create();

        CustomDialogHelper.setIconDialogMessage(d, R.drawable.ic_book_failed, getString(R.string.merchant_is_banned));
        d.show();
    }

    private void showToast(@CheckForNull final String msg, final int duration) {
        // Null or empty messages are dropped. Other messages are shown straight away on the main
        // thread, or posted there from the favorite callbacks.
        if (LangUtils.isEmpty(msg)) {
            return;
        }

        if (ViewUtils.isMainThread()) {
            showCollectToast(msg, duration);
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    showCollectToast(msg, duration);
                }
            });
        }
    }

    /**
     * Of the listener's events, only the network change acts here. The first switch to online
     * reloads the class list and then unregisters the listener, so the reload happens once per
     * registration.
     */
    private void createOnStatusChangedListener() {
        onStatusChangedListener = new CardSessionManager.OnStatusChangedListener() {
            @Override
            public void onUserInfoUpdated() {

            }

            @Override
            public void onSessionChanged(CardSessionManager.SessionStatus mode) {

            }

            @Override
            public void onNetWorkChanged(CardSessionManager.SessionMode mode) {
                if (mode == CardSessionManager.SessionMode.OnLine) {
                    ViewUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            updateClassList();
                            if (onStatusChangedListener != null) {
                                CardSessionManager.getSessionManager().unregisterStatusChangedListener(onStatusChangedListener);
                            }
                        }
                    });
                }
            }

            @Override
            public void onOrdersChanged(boolean order) {

            }
        };
        CardSessionManager.getSessionManager().registerStatusChangedListener(onStatusChangedListener);
    }

    private void initShare() {
        // Sets generic share texts for each channel from string resources. onRightClick replaces
        // them with the merchant's texts once the merchant has loaded.
        mShareHelper = new ShareHelper(this);
        String strQQDesc = ViewUtils.getString(R.string.share_qq_desc_default);
        String strQQTitle = ViewUtils.getString(R.string.share_qq_title_default);
        String strWeiboDesc = ViewUtils.getString(R.string.share_weibo_desc_default);
        String strWeiboTitle = ViewUtils.getString(R.string.share_weibo_title_default);
        String strWeiXinDesc = ViewUtils.getString(R.string.share_weixin_desc_default);
        String strWeiXinTitle = ViewUtils.getString(R.string.share_weixin_title_default);
        String strPYQDesc = ViewUtils.getString(R.string.share_pyq_desc_default);
        String strPYQTitle = ViewUtils.getString(R.string.share_pyq_title_default);

        mShareHelper.setWxFriendShareDec(strWeiXinTitle, strWeiXinDesc);
        mShareHelper.setWxAllShareDec(strPYQTitle, strPYQDesc);
        mShareHelper.setQQShareDec(strQQTitle, strQQDesc);
        mShareHelper.setWeiboShareDec(strWeiboTitle + "\n" + strWeiboDesc);
    }

    private void showCollectToast(String msg, int duration) {
        // Inflated with the application context, so the custom centred toast does not hold on to
        // this activity.
        TextView tv = (TextView) View.inflate(CardManager.getApplicationContext(), R.layout
                .view_toast_center_tv, null);
        tv.setText(msg);
        Toast t = new Toast(tv.getContext());
        t.setView(tv);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.setDuration(Toast.LENGTH_SHORT);
        t.show();
    }

    private void collectMerchant() {
        // Does nothing until the merchant is loaded. When the user is not logged in, it opens
        // PhoneConfirmActivity with the merchant serialized in the bundle, and the favorite state
        // is left alone.
        if (mCardMerchant == null) {
            return;
        }
        if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
            if (!mCardMerchant.isFavorited()) {
                // The icon changes at once, before the server answers. A failed add sets the
                // merchant back to not favorited and posts the empty icon again.
                setRight0Img(R.drawable.pic_fav_selcted);
                CardDataManager.addFavoriteMerchant(mCardMerchant.getMerchantID(), new CardDataManager.DataResultListener() {
                    @Override
                    public void onFinish(boolean ret, Object... params) {
                        if (ret) {
                            mCardMerchant.setFavorited(true);
                            showToast(getString(R.string.add_collection_succ), Toast.LENGTH_SHORT);
                        } else {
                            mCardMerchant.setFavorited(false);
                            showToast(getString(R.string.add_collection_failed), Toast.LENGTH_SHORT);
                        }
                        final boolean fav = ret;
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!fav) {
                                    setRight0Img(R.drawable.pic_fav_not_selcted);
                                }
                            }
                        });
                    }
                });
            } else {
                // Removing works the same way: the empty icon shows at once. Here both the state
                // and the toast are handled in the posted runnable, and a failure brings the
                // filled icon back.
                setRight0Img(R.drawable.pic_fav_not_selcted);
                CardDataManager.removeFavoriteMerchant(mCardMerchant.getMerchantID(), new CardDataManager.DataResultListener() {
                    @Override
                    public void onFinish(boolean ret, Object... params) {
                        final boolean delFav = ret;
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                if (delFav) {
                                    mCardMerchant.setFavorited(false);
                                    showToast(getString(R.string.remove_collection_succ), Toast.LENGTH_SHORT);
                                } else {
                                    mCardMerchant.setFavorited(true);
                                    showToast(getString(R.string.remove_collection_failed), Toast.LENGTH_SHORT);
                                    setRight0Img(R.drawable.pic_fav_selcted);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("single_card_merchant", mCardMerchant);
            JumpCenter.Jump2Activity(this, PhoneConfirmActivity.class, -1, bundle);
        }
    }

    @Override
    public void onClick(View v) {
        // Tells views apart by identity. Every view matched here was given this activity as its
        // click listener in initUI, in the page builders, or, for layoutComment, in
        // afterFetchComments.
        if (v.equals(btnReload)) {
            fetchMerchantInfo();
        } else if (v.equals(infAndBookButton)) {
            // isLeft() says which half of the tab was hit. Choosing the booking half also reloads
            // the class list for the current day.
            if (infAndBookButton.isLeft()) {
                mViewPager.setCurrentItem(INDEX_OF_INFO_VIEW, true);
                infAndBookButton.setText1Color(getResources().getColor(R.color.papaya_primary_color));
                infAndBookButton.setText2Color(getResources().getColor(R.color.black));
            } else {
                mViewPager.setCurrentItem(INDEX_OF_BOOK_VIEW, true);
                infAndBookButton.setText1Color(getResources().getColor(R.color.black));
                infAndBookButton.setText2Color(getResources().getColor(R.color.papaya_primary_color));
                updateClassList();
            }
        } else if (v.equals(layoutComment)) {
            if (mCardMerchant != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("publish_comment_merchant_total_comment_num", mTotalCommentsNum);
                bundle.putInt("publish_comment_merchant_total_favor_num", mTotalFavorsNum);
                bundle.putInt("publish_comment_merchant_id", (int) mCardMerchant.getMerchantID());
                bundle.putString("publish_comment_merchant_name", mCardMerchant.getName());
                JumpCenter.Jump2Activity(MerchantInfoActivity.this, CommentListActivity.class, REQUEST_CODE_COMMENT_LIST_ACTIVITY,
                        bundle);

            }
        } else if (v.equals(tvPhoneNumber) || v.equals(ivCall)) {
            // Dials the number shown in the fixed row, which is the first number after any split
            // done by updateCallsLayout.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                    .parse("tel:" + tvPhoneNumber.getText()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (v.equals(layoutToYesterday)) {
            Date today = new Date();
            // Going back stops at today with a toast. Otherwise the selected day moves back one
            // day and afterChooseDate refreshes the labels and the list.
            if (LangUtils.isSameDay(mSelectDate, today)) {
                ViewUtils.showToast(getResources().getString(R.string.not_support_before_today), Toast.LENGTH_SHORT);
            } else {
                CardManager.logUmengEvent("date_pick");
                afterChooseDate(LangUtils.dateByAddingTimeDay(mSelectDate, -1));
            }
        } else if (v.equals(layoutToTomorrow)) {
            // Going forward stops at today plus six days, the same bound afterChooseDate uses for
            // the forward arrow's background.
            Date nextWeekOfToday = LangUtils.dateByAddingTimeDay(new Date(), 6);
            if (LangUtils.isSameDay(mSelectDate, nextWeekOfToday)) {
                ViewUtils.showToast(getResources().getString(R.string.not_support_7_after_today), Toast.LENGTH_SHORT);
            } else {
                CardManager.logUmengEvent("date_pick");
                afterChooseDate(LangUtils.dateByAddingTimeDay(mSelectDate, 1));
            }
        } else if (v.equals(layoutLocation)) {
            goToOtherMap();
        } else if (v.equals(layoutInfoSummary)) {
            ctvInfoSummary.performOnClick();
        } else if (v.equals(layoutFacilities)) {
            if (mCardMerchant != null) {
                Bundle bundle = new Bundle();
                // The full facility list is serialized into the "selected_types" byte array, so
                // the facility screen receives both provided and missing facilities.
                bundle.putByteArray("selected_types", IOUtils.serialize(mCardMerchant.getFacilities()));
                JumpCenter.Jump2Activity(MerchantInfoActivity.this, MerchantFacilitiesActivity.class, -1, bundle);
            }
        } else if (v.equals(layoutYearCard)) {
            if (mCardMerchant != null) {
                Bundle bundle = new Bundle();
                bundle.putString("single_card_merchant_id", LangUtils.parseString(mCardMerchant.getMerchantID()));
                // The card id is passed only when the merchant has exactly one year card, so
                // YearCardActivity can open it directly. Otherwise only the merchant id is sent.
                if (LangUtils.isNotEmpty(mCardMerchant.getYearCards())
                        && mCardMerchant.getYearCards().size() == 1) {
                    bundle.putString("activity_card_year_id", mCardMerchant.getYearCards().get(0).getCardID());
                }
                JumpCenter.Jump2Activity(MerchantInfoActivity.this, YearCardActivity.class, -1, bundle);
            }
        }
    }

    private void stopLoadInmainThread() {

        // Fetch callbacks call this off the main thread, so stopping the refresh indicator is
        // posted to the handler thread.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                mListView.stopRefresh();
            }
        });

    }

    @Override
    public void onRefresh() {
        // Triggered by a pull on the booking list, and reloads the classes of the day currently
        // selected.
        updateClassList();
    }

    @Override
    public void onLoadMore() {

    }

    private void goToOtherMap() {
        // Hands the loaded merchant to CustomDialogHelper.goToOtherMap, which is reached from the
        // location row.
        CustomDialogHelper.goToOtherMap(mCardMerchant, this);
    }

    /**
     * 拉取场馆的评论概况
     */
    public void fetchMerchantComments(long cardMerchantID) {
        // A negative id sends no request at all, and the spinner shown by the caller stays as it
        // is.
        if (cardMerchantID >= 0) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("gid", cardMerchantID);
            UrlRequest r = new UrlRequest("comment/gym_info", params);
            r.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    JSONObject json = request.getJsonData();
                    int code = WebUtils.getJsonInt(json, "code", -1);
                    if (code == 0) {
                        JSONObject data = WebUtils.getJsonObject(json, "data");
                        if (data != null) {
                            // The totals are written in the callback before afterFetchComments
                            // posts its work, so the posted title code reads the new values.
                            mTotalFavorsNum = WebUtils.getJsonInt(data, "total_favors");
                            mTotalCommentsNum = WebUtils.getJsonInt(data, "total_comments");
                            JSONArray commentsArray = WebUtils.getJsonArray(data, "top_comments");
                            if (commentsArray != null) {
                                List<CardComment> comments = new ArrayList<CardComment>();
                                for (int i = 0; i < commentsArray.length(); i++) {
                                    JSONObject j = WebUtils.getJsonObject(commentsArray, i);
                                    comments.add(CardComment.fromJson(j));
                                }
                                afterFetchComments(comments);
                            }
                        }
                    } else {
                        // A code other than 0 shows a failure toast and hides the spinner. The
                        // counters and any comments already shown are kept.
                        ViewUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.showToast(getResources().getString(R.string
                                        .merchant_comment_fetch_failed), Toast.LENGTH_LONG);
                                pbRecomend.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }

                @Override
                public void requestFailed(UrlRequest request, int statusCode) {
                    // A transport failure is handled like a bad code: a toast and a hidden
                    // spinner, posted to the main thread.
                    ViewUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.showToast(getResources().getString(R.string
                                    .merchant_comment_fetch_failed), Toast.LENGTH_LONG);
                            pbRecomend.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
            r.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful result from the comment list that carries data. Missing extras
        // come back as -1 and are later shown as 0. The spinner is shown again and the summary is
        // refetched, so counts and top comments match what was done on that screen.
        if (RESULT_OK == resultCode && REQUEST_CODE_COMMENT_LIST_ACTIVITY == requestCode && null != data) {
            mTotalCommentsNum = data
                    .getIntExtra("publish_comment_merchant_total_comment_num", -1);
            mTotalFavorsNum = data.getIntExtra("publish_comment_merchant_total_favor_num", -1);
            if (null != pbRecomend) {
                pbRecomend.setVisibility(View.VISIBLE);
            }
            if (mCardMerchant != null) {
                fetchMerchantComments(mCardMerchant.getMerchantID());
            }
        }
    }
}
