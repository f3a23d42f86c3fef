/*
 * Lists the bookable courses of one gym for a chosen day, under one or two tabs: three-times-card
 * courses and membership-card courses. onCreate reads the gym id and course-type flags from the
 * intent, lets initUI pick the visible tabs and starting tab, then requests the list for today.
 * Tab taps, date picks and returning to the page all go through lvContent.startRefresh();
 * onRefresh then calls startRequest, which asks the server for the current tab's list.
 * mCurrentCardType is the state shared by the request, response, click and navigation code.
 * Replies are shown only if their service still matches that tab.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.adapter.MembershipCourseListAdapter;
import com.dorbeza.adapter.ThreeTimesCourseListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.base.utils.BusinessStateHelper;
import com.dorbeza.base.view.XDateSelectedView;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.request.GymMembershipCourseListParam;
import com.dorbeza.model.request.GymThreeTimesCardListRequestParam;
import com.dorbeza.model.response.GymMembershipCourseListResponse;
import com.dorbeza.model.response.GymThreeTimesCardResponse;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BookClassListActivity extends BaseActivity implements
		XDateSelectedView.OnDateSelectedListener, XListView.IXListViewListener {
	/**
	 * Carries the page inputs; initPageParam fills it from the saved state and the intent extras.
	 */
	public static class BookClassListActPageParam extends BasePageParam {
		public String gymId;
		public int gymCourseType; // gym支持的课程类型 1,三次卡 2,会员卡 3,both
		/**
		 * Compared only in initUI: 2 selects the three-times tab when both card types exist.
		 * Outside 1..3 it hides the date picker in the default branch.
		 */
		public int userCourseType;
	}

	@From(R.id.ll_back)
	private LinearLayout llBack;

	@From(R.id.layout_title_3_cards)
	private RelativeLayout rlThreeTimesCard;
	@From(R.id.tv_3_cards_title)
	private TextView tvCardTitle;

	@From(R.id.layout_title_merchant_member)
	private RelativeLayout rlMembershipTitle;
	@From(R.id.tv_tab_merchant_member)
	private TextView tvGymMemberShipTitle;

	@From(R.id.v_chosen_date)
	private XDateSelectedView chosenDateView;

	// 课程列表
	@From(R.id.lv_content)
	private XListView lvContent;

	/**
	 * The day whose courses are listed; it is sent in each request and passed on when a course is
	 * opened.
	 */
	private Date mSelectedDate;
	private BusinessStateHelper stateHelper;
	/**
	 * Backing list for mThreeTimesCourseAdapter; it is refilled in place on each response and
	 * never replaced.
	 */
	private List<GymThreeTimesCardResponse.ThreeTimesCourse> threeTimesCourseList;
	private ThreeTimesCourseListAdapter mThreeTimesCourseAdapter;
	private MembershipCourseListAdapter mMembershipCourseAdapter;
	private List<GymMembershipCourseListResponse.GymMembershipCourse> membershipCourseList;

	/**
	 * The two values of mCurrentCardType; 10 and 11 are only tags compared inside this class.
	 */
	private static final int THREE_TIMES_CARD_TYPE = 10;
	private static final int GYM_MEMBER_SHIP_CARD_TYPE = 11;
	private int mCurrentCardType;
	private BookClassListActPageParam pageParam;

	/**
	 * Counts onResume calls; the first follows onCreate, which has already sent a request.
	 */
	private int requestTimes = 0; // 重新进入页面后刷新页面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_class_list);

		// Must run before initUI, which reads pageParam for the tab setup.
		initPageParam(savedInstanceState);

		initUI();
		// Set before startRequest, because the request formats this date.
		mSelectedDate = new Date();
		// stateHelper only exists once initUI has run, so this line has to come after it.
		stateHelper.setState(BusinessStateHelper.BusinessState.LOADING);
		startRequest();
	}

	private void initUI() {

		if (pageParam == null || LangUtils.isEmpty(pageParam.gymId)) {
			finish();
		}

		// The helper shows the loading, error and empty states over lvContent; both of its retry
		// buttons simply repeat the request for the current tab.
		stateHelper = BusinessStateHelper.build(this, lvContent);
		stateHelper.setNetErrorRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startRequest();
			}
		});
		stateHelper.setNoDataRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startRequest();
			}
		});

		llBack.setOnClickListener(this);
		tvCardTitle.setOnClickListener(this);
		tvGymMemberShipTitle.setOnClickListener(this);

		stateHelper.setNoDataImage(R.drawable.guanzhu_no_pic);
		stateHelper.setNoDataMessage("没有任何项目, 换个日期看看~~", 15);
		stateHelper.setNoDataButtonText(null);

		threeTimesCourseList = new ArrayList<GymThreeTimesCardResponse.ThreeTimesCourse>();
		mThreeTimesCourseAdapter = new ThreeTimesCourseListAdapter(this, threeTimesCourseList);
		// Load-more is switched off, so onLoadMore only clears the footer.
		lvContent.setPullLoadEnable(false);
		lvContent.setXListViewListener(this);
		membershipCourseList = new ArrayList<GymMembershipCourseListResponse.GymMembershipCourse>();
		// Both adapters are built up front; refresh*CourseList attaches whichever one matches the
		// response, so the list switches adapters when the tab changes.
		mMembershipCourseAdapter = new MembershipCourseListAdapter(this, membershipCourseList);

		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The course is looked up in the adapter of the current tab. Its adapter indices
				// are the list positions shifted down by one.
				if (mCurrentCardType == THREE_TIMES_CARD_TYPE) {
					// 头部也有
					if (position <= mThreeTimesCourseAdapter.getCount()) {
						GymThreeTimesCardResponse.ThreeTimesCourse course = mThreeTimesCourseAdapter.getItem(position - 1);
						if ((course != null) && (!LangUtils.isEmpty(course.id))){
							gotoClassInfoActivity(course.id, mSelectedDate);
						}
					}
				} else if (mCurrentCardType == GYM_MEMBER_SHIP_CARD_TYPE) {
					// 头部也有
					if (position <= mMembershipCourseAdapter.getCount()) {
						GymMembershipCourseListResponse.GymMembershipCourse course = mMembershipCourseAdapter.getItem(position - 1);
						if ((course != null) && (!LangUtils.isEmpty(course.id))){
							gotoClassInfoActivity(course.id, mSelectedDate);
						}
					}
				}
			}
		});

		// Chooses the visible tabs and the starting tab. For example, type 3 with userCourseType 2
		// shows both tabs and starts on three-times cards; type 3 with any other user type starts
		// on membership cards.
		switch (pageParam.gymCourseType) {
		case 1:
			rlMembershipTitle.setVisibility(View.GONE);
			tvCardTitle.setText("预约课程");
			mCurrentCardType = THREE_TIMES_CARD_TYPE;
			updateTitle(tvCardTitle, tvGymMemberShipTitle);
			break;
		case 2:
			rlThreeTimesCard.setVisibility(View.GONE);
			mCurrentCardType = GYM_MEMBER_SHIP_CARD_TYPE;
			updateTitle(tvGymMemberShipTitle, tvCardTitle);
			break;
		case 3:
			rlMembershipTitle.setVisibility(View.VISIBLE);
			rlThreeTimesCard.setVisibility(View.VISIBLE);
			if (pageParam.userCourseType == 2) {
				mCurrentCardType = THREE_TIMES_CARD_TYPE;
				updateTitle(tvCardTitle, tvGymMemberShipTitle);
			} else {
				mCurrentCardType = GYM_MEMBER_SHIP_CARD_TYPE;
				updateTitle(tvGymMemberShipTitle, tvCardTitle);
			}
			break;
		// Unknown course types fall back to a single three-times tab with a different empty
		// message.
		default:
			rlMembershipTitle.setVisibility(View.GONE);
			tvCardTitle.setText("预约课程");
			mCurrentCardType = THREE_TIMES_CARD_TYPE;
			stateHelper.setNoDataMessage("暂无可预约课程", 15);
			if ((pageParam.userCourseType <= 0) || (pageParam.userCourseType > 3)){
				chosenDateView.setVisibility(View.GONE);
			}
			updateTitle(tvCardTitle, tvGymMemberShipTitle);
			break;
		}

		// Registered last, so any date callback sees a fully set-up tab state.
		chosenDateView.setOnDateSelectedListener(this);
	}

	@Override
	protected void initPageParam(Bundle savedInstanceState) {
		// Intent extras are read after the saved gymId, so they overwrite it whenever an intent is
		// present.
		pageParam = new BookClassListActPageParam();
		if (savedInstanceState != null) {
			pageParam.gymId = savedInstanceState.getString("gymId");
		}
		if (this.getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			// The id arrives as a long and becomes a string. A missing key gives getLong's default
			// of 0, so the id is "0", which is not empty.
			pageParam.gymId = "" + bundle.getLong("single_card_merchant_id");
			pageParam.gymCourseType = bundle.getInt("gym_support_course_type");
			pageParam.userCourseType = bundle.getInt("the_user_type_of_gym");
		}
		if (LangUtils.isEmpty(pageParam.gymId)) {
			finish();
		}
		// This is only a starting value; initUI replaces it based on gymCourseType.
		mCurrentCardType = THREE_TIMES_CARD_TYPE;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("gymId", pageParam.gymId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only resumes after the first one refresh, so the first load is not requested twice.
		requestTimes++;
		if (requestTimes > 1) {
			lvContent.startRefresh();
		}
	}

	/**
	 * Sends the request for whichever tab mCurrentCardType names; any other value sends nothing.
	 */
	private void startRequest() {
		switch (mCurrentCardType) {
		case THREE_TIMES_CARD_TYPE:
			startThreeTimesCardRequest(); // 三次卡课程
			break;
		case GYM_MEMBER_SHIP_CARD_TYPE:
			startGymMembershipCardListRequest(); // 会员卡课程
			break;
		default:
			break;
		}
	}

	private void startThreeTimesCardRequest() {
		GymThreeTimesCardListRequestParam param = new GymThreeTimesCardListRequestParam();
		param.gymId = pageParam.gymId;
		// The selected day is formatted with LangUtils.formatAlldayTime, so both tabs query the
		// same day.
		param.date = LangUtils.formatAlldayTime(mSelectedDate);

		startRequest(XService.GymThreeTimesCourseList, param);
	}

	private void startGymMembershipCardListRequest() {
		GymMembershipCourseListParam param = new GymMembershipCourseListParam();
		param.gymId = pageParam.gymId;
		param.date = LangUtils.formatAlldayTime(mSelectedDate);

		startRequest(XService.GymMemberShipCourseList, param);
	}

	@Override
	protected void onResponseSuccess(UrlRequest request, BaseResult data) {
		super.onResponseSuccess(request, data);

		// A response for a tab that is no longer selected is dropped.
		if ((isSameUrl(XService.GymThreeTimesCourseList, request) && mCurrentCardType != THREE_TIMES_CARD_TYPE)
				|| (isSameUrl(XService.GymMemberShipCourseList, request) && mCurrentCardType != GYM_MEMBER_SHIP_CARD_TYPE)) {
			return;
		}

		// SUCCESS is set first; the refresh methods below may still replace it with NO_DATA when
		// the course list is empty.
		stateHelper.setState(BusinessStateHelper.BusinessState.SUCCESS);
		if (isSameUrl(XService.GymThreeTimesCourseList, request)) {
			GymThreeTimesCardResponse response = (GymThreeTimesCardResponse) data;
			refreshThreeTimesCourseList(response);
		} else if (isSameUrl(XService.GymMemberShipCourseList, request)) {
			GymMembershipCourseListResponse response = (GymMembershipCourseListResponse) data;
			refreshMembershipCourseList(response);
		}
	}

	@Override
	protected void onResponseError(UrlRequest request, int code, String message) {
		super.onResponseError(request, code, message);
		stateHelper.setState(BusinessStateHelper.BusinessState.NET_ERROR);
	}

	@Override
	protected void onNetError(UrlRequest request, int statusCode) {
		super.onNetError(request, statusCode);
		stateHelper.setState(BusinessStateHelper.BusinessState.NET_ERROR);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Switching tabs only changes mCurrentCardType and the title styles; the new list arrives
		// through the refresh path.
		if (v == tvCardTitle) {			
			mCurrentCardType = THREE_TIMES_CARD_TYPE;
			updateTitle(tvCardTitle, tvGymMemberShipTitle);	
			lvContent.startRefresh();
		} else if (v == tvGymMemberShipTitle) {
			mCurrentCardType = GYM_MEMBER_SHIP_CARD_TYPE;
			updateTitle(tvGymMemberShipTitle, tvCardTitle);
			lvContent.startRefresh();
		} else if (v == llBack){
			onBackPressed();
		}
	}

	@Override
	public void selectDate(Date date) {
		// A null date is ignored, so the previous day stays selected.
		if (date != null) {
			mSelectedDate = date;
			lvContent.startRefresh();
		}
	}

	@Override
	public void onRefresh() {
		startRequest();
		// The refresh indicator is stopped after 300 ms whether or not the response has arrived;
		// the list content is updated separately in onResponseSuccess.
		ViewUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				lvContent.stopRefresh();
			}
		}, 300);
	}

	@Override
	public void onLoadMore() {
		ViewUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				lvContent.stopLoadMore();
			}
		}, 300);
	}

	/**
	 * Styles title1 as the selected tab (white, 17) and title2 as the unselected one (normal tab
	 * colour, 16).
	 */
	private void updateTitle(TextView title1, TextView title2) {
		title1.setTextColor(getResources().getColor(R.color.white));
		title1.setTextSize(17);
		title2.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
		title2.setTextSize(16);
	}

	private void refreshThreeTimesCourseList(GymThreeTimesCardResponse response) {
		// A null response, null data or an empty course list leads to the NO_DATA state, and the
		// previous rows are left in the lists.
		if (response != null && response.data != null && !LangUtils.isEmpty(response.data.courses)) {
			lvContent.setAdapter(mThreeTimesCourseAdapter);
			threeTimesCourseList.clear();
			threeTimesCourseList.addAll(response.data.courses);
			mThreeTimesCourseAdapter.notifyDataSetChanged();
		} else {
			stateHelper.setState(BusinessStateHelper.BusinessState.NO_DATA);
		}
	}

	private void refreshMembershipCourseList(GymMembershipCourseListResponse response) {
		if (response != null && response.data != null && !LangUtils.isEmpty(response.data.courses)) {
			lvContent.setAdapter(mMembershipCourseAdapter);
			membershipCourseList.clear();
			membershipCourseList.addAll(response.data.courses);
			mMembershipCourseAdapter.notifyDataSetChanged();
		} else {
			stateHelper.setState(BusinessStateHelper.BusinessState.NO_DATA);
		}
	}
	
	/**
	 * Returns true as soon as any class reports isSpecialVip, and false for a null or empty list.
	 */
	private boolean isO2SpaceSupportedByOneClass(List<CardClass> classes) {
		boolean supportO2Space = false;
		if (LangUtils.isNotEmpty(classes)) {
			for (CardClass cc : classes) {		
				if (cc.isSpecialVip()) {
					supportO2Space = true;
					break;
				}
			}
		}
		
		return supportO2Space;
	}
	
	private void gotoClassInfoActivity(String classId, Date date) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("single_card_class_id", classId);
		bundle.putSerializable("card_merchant_select_date", date);
		
		// The class type is taken from the tab that is current when the row is tapped, so it
		// matches the adapter the course came from.
		int classType = 0;
		if (mCurrentCardType == GYM_MEMBER_SHIP_CARD_TYPE ) {
			classType = 1;
		}
		
		bundle.putInt("classType", classType); // 是否是会员卡课程, 0,不是, 1,是的
		
		JumpCenter.Jump2Activity(BookClassListActivity.this,
				ClassInfoActivity.class, -1,
				bundle);
	}
}
