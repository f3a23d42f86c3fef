/*
 * Shows the signed-in user's card orders in a pull-to-refresh list, or a sign-in and purchase
 * prompt when nobody is signed in, swapping between the two layouts inside one container as the
 * session changes. Orders come from a paged CardXXOrderDataSource: the list's refresh and
 * load-more gestures and several EventBus events all lead to loadData calls, and the data source's
 * callbacks push results into the adapter and then choose between the list and the empty-state
 * views. Buttons on each row open posting, drafts, circle, calendar, check-in and review screens
 * for that order. Loading is gated by the card_type argument, the first-visibility flag and the
 * hasBeenInit flag, which keeps onResume from reloading right after a fresh build.
 */
package com.dorbeza.fragment.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.QRCodeScanningActivity;
import com.dorbeza.activity.circle.CircleActivity;
import com.dorbeza.activity.circle.CircleDraftsActivity;
import com.dorbeza.activity.circle.CommentPublishActivity;
import com.dorbeza.activity.circle.MessagePostActivity;
import com.dorbeza.adapter.OrderListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.data.BaseDataSource;
import com.dorbeza.data.CardXXOrderDataSource;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardCommentPostManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardComment;
import com.dorbeza.model.CardOrder;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.event.CircleInfoChangedEvent;
import com.dorbeza.model.event.NetWorkChangedEvent;
import com.dorbeza.model.event.OrderListNeedRefreshEvent;
import com.dorbeza.model.event.OrdersChangedEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.model.event.UserInfoUpdatedEvent;
import com.dorbeza.utils.CalendarWriteHelper;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShowNickNameDlgHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentOrderListXX extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener {
    private XListView mListView;
    private OrderListAdapter mAdapter;
    private RelativeLayout layoutLoading;
    private RelativeLayout noOrderLayout;
    private LinearLayout noUnfinishedLayout;
    private ImageView noReservationImageView;
    /**
     * Records which of the two layouts is currently inflated, so refreshLogState can tell a real
     * session change from a repeat of the same state.
     */
    private boolean mIsLogin = false;
    /**
     * Set by resetListUI from the user's remaining days whenever the empty-state view is shown.
     */
    private boolean buyOrToTab2 = false;
    /**
     * True right after the views are built or rebuilt, or after an event has already refreshed the
     * screen; the next onResume clears it instead of reloading.
     */
    private boolean hasBeenInit = false;
    public OnOrderClickedListener onOrderClickedListener;
    private TextView tvLoginDirectly;
    private TextView tvGoFitting;
    private RelativeLayout layoutContent;
    private CardXXOrderDataSource orderDataSource;
    private ShowNickNameDlgHelper mShowNickNameDlgHelper;
    /**
     * Read from the card_type argument; 0 loads orders as soon as the logged-in layout is bound,
     * and any other value defers loading until the fragment first becomes visible.
     */
    private int cardType = 0;
    /**
     * Makes the deferred first load for a nonzero cardType happen only once; refreshLogState also
     * reads it to decide whether to reload after signing in again.
     */
    private boolean hasGotOrderData = false;
    private boolean isSpecialMode = false;

    /**
     * Number of pages the user has asked for so far; onRefresh resets it to 1, onLoadMore adds
     * one, and needPullNextPageDueCancel compares the loaded count against it.
     */
    private int userOrderPage = 1;

    /**
     * Must be called before the first initData, because the data source is created only once and
     * receives this flag in its constructor.
     */
    public void setSpecialMode(boolean isSpecialMode) {
        this.isSpecialMode = isSpecialMode;
    }

    /**
     * The nickname helper is created only once, and registering with EventBus here is paired with
     * unregistering in onDetach.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mShowNickNameDlgHelper == null)
            mShowNickNameDlgHelper = new ShowNickNameDlgHelper((BaseActivity) getActivity());
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wrapping the inflated layout in a container that this fragment owns lets refreshLogState
        // swap the logged-in and logged-out layouts later without replacing the fragment's root
        // view.
        layoutContent = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
            mIsLogin = true;
            View layoutLogin = View.inflate(getActivity(), R.layout.fragment_order_list_login, null);
            layoutContent.addView(layoutLogin, params);
            initUI(layoutContent, true);
        } else {
            mIsLogin = false;
            View layoutLogout = View.inflate(getActivity(), R.layout.fragment_order_list_logout, null);
            layoutContent.addView(layoutLogout, params);
            initUI(layoutContent, false);
        }
        // Makes the onResume that follows the first build skip its reload, since initUI may
        // already have started one.
        hasBeenInit = true;
        return layoutContent;
    }

    /**
     * For the logged-in layout this binds the list views, sets up the adapter and may start
     * loading; for the logged-out layout it wires the two prompt links to onClick. getChildAt(0)
     * relies on the inflated layout being the container's only child, which holds because every
     * caller adds it to an empty container.
     */
    private void initUI(RelativeLayout relativeLayout, boolean isLogin) {
        if (isLogin) {
            this.layoutLoading = (RelativeLayout) relativeLayout.findViewById(R.id.layout_loading);
            this.noOrderLayout = (RelativeLayout) relativeLayout.findViewById(R.id.layout_no_order);
            this.noReservationImageView = (ImageView) relativeLayout.findViewById(R.id.iv_no_reservation);
            this.mListView = (XListView) relativeLayout.findViewById(R.id.listView_orders);
            this.noUnfinishedLayout = (LinearLayout) relativeLayout.findViewById(R.id.layout_no_unfinished_order);
            initList(this.layoutContent);
            Bundle b = getArguments();
            if (b != null) {
                // With no arguments, or without the key, cardType stays 0 and loading starts
                // immediately.
                cardType = b.getInt("card_type", 0);
            }
            if (cardType == 0) {
                initData();
            }
        } else {
            this.tvLoginDirectly = (TextView) relativeLayout.getChildAt(0).findViewById(R.id.tv_login_directly);
            this.tvGoFitting = (TextView) relativeLayout.getChildAt(0).findViewById(R.id.tv_go_fitting);
            this.tvLoginDirectly.setOnClickListener(this);
            this.tvGoFitting.setOnClickListener(this);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers the deferred case from initUI: a nonzero cardType loads on the first time the
        // fragment becomes visible, and the flag blocks later visibility changes from loading
        // again.
        if (isVisibleToUser && cardType != 0 && !hasGotOrderData) {
            hasGotOrderData = true;
            initData();
        }
    }

    /**
     * Requires the logged-in layout to be bound, because it shows layoutLoading and its callbacks
     * update mListView. The data source is kept across calls, but its listener is replaced each
     * time. loadData(true) starts a fresh load, the same call that onRefresh makes.
     */
    private void initData() {
        LogUtils.d("syncOrderData TabFragOrder initData()");
        layoutLoading.setVisibility(View.VISIBLE);
        if (orderDataSource == null) {
            orderDataSource = new CardXXOrderDataSource(10, isSpecialMode);
        }
        orderDataSource.setOnDataResultListener(new BaseDataSource.OnDataResultListener() {

            @Override
            public void onReloadDataFinished(BaseDataSource dataSource, boolean success) {
                if (success) {
                    // When another page still has to be fetched to reach the requested page count,
                    // this result is skipped and the UI waits for the next callback.
                    if (!needPullNextPageDueCancel()) {

                        ViewUtils.runInHandlerThread(new Runnable() {

                            @Override
                            public void run() {
                                // refreshLogState clears the adapter when the user signs out, so a
                                // result that arrives after sign-out is dropped here rather than
                                // applied to views that are no longer shown.
                                if (mAdapter == null) {
                                    return;
                                }
                                mAdapter.setDataList(dataSource.getDataList());
                                mListView.setPullLoadEnable(orderDataSource.isHasMore());
                                mListView.stopRefresh();
                                layoutLoading.setVisibility(View.GONE);
                                updateUI();
                            }
                        });
                    }
                } else {
                    stopLoadInmainThread();
                }
            }

            @Override
            public void onLoadMoreDataFinished(BaseDataSource dataSource, boolean success) {
                if (success) {
                    if (!needPullNextPageDueCancel()) {

                        ViewUtils.runInHandlerThread(new Runnable() {

                            @Override
                            public void run() {
                                if (mAdapter == null) {
                                    return;
                                }
                                mAdapter.setDataList(dataSource.getDataList());
                                mListView.setPullLoadEnable(orderDataSource.isHasMore());
                                // This load-more may only have topped up the list after a reload,
                                // so the refresh state and loading view are cleared here as well.
                                mListView.stopRefresh();
                                mListView.stopLoadMore();
                                layoutLoading.setVisibility(View.GONE);
                                updateUI();

                            }
                        });
                    }
                } else {
                    stopLoadInmainThread();
                }
            }
        });
        orderDataSource.loadData(true);
    }

    private boolean needPullNextPageDueCancel() {
        // A null list counts as zero loaded orders.
        List list = orderDataSource.getDataList();
        int loadedNum = (list != null) ? list.size() : 0;
        // A follow-up page is requested while the source reports more data and the loaded count is
        // below userOrderPage times the page limit. For example, with a limit of 10, userOrderPage
        // 2 and 17 orders loaded, 17 < 20, so loadData(false) is called and the method returns
        // true to hold back the UI update.
        boolean needPullNextPage = orderDataSource.isHasMore() && loadedNum < userOrderPage * orderDataSource.getLimit();
        if (needPullNextPage) {
            orderDataSource.loadData(false);
        }
        return needPullNextPage;
    }

    /**
     * The parameter is only checked for null; the list views it configures were already bound by
     * initUI. A new adapter is created with no data each time the logged-in layout is rebuilt.
     */
    private void initList(RelativeLayout relativeLayout) {
        if (relativeLayout != null) {
            this.mListView.setDivider(null);
            this.mListView.setDividerHeight(0);
            this.mListView.setPullLoadEnable(true);
            this.mListView.setXListViewListener(this);

            this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // While the session is offline, a tap only shows a warning and does not open
                    // the class details.
                    if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
                        ViewUtils.showToast(getString(R.string.no_network_warn), 0);
                    } else {
                        CardOrder cOrder = null;

                        // the list has a header view, so shift the position by one
                        int i = position - 1;
                        if (i <= mAdapter.getCount()) {
                            cOrder = mAdapter.getItem(i);
                            // Only orders that have a class ID open ClassInfoActivity, which
                            // receives that ID under single_card_class_id.
                            if (cOrder != null && cOrder.getClassID() != null) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("single_card_class_id", cOrder.getClassID());
                                JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1, bundle);
                            }
                        }
                    }
                }
            });

            this.mAdapter = new OrderListAdapter(getActivity(), null);
            this.mListView.setAdapter(this.mAdapter);
            mAdapter.setOnInviteOrPunchItemClickListener(new OrderListAdapter.OnInviteOrPunchItemClickListener() {

                @Override
                public void onPunchClick(View v, int position, int buttonType) {
                    // Unlike the item click, the adapter's button callbacks supply a position that
                    // is used as the item index directly. A null order makes any button do
                    // nothing.
                    CardOrder cardOrder = mAdapter.getItem(position);
                    if (cardOrder != null) {
                        if (buttonType == 0) {
                            // 打卡
                            if (LangUtils.isEmpty(CardManager.getCardUser().getNickname())) {
                                // Posting requires a nickname, so the helper's dialog is shown
                                // with the order and mode 1 for a punch (0 is used for an invite
                                // below), and the post screen is not opened.
                                mShowNickNameDlgHelper.showNicknameDialog(cardOrder, 1);
                                return;
                            }
                            Bundle bundle = new Bundle();
                            bundle.putInt("msy_type", 1);
                            bundle.putLong("msg_gym_id", cardOrder.getMerchantID());
                            bundle.putString("msg_gym_name", cardOrder.getMerchantName());
                            // The bundle key holds an int, so the order ID is narrowed with a
                            // cast.
                            bundle.putInt("msg_order_id", (int) cardOrder.getOrderID());
                            bundle.putInt("msg_course_type", cardOrder.getClassType());
                            JumpCenter.Jump2Activity(getActivity(), MessagePostActivity.class,
                                    -1, bundle);
                        } else if (buttonType == 1) {
                            // 前往草稿页面
                            JumpCenter.Jump2Activity(getActivity(), CircleDraftsActivity.class,
                                    2271, null);
                        } else if (buttonType == 2) {
                            // 前往侧滑页面
                            Bundle bundle = new Bundle();
                            bundle.putLong("unread_msg_id", cardOrder.getPunchMsgID());
                            // Only the punch path sets circle_type; the invite path further down
                            // passes just the unread message ID.
                            bundle.putBoolean("circle_type", true);
                            JumpCenter.Jump2Activity(getActivity(), CircleActivity.class,
                                    1112, bundle);
                        } else if (buttonType == 3) {
                            // 无法打卡
                            ViewUtils.showToast(getString(R.string.order_cannot_punch), 0);
                        }
                    }
                }

                @Override
                public void onCalendarClick(View v, int position, int buttonType) {
                    CardOrder cardOrder = mAdapter.getItem(position);
                    if (cardOrder != null) {
                        if (buttonType == 4) {
                            // 写入日历
                            if (CalendarWriteHelper.isEventInCal(cardOrder)) {
                                //已添加
                                ViewUtils.showToast("添加成功！", 1);
                            } else {
                                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                                String msg = getString(R.string.write_cal_dialog_title);
                                builder.setMessage(msg).setNegativeButton(getString(R.string.write_cal_dialog_no), null)
                                        .setPositiveButton(getString(R.string.write_cal_dialog_yes),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The write happens only if the user confirms; the
                                                        // negative button has no listener of its own.
                                                        CalendarWriteHelper.writeEvents(cardOrder);
                                                    }
                                                });
                                builder.show();
                            }
                        }
                    }
                }

                @Override
                public void onInviteClick(View v, int position, int buttonType) {
                    CardOrder cardOrder = mAdapter.getItem(position);
                    if (cardOrder != null) {
                        if (buttonType == 0) {
                            // 邀请
                            if (LangUtils.isEmpty(CardManager.getCardUser().getNickname())) {
                                // Same nickname gate as the punch button, but with mode 0, and the
                                // bundle below uses msy_type 0 instead of 1.
                                mShowNickNameDlgHelper.showNicknameDialog(cardOrder, 0);
                                return;
                            }
                            Bundle bundle = new Bundle();
                            bundle.putInt("msy_type", 0);
                            bundle.putLong("msg_gym_id", cardOrder.getMerchantID());
                            bundle.putString("msg_gym_name", cardOrder.getMerchantName());
                            bundle.putInt("msg_order_id", (int) cardOrder.getOrderID());
                            bundle.putInt("msg_course_type", cardOrder.getClassType());
                            JumpCenter.Jump2Activity(getActivity(), MessagePostActivity.class,
                                    -1, bundle);
                        } else if (buttonType == 1) {
                            // 前往草稿页面
                            JumpCenter.Jump2Activity(getActivity(), CircleDraftsActivity.class,
                                    2271, null);
                        } else if (buttonType == 2) {
                            // 前往侧滑页面
                            Bundle bundle = new Bundle();
                            // The invite path uses the order's invite message ID, whereas the
                            // punch path uses its punch message ID.
                            bundle.putLong("unread_msg_id", cardOrder.getInviteMsgID());
                            JumpCenter.Jump2Activity(getActivity(), CircleActivity.class,
                                    1112, bundle);
                        } else if (buttonType == 3) {
                            // 无法邀请
                            ViewUtils.showToast(getString(R.string.order_cannot_invite), 0);
                        }
                    }
                }
            });
            mAdapter.setOnRegOrCommentItemClickListener(new OrderListAdapter.OnRegOrCommentItemClickListener() {

                @Override
                public void onRegisterClick(View v, int position, int buttonType) {
                    CardOrder cardOrder = mAdapter.getItem(position);
                    if (cardOrder != null) {
                        if (buttonType == 0) {
                            // 签到
                            Bundle b = new Bundle();
                            // The whole order is passed to the scanning screen, but an expired
                            // order opens nothing and shows no message.
                            b.putSerializable("qr_code_order", cardOrder);
                            if (!cardOrder.isExpired()) {
                                JumpCenter.Jump2Activity(getActivity(), QRCodeScanningActivity.class, -1,
                                        b);
                            }
                        } else if (buttonType == 3) {
                            // 无法签到
                            ViewUtils.showToast(getString(R.string.order_auto_register_cannot_tip), 0);
                        }
                    }
                }

                @Override
                public void onCommentClick(View v, int position, int buttonType) {
                    CardOrder cardOrder = mAdapter.getItem(position);
                    if (cardOrder != null) {
                        if (buttonType == 0) {
                            if (cardOrder.getClassID() != null) {
                                CardManager.logUmengEvent("comment_click");
                                //点击了去评价 去评价页面
                                Bundle bundle = new Bundle();
                                // The merchant ID is unboxed and narrowed to int both for the
                                // bundle and for looking up a review the user already saved
                                // locally. A saved review is passed as comment_data, so the
                                // publish screen can show it.
                                bundle.putInt("publish_comment_merchant_id", (int) cardOrder.getMerchantID().longValue());
                                bundle.putString("publish_comment_merchant_name", cardOrder.getMerchantName());
                                CardComment mCommentByMe = CardCommentPostManager.getLocalComment((int) cardOrder
                                        .getMerchantID().longValue());
                                if (mCommentByMe != null) {
                                    bundle.putSerializable("comment_data", mCommentByMe);
                                }
                                bundle.putBoolean("publish_comment_from_order", true);
                                JumpCenter.Jump2Activity(getActivity(), CommentPublishActivity.class, -1, bundle);
                            }
                        } else if (buttonType == 3) {
                            ViewUtils.showToast(getString(R.string.order_cannot_comment), 0);
                        }

                    }
                }
            });
        }
    }

    /**
     * 更新订单数据
     *
     * @param bDownPull 是否加载更多
     */
    private void updateOrderData(boolean bDownPull) {
        // The flag is inverted: a load-more request (true) becomes loadData(false), and a refresh
        // becomes loadData(true).
        orderDataSource.loadData(!bDownPull);
    }

    /**
     * Clears all three loading states at once, because a failure can end either a refresh or a
     * load-more; the view changes are posted through ViewUtils.runInHandlerThread.
     */
    private void stopLoadInmainThread() {
        ViewUtils.runInHandlerThread(new Runnable() {

            @Override
            public void run() {
                layoutLoading.setVisibility(View.GONE);
                mListView.stopRefresh();
                mListView.stopLoadMore();

            }
        });
    }

    private void resetListUI() {
        // Skipped until the logged-in layout has been bound and the data source created.
        if (noOrderLayout != null && orderDataSource != null) {
            // An empty or missing list shows the empty-state layout in place of the list. Which
            // picture appears depends on the user's remaining days: for example 0 days shows
            // ic_no_login_pic and sets buyOrToTab2, while 5 days shows pic_no_reservation and
            // clears it.
            if (LangUtils.isEmpty(orderDataSource.getDataList())) {
                noOrderLayout.setVisibility(View.VISIBLE);
                // With no user in the session, the pic_no_reservation branch is used.
                CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
                if (cardUser != null && cardUser.getRamainDays() <= 0) {
                    noReservationImageView.setVisibility(View.VISIBLE);
                    noReservationImageView.setImageResource(R.drawable.ic_no_login_pic);
                    buyOrToTab2 = true;
                } else {
                    noReservationImageView.setVisibility(View.VISIBLE);
                    noReservationImageView.setImageResource(R.drawable.pic_no_reservation);
                    buyOrToTab2 = false;
                }

                mListView.setVisibility(View.GONE);
                // noUnfinishedLayout is hidden in both branches.
                noUnfinishedLayout.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.VISIBLE);
                noOrderLayout.setVisibility(View.GONE);
                noUnfinishedLayout.setVisibility(View.GONE);
                // Load-more stays available only while the source reports more pages.
                mListView.setPullLoadEnable(orderDataSource.isHasMore());
            }
        }
    }

    private void updateUI() {
        resetListUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after a build or an event-driven refresh only clears the flag; any
        // later resume reloads from the start if the user is signed in and a data source exists.
        if (this.hasBeenInit) {
            // 防止第一次进入重复拉取订单
            this.hasBeenInit = false;
        } else {
            if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
                if (this.orderDataSource != null) {
                    this.orderDataSource.loadData(true);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event) {
        LogUtils.d(">>>> TabFragmentOrder onNetWorkChangedEventMainThread .sessionMode=%s", event.sessionMode);
        // Going offline changes nothing here; coming back online rechecks the login state, which
        // reloads or rebuilds the screen.
        if (event.sessionMode == CardSessionManager.SessionMode.OnLine) {
            refreshLogState(CardSessionManager.getSessionManager().isLogin());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionChangedEventMainThread(SessionChangedEvent event) {
        LogUtils.d(">>>> TabFragmentOrder onSessionChangedEventMainThread .sessionStatus=%s", event.sessionStatus);
        // Uses the status carried by the event instead of asking the session manager again.
        refreshLogState(event.sessionStatus.equals(CardSessionManager.SessionStatus.Login));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrdersChangedEventMainThread(OrdersChangedEvent event) {
        LogUtils.d(">>>> TabFragmentOrder onOrdersChangedEventMainThread  xx");
        refreshLogState(CardSessionManager.getSessionManager().isLogin());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCircleInfoChangedEventMainThread(CircleInfoChangedEvent event) {
        LogUtils.d(">>>> TabFragmentOrder onCircleInfoChangedEventMainThread");
        refreshLogState(CardSessionManager.getSessionManager().isLogin());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrderListNeedRefreshEventMainThread(OrderListNeedRefreshEvent event) {
        LogUtils.d(">>>> TabFragmentOrder onOrderListNeedRefreshEventMainThread event.bJustNotifyAdapter=%s",
                event.bJustNotifyAdapter);
        // When the event asks only for a redraw, the adapter re-renders its current data and
        // nothing is fetched.
        if (event.bJustNotifyAdapter) {
            notifyAdatper();
        } else {
            refreshLogState(CardSessionManager.getSessionManager().isLogin());
        }
    }

    /**
     * 重置状态
     *
     * @param isLogin 是否登陆
     */
    private void refreshLogState(boolean isLogin) {
        // Ignored while the fragment is not attached, because the work below needs getActivity and
        // the views. Setting hasBeenInit stops the next onResume from loading a second time.
        if (isAdded()) {
            hasBeenInit = true;
            LogUtils.d(">>>> TabFragmentOrder refreshLogState() mIsLogin=%s; isLogin=%s", mIsLogin,
                    isLogin);
            // Staying signed in only reloads the data. Any other case rebuilds the container,
            // including a repeated logged-out state, which inflates the logged-out layout again.
            if (mIsLogin == isLogin && isLogin) {
                initData();
            } else {
                mIsLogin = isLogin;
                if (isLogin) {
                    layoutContent.removeAllViews();
                    View layoutLogin = View.inflate(getActivity(), R.layout.fragment_order_list_login, null);
                    layoutContent.addView(layoutLogin, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // initUI starts loading itself when cardType is 0; for other card types,
                    // loading is restarted here only if the fragment had already been shown and
                    // loaded once.
                    initUI(layoutContent, true);
                    if (cardType != 0 && hasGotOrderData) {
                        initData();
                    }
                } else {
                    layoutContent.removeAllViews();
                    // Clearing the adapter makes data callbacks that are still in flight return
                    // early instead of touching the removed list.
                    mAdapter = null;
                    View layoutLogout = View.inflate(getActivity(), R.layout.fragment_order_list_logout, null);
                    layoutContent.addView(layoutLogout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    initUI(layoutContent, false);
                }
            }
        }
    }

    private void notifyAdatper() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoUpdatedEventMainThread(UserInfoUpdatedEvent event) {
        refreshUserInfo();
    }

    private void refreshUserInfo() {
        // Marks the screen as fresh so that the next onResume does not reload; the user-info
        // change itself only redraws the empty state or the list.
        hasBeenInit = true;
        updateUI();
    }

    @Override
    public void onRefresh() {
        // Resetting the page count means a refresh aims at one page again, so
        // needPullNextPageDueCancel will not chain extra loads to restore earlier pages.
        this.userOrderPage = 1;
        updateOrderData(false);
    }

    @Override
    public void onLoadMore() {
        // Raising the target before loading lets needPullNextPageDueCancel keep requesting pages
        // until the new target is covered or the source runs out.
        this.userOrderPage++;
        updateOrderData(true);
    }

    public interface OnOrderClickedListener {
        public void OnOrderClicked(int clickPosition);
    }

    /**
     * Holds a single listener; each call replaces the one set before.
     */
    public void setOnOrderClickedListener(OnOrderClickedListener myOnOrderClickedListener) {
        onOrderClickedListener = myOnOrderClickedListener;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the two links bound in the logged-out layout. Both
        // open the phone confirmation screen, and only the purchase link adds the im_buy flag and
        // logs an event.
        if (v.equals(tvGoFitting)) {
            CardManager.logUmengEvent("buy_new_start");
            Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
            i.putExtra("im_buy", true);
            getActivity().startActivity(i);
        } else if (v.equals(tvLoginDirectly)) {
            Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
            getActivity().startActivity(i);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Balances the registration in onCreate so that events stop reaching the fragment once it
        // is detached.
        EventBus.getDefault().unregister(this);
    }
}
