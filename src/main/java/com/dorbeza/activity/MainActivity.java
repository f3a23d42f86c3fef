/*
 * Hosts the app's four-tab home screen and handles much of what other screens send back to it. A
 * MainViewPager holds one fragment per tab and a TabView drives it; each page selection starts or
 * stops AMap location, records the chosen tab, may show onboarding guides, and sends logged-out
 * users from the user tab to a phone confirmation screen. Results from child activities arrive
 * through onActivityResult and onNewIntent and are mostly turned into EventBus events for the tab
 * fragments, while the activity itself subscribes to post-state, fragment-attach and session
 * events once onCreate registers it. At start it also checks for an ongoing fitness record, then
 * reminds the user, ends the record, or offers to share the last finished record as a screenshot.
 */
package com.dorbeza.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dorbeza.activity.circle.MessageActivity;
import com.dorbeza.activity.circle.MessagePostActivity;
import com.dorbeza.activity.circle.MessagePostEmptyActivity;
import com.dorbeza.activity.circle.MessageTypeActivity;
import com.dorbeza.activity.pay.OrderListActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.fragment.home.FragmentHomeCardMerchant;
import com.dorbeza.fragment.home.TabFragmentCircle;
import com.dorbeza.fragment.home.TabFragmentGym;
import com.dorbeza.fragment.home.TabFragmentUser;
import com.dorbeza.interfaces.UpdateLocation;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardMessagePostManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.FitDataToday;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.model.event.AdUnreadExistedEvent;
import com.dorbeza.model.event.CircleCareNeedRefreshEvent;
import com.dorbeza.model.event.CircleCareNeedRefreshPartlyEvent;
import com.dorbeza.model.event.CircleCareRefreshDraftTipEvent;
import com.dorbeza.model.event.CircleFindNeedRefreshEvent;
import com.dorbeza.model.event.CircleMsgPostStateEvent;
import com.dorbeza.model.event.CircleTitlePerformClickEvent;
import com.dorbeza.model.event.CircleTitleRefreshUnreadEvent;
import com.dorbeza.model.event.CityChangedEvent;
import com.dorbeza.model.event.FitDataTodayRefreshEvent;
import com.dorbeza.model.event.HomeCardMerchantAttachEvent;
import com.dorbeza.model.event.LocationChangedEvent;
import com.dorbeza.model.event.OrderListNeedRefreshEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.model.event.ShowGuideLogoEvent;
import com.dorbeza.model.event.ShowHomeGuideEvent;
import com.dorbeza.model.event.TabUserUnReadRefreshEvent;
import com.dorbeza.utils.AppUpdateHelper;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.ShowLocationDlgHelper;
import com.dorbeza.utils.ShowNickNameDlgHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.MainViewPager;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.view.TabView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页
 */
public class MainActivity extends BaseActivity implements AMapLocationListener, UpdateLocation {
    /**
     * Window in milliseconds after a back press during which a second press leaves the app; a
     * runnable posted in onBackPressed clears canExit when it elapses.
     */
    private static final long DELAY_TO_EXIT = 1500;

    /**
     * Tab页总的数量
     */
    private static final int TAB_COUNT = 4;

    /**
     * Tab项索引，首页、健身汇、圈子、我的
     */
    public static final int INDEX_OF_TAB_HOME = 0;
    /**
     * These indices also order the fragment list built in initUI and the icon arrays and titles in
     * MainPagerAdapter, so all of them must change together.
     */
    public static final int INDEX_OF_TAB_GYM = 1;
    public static final int INDEX_OF_TAB_CIRCLE = 2;
    public static final int INDEX_OF_TAB_USER = 3;

    /**
     * 页面管理
     */
    private MainViewPager mViewPager;

    /**
     * sub tab views
     */
    private TabView mTabView;

    /**
     * 再按一次返回键是否退出
     */
    private boolean canExit = false;

    /**
     * 获取位置辅助类
     */
    private LocationManagerProxy mLocationManagerProxy;

    /**
     * 当前选中的Idex
     */
    private int curItem;

    /**
     * 当前选中的Tab，用于判断是否显示向导图
     */
    private int guideItem;

    /**
     * 帮助类： 分享
     */
    private ShareHelper mShareHelper;
    /**
     * 分享到微博、微信、QQ按钮
     */
    View shareSina;
    /**
     * Share targets are kept as fields because onClick identifies the pressed button by reference
     * comparison; showShareFitDialog reassigns them each time it builds a new dialog.
     */
    View shareWx;
    View shareQQ;
    View shareWxZone;

    /**
     * Current share dialog and its root layout; doScreenShot paints the layout white and onClick
     * dismisses the dialog after each share.
     */
    Dialog shareDialog;
    LinearLayout dialogLayout;
    /**
     * 待发送的截图
     */
    private RelativeLayout screenShotLayout;

    /**
     * File path of the last PNG written by doScreenShot, handed to ShareHelper; set to an empty
     * string when writing fails.
     */
    private String screenshotPath;
    /**
     * 待发送的数据
     */
    private TextView descTv;
    /**
     * Value views inside the share dialog, filled by setFitTimeUI and setCaroliUI.
     */
    private TextView timeTv;
    private TextView caroliTv;

    /**
     * Created in onCreate; onLocationChanged creates it again if it is still null when a location
     * result arrives.
     */
    private ShowLocationDlgHelper mShowLocationDlgHelper = null;

    /**
     * Order matters here: initUI must run before jumpToOrderListForScanOrderSucc, which switches
     * tabs through mTabView, and registering with EventBus last means none of the subscriber
     * methods below can run before the pager and tab views are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        /** 如果从其他Activity过来，跳到其他Activity */
        int code = getIntent().getIntExtra("need_jump_other_activities", -1);
        // The extra need_jump_other_activities picks a screen to open on top: 0 opens
        // MessageActivity, 2 AdvertisementActivity, 3 MessageTypeActivity and 4
        // MessagePostActivity; the default -1 and any other value open nothing.
        if (code == 0) {
            JumpCenter.Jump2Activity(this, MessageActivity.class, -1, null);
        } else if (code == 2) {
            // 打开广告页面，并刷新数据
            Intent adIntent = new Intent(this, AdvertisementActivity.class);
            adIntent.putExtra("need_pull_new_ad_now", true);
            startActivity(adIntent);
        } else if (code == 3) {
            JumpCenter.Jump2Activity(this, MessageTypeActivity.class, -1, null);
        } else if (code == 4) {
            Class c = MessagePostActivity.class;
            // The whole extras bundle of the launching intent is forwarded, so whatever the caller
            // put there reaches MessagePostActivity.
            Bundle bundle = getIntent().getExtras();
            JumpCenter.Jump2Activity(this, c, -1, bundle);
        }

        // 初始化定位城市对话框辅助类
        if (mShowLocationDlgHelper == null) {
            mShowLocationDlgHelper = new ShowLocationDlgHelper(this);
        }

        // Resets the stored fit-data page number to "0" for this run; onDestroy removes the key
        // again.
        IOUtils.savePreferenceValue("fit_data_pager_num", "0");
        // 刷新用户信息
        CardSessionManager sessionMgr = CardSessionManager.getSessionManager();
        sessionMgr.needUpdateFromServer();

        // 启动后检查普通更新
        new AppUpdateHelper(this).checkUpdate(true);

        initUI();

        // 从扫码支付/打开月卡订单 跳转到MainActivity后，支持进入订单Activity
        jumpToOrderListForScanOrderSucc(getIntent());

        // Starts the fitness-record chain: fetchFitData, then, from its asynchronous callback,
        // either a reminder, uploadEndFitTime or fetchLastEndRecord.
        checkFitTiming();

        // 初始化SNS分享
        initShare();
        // 开启定位
        startLocation();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unread circle state is rechecked on every resume. The just_logout and just_login flags
        // below are one-shot: each is removed once acted on, so the work happens only on the first
        // resume after it was set.
        CardSessionManager.getSessionManager().checkUnreadCircle(false);
        // 登出后跳转首页
        String just_logout = IOUtils.getPreferenceValue("just_logout");
        if (LangUtils.isNotEmpty(just_logout) && "true".equals(just_logout)) {
            // After a logout the home tab is selected on both pager and tab view without
            // animation, then today's fitness data is refreshed.
            mViewPager.setCurrentItem(INDEX_OF_TAB_HOME, false);
            mTabView.setCurrentPage(INDEX_OF_TAB_HOME);

            // 刷新今日健身数据
            EventBus.getDefault().post(new FitDataTodayRefreshEvent());

            // Removing the flag keeps later resumes from switching tabs again.
            IOUtils.removePreferenceValue("just_logout");
        }

        // 登录后刷新数据
        String just_login = IOUtils.getPreferenceValue("just_login");
        if (LangUtils.isNotEmpty(just_login) && "true".equals(just_login)) {
            // 刷新今日健身数据
            EventBus.getDefault().post(new FitDataTodayRefreshEvent());
            IOUtils.removePreferenceValue("just_login");
        }

        // Both badges are recomputed on each resume from the current session data.
        updateUserTabCircle();
        updateCircleTabCircle();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location runs only while the activity is visible; onResume does not restart it, so after
        // a pause it starts again only when the home tab is selected or a new instance runs
        // onCreate.
        stopLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the register call at the end of onCreate.
        EventBus.getDefault().unregister(this);

        // Clears the pager number written in onCreate and two order-related keys so they do not
        // carry over into the next launch.
        IOUtils.removePreferenceValue("fit_data_pager_num");
        IOUtils.removePreferenceValue("xx_near_orders");
        IOUtils.removePreferenceValue("erp_near_orders");
    }

    /**
     * 从其他页面回到首页时的处理
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Everything below reads the passed intent rather than getIntent(), and a null intent is
        // ignored.
        super.onNewIntent(intent);

        LogUtils.e("Main onNewIntent");
        if (intent == null) {
            return;
        }

        // A successful card purchase takes precedence: switch to home and ask the home fragment to
        // select card_id, which defaults to 0 when the extra is missing; no other branch runs.
        boolean fromYearCard = intent.getBooleanExtra("buy_card_success", false);
        if (fromYearCard) {
            // 从年卡过来，跳到首页并选中该卡
            mViewPager.setCurrentItem(INDEX_OF_TAB_HOME);
            Fragment fragment = getFragment(INDEX_OF_TAB_HOME);
            if (null != fragment && fragment instanceof FragmentHomeCardMerchant) {
                FragmentHomeCardMerchant cardMerchant = ((FragmentHomeCardMerchant) fragment);
                cardMerchant.chosenCard(intent.getLongExtra("card_id", 0L));
            }

        } else {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // intent_type 22 only shows the card-opened toast and skips the order,
                // merchant-timer and order-list handling below.
                if (bundle.getInt("intent_type") == 22) {
                    ViewUtils.showToast("开卡成功，祝您使用愉快", Toast.LENGTH_LONG);
                } else {

                    // Returning from the user home page selects the home tab instead of checking
                    // the scan-order flag; in both cases the merchant-timer dialogs and the
                    // order-list jump below are still evaluated.
                    boolean isFromUserHomeActivity = bundle.getBoolean("is_from_user_home_activity", false);
                    if (isFromUserHomeActivity) {
                        // 从个人主页跳转到主页
                        setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_HOME);
                    } else {
                        jumpToOrderListForScanOrderSucc(intent);
                    }

                    //  判断时长显示是否有超时，弹出对话框
                    showMerchantTimeCountDlg(bundle);

                    // 购买后跳转到订单列表
                    if (bundle.getBoolean("jump_to_order_list_after_buy", false)) {
                        // The incoming bundle becomes the order screen's extras.
                        JumpCenter.Jump2Activity(MainActivity.this, OrderListActivity.class, -1, bundle);
                    }
                }
            }

        }
    }

    /**
     * 获得点击的卡类型
     *
     * @return
     */
    public FragmentHomeCardMerchant.CardType getHomeFragmentCardTypeChangeEvent() {
        // Precondition: the pager adapter is set and the home page fragment exists, because
        // getFragment returns null otherwise and the result is cast and used directly.
        FragmentHomeCardMerchant fragment = (FragmentHomeCardMerchant) getFragment(INDEX_OF_TAB_HOME);
        return fragment.getCurrCardType();
    }

    /**
     * 扫码支付/打开月卡订单成功,跳转到订单页面
     */
    private void jumpToOrderListForScanOrderSucc(Intent intent) {
        // Does nothing unless the extras carry scan_or_order_result_jump_to_mainactivity=true;
        // then it selects the home tab and opens OrderListActivity with the same extras. Called
        // from onCreate with the launch intent and from onNewIntent with the new one.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("scan_or_order_result_jump_to_mainactivity", false)) {
                    // 从扫码页面跳转到MainActivity，转到首页
                    setViewPagerCurrentIndex(INDEX_OF_TAB_HOME);

                    JumpCenter.Jump2Activity(MainActivity.this, OrderListActivity.class, -1, bundle);
                }
            }
        }
    }

    /**
     * 判断时长显示是否有超时，弹出对话框
     */
    private void showMerchantTimeCountDlg(Bundle bundle) {
        // Both flags are checked independently, so a bundle with both set switches to home twice
        // and opens the pause dialog and then the end dialog.
        boolean isOutMerchantSucc = bundle.getBoolean("out_merchant_success");
        if (isOutMerchantSucc) {
            setViewPagerCurrentIndex(INDEX_OF_TAB_HOME);
            showPauseMerchantDlg();
        }
        boolean isEndMerchantSucc = bundle.getBoolean("end_merchant_success");

        if (isEndMerchantSucc) {
            setViewPagerCurrentIndex(INDEX_OF_TAB_HOME);
            showEndMerchantDlg();
        }
    }

    /**
     * Builds the purchase result for a card bought for another number: two resource strings joined
     * by a blank line, the second formatted with phoneNum, shown with a title image.
     */
    private void showBuyForFriendDialog(String phoneNum) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this)
                .setPositiveButton(R.string.yes, null);

        CustomDialog dialog = builder.create();

        String msg1 = getString(R.string.buy_for_friend_msg1);
        String msg2 = String.format(getString(R.string.buy_for_friend_msg2), phoneNum);
        String msg = msg1 + "\n\n" + msg2;
        Spannable spanString = new SpannableString(msg);
        // Characters 0 up to 9 get the highlight color; the range is fixed, so buy_for_friend_msg1
        // plus the separator must be at least nine characters long.
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.buy_succ_yellow_text_color)),
                0, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        dialog.setMessage(spanString);
        dialog.setTitleImage(R.drawable.image_sendfreind_icon);
        dialog.show();
    }

    /**
     * show() comes before the window content is replaced: AlertDialog installs its own layout when
     * first shown, which would otherwise overwrite the custom one set here.
     */
    private void showBuySuccDialog(boolean isSpecialCard) {

        final AlertDialog dlg = new AlertDialog.Builder(MainActivity.this, R.style.RoundCornerDialog).create();
        dlg.show();
        // Touching outside cancels the dialog; the confirm button below only cancels it as well.
        dlg.setCanceledOnTouchOutside(true);

        // 设置大小
        int screenWidth = ViewUtils.rp(290);
        // The width from rp(290) is applied only when positive; otherwise the window keeps the
        // width from its style.
        if (screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        Window window = dlg.getWindow();
        window.setContentView(R.layout.succ_buy_dialog);
        window.setGravity(Gravity.CENTER);

        TextView desc0 = (TextView) window.findViewById(R.id.textView3);
        TextView desc0Red = (TextView) window.findViewById(R.id.textView4);
        TextView desc1 = (TextView) window.findViewById(R.id.textView5);
        // 特权卡购买成功
        if (isSpecialCard) {
            // For special cards the two description lines are replaced and the red line hidden;
            // otherwise the layout's own texts stay.
            desc0.setText(getString(R.string.buy_o2_success_warn_text0_in_main_activity));

            desc0Red.setVisibility(View.GONE);

            desc1.setText(getString(R.string.buy_o2_success_warn_text1_in_main_activity));
        }

        Button btnConfirm = (Button) window.findViewById(R.id.button_positive);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
    }

    /**
     * 收到圈圈发布状态变化，刷新相关页面
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCircleMsgPostStateEventMainThread(CircleMsgPostStateEvent event) {

        // Order lists always get a refresh with true. State 1 adds a refresh with false unless the
        // message type is 2, plus first-page reloads of the care and find lists; any state other
        // than 0 updates the draft tip, passing whether state was 1. Example: state 1 with type 2
        // posts the true order refresh, care, find and a draft tip of (false, true); state 0 posts
        // only the first order refresh.
        LogUtils.d(">>>> MainActivity onCircleMsgPostStateEventMainThread");
        // 刷新订单列表
        EventBus.getDefault().post(new OrderListNeedRefreshEvent(true));

        // 发送成功
        if (event.state == 1) {

            // 判断发的消息类型不是2
            if (event.cardMessage.getMsgType() != 2) {
                EventBus.getDefault().post(new OrderListNeedRefreshEvent(false));
            }

            // 圈圈关注页面刷新第一页数据
            EventBus.getDefault().post(new CircleCareNeedRefreshEvent(true));

            //圈圈发现页面刷新第一页数据
            EventBus.getDefault().post(new CircleFindNeedRefreshEvent(true));

        }

        if (event.state != 0) {
            // 刷新草稿提示，携带是否发送成功
            EventBus.getDefault().post(new CircleCareRefreshDraftTipEvent(false, event.state == 1));
        }
    }

    /**
     * 首页Fragment加载后，判断是否显示向导图
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeCardMerchantAttachEventMainThread(HomeCardMerchantAttachEvent event) {
        // guideItem starts at 0, the home index, so the guide can appear when the home fragment
        // attaches before any page has been selected; once has_show_guide_card_type_fling is
        // stored as "true" this handler posts nothing.
        if (guideItem == INDEX_OF_TAB_HOME) {
            // 判断是否显示向导图
            if (!"true".equals(IOUtils.getPreferenceValue("has_show_guide_card_type_fling"))) {
                EventBus.getDefault().post(new ShowHomeGuideEvent(true));
            }
        }
    }

    /**
     * Same guide check as the attach handler, repeated on each session change while home is the
     * last chosen tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionChangedEventMainThread(SessionChangedEvent event) {
        // 判断是否显示向导图
        if (guideItem == INDEX_OF_TAB_HOME) {
            // 判断是否显示向导图
            if (!"true".equals(IOUtils.getPreferenceValue("has_show_guide_card_type_fling"))) {
                EventBus.getDefault().post(new ShowHomeGuideEvent(true));
            }
        }
    }

    /**
     * A RelativeLayout click is read as a page switch, so such a view must carry an Integer page
     * index as its tag. Each share button takes a fresh screenshot of the share card, passes its
     * path to ShareHelper, sends to the matching target and dismisses the dialog.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof RelativeLayout) {
            int index = (Integer) v.getTag();
            mViewPager.setCurrentItem(index);
        } else if (v == shareWx) { // 分享到微信
            // The screenshot is taken at click time so the image matches what the dialog shows
            // now; if writing failed, ShareHelper receives the empty path.
            doScreenShot();
            mShareHelper.setBmpPath(screenshotPath);
            mShareHelper.sendImgToWX(true);
            shareDialog.dismiss();

        } else if (v == shareQQ) { // 分享到QQ
            doScreenShot();
            mShareHelper.setBmpPath(screenshotPath);
            mShareHelper.shareToQQ();
            shareDialog.dismiss();

        } else if (v == shareSina) { // 分享新浪
            doScreenShot();
            mShareHelper.setBmpPath(screenshotPath);
            mShareHelper.sendImgToSina();
            shareDialog.dismiss();

        } else if (v == shareWxZone) { // 分享到微信朋友圈
            doScreenShot();
            mShareHelper.setBmpPath(screenshotPath);
            mShareHelper.sendImgToWX(false);
            shareDialog.dismiss();
        }
    }

    private void initUI() {

        mViewPager = (MainViewPager) findViewById(R.id.main_viewpager);
        // Tells the pager's parents not to intercept its touch events.
        mViewPager.requestDisallowInterceptTouchEvent(true);

        mTabView = (TabView) findViewById(R.id.id_tab);

        // Reuses fragments the FragmentManager already holds under the FragmentPagerAdapter tags
        // described at getFragmentCache, as happens after the activity is recreated; new instances
        // are made only for positions without one.
        Fragment tabFragmentHome = getFragmentCache(0);
        Fragment tabFragmentGym = getFragmentCache(1);
        Fragment tabFragmentCircle = getFragmentCache(2);
        Fragment tabFragmentUser = getFragmentCache(3);

        if (tabFragmentHome == null) {
            tabFragmentHome = new FragmentHomeCardMerchant();
        }

        if (tabFragmentGym == null) {
            tabFragmentGym = new TabFragmentGym();
        }

        if (tabFragmentCircle == null) {
            tabFragmentCircle = new TabFragmentCircle();
        }

        if (tabFragmentUser == null) {
            tabFragmentUser = new TabFragmentUser();
        }

        // List order must match the INDEX_OF_TAB_* constants because the adapter returns fragments
        // by position.
        final ArrayList<Fragment> fragmentList = new ArrayList<Fragment>(TAB_COUNT);
        fragmentList.add(tabFragmentHome);
        fragmentList.add(tabFragmentGym);
        fragmentList.add(tabFragmentCircle);
        fragmentList.add(tabFragmentUser);

        // A limit of TAB_COUNT keeps every other tab within range, so switching tabs does not
        // destroy their views and getFragmentCache can find each fragment.
        mViewPager.setOffscreenPageLimit(TAB_COUNT);
        mViewPager.setAdapter(new MainPagerAdapter(fragmentList, getSupportFragmentManager()));

        // 滑动切换方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Page fade: alpha = |(|position| - 1)|. The centered page (position 0) gets 1, a page
            // halfway out (±0.5) gets 0.5 and a page a full width away (±1) gets 0. setAlpha needs
            // API level 11, hence the SDK check.
            mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @SuppressLint("NewApi")
                @Override
                public void transformPage(View view, float position) {
                    final float normalizedposition = Math.abs(Math.abs(position) - 1);
                    view.setAlpha(normalizedposition);
                }
            });
        }

        // Tab selection side effects: location runs only on the home tab and guideItem records
        // every selected tab, while curItem is set only for home and circle. curItem is what the
        // login redirect passes on, so a non-1 result from PhoneConfirmActivity returns to home or
        // circle, never to gym.
        mTabView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onPageSelected(int position) {
                // Every tab switch rechecks unread circle data before the per-tab work.
                CardSessionManager.getSessionManager().checkUnreadCircle(false);
                switch (position) {
                    case INDEX_OF_TAB_HOME:
                        // 开启定位
                        startLocation();
                        // 判断是否显示向导图
                        if (!"true".equals(IOUtils.getPreferenceValue("has_show_guide_card_type_fling"))) {
                            EventBus.getDefault().post(new ShowHomeGuideEvent(true));
                        }

                        // 上次选中的Index
                        curItem = INDEX_OF_TAB_HOME;
                        // 本次选中的Index，用于显示向导图
                        guideItem = INDEX_OF_TAB_HOME;
                        if (!CardSessionManager.getSessionManager().isLogin()) {
                            CardManager.logUmengEvent("No__my_card");
                        }
                        break;
                    case INDEX_OF_TAB_GYM:
                        // 停止定位
                        stopLocation();
                        guideItem = INDEX_OF_TAB_GYM;
                        if (!CardSessionManager.getSessionManager().isLogin()) {
                            CardManager.logUmengEvent("No_Fitness_facility_icon");
                        }
                        break;
                    case INDEX_OF_TAB_CIRCLE:
                        // 停止定位
                        stopLocation();
                        // 上次选中的Index
                        curItem = INDEX_OF_TAB_CIRCLE;
                        // 本次选中的Index，用于显示向导图
                        guideItem = INDEX_OF_TAB_CIRCLE;

                        if (!CardSessionManager.getSessionManager().isLogin()) {
                            CardManager.logUmengEvent("No__xx_loop");
                        }
                        break;
                    case INDEX_OF_TAB_USER:
                        // 停止定位
                        stopLocation();
                        guideItem = INDEX_OF_TAB_USER;
                        // 判断是否登录
                        if (CardSessionManager.getSessionManager().getSessionStatus() != CardSessionManager.SessionStatus.Login) {
                            // A session in any status other than Login on the user tab opens
                            // PhoneConfirmActivity with request code 272, passing curItem so
                            // onActivityResult can switch back if the login does not finish with
                            // result 1.
                            Bundle bundle = new Bundle();
                            bundle.putInt("last_tab_item", curItem);
                            JumpCenter.Jump2Activity(MainActivity.this, PhoneConfirmActivity.class, 272, bundle);
                        } else {
                            CardManager.logUmengEvent("Personal_Center");
                        }
                        break;
                }
            }

            @Override
            public void onPageScrolled(int postion, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mTabView.setViewPager(mViewPager);
        mTabView.setOnItemClickListener(new TabView.OnItemClick() {
            @Override
            public void onItemClick(int position) {
                // Only a circle tab click logs an event here; tab changes themselves are handled
                // in onPageSelected.
                if (position == INDEX_OF_TAB_CIRCLE) {
                    CardManager.logUmengEvent("xx_loop_click");
                }
            }
        });

        // 设置默认选中
        mViewPager.setCurrentItem(INDEX_OF_TAB_HOME, false);
    }

    /**
     * 设置ViewPagerIndex,如果已经初始化，直接切换viewpager
     */
    public void setViewPagerCurrentIndex(int pageIndex) {
        // Prefers TabView.setCurrentPage so tab state goes through the tab view; falls back to
        // switching the pager directly without animation, and does nothing if neither view exists
        // yet.
        if (mTabView != null) {
            mTabView.setCurrentPage(pageIndex);
        } else if (mViewPager != null) {
            mViewPager.setCurrentItem(pageIndex, false);
        }
    }

    /**
     * 获取ViewPagerIndex，未初始化时返回-1
     */
    public int getViewPagerCurrentIndex() {
        return mViewPager == null ? -1 : mViewPager.getCurrentItem();
    }

    /**
     * 显示个人中心未读消息，判断是否大于0
     */
    public void updateUserTabCircle() {

        // Only logged-in sessions touch the user tab dot; when logged out the dot keeps whatever
        // state it had. If the user page is on screen, its fragment is told to refresh through
        // TabUserUnReadRefreshEvent.
        if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
            // 个人Tab设置小圆点
            mTabView.setCircleVisible(CardSessionManager.getSessionManager().hasUnreadMessage(), INDEX_OF_TAB_USER);

            // 如果当前个人Tab页面已经显示，则直接刷新消息的UI
            if (mViewPager.getCurrentItem() == INDEX_OF_TAB_USER) {
                EventBus.getDefault().post(new TabUserUnReadRefreshEvent());
            }
        }
    }

    /**
     * 显示圈圈未读消息，判断是否大于0
     */
    public void updateCircleTabCircle() {

        // Circle badge rule: logged out hides both; otherwise a positive care count shows the
        // number badge, else unread care messages show the dot, else neither. Example: count 3
        // shows the number without the dot; count 0 with 2 messages shows the dot only. The title
        // refresh event is posted only while logged in.
        if (CardSessionManager.getSessionManager().getSessionStatus() != CardSessionManager.SessionStatus.Login) {
            mTabView.setCircleDigitVisible(false, INDEX_OF_TAB_CIRCLE);
            mTabView.setCircleVisible(false, INDEX_OF_TAB_CIRCLE);
        } else {

            int msgCircleCount = CardSessionManager.getSessionManager().getUnreadCircleCareCount();
            if (msgCircleCount > 0) { // 如果有圈圈关注圈圈的更新，显示数量
                mTabView.setCircleDigitVisible(true, INDEX_OF_TAB_CIRCLE);
                mTabView.setCircleVisible(false, INDEX_OF_TAB_CIRCLE);
            } else { // 如果没有圈圈关注的更新，有未读消息时圈圈图标上显示小红点
                if (CardSessionManager.getSessionManager().getUnreadCareMsgCount() > 0) {
                    mTabView.setCircleDigitVisible(false, INDEX_OF_TAB_CIRCLE);
                    mTabView.setCircleVisible(true, INDEX_OF_TAB_CIRCLE);
                } else {
                    mTabView.setCircleDigitVisible(false, INDEX_OF_TAB_CIRCLE);
                    mTabView.setCircleVisible(false, INDEX_OF_TAB_CIRCLE);
                }
            }

            EventBus.getDefault().post(new CircleTitleRefreshUnreadEvent());
        }
    }

    /**
     * 获取指定位置的Fragment
     *
     * @return
     */
    private Fragment getFragment(int position) {
        // Returns null until the pager has an adapter, then looks the fragment up by its pager
        // tag; the result can still be null if that position was never instantiated.
        Fragment fragment;
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            fragment = getFragmentCache(position);
            LogUtils.d(">>>> MainActivity getFragment(%s)=%s", position, fragment);
        } else {
            fragment = null;
        }
        return fragment;
    }

    /**
     * 获取fragment
     *
     * @param position
     * @return
     */
    private Fragment getFragmentCache(int position) {
        // FragmentPagerAdapter tags each fragment "android:switcher:<viewId>:<itemId>", and item
        // ids equal positions because MainPagerAdapter does not override getItemId.
        return this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + position);
    }

    /**
     * Two-press exit: the first press warns and arms canExit; a second press within DELAY_TO_EXIT
     * moves the task to back and calls CardManager.exit. Each press posts its own reset, so
     * presses at 0 ms and 1000 ms exit, while presses at 0 ms and 2000 ms only warn twice.
     */
    @Override
    public void onBackPressed() {
        if (canExit) {
            moveTaskToBack(true);
            CardManager.exit();
        } else {
            ViewUtils.showToast(getResources().getString(R.string.exit_warn), Toast.LENGTH_SHORT);
        }
        canExit = true;

        ViewUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                canExit = false;
            }
        }, DELAY_TO_EXIT);
    }

    /**
     * 启动定位
     */
    public void startLocation() {
        // Can be called repeatedly: existing updates are removed before the new request, so this
        // listener is registered once. A new proxy is obtained whenever stopLocation has nulled
        // the field.
        if (mLocationManagerProxy == null) {
            mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        }
        mLocationManagerProxy.removeUpdates(this);
        mLocationManagerProxy.requestLocationData("lbs", 10000, 500, this);
    }

    /**
     * 销毁定位
     */
    private void stopLocation() {
        // Destroying the proxy and nulling the field pairs with startLocation's null check, which
        // fetches a fresh instance next time.
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(this);
            mLocationManagerProxy.destroy();
        }
        mLocationManagerProxy = null;
    }

    /**
     * Callbacks with android.location.Location signatures are left empty; all location handling
     * happens in the AMapLocation overload below.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * 高德定位回调，定位成功后停止定位
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Three outcomes: error code 0 stores coordinates, city, address and district, stops
        // location and posts the new coordinates. A null result or another error clears address
        // and district and offers the city chooser only while no city name is stored. Location
        // keeps running after those failures, except for error codes 32 and 30, which stop it and
        // post a LocationChangedEvent with null.
        if (mShowLocationDlgHelper == null) {
            mShowLocationDlgHelper = new ShowLocationDlgHelper(this);
        }

        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
            Double geoLat = amapLocation.getLatitude();
            Double geoLng = amapLocation.getLongitude();
            CardLocationManager.getInstance().setLocation(geoLat, geoLng);
            String city = mShowLocationDlgHelper.parseCityName(amapLocation.getCity());

            LogUtils.d("2424 onLocated amapLocation.getCity() = %s; city=%s ", amapLocation.getCity(), city);
            mShowLocationDlgHelper.showCityChooseDlg(city);

            LogUtils.d("location succ city = %s lat %s lng %s", city, geoLat, geoLng);

            CardLocationManager.getInstance().setAddress(amapLocation.getAddress());
            CardLocationManager.getInstance().setDistrict(amapLocation.getDistrict());

            //location succ 后， 停止定位
            stopLocation();

            // Posted after CardLocationManager holds the new values, so subscribers that read the
            // manager see this position.
            EventBus.getDefault().post(new LocationChangedEvent(new LocationCoordinate2D(geoLat, geoLng)));
        } else if (amapLocation == null) {
            if (LangUtils.isEmpty(CardLocationManager.getInstance().getCityName())) {
                // With no detected city the chooser is offered with an empty name, and only while
                // no city has been stored yet.
                mShowLocationDlgHelper.showCityChooseDlg("");
            }

            CardLocationManager.getInstance().setAddress("");
            CardLocationManager.getInstance().setDistrict("");
        } else {
            if (LangUtils.isEmpty(CardLocationManager.getInstance().getCityName())) {
                mShowLocationDlgHelper.showCityChooseDlg("");
            }

            CardLocationManager.getInstance().setAddress("");
            CardLocationManager.getInstance().setDistrict("");

            LogUtils.d(">>>> onLocationChanged() = %s; errorCode=%s", amapLocation.getAMapException().getErrorMessage(), amapLocation.getAMapException().getErrorCode());

            // 错误码为32或30时停止定位
            if (amapLocation.getAMapException().getErrorCode() == 32 || amapLocation.getAMapException().getErrorCode() == 30) {
                stopLocation();
                EventBus.getDefault().post(new LocationChangedEvent(null));
            }
        }
    }

    /**
     * Posts CityChangedEvent only when the name differs from the stored one: stored X and selected
     * X does nothing, selected Y stores and posts Y. getCityName() is dereferenced, so it must not
     * return null here.
     */
    @Override
    public void updateSelectedCity(String selectedCity) {
        String currentSelectedCity = CardLocationManager.getInstance().getCityName();

        LogUtils.d(">>>>>> selectedCity=%s; currentSelectedCity=%s", selectedCity, currentSelectedCity);

        if (!currentSelectedCity.equals(selectedCity)) {
            CardLocationManager.getInstance().setCityName(selectedCity);

            // 通知城市已经修改
            EventBus.getDefault().post(new CityChangedEvent(selectedCity));
        }
    }

    /**
     * 处理各页面返回结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch below matches a request code; codes 272 and 1124 are started from this
        // class, and most branches only turn result extras into EventBus refresh events.
        super.onActivityResult(requestCode, resultCode, data);

        // Request 777 carries select_city; a non-null value goes through updateSelectedCity.
        if (requestCode == 777) {
            // 处理选择城市标记
            if (data != null && data.getExtras() != null) {
                String selectedCity = data.getStringExtra("select_city");
                if (selectedCity != null) {
                    LogUtils.d(">>>>> MainActivity selectedCity=%s", selectedCity);
                    updateSelectedCity(selectedCity);
                }
            }
        } else if (requestCode == 4) {
            // 购买卡成功
            if (resultCode == 3) {
                // data is read without a null check, so result 3 must come with an intent. An
                // empty buy_card_phone shows the plain success dialog, with special-card wording
                // when jump_to_left_day_from_special_card is set; a phone number shows the
                // buy-for-friend dialog instead.
                String phoneString = data.getStringExtra("buy_card_phone");
                boolean isSpecialCard = data.getBooleanExtra("jump_to_left_day_from_special_card", false);
                if (LangUtils.isEmpty(phoneString)) {
                    showBuySuccDialog(isSpecialCard);
                } else {
                    showBuyForFriendDialog(phoneString);
                }
            }
        } else if (requestCode == 8) {
            //跳转广告，刷新广告到期时间

            if (resultCode == 7) {

                // Only when the home page is current and its fragment exists: fetchFromSD
                // returning 1 or -2 turns the ad flag on and any other value turns it off, e.g. 0
                // posts AdUnreadExistedEvent(false).
                if (mViewPager.getCurrentItem() == INDEX_OF_TAB_HOME && getFragment(INDEX_OF_TAB_HOME) != null) {

                    int hasNew = ((FragmentHomeCardMerchant) getFragment(INDEX_OF_TAB_HOME)).fetchFromSD();
                    boolean shouldShowAd = hasNew == 1 || hasNew == -2;
                    EventBus.getDefault().post(new AdUnreadExistedEvent(shouldShowAd));
                }
            }

        } else if (requestCode == 1112) {
            if (data != null && data.getExtras() != null) {
                // When circle_detail_changed is set, the changed CardCircle and its deleted flag
                // go to CircleCareNeedRefreshPartlyEvent for an in-place update instead of a
                // reload, followed by an order-list refresh.
                boolean dataChanged = data.getBooleanExtra("circle_detail_changed", false);

                if (dataChanged) {
                    CardCircle circle = (CardCircle) data.getSerializableExtra("circle_detail_data");
                    boolean isDelete = data.getBooleanExtra("circle_detail_deleted", false);
                    // 定点刷新指定数据，不影响滑动
                    EventBus.getDefault().post(new CircleCareNeedRefreshPartlyEvent(circle, isDelete));

                    EventBus.getDefault().post(new OrderListNeedRefreshEvent(false));
                }
            }
        } else if (requestCode == 1171) {
            // 我的主页
            if (data != null && data.getExtras() != null) {
                boolean dataChanged = data.getBooleanExtra("user_home_data_changed", false);
                LogUtils.d("2424 mainActivity ACTIVITY_REQUEST_USER_HOME dataChanged=%s", dataChanged);
                // A change on the user home page reloads the first page of both the care and find
                // lists.
                if (dataChanged) {
                    // 圈圈关注页面刷新第一页数据
                    EventBus.getDefault().post(new CircleCareNeedRefreshEvent(true));

                    //圈圈发现页面刷新第一页数据
                    EventBus.getDefault().post(new CircleFindNeedRefreshEvent(true));

                }
            }
        } else if (requestCode == 1124) {
            // 发布圈圈
            if (data != null && data.getExtras() != null) {
                // Request 1124 also receives the result of MessagePostEmptyActivity opened from
                // showEndMerchantDlg. A returned CardCircle is handed to CardMessagePostManager
                // for posting, then CircleTitlePerformClickEvent is posted; a missing circle does
                // nothing.
                CardCircle circle = (CardCircle) data.getSerializableExtra("msg_cirle_data");
                if (circle != null) {

                    //发送圈圈至后台
                    CardMessagePostManager.getInstance().postMessage(circle);

                    EventBus.getDefault().post(new CircleTitlePerformClickEvent());
                }
            }
        } else if (requestCode == 2271) {
            // 圈圈草稿
            if (data != null && data.getExtras() != null) {
                // Same double reload as request 1171, triggered by changes on the drafts screen.
                boolean dataChanged = data.getBooleanExtra("circle_drafts_data_changed", false);
                LogUtils.d("2424 mainActivity ACTIVITY_REQUEST_CIRCLE_DRAFTS dataChanged=%s", dataChanged);
                if (dataChanged) {
                    // 圈圈关注页面刷新第一页数据
                    EventBus.getDefault().post(new CircleCareNeedRefreshEvent(true));

                    //圈圈发现页面刷新第一页数据
                    EventBus.getDefault().post(new CircleFindNeedRefreshEvent(true));
                }
            }
        } else if (requestCode == 272) {
            // Request 272 comes from the user-tab login redirect. Result 1 may show the logo
            // guide, but only while the user tab is current and has_show_logo_for_v3_3 is not
            // "true". Any other result restores last_tab_item on pager and tab view; a missing
            // intent or extras leaves the user tab selected.
            if (resultCode == 1) {

                /** 如果当前是个人Tab，则刷新引导图 */
                if ((getViewPagerCurrentIndex() == INDEX_OF_TAB_USER) && (!"true".equals(IOUtils.getPreferenceValue("has_show_logo_for_v3_3")))) {
                    EventBus.getDefault().post(new ShowGuideLogoEvent(true));
                }
            } else {
                // 未登录返回，恢复上次选中的Tab
                if (data == null || data.getExtras() == null) {
                    return;
                }

                // -1 covers extras that lack last_tab_item, in which case the tab is left as is.
                int item = data.getIntExtra("last_tab_item", -1);
                if (-1 != item) {
                    mViewPager.setCurrentItem(item, false);
                    mTabView.setCurrentPage(item);
                }
            }
        }
    }

    /**
     * 计时暂停对话框
     */
    private void showPauseMerchantDlg() {
        // Pause dialog: shown first, then given its inflated layout; its button only dismisses.
        // Width is three quarters of SysUtils.WIDTH, e.g. 1080 gives 810 px, applied only when
        // both stored screen dimensions are positive.
        final AlertDialog dlg = new AlertDialog.Builder(MainActivity.this, R.style.RoundCornerDialog).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);

        Window window = dlg.getWindow();

        View contentView = LayoutInflater.from(this).inflate(R.layout.dlg_merchant_time_pause_layout, null);
        Button btn = (Button) ViewUtils.find(contentView, R.id.dlg_pause_merchant_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        String warnStr = getString(R.string.open_door_fail_reopen_text);
        SpannableString span = new SpannableString(warnStr);
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_net_btn)), 5, 9, 0x21);
        span.setSpan(new UnderlineSpan(), 5, 9, 0x21);

        window.setContentView(contentView);

        // 设置大小
        int screenHeight = SysUtils.HEIGHT;
        int screenWidth = SysUtils.WIDTH;
        if (screenHeight > 0 && screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        window.setGravity(Gravity.CENTER);
    }

    /**
     * 计时结束对话框
     */
    private void showEndMerchantDlg() {
        // End dialog: same construction and sizing as showPauseMerchantDlg, with a close icon that
        // only dismisses and a main button that also clears stored timing and can lead to posting
        // a message.
        final AlertDialog dlg = new AlertDialog.Builder(MainActivity.this, R.style.RoundCornerDialog).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);

        Window window = dlg.getWindow();
        View contentView = LayoutInflater.from(this).inflate(R.layout.dlg_merchant_time_end_merchant, null);

        // 关闭对话框 ImageView
        ImageView closeView = ViewUtils.find(contentView, R.id.dlg_close_off_merchant_icon);

        Button btn = (Button) ViewUtils.find(contentView, R.id.dlg_end_merchant_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After dismissing, the two merchant timing keys are cleared. A logged-in user
                // without a nickname is asked for one first; with a nickname,
                // MessagePostEmptyActivity opens with msy_type 2 under request 1124, so its result
                // reaches onActivityResult. A logged-in session with no CardUser loaded shows a
                // wait toast; logged-out users get nothing further.
                dlg.dismiss();
                // 清空时长计数剩余时间
                IOUtils.removePreferenceValue("merchant_time_count_total_time");


                // 清空前一次进入商家的时间
                IOUtils.removePreferenceValue("merchant_time_start_time");

                CardManager.logUmengEvent("camera_click");


                CardSessionManager sessionManager = CardSessionManager.getSessionManager();
                if (sessionManager.isLogin()) {
                    if (CardManager.getCardUser() != null) {
                        // 判断是否有昵称
                        if (LangUtils.isEmpty(CardManager.getCardUser().getNickname())) {
                            // 显示昵称输入框
                            new ShowNickNameDlgHelper(MainActivity.this).showNicknameDialog(-1L, null, -1L, -1, 2);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putInt("msy_type", 2);
                            bundle.putBoolean("msg_go_to_select_pics", false);
                            Class c = MessagePostEmptyActivity.class;
                            JumpCenter.Jump2Activity(MainActivity.this, c, 1124, bundle);
                        }
                    } else if (CardManager.getCardUser() == null) {
                        ViewUtils.showToast(getString(R.string.continue_purchase_wait), Toast.LENGTH_LONG);
                    }
                }
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        String warnStr = getString(R.string.open_door_fail_reopen_text);
        SpannableString span = new SpannableString(warnStr);
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_net_btn)), 5, 9, 0x21);
        span.setSpan(new UnderlineSpan(), 5, 9, 0x21);

        window.setContentView(contentView);

        // 设置大小
        int screenHeight = SysUtils.HEIGHT;
        int screenWidth = SysUtils.WIDTH;
        if (screenHeight > 0 && screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        window.setGravity(Gravity.CENTER);
    }

    /**
     * Written in fetchFitData's callback and read by showFitTimingDialog inside
     * runInHandlerThread, so the reminder shows the values from the latest fetch.
     */
    long caroli = 0;  /* 卡路里*/
    long minute = 0;  /* 分钟*/

    /**
     * 检查是否有正在进行的健身记录，如果有请求时长+卡路里数据
     * 如果没有，则拉取上次结束的健身记录
     */
    private void checkFitTiming() {

        // Only delegates to fetchFitData; the rest of the chain runs from its callback.
        fetchFitData();
    }

    /**
     * 拉取上次结束健身记录
     */
    private void fetchLastEndRecord() {
        // The callback expects five params in this order: share text, time, calories, record id
        // and start date string.
        CardDataManager.fetchLastEndRecord(new CardDataManager.DataResultListener() {
            @Override
            public void onFinish(boolean ret, Object... params) {
                if (ret && params.length > 0) {
                    // The id of the last record a share dialog was considered for is stored as
                    // text; an empty value becomes "0" before parsing.
                    String recordID = IOUtils.getPreferenceValue("last_fit_data_dialog_record");
                    if (LangUtils.isEmpty(recordID)) recordID = "0";
                    final int id = LangUtils.parseInt(recordID);

                    final String shareDesc = (String) params[0];
                    final int time = (Integer) params[1];
                    final int calori = (Integer) params[2];
                    final int newRecordID = (Integer) params[3];
                    final String startDate = (String) params[4];

                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each record is handled once: a non-zero id that differs from the
                            // stored one is saved at once, and the share dialog opens only if the
                            // record started under 72 hours ago. Example: started 50 hours ago is
                            // saved and shown, 80 hours ago is saved only, and the already stored
                            // id does nothing.
                            if (newRecordID != 0 && newRecordID != id) {
                                // 只分享时间较近(3天内)的健身记录
                                // 超过3天的，只保存记录，不弹分享对话框
                                SimpleDateFormat format = new SimpleDateFormat(getString(R.string.circle_format));
                                Date date;
                                try {
                                    // The date pattern comes from R.string.circle_format; if
                                    // parsing fails the date falls back to now, which gives 0
                                    // hours and so shows the dialog.
                                    date = format.parse(startDate);
                                } catch (Exception e) {
                                    date = new Date();
                                    e.printStackTrace();
                                }

                                // 保存最近分享记录ID
                                IOUtils.savePreferenceValue("last_fit_data_dialog_record", String.valueOf(newRecordID));
                                // 时间相差小于72小时，则分享；否则只记录ID，不分享
                                if (LangUtils.hoursBetweenDate(date, new Date()) < 72) {
                                    showShareFitDialog(shareDesc, time, calori);
                                }
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * 拉取当前健身时长+卡路里总数据
     */
    private void fetchFitData() {
        // Calories and minutes of the ongoing record go into caroli and minute. A non-zero ongoing
        // id under 120 minutes shows the reminder, while 120 or more ends it through
        // uploadEndFitTime: 45 minutes shows the dialog, 130 ends the record. Without an ongoing
        // record the chain goes straight to fetchLastEndRecord.
        CardDataManager.fetchTodayFitData(new CardDataManager.DataResultListener() {
            @Override
            public void onFinish(boolean ret, Object... params) {
                if (ret && params.length > 0) {
                    final FitDataToday today = (FitDataToday) params[0];
                    caroli = today.getAgoing_calories();
                    minute = today.getAgoing_minutes();

                    if (today.getAgoing_id() != 0) {
                        // 有正在打卡的记录
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                if (minute < 120) {
                                    showFitTimingDialog(today.getAgoing_id());
                                } else {
                                    uploadEndFitTime(today.getAgoing_id());
                                }
                            }
                        });
                    } else {
                        // 没有正在打卡的记录
                        fetchLastEndRecord();
                    }
                }
            }
        });
    }

    /**
     * The reminder text formats minute then caroli into
     * user_today_fit_time_dialog_detail_data_got; the negative button ends the record and the
     * positive one has no listener.
     */
    private void showFitTimingDialog(final int recordID) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        String msg = String.format(getString(R.string.user_today_fit_time_dialog_detail_data_got),
                minute, caroli);

        builder.setMessage(msg).setNegativeButton("结束健身", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                uploadEndFitTime(recordID);
            }
        }).setPositiveButton("好的", null).setTitleImg(R.drawable.ic_fit_timing_dialog_title);
        builder.show();
    }

    /**
     * POSTs record_id to UPLOAD_FIT_TIME_URL and only shows a toast on failure. On success it
     * schedules a today-data refresh after 1000 ms and immediately fetches the last finished
     * record, which can be the one just ended and so lead to the share dialog.
     */
    private void uploadEndFitTime(final int recordID) {
        UrlRequest request = new UrlRequest(UPLOAD_FIT_TIME_URL);
        request.addPostParam("record_id", recordID);
        request.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                ViewUtils.showToast(getString(R.string.user_today_fit_time_warning), Toast.LENGTH_LONG);
            }

            @Override
            public void requestFinished(UrlRequest request) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new FitDataTodayRefreshEvent());
                            }
                        }, 1000);

                        // 拉取上次结束的健身记录
                        fetchLastEndRecord();
                    }
                });
            }
        });
        request.start();
    }

    private static final String UPLOAD_FIT_TIME_URL = "client/fitness/finish-record";

    /**
     * ShareHelper， 用于分享内容至各平台
     */
    private void initShare() {
        // Created once from onCreate; onClick uses it for every share target.
        mShareHelper = new ShareHelper(this);
    }

    /**
     * 分享健身记录结束时长+卡路里数据
     */

    private void showShareFitDialog(String desc, int time, int calori) {
        // Rebuilds the share dialog on each call and reassigns the share buttons and text views
        // that onClick and doScreenShot read. Nothing is shown when the session has no CardUser.
        shareDialog = new Dialog(this, R.style.MyDialog);
        dialogLayout = (LinearLayout) View.inflate(this, R.layout.dialog_fit_data_end_pro_share, null);
        RoundLazyImageView logoImg = (RoundLazyImageView) ViewUtils.find(dialogLayout, R.id.fit_data_share_usr_logo_img);
        // 初始化截图显示控件
        screenShotLayout = (RelativeLayout) ViewUtils.find(dialogLayout, R.id.fit_data_share_total_layout);
        shareWx = ViewUtils.find(dialogLayout, R.id.iv_wx);
        shareWxZone = ViewUtils.find(dialogLayout, R.id.iv_wx_all);
        shareSina = ViewUtils.find(dialogLayout, R.id.iv_weibo);
        shareQQ = ViewUtils.find(dialogLayout, R.id.iv_qq);
        descTv = ViewUtils.find(dialogLayout, R.id.fit_data_share_desc_tv);
        timeTv = ViewUtils.find(dialogLayout, R.id.fit_data_tv_num_of_time);
        caroliTv = ViewUtils.find(dialogLayout, R.id.fit_data_tv_num_of_pro);

        // The activity is the click listener, so these clicks arrive in onClick and are told apart
        // by view identity.
        shareQQ.setOnClickListener(this);
        shareSina.setOnClickListener(this);
        shareWx.setOnClickListener(this);
        shareWxZone.setOnClickListener(this);

        CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();

        // Logo: a null URL sets the default image directly, while an empty URL sets it as the
        // default id before the key is applied.
        if (cardUser != null) {
            final String logoUrl = cardUser.getLogoUrl();
            if (logoUrl != null) {
                if (logoUrl.equals("")) {
                    logoImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
                }
                logoImg.setImageKey(logoUrl);
            } else {
                logoImg.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
            }
            logoImg.setImageKey(logoUrl);
            descTv.setText(desc);
            setCaroliUI(calori);
            setFitTimeUI(time);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // The MATCH_PARENT width is replaced by three quarters of the screen width, e.g. 1080
            // gives 810 px.
            params.width = SysUtils.WIDTH * 3 / 4;

            shareDialog.addContentView(dialogLayout, params);
            shareDialog.show();
        }
    }

    /**
     * 执行截图
     */
    private Bitmap doScreenShot() {
        // Paints the dialog and card white so the captured PNG has an opaque background, then
        // saves the card's drawing cache at quality 100 to the path from
        // ViewUtils.createImageFile. An exception sets screenshotPath to an empty string; if no
        // bitmap is produced the path keeps its previous value. onClick uses only screenshotPath,
        // not the returned bitmap.
        if (dialogLayout != null) {
            dialogLayout.setBackgroundColor(getResources().getColor(R.color.white));
        }
        if (screenShotLayout != null) {
            screenShotLayout.setBackgroundColor(getResources().getColor(R.color.white));
        }
        // screenShotLayout must already be set, so showShareFitDialog has to have run before this
        // point.
        screenShotLayout.setDrawingCacheEnabled(true);
        screenShotLayout.buildDrawingCache();
        Bitmap bitmap = screenShotLayout.getDrawingCache();
        if (bitmap != null) {
            try {
                screenshotPath = ViewUtils.createImageFile();
                File file = new File(screenshotPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(screenshotPath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                screenshotPath = "";
            }
        }
        return bitmap;
    }

    /**
     * The formatted text must contain user_today_fit_caroli_unit; everything from its first
     * occurrence to the end is drawn at size rp(14), so with a number followed by the unit only
     * the unit part changes size.
     */
    private void setCaroliUI(int caroli) {
        String caroliSpanStr = String.format(getString(R.string.user_today_fit_caroli), caroli);
        String caroliUnit = getString(R.string.user_today_fit_caroli_unit);

        SpannableString carolispan = new SpannableString(caroliSpanStr);
        carolispan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),
                caroliSpanStr.indexOf(caroliUnit), caroliSpanStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        caroliTv.setText(carolispan);
    }

    /**
     * Same sizing as setCaroliUI, applied to the minutes text and user_today_fit_time_unit.
     */
    private void setFitTimeUI(int time) {
        String timeSpanStr = String.format(getString(R.string.user_today_fit_time), time);
        String timeUnit = getString(R.string.user_today_fit_time_unit);

        SpannableString timeSpan = new SpannableString(timeSpanStr);
        timeSpan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),
                timeSpanStr.indexOf(timeUnit), timeSpanStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        timeTv.setText(timeSpan);
    }

    /**
     * Tab PagerAdapter
     *
     *
     */
    private class MainPagerAdapter extends FragmentPagerAdapter implements TabView.OnItemIconTextSelectListener {
        /**
         * Icon resources per tab, indexed by the INDEX_OF_TAB_* values; onIconSelect returns the
         * selected icon first and the normal one second.
         */
        private final int[] ICON_IDS_SELECTED = {
                R.drawable.my_cards, R.drawable.ic_fit_pressed,
                R.drawable.ic_circle_pressed, R.drawable.ic_individual_center_pressed,
        };

        private final int[] ICON_IDS_NORMAL = {
                R.drawable.my_cards_gray, R.drawable.ic_fit_normal,
                R.drawable.ic_circle_normal, R.drawable.ic_individual_center_normal,};

        /**
         * The list from initUI; getItem indexes it directly, so it must hold TAB_COUNT entries in
         * tab order.
         */
        private ArrayList<Fragment> _fragments;

        public MainPagerAdapter(ArrayList<Fragment> fragments, FragmentManager fm) {
            super(fm);
            _fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment with the position's tag
            // exists yet, so fragments restored by the FragmentManager are used without coming
            // through here.
            return _fragments == null ? null : _fragments.get(position);
        }

        /**
         * 根据Tab索引返回不同Icon，分别为选中和未选中，选中在前，未选中在后
         */
        @Override
        public int[] onIconSelect(int position) {
            return new int[]{ICON_IDS_SELECTED[position], ICON_IDS_NORMAL[position]};
        }

        /**
         * Positions outside the four tab indices fall back to the home title.
         */
        @Override
        public String onTextSelect(int position) {
            String mTitle = "";
            switch (position) {
                case INDEX_OF_TAB_HOME:
                    mTitle = getResources().getString(R.string.main_tab_home);
                    break;
                case INDEX_OF_TAB_GYM:
                    mTitle = getResources().getString(R.string.main_tab_gym);
                    break;
                case INDEX_OF_TAB_CIRCLE:
                    mTitle = getResources().getString(R.string.main_tab_circle);
                    break;
                case INDEX_OF_TAB_USER:
                    mTitle = getResources().getString(R.string.main_tab_user);
                    break;
                default:
                    mTitle = getResources().getString(R.string.main_tab_home);
                    break;
            }
            return mTitle;
        }

        /**
         * Fixed at TAB_COUNT, independent of the list's size.
         */
        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }
}
