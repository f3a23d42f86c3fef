/*
 * Drives the home screen's card area, which shows one of three card kinds: a swipeable pager of
 * venue cards, a single pay-per-visit card view, or a single special-space card. Each kind has its
 * own empty state for logged-out users or users who own nothing of that kind. switchCardStyleUI is
 * the shared redraw path: it calls one update method, which sets currCardType, and most EventBus
 * handlers either re-run it or call fetchMerchantCards, whose outcome returns later as a
 * WebMerchantCardsEvent. Alongside, it downloads advertisements and compares them with a copy
 * cached in preferences to decide whether to show the unread dot or open the ad page, and it
 * fetches upcoming orders for both card kinds into preferences. It registers on EventBus in
 * onCreateView, unregisters in onDetach, and builds the adapter and refresh runnable the handlers
 * use in initData.
 */
package com.dorbeza.fragment.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.AdvertisementActivity;
import com.dorbeza.activity.CustomQuestionsDetailsActivity;
import com.dorbeza.activity.HowToBindMerchantActivity;
import com.dorbeza.activity.HowToUseXXCardActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.gym.GymCardManagerActivity;
import com.dorbeza.activity.gym.MerchantWithClassesListActivity;
import com.dorbeza.activity.pay.BuyCardActivity;
import com.dorbeza.adapter.HomeCardPagerAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.AdvertisementMessage;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.FitDataToday;
import com.dorbeza.model.MerchantCard;
import com.dorbeza.model.WebBindMerchant;
import com.dorbeza.model.WebUnBindMerchant;
import com.dorbeza.model.event.ActiveCardSuccessEvent;
import com.dorbeza.model.event.BuySuccEvent;
import com.dorbeza.model.event.CardImgChangeEvent;
import com.dorbeza.model.event.FitDataTodayDataEvent;
import com.dorbeza.model.event.FitDataTodayRefreshEvent;
import com.dorbeza.model.event.HomeCardMerchantAttachEvent;
import com.dorbeza.model.event.HomeFragmentCardTypeChangeEvent;
import com.dorbeza.model.event.NetWorkChangedEvent;
import com.dorbeza.model.event.NotifyTodayFitDataEvent;
import com.dorbeza.model.event.OrderListNeedRefreshEvent;
import com.dorbeza.model.event.OrdersChangedEvent;
import com.dorbeza.model.event.QRScanResultEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.model.event.ShowFitDataEvent;
import com.dorbeza.model.event.ShowHomeGuideEvent;
import com.dorbeza.model.event.SpecialAvailableEvent;
import com.dorbeza.model.event.StateOfMerchantEvent;
import com.dorbeza.model.event.UnreadLastIDChangedEvent;
import com.dorbeza.model.event.WebMerchantCardsEvent;
import com.dorbeza.model.response.MerchantNearOrdersResponse;
import com.dorbeza.model.response.NearOrdersResponseItem;
import com.dorbeza.model.response.XXNearOrdersResponse;
import com.dorbeza.model.response.XXNearOrdersResponseItem;
import com.dorbeza.utils.AdvertisementsHelper;
import com.dorbeza.utils.FitDataTodayViewHelper;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.CirclePageIndicator;
import com.dorbeza.view.LazyImageView;
import com.dorbeza.view.MerchantCardView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentHomeCardMerchant extends BaseFragment {
    // 卡类型
    public enum CardType {
        /**
         * The order of these constants does not drive the picker; showCardTypePopup lists the
         * types in its own array paired with view IDs.
         */
        CARD_OF_XX, // 散次卡
        CARD_OF_MERCHANT, // 场馆卡
        CARD_OF_SPECIAL, // 超级空间卡
    }

    /**
     * Request code checked in onActivityResult; an OK result carrying it clears the unread count
     * of the venue card currently shown.
     */
    public final static int GOTO_MERCHANT_MOMENTS_CODE = 0x134;// 进入场馆圈页面返回标识

    /**
     * Passed to setOffscreenPageLimit in initUI, so one page on each side of the visible card
     * stays built.
     */
    private static int OFFSCREEN_PAGE_NUM = 1;// ViewPager 预加载页数

    /**
     * Relative request paths: the first feeds fetchXXOrders, the second fetchErpOrders.
     */
    private final static String COMMEN_CARD_COMING_ORDERS = "client/order/coming/sanci";
    private final static String ERP_CARD_COMING_ORDERS = "client/order/coming/erp";

    @From(R.id.layout_home_title)
    private TextView layoutTitle;// 标题
    @From(R.id.right_text)
    private TextView rightText; // 同位于title的右侧
    @From(R.id.merchant_home_card_viewpager)
    private ViewPager mCardPager;// 卡片ViewPager
    @From(R.id.fragment_home_card_dot_container)
    private CirclePageIndicator dotContainer;// 卡片小圆点
    @From(R.id.fragment_home_cared_bkg_img)
    private LazyImageView cardBkgImg;// 卡片背景图片
    @From(R.id.layout_home_title_left)
    private LinearLayout layoutTitleAD;// 广告入口
    @From(R.id.layout_home_title_center)
    private LinearLayout centerLayout;// 点击切换卡类型
    @From(R.id.fragment_home_card_empty)
    private LinearLayout defaultLayout;// 空状态
    @From(R.id.fragment_home_card_not_empty)
    private FrameLayout containerLayout;// 非空状态
    @From(R.id.iv_right_arrow_summary)
    private ImageView cardTypeArrow;
    @From(R.id.fragment_home_card_merchant_new_ad_message)
    private View ivTitleADUnread;
    @From(R.id.fragment_home_card_default_title_copy)
    private TextView specialTitleCopy;
    /**
     * 空状态
     */
    @From(R.id.fragment_home_card_default_title)
    private TextView defaultTitle;
    @From(R.id.fragment_home_card_default_desc)
    private TextView defaultDesc;
    @From(R.id.fragment_home_card_learn_more)
    private TextView defaultLearnMore;
    @From(R.id.fragment_home_card_buy_service)
    private TextView defaultBuy;
    @From(R.id.fragment_home_card_search_glance_merchant)
    private TextView defaultGlanceMerchant;

    @From(R.id.merchant_card_view_xx)
    private MerchantCardView xxCardView;

    /**
     * Card-type picker created by showCardTypePopup; switchCardStyleUI dismisses it before
     * redrawing, so choosing a type also closes it.
     */
    private PopupWindow mPopupWindow;

    /**
     * Written by the three update...UI methods and read by click handlers, page listener and order
     * callbacks; it is null until initData's first switchCardStyleUI call.
     */
    private CardType currCardType;// 当前卡类型
    private CardUser mCardUser;
    /**
     * Latest daily fitness data, filled by FitDataTodayDataEvent and passed to the adapter and to
     * xxCardView.updateUI; null until that event arrives.
     */
    private FitDataToday today;// 日健康数据
    private boolean isExtended = false;
    /**
     * Guards the one-time start of the periodic refresh runnable inside updateMerchantCardUI.
     */
    private boolean hasRun = false;
    /**
     * Pages shown by the pager: for venue cards it becomes the list returned by
     * getLocalMerchantCards, for the special card it holds one synthetic card.
     */
    private List<MerchantCard> datas;
    private HomeCardPagerAdapter mPagerAdapter;
    private MerchantRefreshRunnable runnable;
    /**
     * lastIndex is the selected venue page, loaded in onCreateView and saved in onStop; hasNew is
     * the ad status code set by parseAdvertisements and fetchAdvertisements, where 1 or -2 means
     * unread ads must be flagged.
     */
    private int lastIndex, hasNew;

    /**
     * Time of the previous tap on the ad entry; 0 means no tap yet, so the first tap is never
     * blocked.
     */
    private long firstClickTime = 0;// 广告推送按钮被连续点击
    private boolean clickable = true;// 广告推送按钮是否可以被点击
    /**
     * Checked in both ad callbacks' UI step; the ad page opens automatically only while this is
     * true.
     */
    private volatile boolean bHasShowGuideDlg = true;// 是否允许自动跳转广告页
    /**
     * Static, so every instance of the fragment shares both lists: adLists holds the ads from the
     * latest network reply, adListsOld the ads parsed from the preference cache.
     */
    private static ArrayList<AdvertisementMessage> adLists = new ArrayList<AdvertisementMessage>(); // 广告数组
    private static ArrayList<AdvertisementMessage> adListsOld = new ArrayList<AdvertisementMessage>();// 旧的广告数组

    /**
     * Cleared at the start of each fetch and refilled in its callback, both under a lock on the
     * list itself.
     */
    private List<NearOrdersResponseItem> nearErpOrders = new ArrayList<>();// 场馆卡待上课订单列表
    private List<XXNearOrdersResponseItem> nearXXOrders = new ArrayList<>();// 散次卡待上课订单列表

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutContent = inflater.inflate(R.layout.fragment_home_card_home, container, false);
        // A missing preference becomes "0", so the first launch opens the first venue card.
        String indexStr = IOUtils.getPreferenceValue("merchant_card_last_choose_index");
        if (LangUtils.isEmpty(indexStr)) {
            indexStr = "0";
        }
        lastIndex = LangUtils.parseInt(indexStr);
        // EventBus rejects registering the same subscriber twice, so the check keeps a recreated
        // view from failing; onDetach undoes the registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return layoutContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initUI wires listeners, then initData builds the adapter and runnable that
        // switchCardStyleUI and the event handlers rely on; the attach event is posted only after
        // both have run.
        initUI();
        initData();
        EventBus.getDefault().post(new HomeCardMerchantAttachEvent(true));
    }

    /**
     * 只显示卡类型引导
     */
    public void showGuideDlg() {
        if ("true".equals(IOUtils.getPreferenceValue("has_show_merchant_type_guide"))
                && CardSessionManager.getSessionManager().isLogin()) {
            deprecatedGuideForV3_4();
        }
    }

    private void deprecatedGuideForV3_4() {
    }

    /**
     * 定位到某一张卡
     */
    public void chosenCard(long cardId) {
        // A null or empty list leaves the pager where it is.
        if (LangUtils.isEmpty(datas)) {
            return;
        }

        // Linear scan for the first card whose ID matches; -1 means none, so an unknown ID changes
        // nothing. For IDs [12, 40, 40] and cardId 40 it selects page 1.
        int index = -1;
        for (int i = 0; i < datas.size(); i++) {
            MerchantCard merchantCard = datas.get(i);
            if (merchantCard != null && merchantCard.getCardID() == cardId) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            mCardPager.setCurrentItem(index);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the refresh runnable from re-posting; a run already queued executes once more and
        // then exits on the flag.
        runnable.setRunning(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Persists the last venue page so onCreateView can restore it on the next start.
        IOUtils.savePreferenceValue("merchant_card_last_choose_index",
                LangUtils.parseString(lastIndex));
    }

    private void initUI() {
        cardBkgImg.setColorFilter(getResources().getColor(R.color.alpha_20_percent_black));
        defaultGlanceMerchant.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mCardPager.setOffscreenPageLimit(OFFSCREEN_PAGE_NUM);

        // All six views share this fragment's onClick, which tells them apart by view identity.
        centerLayout.setOnClickListener(this);
        rightText.setOnClickListener(this);
        layoutTitleAD.setOnClickListener(this);
        defaultBuy.setOnClickListener(this);
        defaultLearnMore.setOnClickListener(this);
        defaultGlanceMerchant.setOnClickListener(this);
    }

    private void initData() {
        // The runnable and adapter must exist before switchCardStyleUI below, because
        // updateMerchantCardUI posts the runnable and calls setLists.
        runnable = new MerchantRefreshRunnable();

        datas = new ArrayList<MerchantCard>();
        // The adapter gets the list reference now; later code replaces datas and hands it over
        // again with setLists.
        mPagerAdapter = new HomeCardPagerAdapter(getActivity(), datas);
        mPagerAdapter.setFragment(this);
        mCardPager.setAdapter(mPagerAdapter);
	
        dotContainer.setViewPager(mCardPager);
        mCardPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
                // Only venue-type selections update lastIndex; pages chosen while another type
                // fills the pager are not remembered.
                if (currCardType == CardType.CARD_OF_MERCHANT) {
                    lastIndex = position;
                }
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

        // Startup always shows the venue type; its remembered page comes back through lastIndex.
        switchCardStyleUI(CardType.CARD_OF_MERCHANT);
        // Ads are fetched even when logged out; cards, fitness data and both order lists only for
        // a logged-in user.
        fetchAdvertisements(); // 获取广告数据
        if (CardSessionManager.getSessionManager().isLogin()) {
            fetchMerchantCards();
            new FitDataTodayViewHelper().fetchFitData();
            fetchErpOrders();
            fetchXXOrders();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActiveCardSuccessMainThread(ActiveCardSuccessEvent event) {
        if (CardSessionManager.getSessionManager() != null) {
            // Records the activated card's ID in the session manager, then hands the same list to
            // the adapter again so pages redraw with that state.
            CardSessionManager.getSessionManager().addClosedActiveID(event.cardId);
            mPagerAdapter.setLists(datas);
            dotContainer.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFitDataTodayRefreshEventMainThread(FitDataTodayRefreshEvent event) {
        new FitDataTodayViewHelper().fetchFitData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyTodayFitDataEventMainThread(NotifyTodayFitDataEvent event) {
        new FitDataTodayViewHelper().fetchFitData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQRScanResultEventMainThread(QRScanResultEvent event) {
        // Re-sends the unchanged list so every page and the dot count redraw from current session
        // state.
        mPagerAdapter.setLists(datas);
        dotContainer.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBuySuccEventMainThread(BuySuccEvent event) {
        // A purchase can change the user's cards, so the card list is fetched again.
        fetchMerchantCards();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFitDataTodayDataEventMainThread(FitDataTodayDataEvent event) {
        // Kept in the field so later pay-per-visit redraws in updateXXCardUI and fetchXXOrders
        // show the same data.
        today = event.today;
        mPagerAdapter.updateFitData(today);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowHomeGuideEventMainThread(ShowHomeGuideEvent event) {
        showGuideDlg();

        // Auto-opens the gym card manager only when this flag is "true", the user is logged in, a
        // card user exists, the venue type is shown and there are no local venue cards.
        String shouldJump2GYMCardManager = IOUtils
                .getPreferenceValue("need_jump_to_gym_card_manager_auto");
        CardUser cardUser = CardManager.getCardUser();
        List<MerchantCard> localMerchantCard = CardSessionManager.getSessionManager().getLocalMerchantCards();

        if ("true".equals(shouldJump2GYMCardManager) && CardSessionManager.getSessionManager().isLogin()
                && cardUser != null && (currCardType == CardType.CARD_OF_MERCHANT)) {
            if (LangUtils.isEmpty(localMerchantCard)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_from_binding", false);
                // The flag is reset to "false" before the jump, so a later guide event does not
                // open the manager again.
                IOUtils.savePreferenceValue("need_jump_to_gym_card_manager_auto", "false");
                bundle.putBoolean("need_jump_to_gym_bind__auto", true);
                JumpCenter.Jump2Activity(getActivity(), GymCardManagerActivity.class, -1, bundle);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowFitDataEventMainThread(ShowFitDataEvent event) {
        showGuideFitDataCardDlg();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionChangedEventMainThread(SessionChangedEvent event) {
        // After logout, redrawing the current type lands on its empty state because each update
        // method checks isLogin; any other status fetches the cards again.
        if (event.sessionStatus == CardSessionManager.SessionStatus.Logout) {
            switchCardStyleUI(currCardType);
        } else {
            fetchMerchantCards();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event) {
        // Only the online mode triggers a refetch; other network changes are ignored.
        if (event.sessionMode == CardSessionManager.SessionMode.OnLine) {
            fetchMerchantCards();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStateOfMerchantMainThread(StateOfMerchantEvent event) {
        fetchMerchantCards();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebBindMerchantMainThread(WebBindMerchant event) {
        LogUtils.d("v3030 BindingMemberInfoActivity onWebBindMerchantMainThread");
        fetchMerchantCards();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebUnBindMerchantMainThread(WebUnBindMerchant event) {
        // Drops the last-read message IDs of the unbound venues before fetching the card list
        // again.
        CardDataManager.removeMerchantTopicsLastReadMsgID(event.merchantIDs);
        fetchMerchantCards();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebMerchantCardsEventMainThread(WebMerchantCardsEvent event) {
        LogUtils.d("v3030 FragmentHomeCardMerchant onWebMerchantCardsEventMainThread %s", event);
        ((BaseActivity) getActivity()).dismissLoadingDialog();
        switchCardStyleUI(currCardType);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpecialAvailableEventThread(SpecialAvailableEvent event) {
        // When the special card is showing but the special merchant is no longer online, the view
        // falls back to the pay-per-visit card.
        if (currCardType == CardType.CARD_OF_SPECIAL && !CardManager.isSpecialMerchantOnline()) {
            currCardType = CardType.CARD_OF_XX;
            updateXXCardUI();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardImgChangeEventMainThread(CardImgChangeEvent event) {
        // Only the venue type displays the user's card image, so other types ignore the change.
        if (currCardType == CardType.CARD_OF_MERCHANT) {
            switchCardStyleUI(currCardType);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnreadLastIDChangedEventMainThread(UnreadLastIDChangedEvent event) {
        mPagerAdapter.setLists(datas);
        dotContainer.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrdersChangedEventMainThread(OrdersChangedEvent event) {
        // Both order lists are fetched again whatever type is showing; each callback redraws only
        // for its own type.
        LogUtils.d(">>>> FragmentHomeCardMerchant onOrdersChangedEventMainThread  xx");
        fetchErpOrders();
        fetchXXOrders();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrderListNeedRefreshEventMainThread(OrderListNeedRefreshEvent event) {
        LogUtils.d(">>>> FragmentHomeCardMerchant onOrderListNeedRefreshEventMainThread event.bJustNotifyAdapter=%s",
                event.bJustNotifyAdapter);
        fetchErpOrders();
        fetchXXOrders();
    }

    /**
     * Hands datas to the adapter again, refreshes the dots, then re-posts itself with a delay of
     * 120000 through ViewUtils.postDelayed, repeating until setRunning(false).
     * updateMerchantCardUI starts it once, guarded by hasRun.
     */
    private class MerchantRefreshRunnable implements Runnable {
        private boolean isRunning = true;

        public void setRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }

        @Override
        public void run() {
            // Checked before any work, so clearing the flag ends the chain after at most one more
            // run.
            if (isRunning) {
                mPagerAdapter.setLists(datas);
                dotContainer.notifyDataSetChanged();
                ViewUtils.postDelayed(this, 120000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void showGuideFlingMerchantCardDlg() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.BkgAlphaBlackDialog).create();
        // show() runs first: AlertDialog installs its own content when it is shown, so the custom
        // view set on the window afterwards is the one that stays.
        dlg.show();

        // A touch outside closes the dialog without saving the preference, so the guide can appear
        // again; only tapping the content records it as seen.
        dlg.setCanceledOnTouchOutside(true);

        int screenWidth = SysUtils.WIDTH;

        Window window = dlg.getWindow();
        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.guide_merchant_card_change_layout_v3_3, null);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IOUtils.savePreferenceValue("has_show_guide_card_type_fling", "true");
                dlg.dismiss();
            }
        });
        window.setContentView(contentView);
        int screenHeight = SysUtils.HEIGHT;
        // The dialog is sized to the full screen only when SysUtils reports both dimensions above
        // zero; otherwise it keeps its default size.
        if (screenHeight > 0 && screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, screenHeight);
        }
        window.setGravity(Gravity.CENTER);
    }

    public void showGuideFitDataCardDlg() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.BkgAlphaBlackDialog).create();
        // Same show-then-replace-content order as the swipe guide, so the custom layout is not
        // overwritten.
        dlg.show();

        dlg.setCanceledOnTouchOutside(true);

        int screenWidth = SysUtils.WIDTH;

        Window window = dlg.getWindow();
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.guide_merchant_fit_data_layout_v3_3,
                null);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IOUtils.savePreferenceValue("has_show_guide_fit_data_today", "true");
                dlg.dismiss();

                // After the fitness guide, the swipe guide follows only if it has not been seen,
                // more than one local venue card exists and the venue type is showing; with one
                // card there is nothing to swipe.
                List<MerchantCard> localMerchantCard = CardSessionManager.getSessionManager().getLocalMerchantCards();
                if (!"true".equals(
                        IOUtils.getPreferenceValue("has_show_guide_card_type_fling"))
                        && localMerchantCard != null //
                        && localMerchantCard.size() > 1 //
                        && currCardType == CardType.CARD_OF_MERCHANT) {
                    showGuideFlingMerchantCardDlg();
                }
            }
        });
        window.setContentView(contentView);
        int screenHeight = SysUtils.HEIGHT;
        if (screenHeight > 0 && screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, screenHeight);
        }
        window.setGravity(Gravity.CENTER);
    }

    public void showSwitchMerchantTypeCardDlg() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.BkgAlphaBlackDialog).create();
        dlg.show();

        dlg.setCanceledOnTouchOutside(true);

        int screenWidth = SysUtils.WIDTH;

        Window window = dlg.getWindow();
        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.guide_merchant_type_switch_layout_v3_3, null);
        // The picture shown matches the card type currently on screen; with a null type no image
        // is set.
        ImageView cardType = (ImageView) ViewUtils.find(contentView, R.id.iv_card_type);

        if (currCardType == CardType.CARD_OF_MERCHANT) {
            cardType.setImageResource(R.drawable.guide_card_merchant);
        } else if (currCardType == CardType.CARD_OF_XX) {
            cardType.setImageResource(R.drawable.guide_card_xx);
        } else if (currCardType == CardType.CARD_OF_SPECIAL) {
            cardType.setImageResource(R.drawable.guide_card_special);
        }

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IOUtils.savePreferenceValue("has_show_merchant_type_guide", "true");
                dlg.dismiss();

                // On dismissal, setVisible(true) goes to the adapter only for a logged-in user who
                // has not yet seen the order-class guide.
                if (CardSessionManager.getSessionManager().isLogin()
                        && !"true".equals(
                                IOUtils.getPreferenceValue("has_show_guide_order_class_v3_3"))
                        && mPagerAdapter != null) {
                    mPagerAdapter.setVisible(true);
                }
            }
        });
        window.setContentView(contentView);
        int screenHeight = SysUtils.HEIGHT;
        if (screenHeight > 0 && screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, screenHeight);
        }
        window.setGravity(Gravity.CENTER);
    }

    public CardType getCurrCardType() {
        return currCardType;
    }

    /************************************************************************* 不同卡类型业务相关进度画UI ************************************************************************/

    /**
     * 场馆卡缺省UI
     */
    private void updateMerchantCardUI() {
        // The type is set first so onPageSelected, fired by the setCurrentItem call below, records
        // the page as a venue selection.
        currCardType = CardType.CARD_OF_MERCHANT;
        layoutTitle.setText(getString(R.string.fragment_home_card_type_merchant));
        rightText.setText("场馆管理");

        // 卡图
        mCardUser = CardSessionManager.getSessionManager().getCardUser();
        // A card user with a non-empty image URL gets that image; otherwise, or with no user at
        // all, the default drawable is shown with an empty URL.
        if (mCardUser != null) {
            if (LangUtils.isNotEmpty(mCardUser.getCardImg())) {
                cardBkgImg.setImageUrl(mCardUser.getCardImg());
            } else {
                cardBkgImg.setDefaultImageResId(R.drawable.index_merchant_card_bg);
                cardBkgImg.setImageUrl("");
            }
        } else {
            cardBkgImg.setDefaultImageResId(R.drawable.index_merchant_card_bg);
            cardBkgImg.setImageUrl("");
        }

        mCardPager.setVisibility(View.VISIBLE);
        xxCardView.setVisibility(View.GONE);

        /**
         * 显示ViewPager
         */
        datas = null;
        List<MerchantCard> localMerchantCards = CardSessionManager.getSessionManager().getLocalMerchantCards();
        // A null list from the session manager becomes an empty list, so the later isNotEmpty
        // check and setLists never get null.
        datas = localMerchantCards == null ? new ArrayList<MerchantCard>() : localMerchantCards;

        // Pages appear only with both a login and at least one card; a logged-in user with zero
        // cards gets the empty state.
        if (CardSessionManager.getSessionManager().isLogin() && LangUtils.isNotEmpty(datas)) {
            defaultLayout.setVisibility(View.GONE);
            containerLayout.setVisibility(View.VISIBLE);
            rightText.setVisibility(View.VISIBLE);

            // The first pass also posts the refresh runnable; later passes only hand over the
            // list.
            if (!hasRun) {
                mPagerAdapter.setLists(datas);
                dotContainer.notifyDataSetChanged();
                ViewUtils.post(runnable);
                hasRun = true;
            } else {
                mPagerAdapter.setLists(datas);
                dotContainer.notifyDataSetChanged();
            }
            // ViewPager clamps an out-of-range index, so a saved page 3 with only two cards now
            // shows page 1.
            mCardPager.setCurrentItem(lastIndex);
        } else {// 空数据空状态
            showMerchantCardDefaultUI();
        }

        // Tells other components that the home card type changed, passing true.
        EventBus.getDefault().post(new HomeFragmentCardTypeChangeEvent(true));
    }

    /**
     * 散次卡缺省UI
     */
    private void updateXXCardUI() {
        currCardType = CardType.CARD_OF_XX;

        layoutTitle.setText(getString(R.string.fragment_home_card_type_xx));
        rightText.setText(getString(R.string.home_merchant_card_how_to_use));

        cardBkgImg.setDefaultImageResId(R.drawable.index_xx_card_bg);
        cardBkgImg.setImageUrl("");

        // The pager is hidden; this type uses the single xxCardView instead of pages from datas.
        mCardPager.setVisibility(View.GONE);
        xxCardView.setVisibility(View.VISIBLE);

        CardUser cardUser = CardManager.getCardUser();

        // Content appears only for a logged-in card user who has an order; anyone else gets the
        // empty state.
        if (CardSessionManager.getSessionManager().isLogin() && cardUser != null && (cardUser.hasOrder())) {
            defaultLayout.setVisibility(View.GONE);
            containerLayout.setVisibility(View.VISIBLE);
            rightText.setVisibility(View.VISIBLE);

            // The card view gets a fresh synthetic card each time, built from the title string,
            // not an entry from datas.
            MerchantCard merchantCard = new MerchantCard();
            merchantCard.setTitle(getString(R.string.fragment_home_card_xx_title));
            merchantCard.setXXMerchantCard(true);

            xxCardView.updateUI(merchantCard, today);
        } else {
            showXXCardDefaultUI();
        }
    }

    /**
     * 超级空间卡缺省UI
     */
    private void updateSpecialCardUI() {
        currCardType = CardType.CARD_OF_SPECIAL;

        layoutTitle.setText(getString(R.string.fragment_home_card_type_special));
        rightText.setText(getString(R.string.home_merchant_card_how_to_use));
        cardBkgImg.setDefaultImageResId(R.drawable.index_special_card_bg);
        cardBkgImg.setImageUrl("");
        // The current page list is emptied before one synthetic special card is added, so the
        // pager shows exactly one page.
        datas.clear();

        CardUser cardUser = CardManager.getCardUser();
        // Content appears only for a logged-in card user who has bought the space; otherwise the
        // empty state.
        if (CardSessionManager.getSessionManager().isLogin() && cardUser != null && (cardUser.isHasBuyedO2Space())) {
            defaultLayout.setVisibility(View.GONE);
            containerLayout.setVisibility(View.VISIBLE);
            rightText.setVisibility(View.VISIBLE);

            MerchantCard merchantCard = new MerchantCard();
            merchantCard.setTitle(getString(R.string.fragment_home_card_special_title));
            merchantCard.setSpecialMerchantCard(true);
            datas.add(merchantCard);
            mPagerAdapter.setLists(datas);
            dotContainer.notifyDataSetChanged();
        } else {
            showSpecialCardDefaultUI();
        }
    }

    /**
     * 散次卡 空态UI
     */
    private void showXXCardDefaultUI() {
        // The extra title line is hidden here; only the special empty state shows it.
        specialTitleCopy.setVisibility(View.GONE);
        rightText.setVisibility(View.GONE);

        defaultLayout.setVisibility(View.VISIBLE);
        containerLayout.setVisibility(View.GONE);

        defaultTitle.setText(getString(R.string.fragment_home_card_type_xx));
        defaultTitle.setTextColor(getResources().getColor(R.color.xx_card_default_title_color));

        defaultDesc.setText(getString(R.string.home_merchant_xx_card_default_desc));

        defaultGlanceMerchant.setVisibility(View.VISIBLE);

        defaultBuy.setText(getString(R.string.home_merchant_xx_card_buy_service));

        defaultGlanceMerchant.setText(getString(R.string.home_merchant_glance_merchant));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) defaultTitle.getLayoutParams();
        // The title sits a quarter of the screen height down: with HEIGHT 1920 the top margin is
        // 1920 * 2.5 / 10 = 480 pixels.
        params.topMargin = (int) (SysUtils.HEIGHT * 2.5 / 10);
        defaultTitle.setLayoutParams(params);
    }

    /**
     * 超级空间卡 空态UI
     */
    private void showSpecialCardDefaultUI() {
        rightText.setVisibility(View.GONE);

        specialTitleCopy.setVisibility(View.VISIBLE);
        defaultLayout.setVisibility(View.VISIBLE);
        containerLayout.setVisibility(View.GONE);

        defaultTitle.setText(getString(R.string.fragment_home_card_type_special));

        defaultBuy.setText(getString(R.string.home_merchant_xx_card_buy_service));

        defaultTitle.setTextColor(getResources().getColor(R.color.special_card_default_title_color));

        defaultDesc.setText(getString(R.string.home_merchant_special_card_default_desc));

        defaultGlanceMerchant.setVisibility(View.VISIBLE);
        defaultGlanceMerchant.setText(getString(R.string.home_special_card_search_merchant));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) defaultTitle.getLayoutParams();
        // The special state uses one fifth of the height, e.g. 1920 / 5 = 384 pixels.
        params.topMargin = SysUtils.HEIGHT / 5;
        defaultTitle.setLayoutParams(params);
    }

    /**
     * 场馆卡空态UI
     */
    private void showMerchantCardDefaultUI() {
        specialTitleCopy.setVisibility(View.GONE);
        rightText.setVisibility(View.GONE);

        defaultLayout.setVisibility(View.VISIBLE);
        containerLayout.setVisibility(View.GONE);

        defaultTitle.setText(getString(R.string.home_gym_card_name));
        defaultBuy.setText("选择场馆");
        defaultTitle.setTextColor(getResources().getColor(R.color.merchant_card_default_title_color));

        defaultDesc.setText(getString(R.string.home_merchant_merchant_card_default_desc));

        // INVISIBLE rather than GONE keeps the link's space, so the layout stays where it is in
        // the other two empty states; onClick has no venue branch for it.
        defaultGlanceMerchant.setVisibility(View.INVISIBLE);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) defaultTitle.getLayoutParams();
        params.topMargin = (int) (SysUtils.HEIGHT * 2.5 / 10);
        defaultTitle.setLayoutParams(params);
    }

    /**
     * 切换卡
     */
    private void switchCardStyleUI(CardType typeUI) {
        // Dismissing first means a choice made in the popup also closes it.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        // A null type matches no case, leaving currCardType as it was.
        switch (typeUI) {
            case CARD_OF_MERCHANT:// 场馆卡
                updateMerchantCardUI();
                break;
            case CARD_OF_SPECIAL:// 超级空间卡
                updateSpecialCardUI();
                break;
            case CARD_OF_XX:// 散次卡
                updateXXCardUI();
                break;
        }
        // Only the venue type uses the dots; INVISIBLE keeps their space for other types.
        dotContainer.setVisibility(currCardType == CardType.CARD_OF_MERCHANT ? View.VISIBLE : View.INVISIBLE);
    }

    /************************************************************************* 数据操作 *************************************************************************/

    /**
     * 获取场馆卡
     */
    private void fetchMerchantCards() {
        ((BaseActivity) getActivity()).showLoadingDialog();
        // The result returns as a WebMerchantCardsEvent, whose handler dismisses the loading
        // dialog shown above and redraws.
        CardDataManager.fetchMerchantCards();
    }

    /**
     * 切换卡类型：场馆卡、健身卡，以及上线时的特权卡
     */
    private void showCardTypePopup() {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.popup_home_card_type, null);
        // The type and view-ID arrays are paired by index, so their orders must stay aligned.
        final CardType[] types = {CardType.CARD_OF_MERCHANT, CardType.CARD_OF_XX, CardType.CARD_OF_SPECIAL};
        int[] ids = {R.id.popup_card_type_merchant, R.id.popup_card_type_xx, R.id.popup_card_type_special};
        for (int i = 0; i < types.length; i++) {
            final CardType type = types[i];
            View item = content.findViewById(ids[i]);
            // The venue and pay-per-visit entries always show; the special entry only while the
            // special merchant is online.
            item.setVisibility(type != CardType.CARD_OF_SPECIAL || CardManager.isSpecialMerchantOnline() ? View.VISIBLE : View.GONE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchCardStyleUI(type);
                }
            });
        }
        // Focusable, wrap-content popup anchored just below the title's centre area.
        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.showAsDropDown(centerLayout);
    }

    @Override
    public void onClick(View v) {
        if (v == centerLayout) {
            showCardTypePopup();
        } else if (v == rightText) {
            rightClick();
        } else if (v == layoutTitleAD) {
            // 广告点击
            long tmpTime = System.currentTimeMillis();
            // A tap within 500 ms of the previous one is ignored. Taps at 1000, 1300 and 2000 ms:
            // the second is blocked (300 ms), the third allowed (700 ms). Each tap, blocked or
            // not, becomes the new reference time.
            if (firstClickTime == 0) {
                firstClickTime = tmpTime;
            } else {
                clickable = tmpTime - firstClickTime <= 500 ? false : true;
                firstClickTime = tmpTime;
            }

            // 本地没有广告缓存时，告知广告页没有广告数据
            if (clickable) {
                // fetchFromSD also refreshes adListsOld and hasNew from the cache; a 0 result
                // means no cached ad is flagged new, including an empty cache, and the ad page is
                // then told it has no ads.
                if (fetchFromSD() != 0)
                    getActivity().startActivityForResult(new Intent(getActivity(), AdvertisementActivity.class), 8);
                else {
                    Intent tmpIntent = new Intent(getActivity(), AdvertisementActivity.class);
                    tmpIntent.putExtra("has_advertisements_or_not", false);
                    getActivity().startActivityForResult(tmpIntent, 8);
                }
            }
        } else if (v == defaultBuy) {
            // For venue cards the buy button behaves like the title's right text.
            if (currCardType == CardType.CARD_OF_MERCHANT) {
                rightClick();
            } else if (currCardType == CardType.CARD_OF_SPECIAL) {
                // Logged-out users go to phone confirmation with the buy flag instead of the
                // purchase page; the special type also carries its class-list flag.
                if (CardSessionManager.getSessionManager().isLogin()) {
                    Bundle b = new Bundle();
                    b.putString("title_key", getString(R.string.buy_card_now));
                    CardManager.logUmengEvent("space_buy_click");
                    b.putBoolean("jump_to_classlist_from_special_card", true);
                    JumpCenter.Jump2Activity(getActivity(), BuyCardActivity.class, 4, b);
                } else {
                    Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
                    i.putExtra("im_buy", true);
                    i.putExtra("jump_to_classlist_from_special_card", true);
                    getActivity().startActivity(i);
                }
            } else if (currCardType == CardType.CARD_OF_XX) {
                if (CardSessionManager.getSessionManager().isLogin()) {
                    Bundle b = new Bundle();
                    b.putString("title_key", getString(R.string.buy_card_now));
                    CardManager.logUmengEvent("card_buy_month_all_click");
                    JumpCenter.Jump2Activity(getActivity(), BuyCardActivity.class, 4, b);
                } else {
                    Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
                    i.putExtra("im_buy", true);
                    getActivity().startActivity(i);
                }
            }

        } else if (v == defaultLearnMore) {
            // Special and pay-per-visit open the same questions page with different chosen
            // positions; venue cards open the binding guide.
            switch (currCardType) {
                case CARD_OF_MERCHANT:
                    JumpCenter.Jump2Activity(getActivity(), HowToBindMerchantActivity.class, -1, null);
                    break;
                case CARD_OF_SPECIAL: {
                    Intent i = new Intent(getActivity(), CustomQuestionsDetailsActivity.class);
                    i.putExtra("activity_questions_chose_pos", 5);
                    startActivity(i);
                    break;
                }
                case CARD_OF_XX:
                    Intent intent = new Intent(getActivity(), CustomQuestionsDetailsActivity.class);
                    intent.putExtra("activity_questions_chose_pos", 4);
                    startActivity(intent);
                    break;
            }

        } else if (v == defaultGlanceMerchant) {
            // Only pay-per-visit and special have a branch; the special case adds its class-list
            // flag to the same venue list.
            switch (currCardType) {
                case CARD_OF_XX:
                    JumpCenter.Jump2Activity(getActivity(), MerchantWithClassesListActivity.class, -1, null);
                    break;
                case CARD_OF_SPECIAL:
                    Bundle b = new Bundle();
                    b.putBoolean("jump_to_classlist_from_special_card", true);
                    JumpCenter.Jump2Activity(getActivity(), MerchantWithClassesListActivity.class, -1, b);
                    break;
            }

        }
    }

    private void rightClick() {
        // Venue management needs a login and sends logged-out users to phone confirmation; the two
        // how-to pages open without one.
        if (currCardType == CardType.CARD_OF_MERCHANT) {
            if (CardSessionManager.getSessionManager().isLogin()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_from_binding", false);
                JumpCenter.Jump2Activity(getActivity(), GymCardManagerActivity.class, -1, bundle);
            } else {
                Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
                getActivity().startActivity(i);
            }
        } else if (currCardType == CardType.CARD_OF_SPECIAL) {
            Bundle b = new Bundle();
            b.putBoolean("jump_to_classlist_from_special_card", true);
            JumpCenter.Jump2Activity(getActivity(), HowToUseXXCardActivity.class, -1, b);
        } else if (currCardType == CardType.CARD_OF_XX) {
            JumpCenter.Jump2Activity(getActivity(), HowToUseXXCardActivity.class, -1, null);
        }
    }

    /***************************************** 获取广告内容 ********************************************/

    private void fetchAdvertisements() {
        // The skim position preference is reset to "-1" before every fetch.
        IOUtils.savePreferenceValue("ad_skim_position", "-1");
        UrlRequest r = new UrlRequest("/client/activities/");
        r.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                // On failure the status comes only from the cache: 1 when a cached ad is flagged
                // new, else 0.
                hasNew = fetchFromSD();
                // UI changes run through runInHandlerThread; the automatic jump also needs an
                // unviewed ad and bHasShowGuideDlg.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hasNew == 1 || hasNew == -2) {
                            setAdUnreadExisted(true);
                            if (judgeRemainGlancePos() && bHasShowGuideDlg) {
                                jumpToAD();
                            }
                        } else {
                            setAdUnreadExisted(false);
                        }
                    }
                });
            }

            @Override
            public void requestFinished(UrlRequest request) {
                // Reading the cache first fills adListsOld and gives its status (1 if any cached
                // ad is new). If the reply has ads, hasNew starts at -2, meaning the list changed.
                // An empty reply leaves hasNew at the cache status.
                final int hasNewTmp = fetchFromSD();
                adLists.clear();
                try {
                    JSONArray array = request.getJsonArrayData();
                    if (array != null && array.size() > 0) {
                        hasNew = -2;
                        adLists.addAll(AdvertisementsHelper.fetchNetAdvertisements(array));

                        // Each network ad takes the new flag of any cached ad with the same ID,
                        // and every match adds one to count.
                        int count = 0;
                        for (int kk = 0; kk < adLists.size(); kk++) {
                            for (AdvertisementMessage tmpNew : adListsOld) {
                                if (adLists.get(kk).getAdID() == tmpNew.getAdID()) {
                                    adLists.get(kk).setNew(tmpNew.getNew());
                                    count++;
                                }
                            }
                        }
                        // The list counts as unchanged (2) when every network ad matched and both
                        // lists have the same size. E.g. network IDs 7 and 9 with cached 7 and 9
                        // gives count 2, so hasNew becomes 2; adding ID 11 gives count 2 of 3, so
                        // it stays -2.
                        if (count == adLists.size() && adLists.size() == adListsOld.size())
                            hasNew = 2;
                        // An unchanged list whose cache still holds a new-flagged ad becomes 1, so
                        // the unread dot stays.
                        if (hasNewTmp == 1 && hasNew == 2)
                            hasNew = 1;

                        // Only a changed list stores its size, is sorted and is written back to
                        // the cache.
                        if (hasNew == -2) {
                            IOUtils.savePreferenceValue("ad_total_num",
                                    LangUtils.parseString(adLists.size()));
                            Collections.sort(adLists);

                            CardDataManager.save(adLists);
                        }
                    }

                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both 1 and -2 show the unread dot; 2 and 0 hide it.
                            if (hasNew == 1 || hasNew == -2) {
                                setAdUnreadExisted(true);
                                if (bHasShowGuideDlg) {
                                    if (judgeRemainGlancePos()) {
                                        jumpToAD();
                                    }
                                }
                            } else {
                                setAdUnreadExisted(false);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure sets 0 and skips the UI update, so the dot keeps its
                    // previous state.
                    hasNew = 0;
                }
            }
        });
        r.start();
    }

    private void jumpToAD() {
        // The jump is skipped once the fragment has no activity or is no longer added, since this
        // runs after an asynchronous reply.
        if (getActivity() != null && isAdded()) {
            getActivity().startActivityForResult(new Intent(getActivity(), AdvertisementActivity.class), 8);
        }
    }

    private boolean judgeRemainGlancePos() {
        /**
         * 偏好中以空格分隔保存已浏览的广告ID，存在未浏览的广告时返回true
         */
        boolean bRemainGlance = false;

        // Viewed ad IDs are stored space-separated. With "3 5" saved and ads 3, 5 and 8, ad 8 is
        // missing, so the result is true; with no ads it is always false.
        String[] pos = IOUtils.getPreferenceValue("ad_glance_position").trim().split(" ");

        // An empty first token means nothing has been viewed yet, so any ad counts as unviewed.
        if (LangUtils.isEmpty(pos[0]) && adLists.size() > 0) {
            bRemainGlance = true;
        } else if (LangUtils.isNotEmpty(pos[0]) && adLists.size() > 0) {
            for (int j = 0; j < adLists.size(); j++) {
                String newAd = LangUtils.parseString(adLists.get(j).getAdID());
                boolean bExisted = false;
                for (int i = 0; i < pos.length; i++) {
                    if (pos[i].equals(newAd)) {
                        bExisted = true;
                        break;
                    }
                }
                if (!bExisted) {
                    bRemainGlance = true;
                    break;
                }
            }
        }

        return bRemainGlance;
    }

    public int fetchFromSD() {
        // Returns 0 when the preference is empty or fails to parse into an object; otherwise
        // parseAdvertisements gives the status.
        String strADdata = IOUtils.getPreferenceValue("ad_save_data");
        if (!LangUtils.isEmpty(strADdata)) {
            JSONObject adData = WebUtils.parseJsonObject(strADdata);
            if (adData != null && adData.size() >= 0) {
                return parseAdvertisements(adData);
            }
        }
        return 0;
    }

    private int parseAdvertisements(JSONObject adData) {
        // hasNew is reset and adListsOld replaced by the cached ads; the method returns 1 if any
        // of them carries the new flag, else 0, and leaves that value in hasNew.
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
        if (hasNew == 0 || hasNew == 1) {
            return hasNew;
        } else {
            hasNew = -1;
            return hasNew;
        }
    }

    private void setAdUnreadExisted(boolean hasUnread) {
        if (hasUnread) {
            ivTitleADUnread.setVisibility(View.VISIBLE);
        } else {
            ivTitleADUnread.setVisibility(View.GONE);
        }
    }

    private void fetchErpOrders() {
        // Emptied before the request so a failed request, which does nothing, leaves no old orders
        // in memory.
        synchronized (nearErpOrders) {
            nearErpOrders.clear();
        }

        UrlRequest r = new UrlRequest(ERP_CARD_COMING_ORDERS);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
            }

            @Override
            public void requestFinished(UrlRequest request) {
                String v = request.getStringData();
                MerchantNearOrdersResponse response = JSON.parseObject(v, MerchantNearOrdersResponse.class);
                synchronized (nearErpOrders) {
                    nearErpOrders.clear();
                    // The list is replaced by the reply's items and written to preferences under
                    // "erp_near_orders" while still holding the lock.
                    nearErpOrders.addAll(response.merchantNearOrdersResponseItemList);
                    saveArraysToPreference("erp_near_orders", nearErpOrders);
                }

                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the venue pager shows these orders, so other types skip the redraw.
                        if (currCardType == CardType.CARD_OF_MERCHANT) {
                            mPagerAdapter.setLists(datas);
                        }
                    }
                });
            }
        });
        r.start();
    }

    private void fetchXXOrders() {
        // Same clear-before-request step as fetchErpOrders, for the pay-per-visit list.
        synchronized (nearXXOrders) {
            nearXXOrders.clear();
        }

        UrlRequest r = new UrlRequest(COMMEN_CARD_COMING_ORDERS);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
            }

            @Override
            public void requestFinished(UrlRequest request) {
                String v = request.getStringData();
                XXNearOrdersResponse response = JSON.parseObject(v, XXNearOrdersResponse.class);
                synchronized (nearXXOrders) {
                    nearXXOrders.clear();
                    nearXXOrders.addAll(response.xxNearOrdersResponseItemList);
                    saveArraysToPreference("xx_near_orders", nearXXOrders);
                }

                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the pay-per-visit type redraws: the adapter gets datas again and
                        // xxCardView is rebuilt with a fresh synthetic card and the latest fitness
                        // data.
                        if (currCardType == CardType.CARD_OF_XX) {
                            mPagerAdapter.setLists(datas);

                            MerchantCard merchantCard = new MerchantCard();
                            merchantCard.setTitle(getString(R.string.fragment_home_card_xx_title));
                            merchantCard.setXXMerchantCard(true);

                            xxCardView.updateUI(merchantCard, today);
                        }
                    }
                });
            }
        });
        r.start();
    }

    public <T extends NearOrdersResponseItem> void saveArraysToPreference(String key, List<T> message) {
        // Each item is turned into JSON and the array stored as one string; when the list is empty
        // the key is removed, so stale orders do not remain saved.
        if (LangUtils.isNotEmpty(message)) {
            JSONArray jsonArray = new JSONArray();
            for (T am : message) {
                jsonArray.add(am.toJson());
            }
            IOUtils.savePreferenceValue(key, jsonArray.toString());
        } else {
            IOUtils.removePreferenceValue(key);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GOTO_MERCHANT_MOMENTS_CODE) {
                int index = mCardPager.getCurrentItem();
                // The current index is bounds-checked before its unread count is set to 0 and the
                // list is handed to the adapter again.
                if ((datas != null) && (datas.size() > index) && (datas.get(index) != null)) {
                    datas.get(index).setUnreadNum(0);
                    mPagerAdapter.setLists(datas);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Matches the registration in onCreateView; handlers stop receiving events once the
        // fragment detaches.
        EventBus.getDefault().unregister(this);
    }
}
