/*
 * Shows one personal coach's profile together with that coach's packages and single courses.
 * onCreate reads a coach id and a gym id from the intent extras and loads the coach through
 * CardDataManager. When that load succeeds it starts two UrlRequests, one for packages and one for
 * single courses, using the gym and coach ids of the loaded coach. Network callbacks parse their
 * JSON into the shared fields pc, plans, pcls and singleCourses, then hand view updates to
 * ViewUtils.runInHandlerThread. The title bar is laid over the content, and its background and
 * title fade in as the ScrollViewX scrolls.
 */
package com.dorbeza.activity.coach;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.PhotoViewPagerActivity.PhotoViewPagerIntent;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardDataManager.DataResultListener;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.PersonalCoach;
import com.dorbeza.model.PersonalCoachPlan;
import com.dorbeza.model.PersonalCourseList;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.CollapsibleTextViewMerchant;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.view.ScrollViewX;
import com.dorbeza.view.ScrollViewX.OnScrollViewListener;
import com.dorbeza.view.TagFlowLayout;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.web.UrlRequest.RequestDelegate;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity passes itself as the click listener for several views in initDetailViews, and
 * onClick at the bottom tells them apart by view identity.
 */
public class CoachDetailActivity extends BaseActivity {

    /**
     * Relative endpoint for the coach's packages; the package request and the single-course
     * request both send the two parameter keys declared below.
     */
    private static final String COACH_PLAN_URL = "client/coach-combo-with-erp";
    private static final String COACH_SINGLE_URL = "/client/coach-single-courses";
    /**
     * Parameter keys shared by both course requests; their values are read from the loaded coach,
     * not from the intent.
     */
    private static final String COACH_PLAN_GYM_ID = "gym_id";
    private static final String COACH_PLAN_COACH_ID = "coach_id";

    private View mActionBar;
    /**
     * Keeps -1 only when the intent has no extras at all; if there are extras but the key is
     * absent, Bundle.getLong returns 0 and that value is sent to the coach request.
     */
    private long coachID = -1l;
    private long gymID = -1l;
    /**
     * The loaded coach, null until the coach request succeeds; the scroll listener checks it
     * before touching the title, and both course requests read their ids from it.
     */
    private PersonalCoach pc;
    private TextView mTitleText;
    /**
     * Filled by the package request's callback and then turned into rows by
     * updateCoachPlanItemLayout.
     */
    private List<PersonalCoachPlan> plans;
    private WXPay wxPay;
    /**
     * Raw course array from the single-course response, saved to preferences and passed as a
     * string to the full course list page.
     */
    private JSONArray singleCourses;
    /**
     * Parsed single courses; only the first two are drawn on this screen.
     */
    List<PersonalCourseList> pcls;
    private int classSize = 0;

    @From(R.id.coach_details_scroll_view)
    ScrollViewX scrollView;
    @From(R.id.iv_right_arrow_authority)
    private ImageView authorityArraw;
    @From(R.id.authority_layout)
    private RelativeLayout authorityLayout;
    @From(R.id.tv_coach_authority)
    private CollapsibleTextViewMerchant authorityTv;
    @From(R.id.coach_avatar)
    private RoundLazyImageView avatarIv;
    @From(R.id.tv_coach_name)
    private TextView coachNameTv;
    @From(R.id.tv_coach_sex)
    private TextView coachSexTv;
    @From(R.id.tv_coach_introduction)
    private TextView coachIntroTv;
    @From(R.id.label_layout)
    private TagFlowLayout flowLayout;
    private RelativeLayout labelLayout;
    @From(R.id.personal_coach_plan_layout)
    private RelativeLayout coachPlanLayout;
    @From(R.id.tv_coach_plan_item_layout)
    private LinearLayout coachPlanItemLayout;
    @From(R.id.coach_single_class_layout)
    private RelativeLayout coachSigleClassLayout;
    @From(R.id.tv_more_coach_class)
    private TextView moreClass;
    @From(R.id.iv_right_arrow_3)
    private ImageView moreClassArraw;
    @From(R.id.coach_single_class_1)
    private RelativeLayout singleClass1;
    @From(R.id.coach_single_class_2)
    private RelativeLayout singleClass2;
    @From(R.id.main_coach_detail_ui)
    private LinearLayout mainUI;
    @From(R.id.layout_load_failed)
    LinearLayout loadFailedUI;
    @From(R.id.coach_single_class_item_layout)
    private LinearLayout singleLayout;

    /**
     * Views inside the two fixed single-course rows; both rows reuse the same child ids, so each
     * view is looked up under its own row.
     */
    private ImageView coachTypeIv1, coachTypeIv2;
    private TextView nameTv1, nameTv2;
    private TextView descTv1, descTv2;
    private TextView priceTv1, priceTv2;
    private LinearLayout planTypeLayout1, planTypeLayout2;
    private View line1, line2;
    @From(R.id.view_line_horizontal2)
    private View lineSingleBottom;
    private TextView noSingleTv;
    private TextView noPlanTv;
    @From(R.id.btn_load_again)
    private Button loadBtn;
    @From(R.id.coach_plan_pb)
    ProgressBar coachPlanPb;
    @From(R.id.coach_single_pb)
    ProgressBar coachSinglePb;

    /**
     * The call order matters: the lists must exist before any callback appends to them, and views
     * must be bound before resetTitle attaches its listener to scrollView and before the fetch
     * results are shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_details);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The same two keys, "coach_id" and "msg_gym_id", are written again when a package row
            // opens CoachPlanActivity.
            coachID = bundle.getLong("coach_id");
            gymID = bundle.getLong("msg_gym_id");
        }
        initData();
        initDetailViews();
        resetTitle();
        fetchPersonalCoach();
    }

    /**
     * Creates the lists that the network callbacks append to, so they are never null when a
     * response arrives.
     */
    private void initData() {
        plans = new ArrayList<PersonalCoachPlan>();
        pcls = new ArrayList<PersonalCourseList>();
    }

    /**
     * 初始化详情界面数据信息。
     */
    private void initDetailViews() {
        // The title starts empty and gets the coach's name only once the user has scrolled far
        // enough.
        setTitle("", true);// 初始化的时候标题为空
        mTitleBar.setBackPressedImageResource(R.drawable.btn_back_white);

        // Must run before the ViewUtils.find calls below, because they search inside the injected
        // singleClass1, singleClass2 and loadFailedUI.
        InjectUtils.autoInject(this);
        coachTypeIv1 = ViewUtils.find(singleClass1, R.id.iv_coach_class_type);
        nameTv1 = ViewUtils.find(singleClass1, R.id.tv_coach_class_name);
        descTv1 = ViewUtils.find(singleClass1, R.id.tv_coach_class_desc);
        priceTv1 = ViewUtils.find(singleClass1, R.id.tv_coach_class_price);
        planTypeLayout1 = ViewUtils.find(singleClass1, R.id.tv_type_coach_class_layout);
        line1 = ViewUtils.find(singleClass1, R.id.view_line_horizontal);
        coachTypeIv2 = ViewUtils.find(singleClass2, R.id.iv_coach_class_type);
        nameTv2 = ViewUtils.find(singleClass2, R.id.tv_coach_class_name);
        descTv2 = ViewUtils.find(singleClass2, R.id.tv_coach_class_desc);
        priceTv2 = ViewUtils.find(singleClass2, R.id.tv_coach_class_price);
        planTypeLayout2 = ViewUtils.find(singleClass2, R.id.tv_type_coach_class_layout);
        line2 = ViewUtils.find(singleClass2, R.id.view_line_horizontal);
        // loadBtn is bound by injection and then looked up again inside the failure layout.
        loadBtn = ViewUtils.find(loadFailedUI, R.id.btn_load_again);

        noSingleTv = ViewUtils.find(this,R.id.tv_no_single_class);
        noPlanTv = ViewUtils.find(this, R.id.tv_no_plan);
        labelLayout = ViewUtils.find(this, R.id.label_content);

        // These taps go to onClick; if courses exist, setSingleClassViewData later gives the two
        // course rows their own listeners in place of this one.
        loadBtn.setOnClickListener(this);
        authorityLayout.setOnClickListener(this);
        moreClass.setOnClickListener(this);
        moreClassArraw.setOnClickListener(this);
        singleClass1.setOnClickListener(this);
        singleClass2.setOnClickListener(this);
        avatarIv.setOnClickListener(this);
    }

    /**
     * On API 11 and above, gives the title bar a colour drawable whose alpha follows the scroll
     * position; on older versions nothing is installed and the title bar keeps its default look.
     */
    @SuppressLint({ "NewApi", "ResourceAsColor" })
    private void resetTitle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ColorDrawable cd = new ColorDrawable(getResources().getColor(
                    R.color.papaya_primary_color));
            mActionBar = mTitleBar;
            // setBackground only exists from API 16 (Jelly Bean), so older versions use the older
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mActionBar.setBackgroundDrawable(cd);
            } else {
                mActionBar.setBackground(cd);
            }
            mTitleText = getTitleTextView();
            // Starts fully transparent; because isTitleBarOverlay returns true, the bar sits over
            // the top of the content until the user scrolls.
            cd.setAlpha(0);
            scrollView.setOnScrollViewListener(new OnScrollViewListener() {

                @Override
                public void onScrollChanged(ScrollViewX v, int l, int t, int oldl, int oldt) {
                    // The background fades even before the coach has loaded, but the title's alpha
                    // and text are changed only once a coach name is known.
                    cd.setAlpha(getAlphaforActionBar(v.getScrollY()));
                    if (pc == null || pc.getName() == null)
                        return;

                    mTitleText.setAlpha(getAlphaforActionBar(v.getScrollY()));

                    // The name appears once alpha passes 200. For example, with maxHeight 360,
                    // y=283 gives (int)200.46=200 and stays blank, while y=284 gives 201 and shows
                    // the name; both branches set the same back icon.
                    if (getAlphaforActionBar(v.getScrollY()) > 200) {
                        setTitle(pc.getName(), true);
                        mTitleBar.setBackPressedImageResource(R.drawable.btn_back_white);
                    } else {
                        setTitle("", true);
                        mTitleBar.setBackPressedImageResource(R.drawable.btn_back_white);
                    }
                }

                /**
                 * 根据y值算出与最大滑动距离的比例，换算成0-255之间的alpha值。
                 */
                private int getAlphaforActionBar(int y) {
                    // Maps the scroll offset onto a straight ramp from 0 to 255 across rp(180),
                    // clamped at both ends. For example, with maxHeight 360, y=180 gives
                    // (int)127.5=127, any y above 360 gives 255, and a negative y gives 0.
                    int miniHeight = 0;
                    int maxHeight = ViewUtils.rp(180);
                    int result = 0;
                    if (y > maxHeight) {
                        result = 255;
                    } else if (y < miniHeight) {
                        result = 0;
                    } else {
                        result = (int) (255.0 / maxHeight * y);
                    }
                    return result;
                }
            });
        }
    }

    /**
     * 通过请求网络获取私教的数据信息。
     */
    private void fetchPersonalCoach() {
        // Every branch of the callback below ends by dismissing this dialog.
        showLoadingDialog();
        CardDataManager.fetchPersonalCoach(coachID, gymID, new DataResultListener() {

            @Override
            public void onFinish(boolean result, Object... vals) {
                // There are three outcomes. Success with a value fills the screen. Failure with
                // values shows a "does not exist" toast and leaves the layouts unchanged. Failure
                // without values swaps in the failure layout, whose button retries.
                if (result) {
                    if (vals != null && vals.length > 0) {
                        // The first value is cast to PersonalCoach; a success that returns no
                        // values changes nothing except dismissing the dialog.
                        pc = (PersonalCoach) vals[0];
                        // The plan and single-course requests are chained here, not started in
                        // onCreate, because they read the gym and coach ids from the loaded coach
                        // rather than from the intent extras.
                        fetchCoachPlan();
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
                    if (vals != null && vals.length > 0) {
                        ViewUtils.runInHandlerThread(new Runnable() {

                            @Override
                            public void run() {
                                mTitleBar.setBackPressedImageResource(R.drawable.btn_back_white);
                                ViewUtils.showToast(getString(R.string.coach_details_not_exist),
                                        Toast.LENGTH_LONG);
                            }
                        });
                    } else {
                        ViewUtils.runInHandlerThread(new Runnable() {

                            @Override
                            public void run() {
                                mainUI.setVisibility(View.GONE);
                                loadFailedUI.setVisibility(View.VISIBLE);
                                // The failure layout replaces the overlaid content, so the back
                                // icon changes from the white version to the black one.
                                mTitleBar.setBackPressedImageResource(R.drawable.btn_back_black);
                            }
                        });
                    }
                }
                // Runs for every outcome, including a success that carries no values.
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
     * 获取私教套餐
     */
    private void fetchCoachPlan() {
        // Reads pc, so it must only be called after the coach has loaded, which is why it is
        // started from the success callback.
        Map<java.lang.String, Object> params = new HashMap<String, Object>();
        params.put(COACH_PLAN_GYM_ID, pc.getGid());
        params.put(COACH_PLAN_COACH_ID, pc.getId());
        UrlRequest urlRequest = new UrlRequest(COACH_PLAN_URL, params);
        urlRequest.setDelegate(new RequestDelegate() {
            
            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // On failure only the progress bar and a toast change; plans stays empty
                        // and the no-plan text keeps whatever visibility the layout gave it.
                        coachPlanPb.setVisibility(View.GONE);
                        ViewUtils.showToast(getString(R.string.coach_plan_net_failed), Toast.LENGTH_LONG);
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
                // Parsing happens on the callback thread, and rows are built afterwards through
                // runInHandlerThread, so the views are only touched from that posted task.
                JSONArray courses = WebUtils.getJsonArray(request.getJsonData(), "courses");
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
        urlRequest.start();
    }

    /**
     * 获取私教单节课
     */
    private void fetchCoachSingle() {
        Map<java.lang.String, Object> params = new HashMap<String, Object>();
        params.put(COACH_PLAN_GYM_ID, pc.getGid());
        params.put(COACH_PLAN_COACH_ID, pc.getId());
        UrlRequest urlRequest = new UrlRequest(COACH_SINGLE_URL, params);
        urlRequest.setDelegate(new RequestDelegate() {
            
            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // As with the packages, failure leaves pcls empty and never calls
                        // updateSingleClassUI, so the course section and its texts are not
                        // changed.
                        coachSinglePb.setVisibility(View.GONE);
                        ViewUtils.showToast(getString(R.string.coach_single_net_failed), Toast.LENGTH_LONG);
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
                // As with the plans, the courses are parsed on the callback thread; the raw array
                // is kept for the course list page.
                JSONArray courses = WebUtils.getJsonArray(request.getJsonData(), "courses");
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
        urlRequest.start();
    }

    /**
     * Returning true lets the content extend under the title bar, which is why resetTitle starts
     * the bar's background at alpha 0.
     */
    @Override
    protected boolean isTitleBarOverlay() {
        return true;
    }

    /**
     * 更新私教的数据信息。
     */
    private void updateDetailUI() {
        mTitleBar.setBackPressedImageResource(R.drawable.btn_back_white);
        // Uses the description when it is not empty and otherwise the credentials, with "<br/>"
        // turned into newlines so the TextView breaks lines.
        authorityTv.setDesc(
                LangUtils.isNotEmpty(pc.getDesc()) ? pc.getDesc().replace("<br/>", "\n") : pc
                        .getCredentials().replace("<br/>", "\n"), BufferType.NORMAL, authorityArraw);
        avatarIv.setImageKey(pc.getAvatar());
        coachNameTv.setText(pc.getName());
        setSex(pc.getGender());
        coachIntroTv.setText(pc.getIntro().replace("<br/>", "\n"));
        List<String> tags = pc.getTags();
        // Both the tag flow and its label section are shown only when there is at least one tag.
        int size = tags.size();
        
        flowLayout.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        labelLayout.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The authority block gets a top margin of rp(15) below the tags, or 0 when there are no
        // tags.
        if (size > 0) {
            p.topMargin = ViewUtils.rp(15);
        } else {
            p.topMargin = 0;
        }
        authorityLayout.setLayoutParams(p);
        // Clearing first means a second call does not leave the previous tags behind.
        flowLayout.removeAllViews();
        for (int i = 0; i < size; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = ViewUtils.rp(9);
            params.bottomMargin = ViewUtils.rp(8);
            // Inflated with no parent, so the margins come from the LayoutParams passed to
            // addView.
            TextView v = (TextView) View.inflate(this, R.layout.widget_tags, null);
            v.setText(tags.get(i));
            flowLayout.addView(v,params);
        }

    }

    /**
     * 更新私教单节课UI界面。
     */
    private void updateSingleClassUI() {
        // Saved under the same "single_course_data" key that onClick puts into the bundle for the
        // course list page.
        IOUtils.savePreferenceValue("single_course_data", singleCourses.toString());
        singleLayout.setVisibility(View.VISIBLE);
        classSize = pcls.size();
        noSingleTv.setVisibility(classSize > 0?View.GONE:View.VISIBLE);
        // Everything is made visible first, and the switch then hides whatever the course count
        // does not need.
        singleClass1.setVisibility(View.VISIBLE);
        singleClass2.setVisibility(View.VISIBLE);
        line1.setVisibility(View.VISIBLE);
        line2.setVisibility(View.VISIBLE);
        // With 0 courses both rows, the "more" link and the bottom line are hidden and the empty
        // text shows. With 1, row 2 and row 1's divider are hidden. With 2, row 2's divider is
        // hidden. With 3 or more, for example 5, both rows show and the "more" link opens
        // CoachSingleActivity.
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
     * 设置私教单节课显示信息。
     */
    private void setSingleClassViewData(int size) {
        // Fills row 1 from pcls[0] and, if there is a second course, row 2 from pcls[1]; with a
        // size of 0 nothing is written.
        if(size > 0) {
            final PersonalCourseList tmp = pcls.get(0);
            SimpleDateFormat format = new SimpleDateFormat(getString(R.string.coach_single_time_year_format));
            String desc = format.format(tmp.getStart_time());
            SimpleDateFormat format1 = new SimpleDateFormat(getString(R.string.fomat_ignore_year_month_day_week));
            // The text is the date part from the first format, a space, then the start and end
            // times from the second format joined by "--".
            desc = desc+" "+format1.format(tmp.getStart_time())+"--"+format1.format(tmp.getEnd_time());
            coachTypeIv1.setImageResource(CardClass.getSingleClassTypeDrawableID(tmp.getCourse_type()));
            nameTv1.setText(tmp.getName());
            descTv1.setText(desc);
            // The amount is inserted with %s after a "¥" sign, so it is shown exactly as the
            // model's string conversion gives it.
            priceTv1.setText(String.format("¥%s", tmp.getAmount()));
            // The capacity tag, if any, goes first, then one green tag per label, each with a raw
            // left margin of 10 pixels rather than an rp value.
            TextView tv = initCourseTypeView(tmp.getMax_capacity());
            if(tv != null) {
                planTypeLayout1.addView(tv);
            }

            TextView tv1;
            LinearLayout.LayoutParams params;
            int j = 0, len = tmp.getLabels().size();
            for (j = 0; j < len; j++) {
                tv1 = (TextView) View.inflate(this, R.layout.ui_coach_teach_type, null);
                tv1.setBackgroundResource(R.drawable.corners_personal_coach_green);
                tv1.setText((CharSequence) tmp.getLabels().get(j));
                tv1.setTextColor(getResources().getColor(R.color.personal_course_green));
                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                params.leftMargin = 10;
                planTypeLayout1.addView(tv1, params);
            }
            // Takes the place of the activity-wide listener on this row, so a tap opens
            // ClassInfoActivity with this course's id and start time; tmp is final so the listener
            // can capture it.
            singleClass1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("single_card_class_id", tmp.getId());
                    bundle.putSerializable("card_merchant_select_date",
                            tmp.getStart_time());
                    JumpCenter.Jump2Activity(CoachDetailActivity.this, ClassInfoActivity.class, -1,
                            bundle);
                }
            });
            
            if(size > 1) {
                // Same steps as row 1 for the second course, which has its own final copy for its
                // click listener.
                final PersonalCourseList tmp1 = pcls.get(1);
                SimpleDateFormat format2 = new SimpleDateFormat(getString(R.string.coach_single_time_year_format));
                String desc1 = format2.format(tmp1.getStart_time());
                SimpleDateFormat format11 = new SimpleDateFormat(getString(R.string.fomat_ignore_year_month_day_week));
                desc1 = desc1+" "+format11.format(tmp1.getStart_time())+"--"+format11.format(tmp1.getEnd_time());
                nameTv2.setText(tmp1.getName());
                descTv2.setText(desc1);
                priceTv2.setText(String.format("¥%s", tmp1.getAmount()));
                coachTypeIv2.setImageResource(CardClass.getSingleClassTypeDrawableID(tmp1.getCourse_type()));
                TextView tv1_2 = initCourseTypeView(tmp1.getMax_capacity());
                if(tv1_2 != null) {
                    planTypeLayout2.addView(tv1_2);
                }
                int l = tmp1.getLabels().size();
                for (j = 0; j < l; j++) {
                    TextView tv2 = (TextView) View.inflate(this, R.layout.ui_coach_teach_type, null);
                    tv2.setBackgroundResource(R.drawable.corners_personal_coach_green);
                    tv2.setText((CharSequence) tmp1.getLabels().get(j));
                    tv2.setTextColor(getResources().getColor(R.color.personal_course_green));
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params1.leftMargin = 10;
                    planTypeLayout2.addView(tv2, params1);
                }
                singleClass2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("single_card_class_id", tmp1.getId());
                        bundle.putSerializable("card_merchant_select_date",
                                tmp1.getStart_time());
                        JumpCenter.Jump2Activity(CoachDetailActivity.this, ClassInfoActivity.class, -1, bundle);
                    }
                });
            }
        }
    }

    /**
     * 设置私教的性别和年龄。
     */
    private void setSex(int sex) {
        // Gender 1 and gender 2 each get their own background and icon, with the age description
        // as the text; any other value hides the view.
        coachSexTv.setVisibility(View.VISIBLE);
        if (sex == 1) {
            coachSexTv
                    .setBackgroundResource(R.drawable.shape_circle_man_bg);
            Drawable d = getResources().getDrawable(R.drawable.ic_boy_icon);
            // setCompoundDrawables draws the drawable at its existing bounds, so the bounds must
            // be set first or the icon would not show.
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            coachSexTv.setCompoundDrawables(d, null, null, null);
            coachSexTv.setText(CardUser.getAgeTypeDesc(pc.getAge()));
        } else if(sex == 2) {
            coachSexTv
                    .setBackgroundResource(R.drawable.shape_circle_woman_bg);
            Drawable d = getResources().getDrawable(R.drawable.ic_girl_icon);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            coachSexTv.setCompoundDrawables(d, null, null, null);
            coachSexTv.setText(CardUser.getAgeTypeDesc(pc.getAge()));
        } else {
            coachSexTv.setVisibility(View.GONE);
        }

    }

    /**
     * 设置私教套餐。
     */
    private void updateCoachPlanItemLayout() {
        // Adds one inflated row per package to coachPlanItemLayout, and shows the no-plan text
        // only when the list is empty.
        int len = plans.size();
        noPlanTv.setVisibility(len > 0?View.GONE:View.VISIBLE);
        LinearLayout.LayoutParams params;
        for (int i = 0; i < len; i++) {
            final PersonalCoachPlan p = plans.get(i);
            View v = View.inflate(this, R.layout.ui_coach_plan_item, null);
            View line = ViewUtils.find(v, R.id.view_line_horizontal);
            ImageView coachTypeIv = ViewUtils.find(v, R.id.iv_coach_class_type);
            TextView coachName = ViewUtils.find(v, R.id.tv_coach_class_name);
            coachTypeIv.setImageResource(CardClass.getSingleClassTypeDrawableID(p
                    .getCourse_type()));
            LinearLayout coachTypeLayout = ViewUtils.find(v, R.id.tv_type_coach_class_layout);
            // The capacity tag comes first, then the green label tags, in the same style as the
            // single-course rows.
            TextView tv = initCourseTypeView(p.getMax_capacity());
            if(tv != null) {
                coachTypeLayout.addView(tv);
            }
            int l = p.getLabels().size();
            TextView tv1;
            for (int j = 0; j < l; j++) {
                tv1 = (TextView) View.inflate(this, R.layout.ui_coach_teach_type, null);
                tv1.setBackgroundResource(R.drawable.corners_personal_coach_green);
                tv1.setText((CharSequence) p.getLabels().get(j));
                tv1.setTextColor(getResources().getColor(R.color.personal_course_green));
                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                params.leftMargin = 10;
                coachTypeLayout.addView(tv1, params);
            }
            LinearLayout coachContent = ViewUtils.find(v, R.id.tv_coach_class_desc_layout);
            TextView coachPrice = ViewUtils.find(v, R.id.tv_coach_class_price);
            coachName.setText(p.getName());
            List<String> highLights = p.getHighlights();
            // Shows one line per highlight, or the package description as a single line when there
            // are no highlights.
            coachContent.removeAllViews();
            if(LangUtils.isEmpty(highLights)){
                final TextView highLight = (TextView) View.inflate(this, R.layout.personal_coach_hightlight_item, null);
                highLight.setText(p.getDesc());
                coachContent.addView(highLight);
            }else{
                for(String light:highLights) {
                    final TextView highLight = (TextView) View.inflate(this, R.layout.personal_coach_hightlight_item, null);
                    highLight.setText(light);
                    coachContent.addView(highLight);
                }
            }
            coachName.setText(p.getName());
            coachPrice.setText(String.format("¥%s", p.getAmount()));
            // The tapped row opens CoachPlanActivity with the package id, the intent's coachID,
            // the loaded coach's gym id when pc is set, activityType 1 and the is_erp flag.
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("coach_plan_id", p.getId());
                    bundle.putLong("coach_id", coachID);
                    if(pc != null) {
                        bundle.putLong("msg_gym_id", pc.getGid());
                    }
                    bundle.putInt("activityType", 1);
                    bundle.putBoolean("is_erp", p.isErp);
                    JumpCenter.Jump2Activity(CoachDetailActivity.this, CoachPlanActivity.class,
                            -1, bundle);
                }
            });
            // Hides the divider of the last row only; for example, with 3 packages the first two
            // rows keep their dividers.
            if (i == plans.size() - 1) {
                line.setVisibility(View.GONE);
            }
            coachPlanItemLayout.addView(v);
        }
    }

    /**
     * 初始化私教课的类型。
     * 
     * @param max_capacity 最大人数，不大于0时返回null
     */
    private TextView initCourseTypeView(int max_capacity) {
        // A capacity of 1 gives "1V1" and 4 gives "1V4", both on the blue background; zero or a
        // negative capacity returns null, and every caller skips null.
        TextView tv = (TextView) View.inflate(this, R.layout.ui_coach_teach_type, null);
        if(max_capacity <= 0) {
            tv = null;
        } else {
            tv.setText(String.format("1V%s",max_capacity));
            tv.setBackgroundResource(R.drawable.corners_personal_coach_blue);
            tv.setTextColor(getResources().getColor(R.color.personal_course_blue));
        }
        return tv;
    }

    @Override
    public void onClick(View v) {
        // Dispatches the clicks registered in initDetailViews. "More" and its arrow open the
        // course list with the raw array string. The authority row forwards the tap to its
        // collapsible text. The retry button reloads. The avatar opens the photo viewer.
        if (v == moreClass || v == moreClassArraw) {
            Bundle bundle = new Bundle();
            bundle.putString("single_course_data", singleCourses.toString());
            JumpCenter.Jump2Activity(this, CoachSingleActivity.class, -1, bundle);
        } else if (v == authorityLayout) {
            // Forwards the tap to the collapsible text view, so a tap anywhere on the row reaches
            // it.
            authorityTv.performOnClick();
        } else if (v == loadBtn) {
            // Retrying repeats the whole chain: the loading dialog, the coach request and then the
            // plan and single-course requests.
            fetchPersonalCoach();
        } else if (v == avatarIv) {
            // Opens the photo viewer with a one-item list holding the coach's avatar, starting at
            // index 0.
            PhotoViewPagerIntent intent = new PhotoViewPagerIntent(this);
            intent.setCurrentIndex(0);
            ArrayList<String> imgs = new ArrayList<String>();
            imgs.add(pc.getAvatar());
            intent.setTotalPhotoes(imgs);
            startActivity(intent);
        }
    }

    
}
