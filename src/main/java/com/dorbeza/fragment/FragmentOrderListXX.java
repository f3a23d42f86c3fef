/*
 * Shows the signed-in user's orders in a paged pull-to-refresh XListView, or a logged-out prompt
 * whose two links open PhoneConfirmActivity. Loading runs in two stages:
 * CardDataManager.syncOrderData first, then fetchOrderData for one page, whose callback builds or
 * updates the OrderListAdapter on the handler thread and then resets the empty-state views. The
 * paging state (orderPageIndex, listViewPullEnable) is shared by the refresh, load-more, resume
 * and event paths, and each full reload resets it through resetInitData before fetching. EventBus
 * events delivered on the main thread go to refreshLogState, which either reloads in place or
 * swaps between the login and logout layouts. hasBeenInit stops the next onResume from fetching
 * again right after such a build or reload.
 */
package com.dorbeza.fragment;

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
import android.widget.Toast;

import com.dorbeza.activity.CircleActivity;
import com.dorbeza.activity.CircleDraftsActivity;
import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.CommentPublishActivity;
import com.dorbeza.activity.MessagePostActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.QRCodeScanningActivity;
import com.dorbeza.adapter.OrderListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.eventbus.CircleInfoChangedEvent;
import com.dorbeza.eventbus.NetWorkChangedEvent;
import com.dorbeza.eventbus.OrderListNeedRefreshEvent;
import com.dorbeza.eventbus.OrdersChangedEvent;
import com.dorbeza.eventbus.SessionChangedEvent;
import com.dorbeza.eventbus.UserInfoUpdatedEvent;
import com.dorbeza.manager.CardCommentPostManager;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardComment;
import com.dorbeza.model.CardOrder;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.CalendarWriteHelper;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShowNickNameDlgHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own XListView listener for pull-to-refresh and load-more, and as the click listener
 * for the two logged-out links. The layout it shows lives inside layoutContent and is replaced
 * there whenever the login state changes.
 */
public class FragmentOrderListXX extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener {

    private OrderListAdapter mAdapter;
    private XListView mListView;
    public OnOrderClickedListener onOrderClickedListener;
    private RelativeLayout noOrderLayout;
    private RelativeLayout layoutContent;
    private LinearLayout noUnfinishedLayout;
    private ImageView noReservationImageView;
    private TextView tvLoginDirectly;//直接登录
    private TextView tvGoFitting;//去健身

    private TextView tvTitle;
    /**
     * Records which layout, login or logout, is currently inflated, so refreshLogState can tell a
     * reload in place from a layout swap.
     */
    private boolean mIsLogin = false;
    /**
     * True when the last refresh returned no unfinished orders, and handed to the adapter through
     * setIsShowUnfMsg. Load-more results leave it unchanged.
     */
    private boolean unFinishIsEmpty = false;
    private boolean buyOrToTab2 = false;
    private RelativeLayout layoutLoading;
    /**
     * Page last confirmed by the server. A refresh requests this page and a load-more requests the
     * next one, and the callback overwrites it from params[0]. resetInitData puts it back to 1.
     */
    private int orderPageIndex = 1;
    /**
     * Whether more pages may be loaded. It is sent with each fetch and applied to the list in
     * resetListUI, and it is turned off when a batch brings fewer than ten finished orders.
     */
    private boolean listViewPullEnable = true;
    /**
     * Values for the loadMore flag of updateOrderData and fetchOrderData: false means reload from
     * the first page, true means append the next page.
     */
    private static final boolean refreshData = false;
    private static final boolean loadMoreData = true;
    /**
     * Rows given to the adapter: unfinished orders, then finished ones, led by a placeholder order
     * with ID -1 whenever the list is not empty.
     */
    private List<CardOrder> allDatalist;
    private ShowNickNameDlgHelper mShowNickNameDlgHelper;
    /**
     * Set whenever the view has just been built or reloaded, so the next onResume skips its fetch
     * once and clears the flag.
     */
    private boolean hasBeenInit = false;
    /**
     * Read from the card_type argument. A value of 0 loads orders as soon as the login layout is
     * built; any other value waits until the fragment becomes visible to the user.
     */
    private int cardType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mShowNickNameDlgHelper == null) {
            // The cast requires the host activity to be a BaseActivity. The helper is created once
            // and survives later view rebuilds.
            mShowNickNameDlgHelper = new ShowNickNameDlgHelper(((BaseActivity) getActivity()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare container holds the inflated layout, so refreshLogState can swap the login and
        // logout layouts later without recreating the fragment's root view.
        layoutContent = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The session status at build time picks the layout, and mIsLogin is set to match it.
        if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
            mIsLogin = true;
            layoutContent.addView(View.inflate(getActivity(), R.layout.fragment_order_list_login, null), params);
            initUI(layoutContent, true);
        } else {
            mIsLogin = false;
            layoutContent.addView(View.inflate(getActivity(), R.layout.fragment_order_list_logout, null), params);
            initUI(layoutContent, false);
        }
        // Makes the first onResume after creation skip its fetch, because initData or
        // setUserVisibleHint already handles the first load.
        hasBeenInit = true;
        return layoutContent;
    }

    /**
     * Binds the views of whichever layout was just inflated. The login branch also sets up the
     * list and, for card type 0, starts loading. The logout branch only wires the two links to
     * onClick.
     */
    private void initUI(RelativeLayout relativeLayout, boolean login) {
        if (login) {
            layoutLoading = (RelativeLayout) relativeLayout.findViewById(R.id.layout_loading);
            noOrderLayout = (RelativeLayout) relativeLayout.findViewById(R.id.layout_no_order);
            noReservationImageView = (ImageView) relativeLayout.findViewById(R.id.iv_no_reservation);
            mListView = (XListView) relativeLayout.findViewById(R.id.listView_orders);
            noUnfinishedLayout = (LinearLayout) relativeLayout.findViewById(R.id.layout_no_unfinished_order);
            initList(layoutContent);
            Bundle b = getArguments();
            if (b != null) {
                // A missing argument bundle or key keeps the default of 0.
                cardType = b.getInt("card_type", 0);
            }
            if (cardType == 0) {
                initData();
            }
        } else {
            // The logout layout is the container's only child, so the links are looked up inside
            // child 0.
            tvLoginDirectly = (TextView) (relativeLayout.getChildAt(0).findViewById(R.id.tv_login_directly));
            tvGoFitting = (TextView) (relativeLayout.getChildAt(0).findViewById(R.id.tv_go_fitting));
            tvLoginDirectly.setOnClickListener(this);
            tvGoFitting.setOnClickListener(this);

        }
    }

    /**
     * Ensures the deferred first load for nonzero card types happens only once, however often the
     * page becomes visible.
     */
    private boolean hasGotOrderData = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Example: with card_type 2, initUI skips loading. The first time the page becomes
            // visible, this starts initData, and later visibility changes do nothing.
            if (cardType != 0 && !hasGotOrderData) {
                hasGotOrderData = true;
                initData();
            }
        }
    }

    /**
     * Performs a full reload: it resets paging, shows the loading cover, syncs the orders and then
     * fetches the first page. The sync is forced only when the session reports a recent successful
     * order or cancellation. Both flags are cleared in the callback so the next reload does not
     * force the sync again.
     */
    private void initData() {
        resetInitData();
        LogUtils.d("syncOrderData TabFragOrder initData()");
        layoutLoading.setVisibility(View.VISIBLE);
        CardDataManager.syncOrderData(new CardDataManager.DataResultListener() {
            @Override
            public void onFinish(boolean ret, Object... params) {
                // ret is ignored here, so the page fetch runs even after a failed sync.
                CardSessionManager.getSessionManager().setOrderCancelSuccess(false);
                CardSessionManager.getSessionManager().setOrderSuccess(false);
                fetchOrderData(refreshData);
                // Hiding the cover is posted to the handler thread, like all view work done from
                // CardDataManager callbacks in this class.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutLoading.setVisibility(View.GONE);
                    }
                });
            }
        }, CardSessionManager.getSessionManager().isOrderSuccess() || CardSessionManager.getSessionManager().isOrderCancelSuccess() ? true : false);
    }

    /**
     * Configures the order list: no dividers, load-more on, this fragment as the refresh listener,
     * and a row click that opens ClassInfoActivity for the order's class.
     */
    private void initList(RelativeLayout relativeLayout) {
        if (relativeLayout != null) {
            mListView.setDivider(null); // 去掉分割线
            mListView.setDividerHeight(0); // 去掉分割线
            mListView.setPullLoadEnable(true);
            mListView.setXListViewListener(this);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In offline mode, a toast replaces navigation to the class details.
                    if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
                        ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
                    } else {
                        // Rows that have no order, or whose order has no class ID, do nothing when
                        // clicked.
                        if (position <= mAdapter.getCount()) {
                            CardOrder cOrder = mAdapter.getItem(position);
                            if (cOrder != null && cOrder.getClassID() != null) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("single_card_class_id", cOrder.getClassID());
                                JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1, bundle);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * A refresh syncs with force set to true and fetches page 1 only if the sync succeeds; a
     * failed sync just stops the spinners. A load-more skips the sync and fetches the next page
     * directly.
     */
    private void updateOrderData(final boolean loadMore) {
        if (loadMore) {
            fetchOrderData(loadMore);
        } else {
            LogUtils.d("syncOrderData TabFragOrder updateOrderData()");
            CardDataManager.syncOrderData(new CardDataManager.DataResultListener() {
                @Override
                public void onFinish(boolean ret, Object... params) {
                    if (ret) {
                        fetchOrderData(refreshData);
                    } else {
                        stopLoadInmainThread();
                    }
                }
            }, true);
        }
    }

    /**
     * Requests one page and merges the result into the list. Example: with orderPageIndex 2, a
     * load-more asks for page 3 and a refresh asks for page 2. Every refresh path shown here runs
     * resetInitData first, so a refresh in practice asks for page 1.
     */
    private void fetchOrderData(final boolean loadMore) {
        CardDataManager.fetchOrderData(0, loadMore ? orderPageIndex + 1 : orderPageIndex, true,
                listViewPullEnable, new CardDataManager.DataResultListener() {

                    @Override
                    public void onFinish(boolean ret, Object... params) {
                        if (ret) {
                            // Expects three values: the page index the server settled on, the
                            // unfinished orders and the finished orders. A result with fewer
                            // values only refreshes the empty-state views.
                            if (params != null && params.length > 2) {
                                if (params[0] != null) {
                                    // A null index keeps the old one, so the next load-more asks
                                    // for the same page again.
                                    orderPageIndex = (Integer) params[0];
                                }
                                final List<CardOrder> ufList = (List<CardOrder>) params[1];
                                final List<CardOrder> fList = (List<CardOrder>) params[2];
                                /**
                                 * 非加载更多 并且 未完成订单为空
                                 */
                                if (!loadMore) {
                                    // Only a refresh decides whether the unfinished section is
                                    // empty. A load-more only appends finished orders, so it
                                    // leaves this flag alone.
                                    unFinishIsEmpty = LangUtils.isEmpty(ufList);
                                }

                                ViewUtils.runInHandlerThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The first result after creation or logout builds the
                                        // list and the adapter, attaches the adapter to the
                                        // current list view and registers the button listeners.
                                        // Later results reuse the adapter through setList.
                                        if (mAdapter == null) {
                                            allDatalist = new ArrayList<CardOrder>();
                                            allDatalist.addAll(ufList);
                                            allDatalist.addAll(fList);

                                            // The placeholder row with ID -1 leads the list, and
                                            // the check prevents a second one from being added.
                                            // When both lists are empty, nothing is added, so the
                                            // list stays empty and resetListUI shows the no-order
                                            // layout.
                                            CardOrder nullCardOrder = new CardOrder(Long.valueOf(-1));
                                            if (LangUtils.isNotEmpty(allDatalist)) {
                                                if (allDatalist.get(0).getOrderID() != -1) {
                                                    allDatalist.add(0, nullCardOrder);
                                                }
                                            }
                                            mAdapter = new OrderListAdapter(getActivity(), allDatalist);
                                            mAdapter.setIsShowUnfMsg(unFinishIsEmpty);
                                            mListView.setAdapter(mAdapter);

                                            // Both the punch and the invite callbacks use btnType
                                            // to choose an action: 0 posts a message, 1 opens the
                                            // drafts screen, 2 opens the circle screen for the
                                            // related message, and 3 shows a toast saying the
                                            // action is not allowed.
                                            mAdapter.setOnInviteOrPunchItemClickListener(new OrderListAdapter.OnInviteOrPunchItemClickListener() {

                                                @Override
                                                public void onPunchClick(View view, int position, int btnType) {
                                                    CardOrder cardOrder = (CardOrder) mAdapter.getItem(position);
                                                    if (cardOrder != null) {
                                                        if (btnType == 0) {
                                                            // Posting requires a nickname. Without one, the
                                                            // nickname dialog opens with the order and type 1,
                                                            // the same value this path puts in msy_type.
                                                            if (LangUtils.isEmpty(CardManager.getCardUser().getNickname())) {
                                                                mShowNickNameDlgHelper.showNicknameDialog(cardOrder,
                                                                        1);
                                                            } else {
                                                                Bundle bundle = new Bundle();
                                                                bundle.putInt("msy_type",
                                                                        1);
                                                                bundle.putLong("msg_gym_id",
                                                                        cardOrder.getMerchantID());
                                                                bundle.putString("msg_gym_name",
                                                                        cardOrder.getMerchantName());
                                                                bundle.putInt("msg_order_id",
                                                                        (int) cardOrder.getOrderID());
                                                                bundle.putInt("msg_course_type",
                                                                        cardOrder.getClassType());
                                                                JumpCenter.Jump2Activity(getActivity(), MessagePostActivity.class, -1,
                                                                        bundle);
                                                            }
                                                        } else if (btnType == 1) {
                                                            JumpCenter.Jump2Activity(getActivity(), CircleDraftsActivity.class, 2271,
                                                                    null);
                                                        } else if (btnType == 2) {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putInt("unread_msg_id", cardOrder.getPunchMsgID());
                                                            // Only the punch path sets circle_type; the invite
                                                            // path opens CircleActivity with just the message
                                                            // ID.
                                                            bundle.putBoolean("circle_type", true);
                                                            JumpCenter.Jump2Activity(getActivity(), CircleActivity.class, 1112,
                                                                    bundle);
                                                        } else if (btnType == 3) {
                                                            ViewUtils.showToast(getString(R.string.order_cannot_punch), Toast.LENGTH_SHORT);
                                                        }

                                                    }
                                                }

                                                @Override
                                                public void onCalendarClick(View view, int position, int btnType) {
                                                    CardOrder cardOrder = (CardOrder) mAdapter.getItem(position);
                                                    if (cardOrder != null) {
                                                        if (btnType == 4) {
                                                            // btnType 4 is the only calendar action handled. An
                                                            // order already in the calendar just gets a success
                                                            // toast; otherwise a confirm dialog writes the
                                                            // order's events when the positive button is
                                                            // pressed.
                                                            if (CalendarWriteHelper.isEventInCal(cardOrder)) {
                                                                ViewUtils.showToast("添加成功！", Toast.LENGTH_LONG);
                                                            } else {
                                                                CustomDialog.Builder builder = new CustomDialog.Builder(
                                                                        getActivity());
                                                                String msg = getString(R.string.write_cal_dialog_title);
                                                                builder.setMessage(msg)
                                                                        .setNegativeButton(getString(R.string.write_cal_dialog_no),
                                                                                null)

                                                                        .setPositiveButton(
                                                                                getString(R.string.write_cal_dialog_yes),
                                                                                new DialogInterface.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(
                                                                                            DialogInterface dialog,
                                                                                            int which) {
                                                                                        CalendarWriteHelper.writeEvents(cardOrder);
                                                                                    }
                                                                                });
                                                                builder.show();

                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onInviteClick(View view, int position, int btnType) {
                                                    // Works like onPunchClick, but uses type 0, the
                                                    // invite message ID and its own not-allowed toast.
                                                    CardOrder cardOrder = (CardOrder) mAdapter.getItem(position);
                                                    if (cardOrder != null) {
                                                        if (btnType == 0) {
                                                            if (LangUtils.isEmpty(CardManager.getCardUser().getNickname())) {
                                                                mShowNickNameDlgHelper.showNicknameDialog(cardOrder,
                                                                        0);
                                                            } else {
                                                                Bundle bundle = new Bundle();
                                                                bundle.putInt("msy_type",
                                                                        0);
                                                                bundle.putLong("msg_gym_id",
                                                                        cardOrder.getMerchantID());
                                                                bundle.putString("msg_gym_name",
                                                                        cardOrder.getMerchantName());
                                                                bundle.putInt("msg_order_id",
                                                                        (int) cardOrder.getOrderID());
                                                                bundle.putInt("msg_course_type",
                                                                        cardOrder.getClassType());
                                                                JumpCenter.Jump2Activity(getActivity(), MessagePostActivity.class, -1,
                                                                        bundle);
                                                            }
                                                        } else if (btnType == 1) {
                                                            JumpCenter.Jump2Activity(getActivity(), CircleDraftsActivity.class, 2271,
                                                                    null);
                                                        } else if (btnType == 2) {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putInt("unread_msg_id", cardOrder.getInviteMsgID());
                                                            JumpCenter.Jump2Activity(getActivity(), CircleActivity.class, 1112,
                                                                    bundle);
                                                        } else if (btnType == 3) {
                                                            ViewUtils.showToast(getString(R.string.order_cannot_invite), Toast.LENGTH_SHORT);
                                                        }

                                                    }

                                                }
                                            });

                                            mAdapter.setOnRegOrCommentItemClickListener(new OrderListAdapter.OnRegOrCommentItemClickListener() {

                                                @Override
                                                public void onRegisterClick(View view, int position, int btnType) {
                                                    // btnType 0 opens QR scanning for the order unless
                                                    // the order has expired, in which case nothing
                                                    // happens. btnType 3 shows a toast explaining that
                                                    // registration is automatic.
                                                    CardOrder cardOrder = (CardOrder) mAdapter.getItem(position);
                                                    if (cardOrder != null) {
                                                        if (btnType == 0) {
                                                            Bundle b = new Bundle();
                                                            b.putSerializable("qr_code_order", cardOrder);
                                                            if (!cardOrder.isExpired()) {
                                                                JumpCenter.Jump2Activity(getActivity(), QRCodeScanningActivity.class, -1, b);
                                                            }
                                                        } else if (btnType == 3) {
                                                            ViewUtils.showToast(getString(R.string.order_auto_register_cannot_tip),
                                                                    Toast.LENGTH_SHORT);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCommentClick(View view, int position, int btnType) {
                                                    // btnType 0 opens CommentPublishActivity for the
                                                    // order's merchant, but only when the order has a
                                                    // class ID. btnType 3 shows a toast.
                                                    CardOrder cardOrder = (CardOrder) mAdapter.getItem(position);
                                                    if (cardOrder != null) {
                                                        if (btnType == 0) {
                                                            if (cardOrder.getClassID() != null) {
                                                                CardManager.logUmengEvent("comment_click");
                                                                Bundle bundle = new Bundle();
                                                                bundle.putInt("publish_comment_merchant_id",
                                                                        (int) cardOrder.getMerchantID().longValue());
                                                                bundle.putString("publish_comment_merchant_name",
                                                                        cardOrder.getMerchantName());
                                                                // Any comment stored locally for the same merchant
                                                                // is looked up by the merchant ID narrowed to int
                                                                // and passed along as comment_data.
                                                                CardComment mCommentByMe = CardCommentPostManager
                                                                        .getLocalComment((int) cardOrder.getMerchantID().longValue());
                                                                if (mCommentByMe != null) {
                                                                    bundle.putSerializable("comment_data",
                                                                            mCommentByMe);
                                                                }
                                                                bundle.putBoolean("publish_comment_from_order", true);
                                                                JumpCenter.Jump2Activity(getActivity(), CommentPublishActivity.class, -1,
                                                                        bundle);
                                                            }

                                                        } else if (btnType == 3) {
                                                            ViewUtils.showToast(getString(R.string.order_cannot_comment), Toast.LENGTH_SHORT);
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            // A load-more appends only the finished orders to the
                                            // existing rows, while a refresh rebuilds the list
                                            // from both lists. Example: rows [placeholder, u1,
                                            // f1..f10] plus a page of 4 finished orders become
                                            // [placeholder, u1, f1..f14].
                                            if (loadMore) {
                                                allDatalist.addAll(fList);
                                            } else {
                                                allDatalist = new ArrayList<CardOrder>();
                                                allDatalist.addAll(ufList);
                                                allDatalist.addAll(fList);
                                            }

                                            // Uses the same placeholder rule as the first build,
                                            // so the leading -1 row survives both a refresh and an
                                            // append.
                                            CardOrder nullCardOrder = new CardOrder(Long.valueOf(-1));
                                            if (LangUtils.isNotEmpty(allDatalist)) {
                                                if (allDatalist.get(0).getOrderID() != -1) {
                                                    allDatalist.add(0, nullCardOrder);
                                                }
                                            }

                                            mAdapter.setIsShowUnfMsg(unFinishIsEmpty);
                                            // The existing adapter is reused and not attached
                                            // again. This is why logout sets mAdapter to null
                                            // before a new list view is inflated.
                                            mAdapter.setList(allDatalist);
                                        }

                                        // Ten or more finished orders in this batch allow another
                                        // load-more, while fewer stop it. Example: a batch of 7
                                        // sets this to false, and resetListUI then disables
                                        // pull-to-load on the list.
                                        if (fList != null && fList.size() >= 10) {
                                            listViewPullEnable = true;
                                        } else {
                                            listViewPullEnable = false;
                                        }
                                        updateUI();
                                    }
                                });
                            } else {
                                // Results with too few values still update the empty-state views
                                // on the handler thread.
                                ViewUtils.runInHandlerThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUI();
                                    }
                                });
                            }
                        }
                        // Runs after every result, successful or not, so the refresh or load-more
                        // spinner always stops.
                        stopLoadInmainThread();
                    }
                });
    }

    /**
     * Stops both indicators, because callers do not track which one was running.
     */
    private void stopLoadInmainThread() {
        ViewUtils.runInHandlerThread(new Runnable() {

            @Override
            public void run() {
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });

    }

    /**
     * Acts only once the login layout has been bound and noOrderLayout is set. An empty list shows
     * the no-order layout and hides both the list and the no-unfinished layout. A non-empty list
     * shows the list and applies listViewPullEnable to it.
     */
    private void resetListUI() {
        if (noOrderLayout != null) {
            if (LangUtils.isEmpty(allDatalist)) {
                noOrderLayout.setVisibility(View.VISIBLE);
                // 空置新状态判断
                CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
                // When there is no user, or the user has more than 0 remaining days, the
                // no-reservation picture is shown and buyOrToTab2 is false. A user with 0 or fewer
                // remaining days gets the other picture and buyOrToTab2 set to true.
                if (cardUser == null || (cardUser.getRamainDays() > 0)) {
                    noReservationImageView.setVisibility(View.VISIBLE);
                    noReservationImageView.setImageResource(R.drawable.pic_no_reservation);
                    buyOrToTab2 = false;
                } else {
                    noReservationImageView.setVisibility(View.VISIBLE);
                    noReservationImageView.setImageResource(R.drawable.ic_no_login_pic);
                    buyOrToTab2 = true;
                }
                mListView.setVisibility(View.GONE);
                noUnfinishedLayout.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.VISIBLE);
                noOrderLayout.setVisibility(View.GONE);
                noUnfinishedLayout.setVisibility(View.GONE);
                mListView.setPullLoadEnable(listViewPullEnable);
            }
        }
    }

    private void updateUI() {
        resetListUI();
    }

    @Override
    public void onResume() {
        // The first resume after a build or reload only clears hasBeenInit. Later resumes while
        // logged in reset paging and fetch page 1 again, without a sync.
        super.onResume();
        if (hasBeenInit) {
            hasBeenInit = false;
        } else {
            if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
                resetInitData();
                fetchOrderData(refreshData);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event) {
        LogUtils.d(">>>> TabFragmentOrder onNetWorkChangedEventMainThread .sessionMode=%s", event.sessionMode);
        // Coming back online re-checks the login state and reloads; going offline does nothing.
        if (event.sessionMode == CardSessionManager.SessionMode.OnLine) {
            refreshLogState(CardSessionManager.getSessionManager().isLogin());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionChangedEventMainThread(SessionChangedEvent event) {
        LogUtils.d(">>>> TabFragmentOrder onSessionChangedEventMainThread .sessionStatus=%s", event.sessionStatus);
        // Here the login status comes from the event rather than from the session manager.
        refreshLogState(event.sessionStatus.equals(CardSessionManager.SessionStatus.Login));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrdersChangedEventMainThread(OrdersChangedEvent event) {
        LogUtils.d(">>>> TabFragmentOrder onOrdersChangedEventMainThread  xx");
        // Order and circle changes both trigger a full reload for the current login state.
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
        // With bJustNotifyAdapter set, the existing rows are redrawn without a fetch; otherwise a
        // full reload runs.
        if (event.bJustNotifyAdapter) {
            notifyAdatper();
        } else {
            refreshLogState(CardSessionManager.getSessionManager().isLogin());
        }
    }

    /**
     * Reloads or swaps the layout for the given login state, but only while the fragment is
     * attached. If the state is unchanged and logged in, initData reloads in place. Every other
     * case rebuilds the layout to match isLogin; this includes being logged out both before and
     * after, which inflates the logout layout again.
     */
    private void refreshLogState(boolean isLogin) {
        if (isAdded()) {
            // Setting the flag here makes the next onResume skip its own fetch, because this call
            // already reloads.
            hasBeenInit = true;
            resetInitData();
            LogUtils.d(">>>> TabFragmentOrder refreshLogState() mIsLogin=%s; isLogin=%s", mIsLogin, isLogin);
            if (mIsLogin == isLogin && isLogin) {
                initData();
            } else {
                mIsLogin = isLogin;
                if (isLogin) {
                    layoutContent.removeAllViews();
                    layoutContent.addView(View.inflate(getActivity(), R.layout.fragment_order_list_login, null));
                    initUI(layoutContent, true);
                    // initUI already calls initData for card type 0, so this branch covers the
                    // other card types. Between them, exactly one initData runs after a login.
                    if (cardType != 0) {
                        initData();
                    }
                } else {
                    // 清除内存缓存
                    layoutContent.removeAllViews();
                    // Dropping the adapter forces the next result to build a new adapter and
                    // attach it to the new list view. With the old adapter kept, setList would
                    // leave the new list view without any adapter.
                    mAdapter = null;
                    layoutContent.addView(View.inflate(getActivity(), R.layout.fragment_order_list_logout, null));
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

    /**
     * Re-evaluates the empty-state picture, which depends on the user's remaining days, and makes
     * the next onResume skip its fetch.
     */
    private void refreshUserInfo() {
        hasBeenInit = true;
        updateUI();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh resets paging first, so the sync is followed by a fetch of page 1.
        resetInitData();
        updateOrderData(refreshData);
    }

    /**
     * Restores paging to page 1 with load-more allowed. Every full reload calls this before
     * fetching.
     */
    private void resetInitData() {
        listViewPullEnable = true;
        orderPageIndex = 1;

    }

    @Override
    public void onLoadMore() {
        // Requests the page after orderPageIndex, without a sync.
        updateOrderData(loadMoreData);
    }

    public void setOnOrderClickedListener(OnOrderClickedListener myOnOrderClickedListener) {
        onOrderClickedListener = myOnOrderClickedListener;
    }

    public interface OnOrderClickedListener {
        void OnOrderClicked(int position);
    }

    /**
     * Handles the two links on the logged-out layout. Both open PhoneConfirmActivity, but only
     * tvGoFitting logs buy_new_start and adds im_buy set to true.
     */
    @Override
    public void onClick(View v) {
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
}
