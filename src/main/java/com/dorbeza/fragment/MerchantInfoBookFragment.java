/*
 * Shows one merchant's courses for a selected day and opens a class detail screen when a row is
 * tapped. The user can step the date back as far as today and forward as far as today plus six
 * days. initData reads the date and merchant id from the host activity's intent. A merchant event
 * arriving over the event bus sets mCardMerchant, and afterChooseDate then relabels the date bar
 * and loads that day. fetchClassList sets isFetching and sends the request. The MerchantAllCourses
 * reply event clears the flag and shows the list, the empty message or the failed view, unless the
 * selected date changed in the meantime, in which case it fetches again.
 */
package com.dorbeza.fragment;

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

import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.adapter.MerchantCoursesListAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.eventbus.FragmentAttachEvent;
import com.dorbeza.eventbus.MerchantAllCourses;
import com.dorbeza.eventbus.OrdersChangedEvent;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardMerchantInfo;
import com.dorbeza.model.MerchantCourse;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MerchantInfoBookFragment extends BaseFragment implements
        XListView.IXListViewListener,
        AdapterView.OnItemClickListener {

    private View layoutContent;

    @From(R.id.tv_yesterday)
    private TextView tvYesterday;

    @From(R.id.tv_tomorrow)
    private TextView tvTomorrow;

    @From(R.id.layout_yesterday)
    private RelativeLayout layoutToYesterday;

    @From(R.id.tv_today)
    private TextView tvToday;

    @From(R.id.layout_tomorrow)
    private RelativeLayout layoutToTomorrow;

    @From(R.id.id_stickynavlayout_innerscrollview)
    private XListView mListView;

    @From(R.id.tv_no_class_msg)
    private TextView noClassView;

    private MerchantCoursesListAdapter mAdapter;
    private CardMerchantInfo mCardMerchant;
    /**
     * -1 means no merchant is known yet; fetchClassList only runs when the id is above zero.
     */
    private long mCardMerchantID = -1;
    private Date mSelectDate;
    private Date mEnterDate;

    private boolean isCiKaSupportedByOneClass = false;
    private boolean isO2SupportedByOneClass = false;

    @From(R.id.layout_load_failed)
    private LinearLayout loadFailedLayout;

    @From(R.id.btn_load_again)
    private Button loadAgainBtn;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutContent = inflater.inflate(R.layout.merchant_book_page, container, false);
        EventBus.getDefault().post(new FragmentAttachEvent(true));
        return layoutContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initUI goes first so the adapter and list listener exist before initData can change the
        // date and try a fetch.
        initUI();
        initData();
    }

    private void initUI() {
        layoutToTomorrow.setOnClickListener(this);
        layoutToYesterday.setOnClickListener(this);
        loadAgainBtn.setOnClickListener(this);

        mAdapter = new MerchantCoursesListAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        mListView.setXListViewListener(this);
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(true);
        mListView.setOnItemClickListener(this);

        // If the session is offline at start, the retry layout is shown instead of the list.
        if (!CardSessionManager.getSessionManager().isOnLine()) {
            showNetFailedUI();
        }
    }

    private void initData() {
        // Extras come from the host activity's intent, not from fragment arguments. With no
        // extras, both dates default to now and no merchant id is set, so nothing loads until a
        // merchant event arrives.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle == null) {
            mSelectDate = new Date();
            mEnterDate = new Date();
        } else {
            Date date = (Date) bundle.get("card_merchant_select_date");
            if (date != null) {
                mSelectDate = date;
            } else {
                mSelectDate = new Date();
            }
            mEnterDate = new Date();

            if (bundle.get("single_card_merchant_id") != null) {
                mCardMerchantID = (long) bundle.get("single_card_merchant_id");
            }

            // An id of zero or below only logs a warning; a later merchant event can still supply
            // the id.
            if (mCardMerchantID <= 0) {
                LogUtils.w("Merchant data error!");
            } else {
                if (mSelectDate != null) {
                    // Labels the date bar at once. The fetch it attempts returns early until the
                    // merchant event has set mCardMerchant, but this call still uses up the single
                    // direct fetch counted by refreshCount.
                    afterChooseDate(mSelectDate);
                }
            }
        }
    }

    private void updateUI() {
        // Waits until both the merchant object and its id are known, then redraws the current
        // date, which also reloads it.
        if (mCardMerchant == null || mCardMerchantID < 0) {
            return;
        }

        afterChooseDate(mSelectDate);
    }

    /**
     * Counts afterChooseDate calls; only the first call fetches directly.
     */
    int refreshCount = 0;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == layoutToTomorrow) {
            // Forward limit example: on a Monday, today plus 6 is the following Sunday. If that
            // Sunday is already selected, the tap only shows a toast.
            Date nextWeekOfToday = LangUtils.dateByAddingTimeDay(new Date(), 6);
            if (LangUtils.isSameDay(mSelectDate, nextWeekOfToday)) {
                ViewUtils.showToast(getResources().getString(R.string.not_support_7_after_today), 0);
            } else {
                CardManager.logUmengEvent("date_pick");
                afterChooseDate(LangUtils.dateByAddingTimeDay(mSelectDate, 1));
            }
        } else if (v == layoutToYesterday) {
            Date today = new Date();
            // Going back stops at today, so past days cannot be selected.
            if (LangUtils.isSameDay(mSelectDate, today)) {
                ViewUtils.showToast(getResources().getString(R.string.not_support_before_today), 0);
            } else {
                CardManager.logUmengEvent("date_pick");
                afterChooseDate(LangUtils.dateByAddingTimeDay(mSelectDate, -1));
            }
        } else if (v == loadAgainBtn) {
            // Retry button; its listener is set only while the failed layout is shown.
            fetchClassList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // position 0 is the list header
        pos--;
        // After the decrement, a tap on the header (position 0) becomes -1 and is ignored, and
        // list row 1 maps to adapter item 0.
        if (pos == -1) {
            return;
        }

        if (mCardMerchant == null) {
            return;
        }

        // A banned merchant gets a dialog instead of the class screen.
        if (mCardMerchant.isBanned()) {
            showConflictDialog();
            return;
        }

        Bundle bundle = new Bundle();
        if (mAdapter.getItem(pos) != null) {
            // Passes the course id and the currently selected date to ClassInfoActivity.
            bundle.putSerializable("single_card_class_id", ((MerchantCourse) mAdapter.getItem(pos)).getId());
            bundle.putSerializable("card_merchant_select_date", mSelectDate);

            JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1, bundle);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantReceiveMainThread(CardMerchantInfo data) {
        // A null payload clears mCardMerchant, which makes updateUI return early.
        mCardMerchant = data;
        if (mCardMerchant != null) {
            mCardMerchantID = mCardMerchant.getId();
        }
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClassOrderStateChangeMainThread(OrdersChangedEvent event) {
        fetchClassList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantCoursesReceiveMainThread(MerchantAllCourses data) {
        // The flag is cleared first so the refetch below is not blocked by the in-flight guard in
        // fetchClassList.
        isFetching = false;

        // Example: a fetch for day D starts, and the user moves to D+1 while it runs.
        // fetchClassList is blocked by isFetching, so when D's reply arrives here its result is
        // dropped and D+1 is fetched instead.
        if (mFetchDate != null && !LangUtils.isSameDay(mFetchDate, mSelectDate)) {
            fetchClassList();
            return;
        }

        stopLoadInMainThread();
        if (data.bResult) {
            // The empty message appears only when both the course list and the coach course list
            // are empty; if either has items, the list is shown.
            if (LangUtils.isEmpty(data.getCoachCourses()) && LangUtils.isEmpty(data.getCourses())) {
                showEmptyUI();
            } else {
                showNetOnLineUI();
                mAdapter.setData(data.getCourses(), data.getCoachCourses());
            }
        } else {
            showNetFailedUI();
        }
    }

    @Override
    public void onRefresh() {
        fetchClassList();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Relabels the three-part date bar around date and sets which arrows get the pressed
     * background. It then stores date as the selection and loads it.
     */
    private void afterChooseDate(Date date) {

        SimpleDateFormat formatWeekAndDay = new SimpleDateFormat(
                getString(R.string.fomat_tab2_date_with_week2), Locale.getDefault());
        SimpleDateFormat formatWeek = new SimpleDateFormat(
                getString(R.string.fomat_tab2_week), Locale.getDefault());
        SimpleDateFormat formatDay = new SimpleDateFormat(
                getString(R.string.fomat_tab2_date), Locale.getDefault());

        Date today = new Date();
        // Same six-day limit as the forward button; on that day the forward area loses its pressed
        // background.
        Date nextWeekTime = LangUtils.dateByAddingTimeDay(today, 6);

        if (LangUtils.isSameDay(date, today)) {
            tvToday.setText(getString(R.string.today));
            layoutToYesterday
                    .setBackgroundColor(getResources().getColor(R.color.transparency));
        } else {
            if (LangUtils.isSameDay(date, nextWeekTime)) {
                layoutToTomorrow
                        .setBackgroundColor(getResources().getColor(R.color.transparency));
            } else {
                layoutToTomorrow
                        .setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
            }

            tvToday.setText(formatWeekAndDay.format(date));
            layoutToYesterday
                    .setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
        }

        Date last = LangUtils.dateByAddingTimeDay(date, -1);
        // The left label reads today when the previous day is today, otherwise it uses the day
        // format; the right label uses the week format.
        tvYesterday.setText(LangUtils.isSameDay(last, today) ? getString(R.string.today) : formatDay.format(last));

        Date next = LangUtils.dateByAddingTimeDay(date, 1);
        tvTomorrow.setText(LangUtils.isSameDay(next, today) ? getString(R.string.today) : formatWeek.format(next));

        // Stored before fetching, because both fetchClassList and the reply check read
        // mSelectDate.
        mSelectDate = date;

        // first call fetches directly, later ones go through the pull-refresh animation
        if (refreshCount++ >= 1) {
            mListView.startRefresh();
        } else {
            fetchClassList();
        }
    }

    /**
     * One-button dialog showing an icon and the banned-merchant message; the button's listener
     * does nothing further.
     */
    private void showConflictDialog() {
        CustomDialog.Builder b = new CustomDialog.Builder(getActivity())
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        CustomDialog d = b.create();
        CustomDialogHelper.setIconDialogMessage(d, R.drawable.ic_book_failed,
                getString(R.string.merchant_is_banned));
        d.show();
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
     * Each of the three state methods posts through ViewUtils.runInHandlerThread and leaves
     * exactly one of the failed layout, the list and the empty message visible.
     */
    private void showNetFailedUI() {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                loadFailedLayout.setVisibility(View.VISIBLE);
                // The retry button is wired only in the failed state; the online and empty states
                // set its listener to null.
                loadAgainBtn.setOnClickListener(MerchantInfoBookFragment.this);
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
     * Returns true at the first class whose restrict type is 1; an empty list gives false.
     */
    private boolean isCikaSupportedByOneClass(List<CardClass> data) {
        boolean isSupported = false;
        if (LangUtils.isNotEmpty(data)) {
            for (CardClass cc : data) {
                if (cc.getRestrictType() == 1) {
                    isSupported = true;
                    break;
                }
            }
        }
        return isSupported;
    }

    /**
     * Same scan as above, testing isSpecialVip instead of the restrict type.
     */
    private boolean isO2SpaceSupportedByOneClass(List<CardClass> data) {
        boolean isSupported = false;
        if (LangUtils.isNotEmpty(data)) {
            for (CardClass cc : data) {
                if (cc.isSpecialVip()) {
                    isSupported = true;
                    break;
                }
            }
        }
        return isSupported;
    }

    /**
     * Set when a request is sent and cleared when its MerchantAllCourses reply is handled; while
     * it is set, further fetches return early.
     */
    boolean isFetching = false;

    /**
     * Date of the request in flight, compared with mSelectDate when the reply arrives.
     */
    private Date mFetchDate;

    private void fetchClassList() {
        // Even when skipping, the refresh spinner is stopped so a pull-refresh does not keep
        // spinning.
        if (mCardMerchant == null || mCardMerchantID <= 0 || isFetching) {
            stopLoadInMainThread();
            return;
        }

        // Offline shows the failed view without setting isFetching, so a later retry can still
        // run.
        if (!CardSessionManager.getSessionManager().isOnLine()) {
            showNetFailedUI();
            return;
        }

        isFetching = true;
        mFetchDate = mSelectDate;
        // isFetching stays set until onMerchantCoursesReceiveMainThread handles the reply event.
        CardDataManager.fetchCoursesOfMerchant(mCardMerchantID, mSelectDate);
    }
}
