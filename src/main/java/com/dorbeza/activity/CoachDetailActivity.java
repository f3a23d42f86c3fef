/*
 * Shows a coach's detail screen: it reads a coach id from the launch extras, loads the coach
 * through CardDataManager, and fills the header, tags, credentials and intro from the returned
 * PersonalCoach. Only after that coach object is stored does it start two parallel UrlRequests,
 * one for the coach's plans and one for single courses, because both requests take the gym and
 * coach ids from it. Each request parses its "courses" array into a list field, and the matching
 * view-building method then renders rows from that list. A scroll listener fades the overlaid
 * title bar in as the page scrolls, and one shared onClick routes clicks on the retry button, the
 * "more" link, the credentials block and the avatar.
 */
package com.dorbeza.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.PersonalCoach;
import com.dorbeza.model.PersonalCoachPlan;
import com.dorbeza.model.PersonalCourseList;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.CollapsibleTextViewMerchant;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.view.ScrollViewX;
import com.dorbeza.view.TagFlowLayout;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CoachDetailActivity extends BaseActivity {
	/**
	 * Endpoint paths and parameter keys shared by the plan and single-course requests; both send
	 * the same gym and coach ids.
	 */
	private static final String COACH_PLAN_URL = "/client/coach-combo";
	private static final String COACH_SINGLE_URL = "/client/coach-single-courses";
	private static final String COACH_PLAN_GYM_ID = "gym_id";
	private static final String COACH_PLAN_COACH_ID = "coach_id";
	/**
	 * Stays -1 when the activity is started without extras; that value is then passed to
	 * CardDataManager.fetchPersonalCoach as is.
	 */
	private int coachID = -1;
	@From(R.id.btn_load_again)
	private Button loadBtn;
	@From(R.id.coach_details_scroll_view)
	ScrollViewX scrollView;
	@From(R.id.layout_load_failed)
	LinearLayout loadFailedUI;
	@From(R.id.main_coach_detail_ui)
	private LinearLayout mainUI;
	@From(R.id.coach_single_pb)
	ProgressBar coachSinglePb;
	@From(R.id.coach_plan_pb)
	ProgressBar coachPlanPb;
	@From(R.id.coach_avatar)
	private RoundLazyImageView avatarIv;
	@From(R.id.tv_coach_name)
	private TextView coachNameTv;
	@From(R.id.tv_coach_sex)
	private TextView coachSexTv;
	@From(R.id.tv_coach_introduction)
	private TextView coachIntroTv;
	@From(R.id.tv_coach_authority)
	private CollapsibleTextViewMerchant authorityTv;
	@From(R.id.authority_layout)
	private RelativeLayout authorityLayout;

	@From(R.id.label_layout)
	private TagFlowLayout flowLayout;
	@From(R.id.coach_single_class_item_layout)
	private LinearLayout singleLayout;
	@From(R.id.tv_more_coach_class)
	private TextView moreClass;
	@From(R.id.coach_single_class_layout)
	private RelativeLayout coachSigleClassLayout;
	@From(R.id.coach_single_class_1)
	private RelativeLayout singleClass1;
	@From(R.id.coach_single_class_2)
	private RelativeLayout singleClass2;
	private ImageView coachTypeIv1, coachTypeIv2;
	private TextView nameTv1, nameTv2, descTv1, descTv2, priceTv1, priceTv2;
	private LinearLayout planTypeLayout1,planTypeLayout2;
	private TextView noSingleTv;
	/**
	 * Raw single-course JSON kept alongside the parsed pcls so it can be saved to preferences and
	 * forwarded whole to CoachSingleActivity.
	 */
	private JSONArray singleCourses;
	private RelativeLayout labelLayout;

	private WXPay wxPay;
	// particular Coach plan
	@From(R.id.personal_coach_plan_layout)
	private RelativeLayout coachPlanLayout;
	@From(R.id.tv_coach_plan_item_layout)
	private LinearLayout coachPlanItemLayout;
	private TextView noPlanTv;
	private List<PersonalCoachPlan> plans;
	@From(R.id.iv_right_arrow_authority)
	private ImageView authorityArraw;

	@From(R.id.iv_right_arrow_3)
	private ImageView moreClassArraw;
	@From(R.id.view_line_horizontal2)
	private View lineSingleBottom;
	// all single
	List<PersonalCourseList> pcls;
	private View mActionBar;
	private TextView mTitleText;

	private PersonalCoach pc;
	/**
	 * Number of parsed single courses; it selects the branch in updateSingleClassUI's switch.
	 */
	private int classSize = 0;
	 private View line1;
	 private View line2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_details);
		Bundle b = getIntent().getExtras();
		if (b != null)
			coachID = b.getInt("coach_id");
		// The lists must exist before any fetch callback appends to them, and the views must be
		// bound before resetTitle attaches its scroll listener.
		initData();
		initDetailViews();
		resetTitle();
		fetchPersonalCoach();
	}

	private void initData() {
		plans = new ArrayList<PersonalCoachPlan>();
		pcls = new ArrayList<PersonalCourseList>();
	}

	private void initDetailViews() {
		setTitle("", true);
		setLeftImg(R.drawable.btn_back_white);
		// The lookups below search inside fields annotated with @From (singleClass1, singleClass2,
		// loadFailedUI), so they must come after this injection.
		InjectUtils.autoInject(this);
		// Both row layouts reuse the same child ids, so each find is scoped to its own row
		// container to keep row one's views apart from row two's.
		coachTypeIv1 = (ImageView) ViewUtils.find(singleClass1, R.id.iv_coach_class_type);
		nameTv1 = (TextView) ViewUtils.find(singleClass1, R.id.tv_coach_class_name);
		descTv1 = (TextView) ViewUtils.find(singleClass1, R.id.tv_coach_class_desc);
		priceTv1 = (TextView) ViewUtils.find(singleClass1, R.id.tv_coach_class_price);
		planTypeLayout1 = (LinearLayout)ViewUtils.find(singleClass1,R.id.tv_type_coach_class_layout); 
		line1 = (View) ViewUtils.find(singleClass1,R.id.view_line_horizontal);
		
		coachTypeIv2 = (ImageView) ViewUtils.find(singleClass2, R.id.iv_coach_class_type);
		nameTv2 = (TextView) ViewUtils.find(singleClass2, R.id.tv_coach_class_name);
		descTv2 = (TextView) ViewUtils.find(singleClass2, R.id.tv_coach_class_desc);
		priceTv2 = (TextView) ViewUtils.find(singleClass2, R.id.tv_coach_class_price);
		planTypeLayout2 = (LinearLayout)ViewUtils.find(singleClass2,R.id.tv_type_coach_class_layout); 
		line2 = (View) ViewUtils.find(singleClass2,R.id.view_line_horizontal);

		loadBtn = (Button) ViewUtils.find(loadFailedUI, R.id.btn_load_again);
		noSingleTv = (TextView) ViewUtils.find(this, R.id.tv_no_single_class);
		noPlanTv = (TextView) ViewUtils.find(this, R.id.tv_no_plan);
		labelLayout = (RelativeLayout) ViewUtils.find(this, R.id.label_content);
		// The activity itself is the listener; onClick tells sources apart by reference. It has no
		// branch for singleClass1 or singleClass2, so they do nothing until setSingleClassViewData
		// replaces their listeners.
		loadBtn.setOnClickListener(this);
		authorityLayout.setOnClickListener(this);
		moreClass.setOnClickListener(this);
		moreClassArraw.setOnClickListener(this);
		singleClass1.setOnClickListener(this);
		singleClass2.setOnClickListener(this);
		avatarIv.setOnClickListener(this);
	}

	@SuppressLint({ "NewApi", "ResourceAsColor" }) private void resetTitle() {
		// Below API 11 the title bar keeps its default look and no scroll listener is attached;
		// from API 16 setBackground is used, and earlier versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 11) {
			final ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.papaya_primary_color));
			if (!(Build.VERSION.SDK_INT >= 16)) {
				// noinspection deprecation
				mActionBar = getTitleBar();
				
				mActionBar.setBackgroundDrawable(cd);
			} else {
				mActionBar = getTitleBar();
				mActionBar.setBackground(cd);
			}
			mTitleText = getTitleTextView();
			// The bar starts fully transparent because isTitleBarOverlay returns true and the bar
			// sits over the header content.
			cd.setAlpha(0);
			scrollView.setOnScrollViewListener(new ScrollViewX.OnScrollViewListener() {
				
				@Override
				public void onScrollChanged(ScrollViewX v, int l, int t, int oldl, int oldt) {
					cd.setAlpha(getAlphaforActionBar(v.getScrollY()));
					// The title text only follows the scroll once the coach has a name. Past an
					// alpha of 200 it shows the name, otherwise it is cleared.
					if(pc != null && pc.getName() != null){
						mTitleText.setAlpha(getAlphaforActionBar(v.getScrollY()));
						if(getAlphaforActionBar(v.getScrollY()) > 200){
							
							setTitle(pc.getName());
							setLeftImg(R.drawable.btn_back_white);
						}else{
							setTitle("");
							setLeftImg(R.drawable.btn_back_white);
						}
					}
				}

				// Maps scroll offset linearly onto 0–255 and clamps above maxDist. For example, if
				// maxDist were 360 px, scrollY 180 gives 255.0 / 360 * 180 = 127, and the name
				// appears once scrollY passes about 283 px, the point where the alpha exceeds 200.
				private int getAlphaforActionBar(int scrollY) {
					int minDist = 0, maxDist = ViewUtils.rp(180);
					if (scrollY > maxDist) {
						return 255;
					} else if (scrollY < minDist) {
						return 0;
					} else {
						return (int) (255.0 / maxDist * scrollY);
					}
				}

			});
		} 
	}

	/**
	 * The callback has three outcomes. A success with params stores pc and loads everything. A
	 * failure with params shows a "coach does not exist" toast. A failure without params swaps in
	 * the retry layout with a black back icon. The loading dialog is dismissed on every path,
	 * including a success with no params.
	 */
	private void fetchPersonalCoach() {
		showLoadingDialog();
		CardDataManager.fetchPersonalCoach(coachID, new CardDataManager.DataResultListener() {
			@Override
			public void onFinish(boolean ret, final Object... params) {
				if (ret) {
					if (null != params && params.length > 0) {
						// pc must be assigned before the two fetches below, because both read
						// pc.getGid() and pc.getId() to build their request parameters.
						pc = (PersonalCoach) params[0];
						// coach plan
						fetchCoachPlan();
						// coach single courses
						fetchCoachSingle();
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								mainUI.setVisibility(View.VISIBLE);
								loadFailedUI.setVisibility(View.GONE);
								updateDetailUI();
							}
						});
					}
				} else {
					if (null != params && params.length > 0) {
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								setLeftImg(R.drawable.btn_back_white);
								ViewUtils.showToast(getString(R.string.coach_details_not_exist), 1);
							}
						});
					} else {
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								mainUI.setVisibility(View.GONE);
								loadFailedUI.setVisibility(View.VISIBLE);
								setLeftImg(R.drawable.btn_back_black);
							}
						});
						
					}
				}
				ViewUtils.runInHandlerThread(new Runnable() {
					
					@Override
					public void run() {
						dismissLoadingDialog();
					}
				});
				
			}
		});
	}

	/**
	 * Requests the coach's plans. Parsing runs inside the delegate callback, and only the
	 * progress-bar change and the row building are passed to ViewUtils.runInHandlerThread.
	 */
	private void fetchCoachPlan() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(COACH_PLAN_GYM_ID, pc.getGid());
		params.put(COACH_PLAN_COACH_ID, pc.getId());
		UrlRequest r = new UrlRequest(COACH_PLAN_URL, params);
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				ViewUtils.runInHandlerThread(new Runnable() {
					
					@Override
					public void run() {
						coachPlanPb.setVisibility(View.GONE);
						ViewUtils.showToast(getString(R.string.coach_plan_net_failed), 1);
					}
				});
				
			}

			@Override
			public void requestFinished(UrlRequest request) {
				ViewUtils.runInHandlerThread(new Runnable() {
					
					@Override
					public void run() {
						coachPlanPb.setVisibility(View.GONE);
					}
				});
				// Each parsed plan is appended to the plans list; updateCoachPlanItemLayout then
				// builds one row per entry.
				final JSONArray courses = WebUtils.getJsonArray(request.getJsonData(), "courses");
				for (int i = 0; i < courses.size(); i++) {
					JSONObject j = (JSONObject) courses.get(i);
					plans.add(PersonalCoachPlan.fromJson(j));
				}

				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						updateCoachPlanItemLayout();
					}
				});

			}

		});

		r.start();
	}

	/**
	 * Mirrors fetchCoachPlan for single courses, but also keeps the raw array so
	 * updateSingleClassUI and onClick can reuse the JSON text.
	 */
	private void fetchCoachSingle() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(COACH_PLAN_GYM_ID, pc.getGid());
		params.put(COACH_PLAN_COACH_ID, pc.getId());
		UrlRequest r = new UrlRequest(COACH_SINGLE_URL, params);
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				ViewUtils.runInHandlerThread(new Runnable() {
					
					@Override
					public void run() {
						coachSinglePb.setVisibility(View.GONE);
						ViewUtils.showToast(getString(R.string.coach_single_net_failed), 1);
					}
				});
				
			}

			@Override
			public void requestFinished(UrlRequest request) {
				ViewUtils.runInHandlerThread(new Runnable() {
					
					@Override
					public void run() {
						coachSinglePb.setVisibility(View.GONE);
					}
				});
				
				final JSONArray courses = WebUtils.getJsonArray(request.getJsonData(), "courses");
				singleCourses = courses;
				for (int i = 0; i < courses.size(); i++) {
					JSONObject j = (JSONObject) courses.get(i);
					pcls.add(PersonalCourseList.fromJson(j));
				}
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						updateSingleClassUI();
					}
				});

			}

		});

		r.start();
	}

	@Override
	protected boolean isTitleBarOverlay() {
		return true;
	}

	

	private void updateDetailUI() {
		setLeftImg(R.drawable.btn_back_white);
		// Credentials and intro arrive with "<br/>" separators, which are turned into newlines for
		// plain TextViews. The arrow view is handed to the collapsible view along with the text.
		authorityTv.setDesc(pc.getCredentials().replace("<br/>", "\n"), TextView.BufferType.NORMAL,authorityArraw);

		avatarIv.setImageKey(pc.getAvatar());

		coachNameTv.setText(pc.getName());
		setSex(pc.getGender());
		coachIntroTv.setText(pc.getIntro().replace("<br/>", "\n"));
		List<String> tmps = pc.getTags();
		int size = tmps.size();
		// With no tags, both the flow layout and its label row are hidden and the credentials
		// block loses its 15 rp top margin.
		flowLayout.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
		labelLayout.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (size > 0) {
			p.topMargin = ViewUtils.rp(15);
		} else {
			p.topMargin = 0;
		}

		authorityLayout.setLayoutParams(p);
		// Clearing first keeps tags from being duplicated if this runs again after a retry.
		flowLayout.removeAllViews();
		for (int i = 0; i < size; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = ViewUtils.rp(9);
			params.bottomMargin = ViewUtils.rp(8);

			TextView v = (TextView) View.inflate(this, R.layout.widget_tags, null);
			v.setText(tmps.get(i));
			flowLayout.addView(v, params);
		}

	}

	private void updateSingleClassUI() {
		// The raw single-course JSON is persisted under "single_course_data", the same key onClick
		// uses for the bundle it sends to CoachSingleActivity.
		IOUtils.savePreferenceValue("single_course_data"
				, singleCourses.toString());
		singleLayout.setVisibility(View.VISIBLE);
		classSize = pcls.size();
		noSingleTv.setVisibility(classSize > 0 ? View.GONE : View.VISIBLE);
		// Every row and divider is made visible first, and the switch then hides only what the
		// count does not need. This makes the result depend on classSize alone.
		singleClass1.setVisibility(View.VISIBLE);
		singleClass2.setVisibility(View.VISIBLE);
		line1.setVisibility(View.VISIBLE);
		line2.setVisibility(View.VISIBLE);
		
		// The switch covers four cases. With 0 courses, both rows, the "more" link and the bottom
		// line are hidden and the empty label shows. With 1, only row one shows, without its
		// divider. With 2, both rows show and row two's divider is hidden. With 5, for example,
		// the two rows show, row two's divider is hidden, and the "more" link appears.
		switch (classSize) {
		case 0:
			singleClass2.setVisibility(View.GONE);
			singleClass1.setVisibility(View.GONE);
			moreClass.setVisibility(View.GONE);
			moreClassArraw.setVisibility(View.GONE);
			lineSingleBottom.setVisibility(View.GONE);
			break;
		case 1:
			line1.setVisibility(View.GONE);
			singleClass2.setVisibility(View.GONE);
			
			moreClass.setVisibility(View.GONE);
			moreClassArraw.setVisibility(View.GONE);
			break;
		case 2:
			line2.setVisibility(View.GONE);
			moreClass.setVisibility(View.GONE);
			moreClassArraw.setVisibility(View.GONE);
			break;
		default:
			moreClass.setVisibility(View.VISIBLE);
			moreClassArraw.setVisibility(View.VISIBLE);
			line2.setVisibility(View.GONE);
			break;
		}

		setSingleClassViewData(classSize);
	}

	/**
	 * Fills at most the first two courses; the rest are reachable only through the "more" link.
	 * The size argument guards each pcls.get index.
	 */
	private void setSingleClassViewData(int size) {
		if(size > 0){
			final PersonalCourseList tmp = pcls.get(0);
			// The description joins the start time in a year format with start and end in a second
			// format, separated by "--". Both patterns come from string resources.
			SimpleDateFormat format = new SimpleDateFormat(getString(R.string.coach_single_time_year_format));
			String desc = format.format(tmp.getStart_time());
			format = new SimpleDateFormat(getString(R.string.fomat_ignore_year_month_day_week));
			desc = desc + " " + format.format(tmp.getStart_time()) + "--" + format.format(tmp.getEnd_time());
			coachTypeIv1.setImageResource(CardClass.getSingleClassTypeDrawableID(tmp.getCourse_type()));
			nameTv1.setText(tmp.getName());
			descTv1.setText(desc);
			priceTv1.setText(String.format("￥%s", tmp.getAmount()));
			
			// The capacity tag comes first in the type row, followed by one green tag per course
			// label. The label margin of 10 is raw pixels, not rp-scaled.
			TextView tv = initCourseTypeView(tmp.getMax_capacity());
			if (tv != null) {
				planTypeLayout1.addView(tv);
			}
			
			int len = tmp.getLabels().size();
			for (int j = 0; j < len; j++) {
				TextView tv1 = (TextView) View.inflate(this, R.layout.ui_coach_teach_type, null);
				tv1.setBackgroundResource(R.drawable.corners_personal_coach_green);
				tv1.setText(tmp.getLabels().get(j));
				tv1.setTextColor(getResources().getColor(R.color.personal_course_green));
					
				android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 10;
				planTypeLayout1.addView(tv1, params);
			}
			// This replaces the activity-wide listener set in initDetailViews, so row clicks open
			// ClassInfoActivity with this course's id and start time.
			singleClass1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("single_card_class_id", tmp.getId());
					bundle.putSerializable("card_merchant_select_date", tmp.getStart_time());
					JumpCenter.Jump2Activity(CoachDetailActivity.this, ClassInfoActivity.class, -1, bundle);
				}
			});
			if(size > 1){
				
				final PersonalCourseList tmp1 = pcls.get(1);
				
				format = new SimpleDateFormat(getString(R.string.coach_single_time_year_format));
				String d = format.format(tmp1.getStart_time());
				format = new SimpleDateFormat(getString(R.string.fomat_ignore_year_month_day_week));
				d = d + " " + format.format(tmp1.getStart_time()) + "--" + format.format(tmp1.getEnd_time());
				nameTv2.setText(tmp1.getName());
				descTv2.setText(d);
				priceTv2.setText(String.format("￥%s", tmp1.getAmount()));
				coachTypeIv2.setImageResource(CardClass.getSingleClassTypeDrawableID(tmp1.getCourse_type()));
				TextView tv1 = initCourseTypeView(tmp1.getMax_capacity());
				if (tv1 != null) {
					planTypeLayout2.addView(tv1);
				}
				int l = tmp1.getLabels().size();
				for (int j = 0; j < l; j++) {
					TextView tv2 = (TextView) View.inflate(this, R.layout.ui_coach_teach_type, null);
					tv2.setBackgroundResource(R.drawable.corners_personal_coach_green);
					tv2.setText(tmp1.getLabels().get(j));
					tv2.setTextColor(getResources().getColor(R.color.personal_course_green));
					
					android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = 10;
					planTypeLayout2.addView(tv2, params);
				}
				singleClass2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("single_card_class_id", tmp1.getId());
						bundle.putSerializable("card_merchant_select_date", tmp1.getStart_time());
						JumpCenter.Jump2Activity(CoachDetailActivity.this, ClassInfoActivity.class, -1, bundle);
					}
				});
			}
		}
	}
	
	private void setSex(int sex) {
		coachSexTv.setVisibility(View.VISIBLE);
		// Gender 1 selects the male background and icon, 2 the female ones, and any other value
		// hides the badge. In both shown cases the text is the age description derived from
		// pc.getAge().
		if (sex == 1) {
			coachSexTv.setBackgroundResource(R.drawable.shape_circle_man_bg);
			Drawable d = getResources().getDrawable(R.drawable.ic_boy_icon);
			// setCompoundDrawables draws using the drawable's existing bounds, so they are set to
			// its minimum size first.
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
			coachSexTv.setCompoundDrawables(d, null, null, null);
			coachSexTv.setText(CardUser.getAgeTypeDesc(pc.getAge()));
		} else if (sex == 2) {
			coachSexTv.setBackgroundResource(R.drawable.shape_circle_woman_bg);
			Drawable d = getResources().getDrawable(R.drawable.ic_girl_icon);
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
			coachSexTv.setCompoundDrawables(d, null, null, null);
			coachSexTv.setText(CardUser.getAgeTypeDesc(pc.getAge()));
		} else {
			coachSexTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates one row per parsed plan and appends it to coachPlanItemLayout. The empty-state
	 * label shows only when the list is empty.
	 */
	private void updateCoachPlanItemLayout() {
		int len = plans.size();
		noPlanTv.setVisibility(len > 0?View.GONE:View.VISIBLE);
		for (int i = 0; i < len; i++) {
			final PersonalCoachPlan p = plans.get(i);
			View v = View.inflate(this, R.layout.ui_coach_plan_item, null);
			View line = (View) ViewUtils.find(v, R.id.view_line_horizontal);
			ImageView coachTypeIv = (ImageView) ViewUtils.find(v, R.id.iv_coach_class_type);
			TextView coachName = (TextView)ViewUtils.find(v, R.id.tv_coach_class_name); 
			coachTypeIv.setImageResource(CardClass.getSingleClassTypeDrawableID(p.getCourse_type())); 
			LinearLayout coachTypeLayout = (LinearLayout)ViewUtils.find(v,R.id.tv_type_coach_class_layout); 
			TextView tv = initCourseTypeView(p.getMax_capacity());
			if (tv != null) {
				coachTypeLayout.addView(tv);
			}
			int l = p.getLabels().size();
			for (int j = 0; j < l; j++) {
				TextView tv1 = (TextView) View.inflate(this, R.layout.ui_coach_teach_type, null);
				tv1.setBackgroundResource(R.drawable.corners_personal_coach_green);
				tv1.setText(p.getLabels().get(j));
				tv1.setTextColor(getResources().getColor(R.color.personal_course_green));
				
				android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 10;
				coachTypeLayout.addView(tv1, params);
			}
			TextView coachContent = (TextView)ViewUtils.find(v, R.id.tv_coach_class_desc);
			TextView coachPrice = (TextView)ViewUtils.find(v, R.id.tv_coach_class_price);
			coachName.setText(p.getName());
			coachContent.setText(p.getDesc());
			coachPrice.setText(String.format("￥%s", p.getAmount()));
			
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// The plan id and an activityType of 1 are passed to CoachPlanActivity.
					bundle.putInt("coach_plan_id", p.getId());
					bundle.putInt("activityType", 1);
					JumpCenter.Jump2Activity(CoachDetailActivity.this, CoachPlanActivity.class, -1, bundle);
				}
			});
			// The divider is hidden only on the final row, so no line trails the list.
			if(i == plans.size() - 1){
				line.setVisibility(View.GONE);
			}
			
			coachPlanItemLayout.addView(v);
		}
	}

	/**
	 * Returns null when capacity is 0 or negative, and every caller checks for null before adding.
	 * For example, a capacity of 3 gives a blue "1V3" tag.
	 */
	private TextView initCourseTypeView(int max_capacity) {
		TextView tv = (TextView) View.inflate(this, R.layout.ui_coach_teach_type, null);
		if (max_capacity <= 0) {
			tv = null;
		} else {
			tv.setText(String.format("1V%s", max_capacity));
			tv.setBackgroundResource(R.drawable.corners_personal_coach_blue);
			tv.setTextColor(getResources().getColor(R.color.personal_course_blue));
		}
		return tv;
	}

	@Override
	public void onClick(View v) {
		if (v == moreClass || v == moreClassArraw) {
			Bundle bundle = new Bundle();
			// Hands the same raw JSON saved in updateSingleClassUI to CoachSingleActivity.
			// singleCourses is set only after the single-course request succeeds.
			bundle.putString("single_course_data", singleCourses.toString());
			JumpCenter.Jump2Activity(CoachDetailActivity.this, CoachSingleActivity.class, -1, bundle);
		} else if (v == authorityLayout) {
			authorityTv.performOnClick();
		}  else if (v == loadBtn) {
			// Retry reruns the full coach fetch, which on success starts both course requests
			// again.
			fetchPersonalCoach();
		} else if (v == avatarIv) {
			// Opens the photo viewer at index 0 with a one-item list holding only the avatar key.
			PhotoViewPagerActivity.PhotoViewPagerIntent i = new PhotoViewPagerActivity.PhotoViewPagerIntent(this);
			i.setCurrentIndex(0);
			ArrayList<String> imgs = new ArrayList<String>();
			imgs.add(pc.getAvatar());i.setTotalPhotoes(imgs);
			startActivity(i);
		}
	}
}
