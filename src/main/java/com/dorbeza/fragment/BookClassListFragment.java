/*
 * Shows the classes a merchant offers on one selected day. The user can switch between two tabs
 * and step the date one day at a time, from today to six days ahead. Tab switches,
 * pull-to-refresh, the retry button, OrdersChangedEvent posts and the first date selection call
 * fetchClassList. It requests data through CardDataManager only when the merchant ID is valid, the
 * session is online and no request is in flight. The callback drops results for a day that changed
 * meanwhile and refetches; otherwise it fills the adapter and switches among the list,
 * empty-message and load-failed views.
 */
package com.dorbeza.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.adapter.MerchantChildAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.event.OrdersChangedEvent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookClassListFragment extends BaseFragment implements View.OnClickListener,
        XListView.IXListViewListener, AdapterView.OnItemClickListener {


    private LinearLayout layoutBack;

    private RelativeLayout layoutTab3Cards;
    private TextView tvTab3Cards;

    private RelativeLayout layoutTabMember;
    private TextView tvTabMember;

    /**
     * Stays -1 when the arguments carry no merchant ID, and fetchClassList only requests data when
     * this is positive.
     */
    private long mCardMerchantID = -1;


    private TextView tvYesterday;
    private TextView tvToday;
    private TextView tvTomorrow;

    private RelativeLayout layoutToTomorrow;
    private RelativeLayout layoutToYesterday;


    private XListView mListView;
    private MerchantChildAdapter mAdapter;

    private LinearLayout loadFailedLayout;//加载失败的loading
    private Button loadAgainBtn;//重新加载的按钮
    private TextView noClassView;//当前日期无课程?
    private View layoutContent;

    private boolean isCiKaSupportedByOneClass = false;
    /**
     * Recomputed from each successful response that carries a list, and passed to the adapter as
     * the third setList argument.
     */
    private boolean isO2SupportedByOneClass = false;

    /**
     * The day whose classes are shown; each fetch reads it, and the response callback compares it
     * with the day the request was sent for.
     */
    private Date mSelectDate;

    /**
     * The merchant ID travels in the arguments bundle under merchant_id, so onCreate can read it
     * back even after the system recreates the fragment.
     */
    public static BookClassListFragment newInstance(long merchantID) {
        BookClassListFragment fragment = new BookClassListFragment();
        Bundle args = new Bundle();
        args.putLong("merchant_id", merchantID);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the unregister in onDetach, so order-change events reach this fragment only
        // while it is attached.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {

            mCardMerchantID = args.getLong("merchant_id", -1);
            LogUtils.d("v3333 BookClassListFragment mCardMerchantID=%s", mCardMerchantID);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must exist before initData and updateTitle, because afterChooseDate writes the
        // date labels and list, and updateTitle styles the tab texts.
        layoutContent = inflater.inflate(R.layout.fragment_book_class_list, container, false);
        initUI();
        initData();
        updateTitle();
        return layoutContent;
    }


    private void initUI() {
        layoutBack = (LinearLayout) layoutContent.findViewById(R.id.left_layout);
        layoutBack.setOnClickListener(this);

        layoutTab3Cards = (RelativeLayout) layoutContent.findViewById(R.id.layout_title_3_cards);
        layoutTab3Cards.setOnClickListener(this);
        tvTab3Cards = (TextView) layoutContent.findViewById(R.id.tv_3_cards_title);


        layoutTabMember = (RelativeLayout) layoutContent.findViewById(R.id.layout_title_merchant_member);
        layoutTabMember.setOnClickListener(this);
        tvTabMember = (TextView) layoutContent.findViewById(R.id.tv_tab_merchant_member);


        tvYesterday = (TextView) ViewUtils.find(layoutContent, R.id.tv_yesterday);
        tvToday = (TextView) ViewUtils.find(layoutContent, R.id.tv_today);
        tvTomorrow = (TextView) ViewUtils.find(layoutContent, R.id.tv_tomorrow);

        layoutToYesterday = (RelativeLayout) ViewUtils.find(layoutContent, R.id.layout_yesterday);
        layoutToTomorrow = (RelativeLayout) ViewUtils.find(layoutContent, R.id.layout_tomorrow);

        mListView = (XListView) ViewUtils.find(layoutContent, R.id.id_stickynavlayout_innerscrollview);

        noClassView = (TextView) ViewUtils.find(layoutContent, R.id.tv_no_class_msg);
        loadFailedLayout = (LinearLayout) ViewUtils.find(layoutContent, R.id.layout_load_failed);
        loadAgainBtn = (Button) ViewUtils.find(loadFailedLayout, R.id.btn_load_again);

        layoutToTomorrow.setOnClickListener(this);
        layoutToYesterday.setOnClickListener(this);
        loadAgainBtn.setOnClickListener(this);

        mAdapter = new MerchantChildAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        // Pull-to-refresh is on and load-more is off, with this fragment as the listener whose
        // onRefresh refetches the current day and tab.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(true);
        mListView.setOnItemClickListener(this);

        //如果没有链接到网络
        if (!CardSessionManager.getSessionManager().isOnLine()) {
            showNetFailedUI();
        }
    }


    /**
     * Styles the active tab white at 17sp and the other in the normal tab color at 16sp; runs on
     * creation and on each real tab switch.
     */
    private void updateTitle() {
        if (mCurrentPagerIndex == INDEX_OF_PAGE_3_CARDS) {//卡片

            tvTab3Cards.setTextColor(getResources().getColor(R.color.white));
            tvTab3Cards.setTextSize(17);

            tvTabMember.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
            tvTabMember.setTextSize(16);

        } else {//会员

            tvTabMember.setTextColor(getResources().getColor(R.color.white));
            tvTabMember.setTextSize(17);

            tvTab3Cards.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
            tvTab3Cards.setTextSize(16);
        }
    }

    /**
     * 初始化日期
     * 默认就是今天
     */
    private void initData() {
        // Starts on the current moment, so the first afterChooseDate call labels the middle slot
        // as today and fetches directly.
        mSelectDate = new Date();
        if (mSelectDate != null) {
            afterChooseDate(mSelectDate);
        }
    }


    /**
     * Tab indexes held in mCurrentPagerIndex; fetchClassList picks its request by comparing
     * against them.
     */
    private static final int INDEX_OF_PAGE_3_CARDS = 0;//三次卡
    private static final int INDEX_OF_PAGE_MEMBER = 1;//会员卡

    private int mCurrentPagerIndex = INDEX_OF_PAGE_3_CARDS;


    @Override
    public void onClick(View v) {

        if (v.equals(layoutBack)) {

            getActivity().finish();

        } else if (v.equals(layoutTab3Cards)) {

            // Tapping the tab that is already active does nothing; only a real switch restyles the
            // titles and refetches.
            if (mCurrentPagerIndex != INDEX_OF_PAGE_3_CARDS) {
                mCurrentPagerIndex = INDEX_OF_PAGE_3_CARDS;
                updateTitle();
                fetchClassList();
            }

        } else if (v.equals(layoutTabMember)) {

            if (mCurrentPagerIndex != INDEX_OF_PAGE_MEMBER) {

                mCurrentPagerIndex = INDEX_OF_PAGE_MEMBER;
                updateTitle();
                fetchClassList();

            }
        } else if (v == layoutToTomorrow) {

            // Forward navigation stops at today plus six days: starting from today, six presses
            // reach that day, and a seventh shows the toast instead of moving.
            Date theDateAfter7DaysToNow = LangUtils.dateByAddingTimeDay(new Date(), 6);

            if (LangUtils.isSameDay(mSelectDate, theDateAfter7DaysToNow)) {
                ViewUtils.showToast(getResources().getString(R.string.not_support_7_after_today), Toast.LENGTH_SHORT);
            } else {
                CardManager.logUmengEvent("date_pick");
                afterChooseDate(LangUtils.dateByAddingTimeDay(mSelectDate, 1));
            }

        } else if (v == layoutToYesterday) {

            Date today = new Date();
            // Backward navigation stops at today, so a past day is never selected.
            if (LangUtils.isSameDay(mSelectDate, today)) {
                ViewUtils.showToast(getResources().getString(R.string.not_support_before_today), Toast.LENGTH_SHORT);
            } else {
                CardManager.logUmengEvent("date_pick");
                afterChooseDate(LangUtils.dateByAddingTimeDay(mSelectDate, -1));
            }
        } else if (v == loadAgainBtn) {
            fetchClassList();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions whose adapter item is null are ignored; otherwise the class ID and the
        // selected day are passed to ClassInfoActivity.
        Bundle bundle = new Bundle();
        if (mAdapter.getItem(position) != null) {
            bundle.putSerializable("single_card_class_id",
                    mAdapter.getItem(position).getClassID());
            bundle.putSerializable("card_merchant_select_date", mSelectDate);
            JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1, bundle);
        }
    }


    /**
     * Counts afterChooseDate calls: the first one fetches directly, and each later one goes
     * through mListView.startRefresh instead.
     */
    int refreshCount = 0;


    /**
     * 某个课程订单上的状态改变(取消/报名)
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClassOrderStateChangeMainThread(OrdersChangedEvent event) {
        fetchClassList();
    }

    @Override
    public void onRefresh() {
        fetchClassList();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Set when a request starts and cleared first thing in its callback; while it is set,
     * fetchClassList only stops the list's refresh, so at most one request is outstanding.
     */
    boolean isFetching = false;


    /**
     * Labels the three day slots around date, sets the arrow backgrounds, then stores the date and
     * loads it.
     */
    private void afterChooseDate(Date date) {

        // The middle slot uses the date-with-week format, the next-day slot the week format, and
        // the previous-day slot the date-only format.
        SimpleDateFormat dateWithWeekFormatDateAndWeekFormat = new SimpleDateFormat(getString(R.string.fomat_tab2_date_with_week2), Locale.getDefault());
        SimpleDateFormat dateWithWeekDateAndWeekFormat = new SimpleDateFormat(getString(R.string.fomat_tab2_week), Locale.getDefault());
        SimpleDateFormat dateWithWeekOnlyDateFormat = new SimpleDateFormat(getString(R.string.fomat_tab2_date), Locale.getDefault());

        Date today = new Date();
        Date theDateAfter7DaysToNow = LangUtils.dateByAddingTimeDay(today, 6);


        // On today the back arrow gets a transparent background to show it is unavailable; on the
        // last allowed day the forward arrow does the same, and otherwise the pressed-gray
        // drawable is used.
        if (LangUtils.isSameDay(date, today)) {

            tvToday.setText(getString(R.string.today));
            layoutToYesterday.setBackgroundColor(getResources().getColor(R.color.transparency));

        } else {
            if (LangUtils.isSameDay(date, theDateAfter7DaysToNow)) {
                layoutToTomorrow.setBackgroundColor(getResources().getColor(R.color.transparency));
            } else {
                layoutToTomorrow.setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
            }
            tvToday.setText(dateWithWeekFormatDateAndWeekFormat.format(date));
            layoutToYesterday.setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
        }

        /** 所选日期的前一天 */
        Date yesterday = LangUtils.dateByAddingTimeDay(date, -1);
        // A neighbour slot reads today when it falls on today: with tomorrow selected, the left
        // slot shows today instead of a date.
        tvYesterday.setText(LangUtils.isSameDay(yesterday, today) ? getString(R.string.today) : dateWithWeekOnlyDateFormat.format(yesterday));

        /** 所选日期的后一天 */
        Date tomorrow = LangUtils.dateByAddingTimeDay(date, 1);
        tvTomorrow.setText(
                LangUtils.isSameDay(tomorrow, today) ? getString(R.string.today) : dateWithWeekDateAndWeekFormat.format(tomorrow));

        // Stored before fetching, because fetchClassListOf3Cards sends mSelectDate with the
        // request.
        mSelectDate = date;

        // Postfix increment: the first call sees 0 and fetches, and every later call sees 1 or
        // more and starts the list refresh.
        if (refreshCount++ >= 1) {
            mListView.startRefresh();
        } else {
            fetchClassList();
        }
    }


    private void showConflictDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity())
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        CustomDialog dialog = builder.create();
        CustomDialogHelper.setIconDialogMessage(dialog, R.drawable.ic_book_failed,
                getString(R.string.merchant_is_banned));
        dialog.show();
    }


    private void stopLoadInMainThread() {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                mListView.stopRefresh();
            }
        });
    }

    /**
     * The three show helpers switch among exclusive states (retry layout, list, no-class message);
     * only the retry state keeps loadAgainBtn wired to this listener.
     */
    private void showNetFailedUI() {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                loadFailedLayout.setVisibility(View.VISIBLE);
                loadAgainBtn.setOnClickListener(BookClassListFragment.this);
                mListView.setVisibility(View.GONE);
                noClassView.setVisibility(View.GONE);
            }
        });
    }

    private void showNetOnLineUI() {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                loadFailedLayout.setVisibility(View.GONE);
                loadAgainBtn.setOnClickListener(null);
                mListView.setVisibility(View.VISIBLE);
                noClassView.setVisibility(View.GONE);
            }
        });
    }

    private void showEmptyUI() {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                loadFailedLayout.setVisibility(View.GONE);
                loadAgainBtn.setOnClickListener(null);
                mListView.setVisibility(View.GONE);
                noClassView.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * 判断在课程列表中是否有 支持C卡的课程
     *
     * @param classes 课程列表
     */
    private boolean isCikaSupportedByOneClass(List<CardClass> classes) {
        // Returns true as soon as one class has restrict type 1, and false when none does or the
        // list is empty.
        boolean supportCiKa = false;
        if (LangUtils.isNotEmpty(classes)) {
            for (CardClass cardClass : classes) {
                if (cardClass.getRestrictType() == 1) {
                    supportCiKa = true;
                    break;
                }
            }
        }
        return supportCiKa;
    }


    /**
     * 判断是否有O2的课程存在
     */
    private boolean isO2SpaceSupportedByOneClass(List<CardClass> classes) {

        // Same scan as above, but on isSpecialVip; the result becomes the adapter's third setList
        // flag.
        boolean supportO2Space = false;
        if (LangUtils.isNotEmpty(classes)) {
            for (CardClass cardClass : classes) {

                if (cardClass.isSpecialVip()) {
                    supportO2Space = true;
                    break;
                }
            }
        }
        return supportO2Space;
    }



    private void fetchClassList() {


        // With no valid merchant ID, or with a request already running, nothing is sent, but
        // stopRefresh still ends any pull-to-refresh started meanwhile.
        if (mCardMerchantID > 0 && !isFetching) {
            if (!CardSessionManager.getSessionManager().isOnLine()) {
                showNetFailedUI();
            } else {

                isFetching = true;
                //每次重新请求，都要清零
                if (mAdapter != null) {
                    // Because the adapter is emptied first, the list stays empty while the request
                    // runs, even if the request later fails.
                    mAdapter.setList(null, false , false);
                }

                // fetchClassListOfMember delegates to fetchClassListOf3Cards, so both tabs send
                // the same request for the merchant and date.
                if (mCurrentPagerIndex == INDEX_OF_PAGE_3_CARDS) { // 三次卡

                    fetchClassListOf3Cards();

                } else if (mCurrentPagerIndex == INDEX_OF_PAGE_MEMBER) { //会员卡

                    fetchClassListOfMember();
                }
            }


        } else {
            stopLoadInMainThread();
        }

    }



    private void fetchClassListOfMember() {
        fetchClassListOf3Cards();
    }


    private void fetchClassListOf3Cards(){

        // Captures the day this request is for, so the callback can tell whether the user moved to
        // another day meanwhile.
        final Date requestDate = mSelectDate;
        CardDataManager.fetchClassDataOfMerchant(mCardMerchantID, mSelectDate, new CardDataManager.DataResultListener() {
            @Override
            public void onFinish(boolean ret, Object... params) {
                // Cleared before the staleness check, so the refetch posted below is not refused
                // by the in-flight guard.
                isFetching = false;
                // Date.equals compares time values. Example: a request for Monday is in flight and
                // the user taps to Tuesday; that fetch is refused by isFetching. When Monday's
                // result arrives it is dropped, stopRefresh is skipped, and Tuesday is fetched
                // instead.
                if (!requestDate.equals(mSelectDate)) {
                    // The selected date changed while this request was in flight.
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            fetchClassList();
                        }
                    });
                    return;
                }
                stopLoadInMainThread();
                if (ret) {

                    if (params != null && params.length > 0) {


                        // params[0] is cast to the class list, and both flag scans run here before
                        // the UI update is posted.
                        final ArrayList<CardClass> list = (ArrayList<CardClass>) params[0];
                        isCiKaSupportedByOneClass = isCikaSupportedByOneClass(list);
                        isO2SupportedByOneClass = isO2SpaceSupportedByOneClass(list);

                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                // Switches to the list state first; an empty list then flips the
                                // view to the no-class message.
                                showNetOnLineUI();
                                mAdapter.setList(list, false,isO2SupportedByOneClass);
                                if (LangUtils.isEmpty(list)) {
                                    showEmptyUI();
                                }
                            }
                        });

                    } else {
                        // A successful call without a payload only empties the adapter and leaves
                        // the current view state unchanged.
                        isCiKaSupportedByOneClass = false;
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.setList(new ArrayList<CardClass>(), false , false);
                            }
                        });
                    }

                } else {
                    // On failure, the list is emptied and the retry layout replaces the list.
                    isCiKaSupportedByOneClass = false;
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setList(new ArrayList<CardClass>(), false , false);
                            showNetFailedUI();
                        }
                    });
                }
            }
        });
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Matches the register in onAttach; without it the bus would keep delivering events to,
        // and holding, the detached fragment.
        EventBus.getDefault().unregister(this);
    }
}
