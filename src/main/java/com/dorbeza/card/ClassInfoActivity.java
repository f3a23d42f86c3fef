/*
 * Shows the details of one class session and lets the user book it, cancel it or buy access to it.
 * onCreate and onNewIntent read the class ID, merchant and chosen date from the intent, then call
 * fetchCardClass, which loads the class and merchant and hands off to resetData. resetData finds
 * any local order for the class and resolves a missing merchant, then calls updateUI to fill the
 * page sections, the phone rows and the map marker. resetOrderTvDec and updateOrderTimes then set
 * the order button text and the shared canOrder, canCancel and orderFinished flags, which onClick
 * reads to route the button tap. Purchase and order screens report back through onActivityResult,
 * which shows dialogs and re-fetches the class; network callbacks post to the handler thread
 * before touching views.
 */
package com.dorbeza.card;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.dorbeza.adapter.ImageRecyclerAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.CardClass;
import com.dorbeza.card.model.CardMerchant;
import com.dorbeza.card.model.CardOrder;
import com.dorbeza.card.model.CardUser;
import com.dorbeza.card.model.LocationCoordinate2D;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.CollapsibleTextViewClass;
import com.dorbeza.view.RandomTransitionView;
import com.dorbeza.view.ScrollViewX;
import com.dorbeza.view.WebViewDialog;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * class的详情页
 *
 */
public class ClassInfoActivity extends BaseActivity implements View.OnClickListener, AMap.OnMapLoadedListener,
        AMap.OnInfoWindowClickListener {

    /**
     * Length in milliseconds of each section-arrow rotation, passed to ObjectAnimator.setDuration.
     */
    private static final int ANI_DURTION = 300;
    /**
     * Property animated on the arrow images; ObjectAnimator resolves "rotation" to
     * View.setRotation, so values are in degrees.
     */
    private static final String MAIN_ANI_NAME = "rotation";
    /**
     * Relative endpoint that cancelOrder posts to, with the order ID as the only post parameter.
     */
    private static final String MERCHANT_ORDERED_CANCEL = "/client/cancel-order";

    /**
     * Static map preview of the merchant location; the activity forwards its lifecycle calls to
     * this view.
     */
    private MapView mMapView;
    /**
     * Filled only on the first initMapView call, so the UI settings and listeners are applied only
     * once.
     */
    private AMap aMap;
    private UiSettings mUiSettings;
    private RandomTransitionView logoImageView;
    private RelativeLayout layoutContent;
    private TextView classNameTextView;
    private TextView dateTextView;
    private TextView merchantNameTextView, locTextView;
    private TextView timeTextView;
    private TextView btnDoOrder;
    private Button btnReload, btnGoToMerchant;
    private LinearLayout layoutNetworkFailed, layoutBottom;
    private CollapsibleTextViewClass infoTextView;

    /**
     * Class ID from the intent; every reload, retry and post-order refresh fetches with this
     * value.
     */
    private String mCardClassID;
    /**
     * Null until a fetch succeeds; updateUI, resetOrderTvDec and the order button all need it
     * loaded.
     */
    private CardClass mCardClass;
    /**
     * May come from the intent, the class fetch, the local database or a separate merchant fetch,
     * in the order resetData tries them.
     */
    private CardMerchant mCardMerchant;
    /**
     * The valid order for this class from the local database, looked up only while the user is
     * logged in.
     */
    private CardOrder mCardOrder;
    /**
     * Falls back to the current time in resetData and is forwarded to the merchant page.
     */
    private Date mSelectDate;

    /**
     * True only while a valid order exists that is neither expired nor cancelled; it makes the
     * order button cancel instead of book.
     */
    private boolean canCancel = false;
    /**
     * Set in updateOrderTimes: true when the class is bookable and its remaining count is not
     * exhausted, false otherwise.
     */
    private boolean canOrder = false;

    /**
     * Null until updateUI sees a merchant coordinate, so onMapLoaded and addMarkersToMap leave the
     * camera alone before that.
     */
    private LatLng mMapLocation;

    private View mActionBar;
    private TextView mTitleText;
    private ImageView ivLocation;
    /**
     * Created only when the order button is tapped while logged out; it unregisters itself after
     * the first user-info update, and onDestroy removes any leftover.
     */
    private CardSessionManager.OnStatusChangedListener onStatusChangedListener;
    private ScrollView mScrollView;
    /**
     * Set to true only in updateOrderTimes for a class that is not bookable; once set it stays
     * true for the life of the activity.
     */
    private boolean orderFinished = false;
    private RelativeLayout detailsLayout, callLayout;
    private RelativeLayout suitableLayout, equipmentLayout, personalEquipLayout, noticeLayout;
    private TextView suitableTextView, equipmentTextView, personalTextView, noticeTextView;
    private View viewCallBottomLine, viewLineBelowDetail, suitableLineView, equipmentLineView, personalLineView, noticeLineView;
    private RelativeLayout layoutMarginBelowDevices;
    private ImageView closeView;
    private LinearLayout picsLayout;
    private ImageRecyclerAdapter mPicsAdapter;
    private RecyclerView picRecycleView;
    private View layoutPicsBottomLine;

    private ImageView callImageView;
    private LinearLayout layoutCallContainer;

    /**
     * One arrow per collapsible section; the matching boolean below is true while its arrow is at
     * 0 degrees and the section text is shown.
     */
    private ImageView detailArraw, suitableArraw, equipmentArraw, personalEquipArraw, otherNoticeArraw;
    private boolean mDetailArrowUp = true;
    private boolean mSuitableArrowUp = true;
    private boolean mEquipmentArrowUp = true;
    private boolean mPersonalEquipArrowUp = true;
    private boolean mOtherNoticeArrowUp = true;
    private RelativeLayout orderWarnLayout;
    private TextView orderWarnTip;
    private TextView tvCallTitle;
    private TextView tvPhoneNumber;
    /**
     * Created in initShare; onRightClick and showShareGiftDialog both depend on it, so initShare
     * must run before either can be reached.
     */
    private ShareHelper mShareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call in initUI.
        setContentView(R.layout.activity_class_info);

        setLeft("");
        // Tapping this share icon calls onRightClick.
        setRightImg(R.drawable.pic_share);

        // A restored activity is closed rather than rebuilt, so initMapView below always receives
        // a null bundle.
        if (savedInstanceState != null) {
            finish();
        } else {
            // Each extra is optional; a missing one leaves its field null.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mCardMerchant = (CardMerchant) bundle.get("single_card_merchant");
                mCardClassID = (String) bundle.get("single_card_class_id");
                mSelectDate = (Date) bundle.get("card_merchant_select_date");
            }

            // initUI has to run first, because fetchCardClass and resetData change the visibility
            // of views bound there.
            initUI();
            initMapView(savedInstanceState);

            // mCardClass is still null at this point, so a non-empty ID always triggers a fetch;
            // without an ID, resetData finds no class and only dismisses the loading dialog.
            if (mCardClass == null && LangUtils.isNotEmpty(mCardClassID)) {
                fetchCardClass(mCardClassID);
            } else {
                resetData();
            }

            // The title setup starts the bar transparent; initShare loads the default share texts
            // that onRightClick later replaces.
            resetTitle();
            initShare();

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Rebinding the views also creates a new picture adapter and makes the order button
        // unclickable again until updateUI runs.
        initUI();

        Bundle bundle = intent.getExtras();
        // Only the ID and date are replaced here; the previous class and merchant stay until a
        // successful fetch overwrites them.
        mCardClassID = (String) bundle.get("single_card_class_id");
        mSelectDate = (Date) bundle.get("card_merchant_select_date");

        if (LangUtils.isNotEmpty(mCardClassID)) {
            // Keeps the old order state from being tapped while the new class loads.
            btnDoOrder.setClickable(false);
            fetchCardClass(mCardClassID);
        } else {
            resetData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view needs the host's resume, pause, destroy and save callbacks forwarded to it.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        // Unregistering here stops the session manager from calling back into a destroyed activity
        // when login was started but never completed.
        if (onStatusChangedListener != null) {
            CardSessionManager.getSessionManager().unregisterStatusChangedListener(onStatusChangedListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected boolean needOverlayTitle() {
        return true;
    }

    @Override
    protected boolean onRightClick(View view) {
        // Does nothing until the class has loaded, but still returns true.
        if (mCardClass != null) {
            // The class's own share texts are applied first; the else branch below overwrites all
            // of them with resource defaults.
            mShareHelper.setWxFriendShareDec(mCardClass.getStrWeiXinTitle(), mCardClass.getStrWeiXinDesc());
            mShareHelper.setWxAllShareDec(mCardClass.getStrPYQTitle(), mCardClass.getStrPYQDesc());
            mShareHelper.setQQShareDec(mCardClass.getStrQQTitle(), mCardClass.getStrQQDesc());
            // The Weibo share takes a single string, so the title and description are joined with
            // a newline.
            mShareHelper.setWeiboShareDec(mCardClass.getStrWeiboTitle() + "\n" + mCardClass.getStrWeiboDesc());

            // The class's four share URLs are used only when both its WeiXin title and WeiXin URL
            // are non-empty; otherwise the default texts and one default URL are used.
            if (LangUtils.isNotEmpty(mCardClass.getStrWeiXinTitle()) && LangUtils.isNotEmpty(mCardClass.getStrWeiXinUrl())) {
                mShareHelper.inviteMyFriends(mCardClass.getStrQQUrl(), mCardClass.getStrWeiboUrl(),
                        mCardClass.getStrWeiXinUrl(), mCardClass.getStrPYQUrl());
            } else {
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

                mShareHelper.inviteMyFriends(getString(R.string.share_qq_url_default));
            }
        }

        return true;
    }

    private void initUI() {
        // onClick identifies taps by comparing the clicked view with these fields, so any view
        // rebound here has to keep this activity as its listener.
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);

        logoImageView = (RandomTransitionView) findViewById(R.id.imageView_merchant_logo);
        classNameTextView = (TextView) findViewById(R.id.fit_pro_title);
        dateTextView = (TextView) findViewById(R.id.fit_pro_time);
        timeTextView = (TextView) findViewById(R.id.hour_time);
        merchantNameTextView = (TextView) findViewById(R.id.club_name);
        layoutContent = (RelativeLayout) findViewById(R.id.layout_content);

        layoutNetworkFailed = (LinearLayout) findViewById(R.id.layout_load_tip);
        // The reload button is looked up inside the failure layout, which fetchCardClass shows
        // when offline or when the fetch fails.
        btnReload = (Button) layoutNetworkFailed.findViewById(R.id.btn_load_again);
        btnReload.setOnClickListener(this);

        detailsLayout = (RelativeLayout) findViewById(R.id.details_layout);
        detailsLayout.setOnClickListener(this);
        infoTextView = (CollapsibleTextViewClass) findViewById(R.id.textView_details);
        viewLineBelowDetail = (View) findViewById(R.id.line_below_detail);

        suitableLayout = (RelativeLayout) findViewById(R.id.suitable_layout);
        suitableLayout.setOnClickListener(this);
        suitableTextView = (TextView) findViewById(R.id.tv_suitable_crowd);
        suitableLineView = (View) findViewById(R.id.line_below_suitable);

        equipmentLayout = (RelativeLayout) findViewById(R.id.equipment_layout);
        equipmentLayout.setOnClickListener(this);
        equipmentTextView = (TextView) findViewById(R.id.tv_equipment);
        equipmentLineView = (View) findViewById(R.id.line_below_equipment);

        personalEquipLayout = (RelativeLayout) findViewById(R.id.personal_equipment_layout);
        personalEquipLayout.setOnClickListener(this);
        personalTextView = (TextView) findViewById(R.id.tv_personal_equipment);
        personalLineView = (View) findViewById(R.id.line_below_personal_equipment);

        noticeLayout = (RelativeLayout) findViewById(R.id.other_notice_layout);
        noticeLayout.setOnClickListener(this);
        noticeTextView = (TextView) findViewById(R.id.tv_other_notice);
        noticeLineView = (View) findViewById(R.id.line_below_notice);

        layoutMarginBelowDevices = (RelativeLayout) findViewById(R.id.layout_margin_below_devices);

        orderWarnLayout = (RelativeLayout) findViewById(R.id.layout_order_warn);
        orderWarnLayout.setOnClickListener(this);
        orderWarnTip = (TextView) findViewById(R.id.tv_warn_tip);
        closeView = (ImageView) findViewById(R.id.iv_warn_close);
        closeView.setOnClickListener(this);

        picsLayout = (LinearLayout) findViewById(R.id.layout_pics);
        picRecycleView = (RecyclerView) findViewById(R.id.rv_pics);
        mPicsAdapter = new ImageRecyclerAdapter(this);
        mPicsAdapter.setOnRecyclerViewListener(new ImageRecyclerAdapter.OnRecyclerViewListener() {

            @Override
            public void onItemClick(int position) {
                // A tap opens the photo pager at the tapped index with the adapter's full URL
                // list.
                PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(ClassInfoActivity.this);
                intent.setCurrentIndex(position);
                intent.setTotalPhotoes((ArrayList<String>) mPicsAdapter.getImageUrls());
                startActivity(intent);
            }
        });
        // The pictures scroll horizontally in a single row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        picRecycleView.setLayoutManager(layoutManager);
        picRecycleView.setAdapter(mPicsAdapter);
        layoutPicsBottomLine = findViewById(R.id.layout_pics_bottom_line);

        callLayout = (RelativeLayout) findViewById(R.id.layout_call);
        tvCallTitle = (TextView) callLayout.findViewById(R.id.tv_call_title);
        callImageView = (ImageView) callLayout.findViewById(R.id.iv_call_icon);
        callLayout.setOnClickListener(this);
        callImageView.setOnClickListener(this);
        viewCallBottomLine = callLayout.findViewById(R.id.call_bottom_line);
        tvPhoneNumber = (TextView) callLayout.findViewById(R.id.tv_phone_number);
        tvPhoneNumber.getPaint().setAntiAlias(true);
        layoutCallContainer = (LinearLayout) findViewById(R.id.class_info_layout_call_container);

        locTextView = (TextView) findViewById(R.id.tv_location);
        locTextView.setOnClickListener(this);
        ivLocation = (ImageView) findViewById(R.id.iv_location_icon);
        ivLocation.setOnClickListener(this);

        layoutBottom = (LinearLayout) findViewById(R.id.layout_bottom);
        layoutBottom.setOnClickListener(this);
        btnGoToMerchant = (Button) findViewById(R.id.back_to_site);
        btnGoToMerchant.setOnClickListener(this);
        btnDoOrder = (TextView) findViewById(R.id.times_of_order);
        btnDoOrder.setOnClickListener(this);
        // The button starts unclickable; only updateUI and the order-state methods make it
        // clickable, so it cannot be tapped before data has loaded.
        btnDoOrder.setClickable(false);

        detailArraw = (ImageView) findViewById(R.id.iv_down_arrow_details);
        suitableArraw = (ImageView) findViewById(R.id.iv_down_arrow_suitable);
        equipmentArraw = (ImageView) findViewById(R.id.iv_down_arrow_equipment);
        personalEquipArraw = (ImageView) findViewById(R.id.iv_down_arrow_personal_equipment);
        otherNoticeArraw = (ImageView) findViewById(R.id.iv_down_arrow_other_notice);
    }

    private void initMapView(Bundle savedInstanceState) {
        mMapView = (MapView) findViewById(R.id.map);
        // The map view must receive onCreate before its map object is used.
        mMapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mMapView.getMap();
            mUiSettings = aMap.getUiSettings();
            // Zoom, scale, pan and compass are all turned off, so the map is a fixed preview; the
            // address row and marker open external map choices through goToOtherMap.
            mUiSettings.setZoomControlsEnabled(false);// 隐藏地图上的缩放按钮
            mUiSettings.setScaleControlsEnabled(false);
            mUiSettings.setZoomGesturesEnabled(false);
            mUiSettings.setScrollGesturesEnabled(false);
            mUiSettings.setCompassEnabled(false);

            setUpMap();
        }
    }

    private void fetchCardClass(String classID) {
        // When offline, no request is made: a toast is shown and the failure layout with the
        // reload button replaces the content and bottom bar.
        if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
            ViewUtils.showToast(getString(R.string.no_network_warn), 0);

            layoutBottom.setVisibility(View.GONE);
            layoutContent.setVisibility(View.GONE);

            layoutNetworkFailed.setVisibility(View.VISIBLE);
        } else {
            // The loading dialog shown here is dismissed at the end of resetData or updateUI,
            // whichever path the result takes.
            showLoadingDialog();

            layoutBottom.setVisibility(View.VISIBLE);
            layoutContent.setVisibility(View.VISIBLE);
            layoutNetworkFailed.setVisibility(View.GONE);

            // The callback may run off the UI thread, so every view change inside it is posted
            // through runInHandlerThread.
            CardDataManager.fetchClassDetail(classID, new CardDataManager.DataResultListener() {

                @Override
                public void onFinish(boolean ret, Object... params) {
                    // A successful result carries at least two params: the class first, then its
                    // merchant.
                    if (ret && params != null && params.length > 1) {
                        mCardClass = (CardClass) params[0];
                        mCardMerchant = (CardMerchant) params[1];

                    } else {
                        // A failed fetch shows the failure layout; resetData below still runs
                        // afterwards.
                        ViewUtils.runInHandlerThread(new Runnable() {

                            @Override
                            public void run() {
                                layoutBottom.setVisibility(View.GONE);
                                layoutContent.setVisibility(View.GONE);

                                layoutNetworkFailed.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // Runs for both outcomes; after a failure it works with whatever class and
                    // merchant were already held, so with nothing loaded it only dismisses the
                    // loading dialog.
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            resetData();
                        }
                    });
                }
            });
        }

    }

    private void resetData() {
        // Without a class there is nothing to draw, so only the loading dialog is closed.
        if (mCardClass == null) {
            dismissLoadingDialog();
        } else {
            // The order lookup runs only when logged in and the class has an ID; otherwise
            // mCardOrder and canCancel keep their earlier values.
            if (LangUtils.isNotEmpty(mCardClass.getClassID()) && CardSessionManager.getSessionManager().isLogin()) {
                if (CardManager.cardDBManager != null) {
                    mCardOrder = CardManager.cardDBManager.getValidOrderWithClassID(mCardClass.getClassID());
                }

                // canCancel truth table: no order gives false, an expired order gives false, a
                // cancelled order gives false, and any other order gives true.
                if (mCardOrder != null) {
                    if (mCardOrder.isExpired()) {
                        canCancel = false;
                    } else if (mCardOrder.getOrderStatus() == CardOrder.OrderStatus.OrderStatusCancelled) {
                        canCancel = false;
                    } else {
                        canCancel = true;
                    }
                } else {
                    canCancel = false;
                }
            }

            // Defaults to now, so the merchant page always receives a date.
            if (mSelectDate == null) {
                mSelectDate = new Date();
            }

            // Resolves the merchant from the field, then the local database, then the network;
            // updateUI runs once in every branch where a class exists.
            if (mCardMerchant == null) {
                LogUtils.d("#### mCardMerchant == null;mCardMerchant == null");
                if (mCardClass != null) {
                    if (CardManager.cardDBManager != null) {
                        mCardMerchant = CardManager.cardDBManager.loadMerchantByMerchantId(mCardClass.getMerchantID());
                    }

                    if (mCardMerchant == null) {

                        // If this fetch fails, updateUI still runs but sees a null merchant, so it
                        // only closes the loading dialog.
                        CardDataManager.fetchMerchantDetails(mCardClass.getMerchantID(), new CardDataManager.DataResultListener() {

                            @Override
                            public void onFinish(boolean ret, Object... params) {
                                if (ret && params != null && params.length > 0) {
                                    mCardMerchant = (CardMerchant) params[0];
                                }

                                ViewUtils.runInHandlerThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        updateUI();
                                    }
                                });
                            }
                        });

                    } else {
                        updateUI();
                    }
                }
            } else {
                updateUI();
            }
        }

    }

    @SuppressLint({"NewApi", "ResourceAsColor"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resetTitle() {
        // The fading title needs the API level check; on older devices the bar keeps its default
        // look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A single drawable is shared with the scroll listener, which changes its alpha
            // instead of creating a new background each time.
            final ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.papaya_primary_color));
            mActionBar = getTitleBar();
            // setBackground exists only from API 16, so older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                mActionBar.setBackgroundDrawable(cd);
            } else {
                mActionBar.setBackground(cd);
            }

            mTitleText = getTitleView();
            // The bar starts fully transparent over the header image.
            cd.setAlpha(0);
            ((ScrollViewX) findViewById(R.id.scroll_view)).setOnScrollViewListener(new ScrollViewX.OnScrollViewListener() {

                @Override
                public void onScrollChanged(ScrollViewX v, int l, int t, int oldl, int oldt) {
                    // Recomputed on every scroll change, so the bar background follows the scroll
                    // position.
                    cd.setAlpha(getAlphaforActionBar(v.getScrollY()));
                    // Title text is faded and switched only once the class name is known.
                    if (mCardClass != null && mCardClass.getName() != null) {
                        mTitleText.setAlpha(getAlphaforActionBar(v.getScrollY()));
                        // The title and solid status bar appear only when alpha is above 200 of
                        // 255. If rp(180) were 540 px, a scroll of 425 px gives alpha 200 and no
                        // title, while 426 px gives 201 and shows the title.
                        if (getAlphaforActionBar(v.getScrollY()) > 200) {
                            setTitle(mCardClass.getName());
                            setStatusBarBgColor(R.color.papaya_primary_color);
                        } else {
                            setTitle("");
                            setStatusBarBgColor(R.color.alpha_30_percent_black);
                        }
                    }
                }

                // Maps scroll distance linearly to alpha: 0 at the top, 255 at rp(180) and beyond.
                // A negative scroll gives 0, and half the distance gives about 127.
                private int getAlphaforActionBar(int scrollY) {
                    int minDist = 0, maxDist = ViewUtils.rp(180);
                    if (scrollY > maxDist) {
                        return 255;
                    } else if (scrollY < minDist) {
                        return 0;
                    } else {
                        int alpha = (int) (255.0 / maxDist * scrollY);
                        return alpha;
                    }
                }
            });
        }
    }

    private void initShare() {
        // Must run before any share action; it fills every channel with default resource texts
        // until the class supplies its own.
        mShareHelper = new ShareHelper(ClassInfoActivity.this);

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

    private void updateUI() {
        // Both the class and the merchant are required; otherwise only the loading dialog closes
        // and the views keep their current state.
        if (mCardMerchant == null || mCardClass == null) {
            dismissLoadingDialog();
            return;
        }

        // Reveals the content and enables the button; resetOrderTvDec at the end may disable it
        // again.
        layoutBottom.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.VISIBLE);
        layoutNetworkFailed.setVisibility(View.GONE);
        btnDoOrder.setClickable(true);

        // A marker is added only when the merchant has a coordinate; the camera zooms to level 12
        // on it.
        if (mCardMerchant != null && mCardMerchant.getLocationCoordinate2D() != null) {
            mMapLocation = LocationCoordinate2D.toMapData(mCardMerchant.getLocationCoordinate2D());
            addMarkersToMap();
        }

        // The header background images are chosen by the class's course type.
        logoImageView.setResourceIds(CardClass.getClassTypeBgDrawableID(mCardClass.getCourseType()));
        // Becomes true if any of the four optional sections below has text, which decides whether
        // the spacer after them is shown.
        boolean bShowMarginBelow = false;
        // suitcrowd
        if (LangUtils.isNotEmpty(mCardClass.getSuitPerson())) {
            // Each optional section is shown with its text and separator only when its text is
            // non-empty, and is hidden entirely otherwise.
            suitableLayout.setVisibility(View.VISIBLE);
            suitableLineView.setVisibility(View.VISIBLE);
            suitableTextView.setText(mCardClass.getSuitPerson());
            bShowMarginBelow = true;
        } else {
            suitableLineView.setVisibility(View.GONE);
            suitableLayout.setVisibility(View.GONE);
        }
        // devices
        if (LangUtils.isNotEmpty(mCardClass.getProvideGoods())) {
            // Same rule as above, for the equipment the venue provides.
            equipmentLayout.setVisibility(View.VISIBLE);
            equipmentLineView.setVisibility(View.VISIBLE);
            equipmentTextView.setText(mCardClass.getProvideGoods());
            bShowMarginBelow = true;
        } else {
            equipmentLineView.setVisibility(View.GONE);
            equipmentLayout.setVisibility(View.GONE);
        }
        // personal devices
        if (LangUtils.isNotEmpty(mCardClass.getRequiredGoods())) {
            // Same rule as above, for the equipment the attendee brings.
            personalEquipLayout.setVisibility(View.VISIBLE);
            personalLineView.setVisibility(View.VISIBLE);
            personalTextView.setText(mCardClass.getRequiredGoods());
            bShowMarginBelow = true;
        } else {
            personalLineView.setVisibility(View.GONE);
            personalEquipLayout.setVisibility(View.GONE);
        }
        // other notice
        if (LangUtils.isNotEmpty(mCardClass.getOtherNotes())) {
            // Same rule as above, for the other notes.
            noticeLayout.setVisibility(View.VISIBLE);
            noticeLineView.setVisibility(View.VISIBLE);
            noticeTextView.setText(mCardClass.getOtherNotes());
            bShowMarginBelow = true;
        } else {
            noticeLineView.setVisibility(View.GONE);
            noticeLayout.setVisibility(View.GONE);
        }

        if (bShowMarginBelow) {
            layoutMarginBelowDevices.setVisibility(View.VISIBLE);
        } else {
            layoutMarginBelowDevices.setVisibility(View.GONE);
        }

        dateTextView.setText(mCardClass.getDate());
        timeTextView.setText(mCardClass.getTime());
        merchantNameTextView.setText(mCardMerchant.getName());
        // The description goes to the collapsible view together with its arrow, so the view can
        // manage its own collapsed state.
        if (LangUtils.isNotEmpty(mCardClass.getDesc())) {
            detailsLayout.setVisibility(View.VISIBLE);
            viewLineBelowDetail.setVisibility(View.VISIBLE);
            infoTextView.setDesc(mCardClass.getDesc(), TextView.BufferType.NORMAL, detailArraw);
        } else {
            detailsLayout.setVisibility(View.GONE);
            viewLineBelowDetail.setVisibility(View.GONE);
        }

        if (LangUtils.isNotEmpty(mCardMerchant.getLocation())) {
            locTextView.setText(mCardMerchant.getLocation());
            locTextView.setVisibility(View.VISIBLE);
        } else {
            locTextView.setVisibility(View.GONE);
        }

        classNameTextView.setText(mCardClass.getName());

        // Null or empty picture lists hide the strip in updateClassPicturesLayout.
        List<String> urlStrings = mCardClass.getPicsArray();
        updateClassPicturesLayout(urlStrings);
        updateCallsLayout();

        // Scrolls back to the top, so a reload starts from the header.
        mScrollView.smoothScrollTo(0, 0);

        // Depends on mCardClass being non-null, which the check at the top of this method
        // guarantees.
        resetOrderTvDec();
        dismissLoadingDialog();
    }

    private void updateCallsLayout() {
        // Clears rows added by an earlier call, so repeated updates do not duplicate phone rows.
        if (layoutCallContainer != null) {
            layoutCallContainer.removeAllViews();
        }

        // Without a phone number the whole call section is hidden.
        if (LangUtils.isNotEmpty(mCardMerchant.getPhone())) {
            callLayout.setVisibility(View.VISIBLE);

            String phoneString = mCardMerchant.getPhone();
            String[] phoneArrays = null;
            // Only one separator is used, chosen in this order: space, then ASCII comma, then
            // full-width comma. For example, "111 222,333" splits on the space into "111" and
            // "222,333".
            if (phoneString.contains(" ")) {
                phoneArrays = phoneString.split(" ");
            } else if (phoneString.contains(",")) {
                phoneArrays = phoneString.split(",");
            } else if (phoneString.contains("，")) {
                phoneArrays = phoneString.split("，");
            }

            // For "111,222,333", the fixed row shows "111" titled with index 1; generated rows
            // show "222" (index 2, line visible) and "333" (index 3, line hidden as the last row).
            if (phoneArrays != null && phoneArrays.length > 1) {
                viewCallBottomLine.setVisibility(View.VISIBLE);
                tvCallTitle.setText(getString(R.string.merchant_contact_2, 1));
                tvPhoneNumber.setText(phoneArrays[0]);

                for (int i = 1; i < phoneArrays.length; i++) {
                    if (layoutCallContainer != null) {
                        layoutCallContainer.addView(generateCallItemView(phoneArrays[i], i + 1,
                                i == phoneArrays.length - 1));
                    }
                }
            } else {
                // A string with no separator, or one that splits into a single piece such as "123
                // ", is shown whole in the fixed row without a bottom line.
                tvCallTitle.setText(getString(R.string.merchant_contact));
                tvPhoneNumber.setText(phoneString);
                viewCallBottomLine.setVisibility(View.INVISIBLE);
            }
        } else {
            callLayout.setVisibility(View.GONE);
        }
    }

    private View generateCallItemView(final String phoneString, int index, boolean bHideBottomLine) {
        // Inflated with no parent; the caller adds it to the call container.
        View convertView = View.inflate(this, R.layout.merchant_info_call_item, null);

        TextView tvPhoneNumber = (TextView) convertView.findViewById(R.id.tv_phone_number);
        TextView tvCallTitle = (TextView) convertView.findViewById(R.id.tv_call_title);
        ImageView ivCall = (ImageView) convertView.findViewById(R.id.iv_call_icon);
        View viewCallBottomLine = convertView.findViewById(R.id.call_bottom_line);
        // Only the last generated row hides its separator, so the list ends without a trailing
        // line.
        if (bHideBottomLine) {
            viewCallBottomLine.setVisibility(View.INVISIBLE);
        } else {
            viewCallBottomLine.setVisibility(View.VISIBLE);
        }
        tvCallTitle.setText(getString(R.string.merchant_contact_2, index));
        tvPhoneNumber.setText(phoneString);
        tvPhoneNumber.getPaint().setAntiAlias(true);
        // The icon and the number both open the dialer with the number filled in; ACTION_DIAL does
        // not place the call itself.
        ivCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneString));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });
        tvPhoneNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneString));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });

        return convertView;
    }

    private void resetOrderTvDec() {
        if (mCardOrder == null) {
            LogUtils.d("ddddddddd cardorder is null");
        }
        LogUtils.d("dddddddddd cancel:%s", canCancel);
        // The booking path is taken when there is no order, or when the order is cancelled and not
        // expired. Any other order, including an expired one, shows cancel or finished depending
        // on canCancel.
        if (mCardOrder == null || (!mCardOrder.isExpired() && mCardOrder.getOrderStatus() == CardOrder.OrderStatus.OrderStatusCancelled)) {
            if (mCardClass.getClassID() != null) {
                // updateUI only calls this method with a merchant loaded, so this is the branch
                // taken from there.
                if (mCardMerchant != null) {
                    updateOrderTimes();
                } else {
                    fetchMerchantOrderTimes(mCardClass.getClassID());
                }
            }
        } else {
            // Example: an expired order leaves canCancel false, so the button reads finished and
            // cannot be tapped.
            if (canCancel) {
                btnDoOrder.setText(getString(R.string.cancel_order));
                btnDoOrder.setClickable(true);
            } else {
                btnDoOrder.setText(getString(R.string.finished));
                btnDoOrder.setClickable(false);

            }
        }
    }

    /**
     * 设置amap的监听器
     */
    private void setUpMap() {
        aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
        aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
    }

    /**
     * 往地图上添加marker
     */
    private void addMarkersToMap() {
        if (mMapLocation != null) {
            // Centred anchor; the merchant address is the title shown in the marker's info window.
            aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(mMapLocation).title(mCardMerchant.getLocation()).draggable(true));
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMapLocation, 12));
        }
    }

    /**
     * 对marker标注点点击响应事件
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // The info window opens the same external-map choice as the address row.
        goToOtherMap();
    }


    @Override
    public void onMapLoaded() {
        // Repeats the camera move after the map has loaded; if data has not arrived yet,
        // addMarkersToMap moves the camera later.
        if (mMapLocation != null) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMapLocation, 12));
        }
    }

    private void cancelOrder(final long orderID) {
        // Offline, nothing is sent and only a toast appears.
        if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
            ViewUtils.showToast(getString(R.string.no_network_warn), 0);
        } else if (mCardOrder != null && mCardOrder.getOrderStatus() == CardOrder.OrderStatus.OrderStatusFinished) {
            showConflictDialog(getString(R.string.cancel_class_warn));
        } else {
            // The request is built and sent only from the positive button; the negative button's
            // listener does nothing.
            CustomDialog.Builder b = new CustomDialog.Builder(this)
                    .setPositiveButton(R.string.order_cancel_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UrlRequest r = new UrlRequest(MERCHANT_ORDERED_CANCEL);
                            r.addPostParam("order_id", String.valueOf(orderID));

                            r.setDelegate(new UrlRequest.RequestDelegate() {

                                @Override
                                public void requestFinished(UrlRequest request) {
                                    final JSONObject json = request.getJsonData();
                                    // A code of 0 means success; a missing code reads as -1 and
                                    // takes the failure branch.
                                    int succ = WebUtils.getJsonInt(json, "code", -1);
                                    if (succ == 0) {
                                        // After success, orders are synced and then broadcast
                                        // through the session manager before this page reloads.
                                        CardDataManager.syncOrderData(new CardDataManager.DataResultListener() {

                                            @Override
                                            public void onFinish(boolean ret, Object... params) {
                                                ViewUtils.runInHandlerThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        CardSessionManager.getSessionManager().notifyOrders(true);

                                                        // Uses the same restriction rule as the order
                                                        // button: the merchant's restrict type is 1, or the
                                                        // merchant has at least 3 orders and the class
                                                        // restrict type is 1. For example, merchant type 0,
                                                        // 3 orders and class type 1 gives the single-class
                                                        // message.
                                                        boolean bCancelSingleClass = false;

                                                        if (mCardMerchant != null) {
                                                            if (mCardMerchant.getRestrictType() == 1
                                                                    || (mCardMerchant.getOrderNum() >= 3 && mCardClass.getRestrictType() == 1)) {
                                                                bCancelSingleClass = true;
                                                            }
                                                        }

                                                        if (bCancelSingleClass) {
                                                            ViewUtils.showToast(
                                                                    getString(R.string.order_cancel_single_class_done_msg),
                                                                    Toast.LENGTH_SHORT);
                                                        } else {

                                                            ViewUtils.showToast(getString(R.string.order_cancel_done_msg),
                                                                    Toast.LENGTH_SHORT);
                                                        }
                                                        // Refetching runs resetData again, which recomputes
                                                        // canCancel from the synced local orders.
                                                        fetchCardClass(mCardClassID);
                                                    }
                                                });
                                            }
                                        }, false);
                                    } else {
                                        // Server rejections show the server's message, or a
                                        // default one when it is missing.
                                        ViewUtils.runInHandlerThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String msg = WebUtils.getJsonString(json, "msg",
                                                        getString(R.string.default_conflict_cancel_msg));
                                                showConflictDialog(msg);
                                            }
                                        });

                                    }
                                }

                                @Override
                                public void requestFailed(UrlRequest request, int statusCode) {
                                    ViewUtils.showToast(getString(R.string.order_cancel_warn_msg), Toast.LENGTH_SHORT);
                                }
                            });

                            r.start();
                        }
                    })
                    .setNegativeButton(R.string.order_cancel_cancelled, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            CustomDialog d = b.create();
            d.setMessage(getString(R.string.order_cancel_msg));
            d.show();
        }
    }

    private void showConflictDialog(String msg) {
        // A single acknowledge button with the booking-failed icon; it is used for both local and
        // server cancel conflicts.
        CustomDialog.Builder b = new CustomDialog.Builder(this)
                .setPositiveButton(R.string.yes, null);
        CustomDialog d = b.create();
        CustomDialogHelper.setIconDialogMessage(d, R.drawable.ic_book_failed, msg);
        d.show();

    }


    private void showBuyDialog() {
        // Reached from the order button when the user has no remaining days and the class restrict
        // type is not 1.
        CustomDialog.Builder b = new CustomDialog.Builder(this)
                .setTitleImg(R.drawable.ic_order_failed)
                .setPositiveButton(R.string.scan_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle b = new Bundle();
                        b.putString("title_key", getString(R.string.buy_card_now));
                        CardManager.logUmengEvent("buy_new_start");
                        // Request code 4 routes the result to the first branch of
                        // onActivityResult.
                        JumpCenter.Jump2Activity(ClassInfoActivity.this, BuyCardActivity.class, 4, b);
                    }
                });

        CustomDialog d = b.create();
        d.setMessage(getString(R.string.buy_card_warn));
        d.show();
    }

    private boolean tryCommand(URI uri) {
        uri.getHost();
        List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");
        Map<String, String> params = new HashMap<String, String>();
        for (NameValuePair pair : list) {
            params.put(pair.getName(), pair.getValue());
        }

        return true;
    }

    private void showShareGiftDialog(boolean showWeb, String giftDesc, String giftDesc2,
                                     final String url,
                                     String wxAllTitle,
                                     String wxAllDesc,
                                     String wxFriendTitle,
                                     String wxFriendDesc,
                                     String qqTitle,
                                     String qqDesc,
                                     String weiboDesc) {

        // The share texts are set before either dialog appears, so the share that follows uses the
        // gift texts.
        mShareHelper.setWxFriendShareDec(wxFriendTitle, wxFriendDesc);
        mShareHelper.setWxAllShareDec(wxAllTitle, wxAllDesc);
        mShareHelper.setQQShareDec(qqTitle, qqDesc);
        mShareHelper.setWeiboShareDec(weiboDesc);

        // The web variant shows a nearly transparent dialog whose link taps are handled by
        // MyCustomWebViewClient.
        if (showWeb) {
            WebViewDialog webViewDialog = new WebViewDialog(this);

            WindowManager.LayoutParams lp = webViewDialog.getWindow().getAttributes();
            lp.alpha = 0.1f;
            webViewDialog.getWindow().setAttributes(lp);

            WebView mWebView = webViewDialog.getWebView();

            mWebView.setBackgroundColor(getResources().getColor(R.color.transparency));
            mWebView.setWebViewClient(new MyCustomWebViewClient());
            webViewDialog.show();
        } else {
            // The native variant shows a red-packet dialog whose button shares the given URL.
            CustomDialog.Builder b = new CustomDialog.Builder(this)
                    .setTitleImg(R.drawable.image_redbag)
                    .setPositiveButton(R.string.share_gift, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mShareHelper.inviteMyFriends(url);
                        }
                    });
            b.setCloseButton("black", null);
            CustomDialog d = b.create();
            Spannable spanString;
            // The message is the gift description, a newline, then the second description if
            // present; without a description, resource texts are used.
            if (LangUtils.isNotEmpty(giftDesc)) {

                if (LangUtils.isNotEmpty(giftDesc2)) {
                    spanString = new SpannableString(giftDesc + "\n" + giftDesc2);
                } else {
                    spanString = new SpannableString(giftDesc + "\n");
                }

            } else {
                spanString = new SpannableString(String.format(getString(R.string.share_gift_msg1), 5)
                        + getString(R.string.share_gift_message));
            }

            // a missing gift description is treated like an empty one
            int giftDescLength = giftDesc == null ? 0 : giftDesc.length();
            // Spans split the text at the newline. For "Gift" and "Share", the text "Gift\nShare"
            // has characters 0 to 4 enlarged in the primary colour, and grey runs from 5 to the
            // end.
            spanString.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(22)), 0, giftDescLength,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.papaya_primary_color));
            spanString.setSpan(span, 0, giftDescLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_deep_gray)),
                    giftDescLength + 1, spanString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            d.setMessage(spanString);
            d.show();
        }

    }

    @Override
    public void onClick(View v) {
        // Each branch matches the clicked view against a field bound in initUI or the activity's
        // own button fields.
        if (v.equals(btnReload)) {
            fetchCardClass(mCardClassID);
        } else if (v.equals(btnGoToMerchant)) {
            Bundle bundle = new Bundle();

            // Opens the merchant page only after the class has loaded, passing the date and the
            // merchant ID.
            if (mCardClass != null) {
                bundle.putSerializable("card_merchant_select_date", mSelectDate);
                bundle.putSerializable("single_card_merchant_id", mCardClass.getMerchantID());
                JumpCenter.Jump2Activity(this, MerchantInfoActivity.class, -1, bundle);
            }
        } else if (v.equals(callLayout) || v.equals(callImageView)) {
            // Dials whatever the fixed row shows: the first number when there are several, or the
            // whole phone string otherwise.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tvPhoneNumber.getText()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

        } else if (v.equals(btnDoOrder)) {
            // With canCancel set, mCardOrder is the non-expired, non-cancelled order found in
            // resetData or sysOrder.
            if (canCancel) {
                cancelOrder(mCardOrder.getOrderID());
            } else {
                // When logged out, any earlier listener is replaced by a fresh one before login
                // starts, so only one is ever registered; after login, sysOrder refreshes the
                // order state.
                if (!CardSessionManager.getSessionManager().isLogin()) {

                    if (onStatusChangedListener != null) {
                        CardSessionManager.getSessionManager().unregisterStatusChangedListener(onStatusChangedListener);
                    }
                    createOnStatusChangedListener();
                    CardSessionManager.getSessionManager().registerStatusChangedListener(onStatusChangedListener);
                    JumpCenter.Jump2Activity(this, PhoneConfirmActivity.class, -1, null);

                } else if (mCardMerchant != null
                        && (mCardMerchant.getRestrictType() == 1 || (mCardMerchant
                        .getOrderNum() >= 3 && mCardClass.getRestrictType() == 1))) {
                    // The single-card purchase opens unless the class was marked not bookable. For
                    // example, a bookable class with no places left still passes, because
                    // orderFinished is false.
                    if (canOrder || !orderFinished) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("single_card_merchant", mCardMerchant);
                        bundle.putSerializable("single_card_class", mCardClass);
                        JumpCenter.Jump2Activity(this, BuySingleCardActivity.class, 5, bundle);
                    } else {
                        ViewUtils.showToast(getString(R.string.order_class_too_late_warn), Toast.LENGTH_SHORT);
                    }

                } else {
                    // With no user object, the tap does nothing.
                    CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
                    if (cardUser != null) {
                        // Users with no remaining days buy a single card for classes with restrict
                        // type 1, and get the buy-card dialog for other classes.
                        if (cardUser.getRamainDays() <= 0) {
                            if (mCardClass.getRestrictType() == 1) {
                                if (canOrder || !orderFinished) {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("single_card_merchant", mCardMerchant);
                                    bundle.putSerializable("single_card_class", mCardClass);
                                    JumpCenter.Jump2Activity(this, BuySingleCardActivity.class, 5, bundle);
                                } else {
                                    ViewUtils.showToast(getString(R.string.order_class_too_late_warn),
                                            Toast.LENGTH_SHORT);
                                }

                            } else {
                                showBuyDialog();
                            }

                        } else {
                            // With days left, booking needs canOrder. A class needing a city
                            // update opens that dialog first; otherwise the confirm screen opens
                            // with request code 5.
                            if (canOrder) {
                                if (mCardClass != null && mCardClass.isNeedUpdateCity()) {
                                    showUpdateCityDlg();
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("single_card_merchant", mCardMerchant);
                                    bundle.putSerializable("single_card_class", mCardClass);
                                    JumpCenter.Jump2Activity(this, OrderConfirmActivity.class, 5, bundle);
                                }
                            } else {
                                // When canOrder is false but the class is still bookable, for
                                // example with no places left, the tap gives no feedback.
                                if (orderFinished) {
                                    ViewUtils.showToast(getString(R.string.order_class_too_late_warn),
                                            Toast.LENGTH_SHORT);
                                }
                            }

                        }
                    }
                }
            }

        } else if (v.equals(locTextView) || v.equals(ivLocation)) {
            goToOtherMap();

        } else if (v.equals(detailsLayout)) {
            // The collapsible view toggles its own text; only the arrow state is tracked here.
            infoTextView.performOnClick();
            if (mDetailArrowUp) {
                rotateDownAnimRun(detailArraw);
                mDetailArrowUp = false;
            } else {
                rotateUpAnimRun(detailArraw);
                mDetailArrowUp = true;
            }
        } else if (v.equals(suitableLayout)) {
            // The other four sections toggle both the arrow and their text. When the arrow is up
            // the text is visible, and a tap hides it and turns the arrow to 180 degrees.
            if (mSuitableArrowUp) {
                rotateDownAnimRun(suitableArraw);
                mSuitableArrowUp = false;
                suitableTextView.setVisibility(View.GONE);
            } else {
                rotateUpAnimRun(suitableArraw);
                mSuitableArrowUp = true;
                suitableTextView.setVisibility(View.VISIBLE);
            }
        } else if (v.equals(equipmentLayout)) {
            if (mEquipmentArrowUp) {
                rotateDownAnimRun(equipmentArraw);
                mEquipmentArrowUp = false;
                equipmentTextView.setVisibility(View.GONE);
            } else {
                rotateUpAnimRun(equipmentArraw);
                mEquipmentArrowUp = true;
                equipmentTextView.setVisibility(View.VISIBLE);
            }
        } else if (v.equals(personalEquipLayout)) {
            if (mPersonalEquipArrowUp) {
                rotateDownAnimRun(personalEquipArraw);
                mPersonalEquipArrowUp = false;
                personalTextView.setVisibility(View.GONE);
            } else {
                rotateUpAnimRun(personalEquipArraw);
                mPersonalEquipArrowUp = true;
                personalTextView.setVisibility(View.VISIBLE);
            }
        } else if (v.equals(noticeLayout)) {
            if (mOtherNoticeArrowUp) {
                rotateDownAnimRun(otherNoticeArraw);
                mOtherNoticeArrowUp = false;
                noticeTextView.setVisibility(View.GONE);
            } else {
                rotateUpAnimRun(otherNoticeArraw);
                mOtherNoticeArrowUp = true;
                noticeTextView.setVisibility(View.VISIBLE);
            }
        } else if (v.equals(closeView)) {
            // Hides the order warning banner until a later showOrderWarn makes it visible again.
            orderWarnLayout.setVisibility(View.GONE);
        }
    }

    //课程需要更新城市时,提示去购卡更新
    private void showUpdateCityDlg() {
        // Prompts a card purchase that updates the city; the city name is included in the message
        // when the class has one.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("");
        if (mCardClass != null && !LangUtils.isEmpty(mCardClass.getGymCity())) {
            builder.setMessage(getString(R.string.classinfo_update_city_msg, mCardClass.getGymCity()));
        } else {
            builder.setMessage(getString(R.string.classinfo_update_city_msg_default));
        }
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.classinfo_update_city_btn_0), null);
        builder.setPositiveButton(getString(R.string.classinfo_update_city_btn_1), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {


                Bundle b = new Bundle();
                b.putString("title_key", getString(R.string.buy_card_now));
                b.putBoolean("need_update_city", true);
                // need_update_city makes the purchase result trigger a class refetch in
                // onActivityResult.
                JumpCenter.Jump2Activity(ClassInfoActivity.this, BuyCardActivity.class, 4, b);
            }
        });
        builder.show();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void rotateDownAnimRun(final View view) {
        // Both animations use absolute start and end angles, so the arrow boolean flags must stay
        // in step with the real rotation.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, MAIN_ANI_NAME, 0f, 180f);
        anim.setDuration(ANI_DURTION);
        anim.start();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void rotateUpAnimRun(final View view) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, MAIN_ANI_NAME, 180f, 0f);
        anim.setDuration(ANI_DURTION);
        anim.start();
    }

    private void createOnStatusChangedListener() {
        // Only onUserInfoUpdated acts; the other callbacks are empty.
        onStatusChangedListener = new CardSessionManager.OnStatusChangedListener() {

            @Override
            public void onUserInfoUpdated() {
                // Syncs orders, then unregisters itself, so one login flow triggers a single
                // refresh.
                sysOrder();
                if (onStatusChangedListener != null) {
                    CardSessionManager.getSessionManager().unregisterStatusChangedListener(onStatusChangedListener);
                }
            }

            @Override
            public void onSessionChanged(CardSessionManager.SessionStatus mode) {

            }

            @Override
            public void onOrdersChanged(boolean order) {

            }

            @Override
            public void onNetWorkChanged(CardSessionManager.SessionMode mode) {
            }
        };
    }

    private void sysOrder() {
        // Assumes mCardClass is loaded, which holds because this path starts from the order
        // button, and that button is only clickable after updateUI.
        CardDataManager.syncOrderData(new CardDataManager.DataResultListener() {

            @Override
            public void onFinish(boolean ret, Object... params) {
                // If the sync fails, the class is simply refetched.
                if (ret) {
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            if (CardManager.cardDBManager != null) {
                                mCardOrder = CardManager.cardDBManager.getValidOrderWithClassID(mCardClass.getClassID());
                            }

                            // Uses the same booking condition as resetOrderTvDec: with no usable
                            // order the whole class is refetched, otherwise only the button is
                            // updated in place.
                            if (mCardOrder == null
                                    || (!mCardOrder.isExpired() && mCardOrder.getOrderStatus() == CardOrder.OrderStatus.OrderStatusCancelled)) {
                                if (mCardClass.getClassID() != null) {
                                    fetchCardClass(mCardClassID);
                                }
                            } else {
                                // Recomputes canCancel with the same truth table as resetData,
                                // then sets the button text and clickability to match.
                                if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
                                    if (mCardOrder != null) {
                                        if (mCardOrder.isExpired()) {
                                            canCancel = false;
                                        } else if (mCardOrder.getOrderStatus() == CardOrder.OrderStatus.OrderStatusCancelled) {
                                            canCancel = false;
                                        } else {
                                            canCancel = true;
                                        }
                                    }

                                    if (canCancel) {
                                        btnDoOrder.setText(getString(R.string.cancel_order));
                                        btnDoOrder.setClickable(true);
                                    } else {
                                        btnDoOrder.setText(getString(R.string.finished));
                                        btnDoOrder.setClickable(false);

                                    }
                                }
                            }

                        }
                    });
                } else {
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mCardClass.getClassID() != null) {
                                fetchCardClass(mCardClassID);
                            }
                        }
                    });
                }
            }
        }, false);
    }

    private void updateOrderTimes() {
        // A class that is not bookable stays clickable, so a tap reaches the too-late toast in
        // onClick.
        if (!mCardClass.isClassBookable()) {
            btnDoOrder.setText(getString(R.string.not_bookable));
            orderFinished = true;
            btnDoOrder.setClickable(true);
            canOrder = false;
        } else {
            // Starts from the normal order label; the remaining count and merchant limits below
            // may replace it.
            btnDoOrder.setText(getString(R.string.fit_pro_order));
            btnDoOrder.setClickable(true);

            int nRemaining = mCardClass.getRemaining();
            // Any count of 0 or less is exhausted, except -1, which continues. For example, 0
            // disables the button, while -1 and 3 both continue.
            if (nRemaining <= 0 && nRemaining != -1) {
                btnDoOrder.setText(getString(R.string.order_not_enough_times));
                btnDoOrder.setClickable(false);
                canOrder = false;
            } else {
                canOrder = true;
                // Merchant restrict type 1 shows warning 0. A merchant with at least 3 orders
                // shows warning 1 when the class restrict type is 1; otherwise it shows warning 2
                // and disables the button. Fewer than 3 orders shows no warning.
                if (mCardMerchant != null) {
                    if (mCardMerchant.getRestrictType() == 1) {
                        if (mCardClass != null) {
                            showOrderWarn(0);
                        }
                    } else if (mCardMerchant.getOrderNum() >= 3) {
                        if (mCardClass != null && mCardClass.getRestrictType() == 1) {
                            showOrderWarn(1);
                        } else {
                            btnDoOrder.setText(getString(R.string.tmp_order_times));

                            showOrderWarn(2);
                            btnDoOrder.setClickable(false);
                            canOrder = false;
                        }
                    }
                }
            }
        }
    }

    public void fetchMerchantOrderTimes(final String classID) {
        // Refetches the class and merchant and recomputes the order button; on failure the
        // previous values are kept.
        CardDataManager.fetchClassDetail(classID, new CardDataManager.DataResultListener() {

            @Override
            public void onFinish(boolean ret, Object... params) {
                if (ret && params != null && params.length > 1) {
                    mCardClass = (CardClass) params[0];
                    mCardMerchant = (CardMerchant) params[1];
                }
                ViewUtils.runInHandlerThread(new Runnable() {

                    @Override
                    public void run() {
                        updateOrderTimes();
                    }
                });
            }
        });
    }

    private void showOrderWarn(int warnType) {
        // The banner is always made visible; an unknown type leaves its text empty.
        orderWarnLayout.setVisibility(View.VISIBLE);
        String strTip = "";
        switch (warnType) {
            case 0:
                strTip = getString(R.string.order_book_warn_msg_0);
                break;
            case 1:
                strTip = getString(R.string.order_book_warn_msg);
                break;
            // Prefers the merchant's own order tip and falls back to a resource string.
            case 2:
                if (mCardMerchant != null && !LangUtils.isEmpty(mCardMerchant.getStrOrderTip())) {
                    strTip = mCardMerchant.getStrOrderTip();
                } else {
                    strTip = getString(R.string.order_book_warn_msg_2);
                }
                break;
            default:
                break;
        }
        orderWarnTip.setText(strTip);
    }

    // 显示代售的弹窗
    private void showBuyForFriendDialog(String phoneNum) {
        CustomDialog.Builder b = new CustomDialog.Builder(this)
                .setPositiveButton(R.string.yes, null);
        CustomDialog d = b.create();

        String msg1 = getString(R.string.buy_for_friend_msg1);
        // The phone number is formatted into the second message, which is separated from the first
        // by a blank line.
        String msg2 = String.format(getString(R.string.buy_for_friend_msg2), phoneNum);
        String msg = msg1 + "\n\n" + msg2;
        Spannable spanString = new SpannableString(msg);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.buy_succ_yellow_text_color)), 0, 9,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        d.setMessage(spanString);
        d.setTitleImage(R.drawable.image_sendfreind_icon);
        d.show();
    }

    // 显示买成功的弹窗
    private void showBuySuccDialog() {
        // The dialog is shown first; its window size and content view are then replaced, and the
        // confirm button is looked up in that new content.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        // A fixed width of 290 in rp units, applied only when the conversion gives a positive
        // value.
        int screenWidth = ViewUtils.rp(290);
        if (screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        Window window = dlg.getWindow();
        window.setContentView(R.layout.succ_buy_dialog);
        window.setGravity(Gravity.CENTER);

        Button btnConfirm = (Button) window.findViewById(R.id.button_positive);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 4 comes from BuyCardActivity, opened by showBuyDialog or showUpdateCityDlg; only
        // result code 3 is handled.
        if (requestCode == 4) {
            if (resultCode == 3) {
                // An empty phone number gets the plain success dialog; a number gets the
                // bought-for-a-friend dialog.
                String phoneString = data.getStringExtra("buy_card_phone");
                if (LangUtils.isEmpty(phoneString)) {
                    showBuySuccDialog();
                } else {
                    showBuyForFriendDialog(phoneString);
                }

                // Only a purchase that updated the city refetches the class, so the city update
                // dialog is not triggered again.
                boolean needUpdateCity = data.getBooleanExtra("need_update_city", false);
                if (needUpdateCity && LangUtils.isNotEmpty(mCardClassID)) {
                    fetchCardClass(mCardClassID);
                }
            }
        } else if (requestCode == 5) {
            // Request 5 comes from BuySingleCardActivity or OrderConfirmActivity.
            if (resultCode == RESULT_OK) {
                LogUtils.d("ddddddddddd classinfo onactivity result");
                if (data != null) {
                    String giftDesc = data.getStringExtra("gift_desc");
                    String giftDesc2 = data.getStringExtra("gift_desc2");
                    String url = data.getStringExtra("coupons_share_url");
                    String wxAllTitle = data.getStringExtra("gift_wx_all_share_title");
                    String wxAllDesc = data.getStringExtra("gift_wx_all_share_desc");
                    String wxFriendTitle = data.getStringExtra("gift_wx_friend_share_title");
                    String wxFriendDesc = data.getStringExtra("gift_wx_friend_share_desc");
                    String qqTitle = data.getStringExtra("gift_qq_share_title");
                    String qqDesc = data.getStringExtra("gift_qq_share_desc");
                    data.getBooleanExtra("gift_show_web_view", false);
                    String weiboDesc = data.getStringExtra("gift_weibo_share_desc");

                    // The gift dialog is always shown in its native form from these extras.
                    showShareGiftDialog(false, giftDesc, giftDesc2,
                            url,
                            wxAllTitle,
                            wxAllDesc,
                            wxFriendTitle,
                            wxFriendDesc,
                            qqTitle,
                            qqDesc,
                            weiboDesc);
                }
                // Orders are synced and broadcast before the refetch, so the button reflects the
                // new order; without a class ID, the page is redrawn from current data.
                if (mCardClassID != null) {
                    CardDataManager.syncOrderData(new CardDataManager.DataResultListener() {

                        @Override
                        public void onFinish(boolean ret, Object... params) {
                            ViewUtils.runInHandlerThread(new Runnable() {

                                @Override
                                public void run() {
                                    CardSessionManager.getSessionManager().notifyOrders(true);

                                    fetchCardClass(mCardClassID);
                                }
                            });
                        }
                    }, false);
                } else {
                    resetData();
                }
            }
        }
    }

    private void goToOtherMap() {
        // Shared by the address text, its icon and the map marker's info window.
        CustomDialogHelper.goToOtherMap(mCardMerchant, this);
    }

    private class MyCustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d("dddddddddd webview url:%s", url);
            Uri uri = Uri.parse(url);
            LogUtils.d("dddddddddd webview uri.getScheme():%s uri.getHost():%s", uri.getScheme(), uri.getHost());
            if (uri.getScheme().equals("http")) {
                mShareHelper.inviteMyFriends(url);
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }

    private void updateClassPicturesLayout(List<String> picUrls) {
        // A null or empty list hides both the picture strip and its separator line.
        if (LangUtils.isEmpty(picUrls)) {
            picsLayout.setVisibility(View.GONE);
            layoutPicsBottomLine.setVisibility(View.GONE);
        } else {
            picsLayout.setVisibility(View.VISIBLE);
            layoutPicsBottomLine.setVisibility(View.VISIBLE);
            mPicsAdapter.setImageUrls(picUrls);
        }

    }
}
