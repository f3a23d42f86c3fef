/*
 * Shows a gym's personal-coach courses for one selected day, and lets the user step one day back
 * or forward between the entry day and six days after today. onCreate binds the views, then
 * initData reads the merchant id and start date from the intent extras, draws the date bar and
 * requests the course list. Each date step goes through afterChooseDateCoach, which relabels the
 * three date tabs, greys out an edge that cannot be passed and stores mSelectDate, the date
 * fetchPersonalCourse sends with its request. Every view change made from the request callback is
 * posted through ViewUtils.runInHandlerThread.
 */
package com.dorbeza.activity.coach;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.adapter.PersonalCourseAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.PersonalCourse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 私人教练课程页面
 */
public class PersonalCourseActivity extends BaseActivity implements XListView.IXListViewListener {

    /** 昨日/今日/明日教练课程日期选择 */
    private TextView tvYesterdayCoach, tvTodayCoach, tvTomorrowCoach;
    /** 昨日/明日教练课程外部布局 */
    private RelativeLayout layoutToYesterdayCoach, layoutToTomorrowCoach;

    /**
     * Created in initData only after the date bar has first been drawn; it receives each non-empty
     * course list from fetchPersonalCourse.
     */
    private PersonalCourseAdapter mAdapterCoach;
    private XListView courseListView;
    /**
     * Shown in place of the list when a successful request returns a course list with no entries.
     */
    private TextView emptyTv;
    /** 加载失败布局 */
    private LinearLayout loadFailedLayout;
    /** 重新加载按钮 */
    private Button loadFailedBtn;

    /** 当前选择的日期 */
    private Date mSelectDate;
    /** 进入页面时的日期 */
    private Date mEnterDate;
    /**健身房id*/
    private long mCardMerchantID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_course);

        // initUI must run first, because initData draws the date bar and attaches the adapter to
        // views that initUI looks up.
        initUI();
        initData();
    }

    private void initData() {
        Bundle bundle=getIntent().getExtras();
        if (bundle!=null){
            mSelectDate=(Date)bundle.get("card_merchant_select_date");
            // Without this extra, mCardMerchantID stays -1, and fetchPersonalCourse then returns
            // without sending a request.
            if (bundle.get("single_card_merchant_id")!=null){
                mCardMerchantID=(Long)bundle.get("single_card_merchant_id");
            }
        }else{
            mSelectDate=new Date();
        }
        // mEnterDate is set once here and never updated, so it stays the page's "today" for the
        // labels and the backward limit, even if the page is left open past midnight.
        mEnterDate=new Date();
        afterChooseDateCoach(mSelectDate);
        mAdapterCoach = new PersonalCourseAdapter(this);
        courseListView.setAdapter(mAdapterCoach);
        // The dialog is dismissed in both exits of fetchPersonalCourse: the early return for a
        // missing merchant id, and the request callback.
        showLoadingDialog();
        fetchPersonalCourse();
    }

    private void initUI() {
        setTitle(getString(R.string.merchant_more_personal_coach_title), true);
        courseListView = (XListView) ViewUtils.find(this, R.id.personal_course_list_view);
        emptyTv = (TextView) ViewUtils.find(this, R.id.tv_no_class_msg);
        tvYesterdayCoach = (TextView) ViewUtils.find(this, R.id.tv_yesterday);
        tvTodayCoach = (TextView) ViewUtils.find(this, R.id.tv_today);
        tvTomorrowCoach = (TextView) ViewUtils.find(this, R.id.tv_tomorrow);
        loadFailedLayout = (LinearLayout) ViewUtils.find(this, R.id.layout_load_failed);
        loadFailedBtn = (Button) ViewUtils.find(loadFailedLayout, R.id.btn_load_again);

        layoutToYesterdayCoach = (RelativeLayout) ViewUtils.find(this, R.id.layout_yesterday);
        layoutToYesterdayCoach.setOnClickListener(this);
        layoutToTomorrowCoach = (RelativeLayout) ViewUtils.find(this, R.id.layout_tomorrow);
        layoutToTomorrowCoach.setOnClickListener(this);

        // Only pull-to-refresh is enabled, and it reloads the same day; the list has no paging, so
        // onLoadMore does nothing.
        courseListView.setPullLoadEnable(false);
        courseListView.setPullRefreshEnable(true);
        courseListView.setXListViewListener(this);
        loadFailedBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == layoutToTomorrowCoach) {
            // 点击教练课程明天
            Date nextWeekOfToday = LangUtils.dateByAddingTimeDay(new Date(), 6);
            // The forward limit is today plus 6 days. Opened on a Monday, the user can step up to
            // the following Sunday; one more tap shows the toast and leaves the date unchanged.
            if (LangUtils.isSameDay(mSelectDate, nextWeekOfToday)) {
                ViewUtils.showToast(getResources().getString(R.string.not_support_7_after_today), 0);
            } else {
                afterChooseDateCoach(LangUtils.dateByAddingTimeDay(mSelectDate, 1));
            }
        } else if (view == layoutToYesterdayCoach) {
            // 点击教练课程昨天
            Date today = mEnterDate;
            // The backward limit is the entry day itself, so dates before the day the page was
            // opened can never be selected.
            if (LangUtils.isSameDay(mSelectDate, today)) {
                ViewUtils.showToast(getResources().getString(R.string.not_support_before_today), 0);
            } else {
                afterChooseDateCoach(LangUtils.dateByAddingTimeDay(mSelectDate, -1));
            }
        } else if (view == loadFailedBtn) {
            // The retry keeps the current merchant and date.
            fetchPersonalCourse();
        }
    }

    @Override
    public void onRefresh() {
        fetchPersonalCourse();
    }

    @Override
    public void onLoadMore() {
    }

    private void fetchPersonalCourse() {
        // A negative id means no merchant was passed in. Stopping the refresh here still ends the
        // pull-to-refresh spinner.
        if (mCardMerchantID< 0) {
            dismissLoadingDialog();
            courseListView.stopRefresh();
            return;
        }
        CardDataManager.fetchPersonalCourseOfMerchant(mCardMerchantID,mSelectDate, new CardDataManager.DataResultListener() {

            @Override
            public void onFinish(boolean ret, Object... results) {

                // This runnable is posted for both success and failure, so the dialog and the
                // spinner always end.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        // The failure layout is hidden only on success, so a later success clears
                        // an earlier failure.
                        if (ret) {
                            loadFailedLayout.setVisibility(View.GONE);
                        }
                        courseListView.stopRefresh();
                    }
                });

                // A success with null or empty results posts no change, and the previous list or
                // empty text stays on screen.
                if (ret) {
                    if (null != results && results.length > 0) {
                        // The first result is cast to the course list without a type check.
                        final ArrayList<PersonalCourse> list = (ArrayList<PersonalCourse>) results[0];
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                // Exactly one of the list and the empty text is visible
                                // afterwards. The adapter is only updated when the list has
                                // entries.
                                if (LangUtils.isEmpty(list)) {
                                    courseListView.setVisibility(View.GONE);
                                    emptyTv.setVisibility(View.VISIBLE);
                                } else {
                                    courseListView.setVisibility(View.VISIBLE);
                                    emptyTv.setVisibility(View.GONE);
                                    mAdapterCoach.setList(list);
                                }
                            }
                        });
                    }
                } else {
                    // The failure layout is shown only when the session reports offline. Other
                    // failures leave the current views as they are.
                    if (!CardSessionManager.getSessionManager().isOnLine()) {
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                loadFailedLayout.setVisibility(View.VISIBLE);
                                courseListView.setVisibility(View.GONE);
                                emptyTv.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }

        });

    }

    /**
     * 教练课程日期切换
     */
    private void afterChooseDateCoach(Date date) {
        // The three patterns come from string resources and use the device locale, so the label
        // formats vary by language.
        SimpleDateFormat formatWeekAndDay = new SimpleDateFormat(getString(R.string.fomat_tab2_date_with_week2), Locale.getDefault());
        SimpleDateFormat formatWeek = new SimpleDateFormat(getString(R.string.fomat_tab2_week), Locale.getDefault());
        SimpleDateFormat formatDay = new SimpleDateFormat(getString(R.string.fomat_tab2_date), Locale.getDefault());
        Date nextWeekOfToday = LangUtils.dateByAddingTimeDay(mEnterDate, 6);

        // The centre tab reads "today" on the entry day; any other day shows the week and date in
        // formatWeekAndDay. On the entry day the backward tab gets a transparent background to
        // show it cannot be used.
        if (LangUtils.isSameDay(date, mEnterDate)) {
            tvTodayCoach.setText(getString(R.string.today));
            layoutToYesterdayCoach.setBackgroundColor(getResources().getColor(R.color.transparency));
        } else {
            // At entry day plus 6, the forward tab becomes transparent. On the entry day its
            // background is left unchanged.
            if (LangUtils.isSameDay(date, nextWeekOfToday)) {
                layoutToTomorrowCoach.setBackgroundColor(getResources().getColor(R.color.transparency));
            } else {
                layoutToTomorrowCoach.setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
            }
            tvTodayCoach.setText(formatWeekAndDay.format(date));
            layoutToYesterdayCoach.setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
        }

        Date yesterdayDate = LangUtils.dateByAddingTimeDay(date, -1);
        // For example, when the entry day is Monday and Tuesday is selected, this tab reads
        // "today" instead of a date.
        tvYesterdayCoach.setText(LangUtils.isSameDay(yesterdayDate, mEnterDate) ? getString(R.string.today)
            : formatDay.format(yesterdayDate));

        Date tomorrowDate = LangUtils.dateByAddingTimeDay(date, 1);
        tvTomorrowCoach.setText(LangUtils.isSameDay(tomorrowDate, mEnterDate) ? getString(R.string.today)
            : formatWeek.format(tomorrowDate));

        // mSelectDate is only updated after the labels are drawn, and the click limits and the
        // next fetch both read it.
        mSelectDate = date;
        courseListView.startRefresh();
    }
}
