/*
 * Loads a gym's coach-course list and shows it in an XListView through UserCoachCourseListAdapter,
 * and tapping a row opens that course's detail page. onCreate runs initUI first, because the
 * response handlers rely on the adapter and mStateHelper that it builds, and then requests the
 * first page. Replies come back through onResponseSuccess, onResponseError or onNetError, which
 * feed freshCourseList or setStateDelayed. mCoachCourses is the same list the adapter draws from,
 * and moreUrl decides whether a request is a fresh first page or a follow-up that appends.
 */
package com.dorbeza.activity.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.dorbeza.activity.coach.PersonalCoachDetailActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.base.utils.BusinessStateHelper;
import com.dorbeza.model.beans.XCoach;
import com.dorbeza.model.beans.XUserCoachCourse;
import com.dorbeza.model.response.UserCoachCoursesResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class UserCoachCourseListActivity extends BaseActivity implements XListView.IXListViewListener{

	/**
	 * Sent as page_size only when a first-page request is built.
	 */
	private static final int PAGE_SIZE = 10;
	
	@From(R.id.lv_courses)
    private XListView lvCourses;
    
    /**
     * Backed by mCoachCourses; adding to or clearing that list and then calling
     * notifyDataSetChanged is how rows change.
     */
    private UserCoachCourseListAdapter  mListAdapter;
    private List<XUserCoachCourse> 		mCoachCourses;
    /**
     * Empty means the next request is built from XService.UserCoachCourses and the reply replaces
     * the list; a non-empty value is requested as-is and its reply is appended.
     */
    private String             			moreUrl = "";
    private BusinessStateHelper         mStateHelper;
    
    /**
     * Source of gymId for both the list request and the detail page.
     */
    @XAnnotation
    private BasePageParam mPageParam;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_coach_course_list);
		setTitle("我的私教", true);
		
		initUI();
		fetchUserCoachCourses(moreUrl);
	}
	
	private void initUI() {
		mCoachCourses = new ArrayList<XUserCoachCourse>();
		mListAdapter = new UserCoachCourseListAdapter(this, mCoachCourses);
		
		lvCourses.setXListViewListener(this);
		lvCourses.setAdapter(mListAdapter);
		lvCourses.setPullLoadEnable(false);
		lvCourses.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Skips taps while the activity is closing and on positions whose item is null, so
				// gotoCourseDetailPage only receives a real course.
				if (!isFinishing() && parent.getAdapter().getItem(position) != null) {
					XUserCoachCourse coachCourse = (XUserCoachCourse)parent.getAdapter().getItem(position);
					gotoCourseDetailPage(coachCourse);
				}
			}
		});
		
		mStateHelper = BusinessStateHelper.build(this, lvCourses);
        // Starts in LOADING and changes only through setStateDelayed, 500 ms after a response or
        // an error.
        mStateHelper.setState(BusinessStateHelper.BusinessState.LOADING);
        mStateHelper.setNoDataImage(R.drawable.guanzhu_no_pic);
        mStateHelper.setNoDataMessage("暂无私教记录");
        mStateHelper.setNoDataButtonText("");
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mStateHelper.setLayoutParam(params);
        
        // Retry always asks for the first page with an empty URL, whatever moreUrl holds.
        mStateHelper.setNetErrorRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	fetchUserCoachCourses("");
            }
        });
	}
    
    
    /**
     * The parameter hides the field of the same name, so this method reads only the value it is
     * passed. An empty value builds a request with gymId as a URL parameter and page_size 10.
     */
    private void fetchUserCoachCourses(String moreUrl) {
        if (LangUtils.isEmpty(moreUrl)) {
            BaseRequestParam param = new BaseRequestParam();
            param.addUrlParams(mPageParam.gymId);
            param.addParam("page_size", PAGE_SIZE);
            
            startRequest(XService.UserCoachCourses, param);
        } else {
            startRequest(moreUrl);
        }
    }
	
    @Override
    public void onRefresh() {
        // Cleared before fetching, so freshCourseList treats the reply as a first page and clears
        // the old rows.
        moreUrl = "";
        fetchUserCoachCourses(moreUrl);
        
        // The refresh indicator stops after a fixed 500 ms, whether or not the reply has arrived.
        ViewUtils.postDelayed(new Runnable() {
             
            @Override
            public void run() {
            	lvCourses.stopRefresh();
            }
        }, 500);
    }

    @Override
    public void onLoadMore() {
        fetchUserCoachCourses(moreUrl);
        
        // Stops the load-more indicator after 300 ms, again independent of the reply.
        ViewUtils.postDelayed(new Runnable() {
            
            @Override
            public void run() {
            	lvCourses.stopLoadMore();
            }
        }, 300);
    }

    @Override
    protected void onNetError(UrlRequest request, int statusCode) {
        super.onNetError(request, statusCode);
        // Network failures and server-reported errors both end in the same NET_ERROR state.
        setStateDelayed(BusinessStateHelper.BusinessState.NET_ERROR);
    }

    @Override
    protected void onResponseError(UrlRequest request, int code, String message) {
        super.onResponseError(request, code, message);
        setStateDelayed(BusinessStateHelper.BusinessState.NET_ERROR);
    }
    
    @Override
    protected void onResponseSuccess(UrlRequest request, BaseResult data) {
        super.onResponseSuccess(request, data);
        
        // Every request this activity starts targets the coach-course list, so each successful
        // result is handled as UserCoachCoursesResponse.
        UserCoachCoursesResponse response = (UserCoachCoursesResponse)data;
        freshCourseList(response);
    }
    
    /**
     * Applies the state 500 ms after the call.
     */
    private void setStateDelayed(final BusinessStateHelper.BusinessState state) {
        ViewUtils.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                mStateHelper.setState(state);
            }
        }, 500);
    }
    
    private void freshCourseList(UserCoachCoursesResponse response) {
        // A null or empty reply leaves mCoachCourses and the adapter untouched and only switches
        // to NO_DATA.
        if (response == null || LangUtils.isEmpty(response.coachCourses)) {
            setStateDelayed(BusinessStateHelper.BusinessState.NO_DATA);
            return;
        }
        
        // Example: after a refresh returns 4 courses, the list holds exactly those 4; with a
        // non-empty moreUrl the 4 would be added after the rows already shown.
        if (LangUtils.isEmpty(moreUrl)) {
        	mCoachCourses.clear();
        }
        
        mCoachCourses.addAll(response.coachCourses);
        mListAdapter.notifyDataSetChanged();
        
        // The state follows the whole accumulated list, not just this reply.
        if (LangUtils.isEmpty(mCoachCourses)) {
            setStateDelayed(BusinessStateHelper.BusinessState.NO_DATA);
        } else {
            setStateDelayed(BusinessStateHelper.BusinessState.SUCCESS);
        }
    }
    
    private void gotoCourseDetailPage(XUserCoachCourse coachCourse) {
        if (coachCourse != null) {
        	PersonalCoachDetailActivity.PersonalCoachDetailParam param = new PersonalCoachDetailActivity.PersonalCoachDetailParam();
        	
        	// The detail page gets the same gymId and receives the course's id as orderID.
        	param.gymId = mPageParam.gymId;
        	param.orderID = coachCourse.id;
        	startActivity(PersonalCoachDetailActivity.class, param);
		}
    }
    
    // Sample data for local testing
    protected UserCoachCoursesResponse getTestData() {
        UserCoachCoursesResponse result = new UserCoachCoursesResponse();
        
        result.coachCourses = new ArrayList<XUserCoachCourse>();
        for (int i = 0; i < 10; i++) {
        	XUserCoachCourse coachCourse = new XUserCoachCourse();
        	
        	coachCourse.courseName = "小熊快跑" + i;
        	coachCourse.coach = new XCoach();
        	coachCourse.coach.name = "小李" + i;
        	coachCourse.coach.imgUrl = "";
        	// Over i = 0..9, status cycles 0,1,2, so rows show the active style (1), refunded (2)
        	// and the gray unlabeled default (0); remainingCourses cycles 0–3 and remainingDays
        	// 0–4.
        	coachCourse.status = i % 3;
        	coachCourse.remainingCourses = i % 4;
        	coachCourse.remainingDays = i % 5;
            
        	result.coachCourses.add(coachCourse);
        }
        
        return result;
    }
}
