/*
 * Shows one gym's private-coaching classes for a chosen day, and lets the user step back or
 * forward a day. The allowed window runs from the day the page opened to six days after. onCreate
 * calls initUI to find the views, then initData, which reads the date and merchant id from the
 * intent, draws the date strip through afterChooseDateCoach and starts the first fetch.
 * fetchPersonalCourse asks CardDataManager for the list and posts every view change through
 * ViewUtils.runInHandlerThread. Refresh, retry and the day buttons all depend on mSelectDate,
 * which holds the day being fetched.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
 * 
 * 类 名 称：PersonalCourseActivity 
 * <br>类 描 述：私教课页面
 *
 */
public class PersonalCourseActivity extends BaseActivity implements XListView.IXListViewListener{
	
	/** 私教课列表 */
	private XListView courseListView;
	/** 无记录显示*/
	private TextView emptyTv;
	/** 显示当前日期 */
	private TextView tvTodayCoach;
	/** 显示昨日日期 */
	private TextView tvYesterdayCoach;
	/** 显示明日日期 */
	private TextView tvTomorrowCoach;
	/** 切换到上一天 */
	private RelativeLayout layoutToYesterdayCoach;
	/** 切换到下一天 */
	private RelativeLayout layoutToTomorrowCoach;
	
	/** 加载失败时的布局 */
	private LinearLayout loadFailedLayout;
	
 	/**
 	 * Retry button inside loadFailedLayout; clicking it runs fetchPersonalCourse again for the
 	 * same date and gym.
 	 */
 	private Button loadFailedBtn;
	/** listViw的Adapter */
	private PersonalCourseAdapter mAdapterCoach;
	
	/** 当前显示私教课的健身房的id */
	private long mCardMerchantID = -1;
	
	/** 进入的日期*/
	private Date mEnterDate;
	/** 选择的日期*/
	private Date mSelectDate;
	
	/**
	 * initUI must run before initData, because initData writes to the list and date views that
	 * initUI looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_course);
		initUI();
		initData();
	}
	
	private void initData() {
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// 获取上个页面传递的日期和场馆id
			mSelectDate = (Date) b.get("card_merchant_select_date");
			// Without this extra the id stays -1, and fetchPersonalCourse then returns without
			// sending a request.
			if(b.get("single_card_merchant_id")!=null)
			{
				mCardMerchantID = (Long) b.get("single_card_merchant_id");
			}
		} else {
			// 默认设置为今天
			mSelectDate = new Date();
		}
		// Must be set before afterChooseDateCoach runs, since that method compares every date
		// against mEnterDate to label "today" and to mark the ends of the window.
		mEnterDate = new Date();
		afterChooseDateCoach(mSelectDate);
		mAdapterCoach = new PersonalCourseAdapter(this);
		courseListView.setAdapter(mAdapterCoach);
		showLoadingDialog();
		fetchPersonalCourse();
		
	}

	private void initUI() {
		setTitle(getString(R.string.merchant_more_personal_coach_title),true);
		courseListView = (XListView) ViewUtils.find(this, R.id.personal_course_list_view);
		emptyTv = (TextView) ViewUtils.find(this,R.id.tv_no_class_msg);
		tvYesterdayCoach = (TextView) ViewUtils.find(this, R.id.tv_yesterday);
		tvTodayCoach = (TextView) ViewUtils.find(this, R.id.tv_today);
		tvTomorrowCoach = (TextView) ViewUtils.find(this, R.id.tv_tomorrow);
		loadFailedLayout = (LinearLayout) ViewUtils.find(this, R.id.layout_load_failed);
		loadFailedBtn = (Button) ViewUtils.find(loadFailedLayout, R.id.btn_load_again);
		layoutToYesterdayCoach = (RelativeLayout) ViewUtils.find(this, R.id.layout_yesterday);
		layoutToYesterdayCoach.setOnClickListener(this);
		layoutToTomorrowCoach = (RelativeLayout) ViewUtils.find(this, R.id.layout_tomorrow);
		layoutToTomorrowCoach.setOnClickListener(this);
		// Only pull-to-refresh is on, which is why onLoadMore is empty.
		courseListView.setPullLoadEnable(false);
		courseListView.setPullRefreshEnable(true);
		courseListView.setXListViewListener(this);
		loadFailedBtn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Forward is refused once the selection is six days after the current time, and backward
		// once it equals the entry day. For example, if the page opened on the 10th, stepping
		// forward stops at the 16th and stepping back stops at the 10th.
		if (v == layoutToTomorrowCoach) {
			Date nextWeekOfToday = LangUtils.dateByAddingTimeDay(new Date(), 6);// 今天后的7天日期
			if(LangUtils.isSameDay(mSelectDate, nextWeekOfToday)) {
				ViewUtils.showToast(getResources().getString(R.string.not_support_7_after_today), Toast.LENGTH_SHORT);
				return;
			}
			// Each press moves exactly one day, so the selection cannot jump past the limits
			// checked above.
			afterChooseDateCoach(LangUtils.dateByAddingTimeDay(mSelectDate, 1));// 往后一天
		}else if (v == layoutToYesterdayCoach) {
			Date today = mEnterDate;
			if (LangUtils.isSameDay(mSelectDate, today)) {
				ViewUtils.showToast(getResources().getString(R.string.not_support_before_today), Toast.LENGTH_SHORT);
				return;
			}
			afterChooseDateCoach(LangUtils.dateByAddingTimeDay(mSelectDate, -1));// 往前一天
		}else if(v==loadFailedBtn) {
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

	private void fetchPersonalCourse(){
		// With no gym id, this only closes the loading dialog and the pull indicator, so neither
		// is left spinning.
		if(mCardMerchantID<0) {
			dismissLoadingDialog();
			courseListView.stopRefresh();
			return;
		}
		
		CardDataManager.fetchPersonalCourseOfMerchant(mCardMerchantID,mSelectDate, new CardDataManager.DataResultListener(){
			@Override
			public void onFinish(final boolean ret, Object... params) {
				// This first post runs on every result, success or failure, so the dialog and the
				// refresh indicator always close.
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						// The failure layout is hidden only on success; it is shown below when
						// offline.
						if (ret) {
							loadFailedLayout.setVisibility(View.GONE);
						}
						courseListView.stopRefresh();
					}
				});
				if(ret){
					// A success with no params leaves the list and the empty text as they were.
					if( params!=null && params.length>0){
						final ArrayList<PersonalCourse> list = (ArrayList<PersonalCourse>) params[0];
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								// An empty list hides the list view and shows the "no class" text
								// instead of an empty list.
								if(LangUtils.isEmpty(list)){
									courseListView.setVisibility(View.GONE);
									emptyTv.setVisibility(View.VISIBLE);
								}else{
									courseListView.setVisibility(View.VISIBLE);
									emptyTv.setVisibility(View.GONE);
									mAdapterCoach.setList(list);
								}
							}
						});
					}
				}else{
					// A failure shows the retry layout only when the session reports offline;
					// other failures leave the current views in place.
					if(!CardSessionManager.getSessionManager().isOnLine()){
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
	 * 
	 * 方法描述：在切换日期后显示切换后的页面
	 * @param date 选择的日期
	 * @return void
	 */
	private void afterChooseDateCoach(Date date) {
		SimpleDateFormat formatWeekAndDay = new SimpleDateFormat(getString(R.string.fomat_tab2_date_with_week2), Locale.getDefault());// 日期和周几
		SimpleDateFormat formatWeek = new SimpleDateFormat(getString(R.string.fomat_tab2_week), Locale.getDefault());// 周几
		SimpleDateFormat formatDay = new SimpleDateFormat(getString(R.string.fomat_tab2_date), Locale.getDefault());// 日期
		// The last day that can be selected is six days after the entry day.
		Date nextWeekOfToday = LangUtils.dateByAddingTimeDay(mEnterDate, 6);// 今天后的7天日期
		// On the entry day the back button gets a transparent background. Otherwise it gets the
		// pressable background, and the forward button turns transparent only on the last allowed
		// day.
		if (LangUtils.isSameDay(date, mEnterDate)) {
			tvTodayCoach.setText(getString(R.string.today));
			layoutToYesterdayCoach.setBackgroundColor(getResources().getColor(R.color.transparency));
		} else {
			if (LangUtils.isSameDay(date, nextWeekOfToday)) {
				layoutToTomorrowCoach.setBackgroundColor(getResources().getColor(R.color.transparency));
			} else {
				layoutToTomorrowCoach.setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
			}
			tvTodayCoach.setText(formatWeekAndDay.format(date));
			layoutToYesterdayCoach.setBackgroundResource(R.drawable.item_trans_pressed_gray_bkg);
		}
		// A neighbour label reads "today" when that neighbour is the entry day. For example, with
		// the selection on entry+1, the left label shows the today string.
		Date lastDate = LangUtils.dateByAddingTimeDay(date, -1);
		tvYesterdayCoach.setText(LangUtils.isSameDay(lastDate, mEnterDate) ? getString(R.string.today) : formatDay.format(lastDate));
		Date nextDate = LangUtils.dateByAddingTimeDay(date, 1);
		tvTomorrowCoach.setText(LangUtils.isSameDay(nextDate, mEnterDate) ? getString(R.string.today) : formatWeek.format(nextDate));
		// Stored before the refresh starts, so the next fetch uses the new day.
		mSelectDate = date;
		// 切换日期后，刷新私教课列表
		courseListView.startRefresh();
	}

}
