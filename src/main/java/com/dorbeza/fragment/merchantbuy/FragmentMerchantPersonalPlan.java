/*
 * Shows a gym merchant's personal coaches as a horizontal row of avatars, with the selected
 * coach's plan packages listed below. The coach list is requested from a merchant-specific URL.
 * Each rebuild of the avatar row calls fetchCoachPlan for the coach at choosedPosition, which
 * either serves plans from fetchedPlans or requests them and caches the result. Tapping an avatar
 * only moves choosedPosition and rebuilds the row, so highlighting and plan loading both follow
 * from that one index. Network callbacks hand view work to ViewUtils.runInHandlerThread, and plans
 * that arrive for a coach no longer selected are cached but not shown.
 */
package com.dorbeza.fragment.merchantbuy;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.coach.CoachPlanActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.PersonalCoach;
import com.dorbeza.model.PersonalCoachPlan;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.RoundImageView;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentMerchantPersonalPlan extends BaseFragment {

    /**
     * The %s is filled with mCardMerchantID in fetchPersonalCoach, and the response is read for a
     * "coach" array.
     */
    private static final String MERCHANT_MEMBERS_COACH_URL = "client/gym/%s/coach-with-erp";                // 健身房品牌私教卡的相关私教
    /**
     * Unlike the coach URL, this one carries the merchant and coach ids as request parameters
     * under the two keys below, and its response is read for a "courses" array.
     */
    private static final String COACH_PLAN_URL = "client/coach-combo-with-erp";													 // 获取私教的相关套餐
    private static final String COACH_PLAN_GYM_ID = "gym_id";
    private static final String COACH_PLAN_COACH_ID = "coach_id";

    /**
     * Defaults to -1 when the bundle lacks the key. It is used three ways: in the coach URL, as
     * gym_id for plan requests, and as msg_gym_id when a plan is opened.
     */
    private long mCardMerchantID;                                            // 上一步传来的商家卡卡ID

    private List<PersonalCoach> personalCoaches;                             // 私教列表
    /**
     * Keyed by String.valueOf(coach id), and entries are only added. A coach whose plans were
     * received once, even as an empty list, is served from here afterwards.
     */
    private HashMap<String ,List<PersonalCoachPlan>> fetchedPlans;              // 已有套餐

    private List<View> personalCoachViews;                                   // 所有私教View
    /**
     * Holds a copy of the selected coach's plans, and the plan list is drawn from it. It is
     * refilled with addAll rather than assigned, so clearing it never empties a cache entry.
     */
    private List<PersonalCoachPlan> plans;                                   // 当前被选择私教的套餐
    /**
     * Kept across coach-list reloads, so after a retry the coach at the same index is highlighted
     * again. isChoosedCoach bounds-checks it in case the new list is shorter.
     */
    private int choosedPosition = 0;																				 // 当前选中的私教位置，默认为0

        @From(R.id.fragment_merchant_personal_plan_head)
    private HorizontalScrollView horizontalScrollView;                       // 顶部View

        @From(R.id.empty_layout)
    private RelativeLayout emptyLayout;                                      // 空UI

        @From(R.id.layout_load_failed)
    private LinearLayout loadAgainLayout;                                    // 网络失败UI

        @From(R.id.plan_empty_layout)
    private RelativeLayout planEmptyLayout;                                  // 套餐空UI

        @From(R.id.layout_coach_plan_item_scroll_view)
    private ScrollView scrollView;                                           // 套餐列表ScrollView

        @From(R.id.btn_load_again)
    private Button loadAgainBtn;                                             // 点击重试（从新拉取）

        @From(R.id.select_coach_layout)
    private TextView selectCoach;

        @From(R.id.ragment_merchant_personal_plan_class_list_layout)
    private LinearLayout listLayout;

        @From(R.id.layout_coach_plan_item_layout)
    private LinearLayout coachPlanItemLayout;                                   // 所有套餐的容器

        @From(R.id.fragment_merchant_personal_plan_container)
    private LinearLayout containerLayout;                                    // 所有私教的容器


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_merchant_personal_plan, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    /**
     * Without arguments nothing is created or requested, so the lists stay null and the views stay
     * unfilled.
     */
    private void initData() {
        Bundle b = getArguments();
        if (b != null) {
            mCardMerchantID = b.getLong("single_card_merchant_id", -1);

            personalCoachViews = new ArrayList<>();
            plans = new ArrayList<>();
            personalCoaches = new ArrayList<>();
            fetchedPlans = new HashMap<>();

            horizontalScrollView.setHorizontalScrollBarEnabled(false);

            fetchPersonalCoach();
        }
    }

    /**
     * 获取商家所有私教列表
     */
    private void fetchPersonalCoach() {
        // Any failure status goes to fetchCoachFailed, which shows the retry layout. On success
        // the coach list is rebuilt from scratch.
        UrlRequest r = new UrlRequest(String.format(MERCHANT_MEMBERS_COACH_URL,
            mCardMerchantID));

        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                fetchCoachFailed();
            }

            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                // Cleared before parsing so that a retry does not append to the previous list. A
                // null or empty body, or a missing "coach" array, leaves the list empty and leads
                // to the total-empty UI.
                personalCoaches.clear();
                if (data != null && data.size() > 0) {
                    JSONArray coachs = WebUtils.getJsonArray(data,
                            "coach");

                    if (coachs != null && coachs.size() > 0) {

                        PersonalCoach coach;
                        int l = coachs.size();
                        for (int i = 0; i < l; ++i) {
                            JSONObject opt = (JSONObject) coachs.get(i);
                            coach = PersonalCoach.fromJson(opt);
                            personalCoaches.add(coach);
                        }
                    }
                }
                // The row rebuild is posted through ViewUtils.runInHandlerThread rather than done
                // in the callback itself.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCoachLogoUI();
                    }
                });
            }
        });
        r.start();
    }

    /**
     * 更新私教列表
     */
    private void updateCoachLogoUI() {
        // Every avatar view is dropped and recreated, so each click listener captures a fresh
        // index. Each call also triggers a plan fetch for the selected coach via getCoachUI.
        if(containerLayout != null){
            containerLayout.removeAllViews();
        }
        // An empty coach list shows only emptyLayout and skips building the row, so no plan fetch
        // happens.
        boolean coachEmpty = LangUtils.isEmpty(personalCoaches);	//判断所有私教列表是否为空？

        showTotalEmptyUI(coachEmpty);

        if (!coachEmpty) {
            int len = personalCoaches.size();
            personalCoachViews.clear();
            View view;
            LinearLayout.LayoutParams params;
            for (int i = 0; i < len; ++i) {
                view = getCoachUI(i);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
                params.leftMargin = 0;
                params.rightMargin = 0;

                // personalCoachViews stays index-aligned with personalCoaches because both are
                // filled in the same order.
                personalCoachViews.add(view);
                containerLayout.addView(view, params);
            }
        }

    }

    /**
     * 生成私教头像
     */
    private View getCoachUI(final int i) {
        // i serves both as the index into personalCoaches and as the position compared with
        // choosedPosition. The click listener captures it.
        PersonalCoach personalCoach = personalCoaches.get(i);
        View convertView = View.inflate(getActivity(),
            R.layout.ui_coach_item_no_ring, null);

        RoundLazyImageView coachLogo = (RoundLazyImageView) ViewUtils.find(convertView,
            R.id.ui_coach_avatar);
        TextView coachName = (TextView) ViewUtils.find(convertView,
            R.id.ui_coach_name);
        RoundImageView coachForeGround = (RoundImageView) ViewUtils.find(convertView,
            R.id.coach_fore_gound_img);

        // A null avatar sets the default drawable directly. An empty string sets that drawable as
        // the fallback, and setImageUrl is still called. Any other value is loaded as a URL.
        String imgUrl = personalCoach.getAvatar();
        if (imgUrl != null) {
            if (imgUrl.equals("")) {
                coachLogo
                    .setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
            }
            coachLogo.setImageUrl(imgUrl);
        } else {
            coachLogo
                .setImageResource(R.drawable.ic_user_logo_default_72_in_list);
        }

        // Only the selected coach gets the overlay and the primary-colour name. Building that view
        // is what calls fetchCoachPlan, so every row rebuild reloads or re-reads the selected
        // coach's plans.
        if (i == choosedPosition) {
            coachForeGround.setImageResource(R.drawable.photo_choose_layer);
            coachName.setTextColor(getResources().getColor(R.color.papaya_primary_color));
            fetchCoachPlan(personalCoach);		//第一次进来当前位置是0
        }
        coachName.setText(personalCoach.getName());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateChoosePositionOfCoach(i);
            }
        });

        return convertView;
    }

    /**
     * 改变点击私教的位置
     */
    private void updateChoosePositionOfCoach(int i) {
        // Tapping the coach that is already selected also rebuilds the row and calls
        // fetchCoachPlan again. That call hits the cache if the earlier response has arrived.
        choosedPosition = i;
        updateCoachLogoUI();
    }

    /**
     * 新建套餐课项目VIew
     */
    private void updateCoachPlanItemLayout() {
        // The list is rebuilt from plans. For example, three plans give a top separator, three
        // items with the third item's inner line hidden, and a bottom separator: five children in
        // all.
        if(coachPlanItemLayout != null){
            coachPlanItemLayout.removeAllViews();
        }
        final int len = plans.size();
        boolean planEmpty = (len == 0);										//判断当前私教的套餐项目列表是否为空？

        // Hides the retry and total-empty layouts, and swaps the list for planEmptyLayout when
        // there are no plans.
        showPlanEmptyUI(planEmpty);

        if (len > 0) {
            View lineView = new View(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.height = getResources().getDimensionPixelOffset(R.dimen.line_height);
            lineView.setBackgroundResource(R.color.line_gray);
            coachPlanItemLayout.addView(lineView, params);
        }

        for (int i = 0; i < len; ++i) {
            final PersonalCoachPlan p = plans.get(i);
            View v = View.inflate(getActivity(), R.layout.ui_coach_plan_item,
                null);
            View line = ViewUtils.find(v, R.id.view_line_horizontal);

            ImageView coachTypeIv = (ImageView) ViewUtils.find(v,
                R.id.iv_coach_class_type);//当前项目的课程类型图标
            TextView coachName = (TextView) ViewUtils.find(v,
                R.id.tv_coach_class_name);//当前项目的名称


            coachTypeIv.setImageResource(CardClass.getSingleClassTypeDrawableID(p.getCourse_type()));//根据course_type设置图标

            LinearLayout coachTypeLayout = (LinearLayout) ViewUtils.find(v, R.id.tv_type_coach_class_layout);
            // A capacity of 0 or less yields no badge. The label chips follow the badge in the
            // same row.
            TextView tv = initCourseTypeView(p.getMax_capacity());//获取私教是几对一
            if (tv != null) {
                coachTypeLayout.addView(tv);
            }

            int l = p.getLabels().size();
            for (int j = 0; j < l; ++j) {
                TextView tv1 = (TextView) View.inflate(getActivity(), R.layout.ui_coach_teach_type, null);
                tv1.setBackgroundResource(R.drawable.corners_personal_coach_green);
                tv1.setText(p.getLabels().get(j));
                tv1.setTextColor(getResources().getColor(R.color.personal_course_green));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The margin is set directly on LayoutParams, so the 10 is in pixels.
                params.leftMargin = 10;
                coachTypeLayout.addView(tv1, params);
            }

            LinearLayout coachContent = (LinearLayout) ViewUtils.find(v, R.id.tv_coach_class_desc_layout);
            TextView coachPrice = (TextView) ViewUtils.find(v,
                R.id.tv_coach_class_price);//找到当前项目的价格并设置


            coachName.setText(p.getName());//获取展示的项目名称
            List<String> highLights = p.getHighlights();
            //清空容器layout中所有的对象
            coachContent.removeAllViews();
            // A plan without highlights shows its single description instead. Otherwise each
            // highlight gets its own line.
            if (LangUtils.isEmpty(highLights)) {
                TextView highLight = (TextView) View.inflate(getActivity(), R.layout.personal_coach_hightlight_item, null);
                highLight.setText(p.getDesc());
                coachContent.addView(highLight);
            } else {
                for (String light : highLights) {
                    TextView highLight = (TextView) View.inflate(getActivity(), R.layout.personal_coach_hightlight_item, null);
                    highLight.setText(light);
                    coachContent.addView(highLight);
                }
            }
            // The amount is prefixed with a yuan sign, so an amount of 299 shows "¥299".
            coachPrice.setText(String.format("¥%s", p.getAmount()));//根据项目的金钱数获取价格显示内容

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    bundle.putInt("coach_plan_id",p.getId());
                    // The coach id is read from choosedPosition at tap time; it is not captured
                    // with the plan.
                    bundle.putLong("coach_id",personalCoaches.get(choosedPosition).getId());
                    bundle.putLong("msg_gym_id",mCardMerchantID);
                    bundle.putBoolean("is_erp",p.isErp);
                    JumpCenter.Jump2Activity(getActivity(), CoachPlanActivity.class, -1, bundle);

                }
            });

            // The last item's own divider is hidden because the closing separator added after the
            // loop takes its place.
            if (i == plans.size() - 1) {
                line.setVisibility(View.GONE);
            }

            coachPlanItemLayout.addView(v);
        }

        if (len > 0) {
            View lineView = new View(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            params.height = getResources().getDimensionPixelOffset(R.dimen.line_height);
            lineView.setBackgroundResource(R.color.line_gray);
            coachPlanItemLayout.addView(lineView, params);
        }
    }

    /**
     * 获取私教课几对一去进行一个展示
     */
    private TextView initCourseTypeView(int max_capacity) {
        // Uses the same chip layout as the labels, styled blue instead of green. For example,
        // max_capacity 2 gives "1V2", while 0 or a negative value gives null and the caller adds
        // nothing.
        TextView tv = (TextView) View.inflate(getActivity(), R.layout.ui_coach_teach_type, null);
        if (max_capacity <= 0) {
            tv = null;
        } else {
            tv.setText(String.format("1V%s", max_capacity));
            tv.setBackgroundResource(R.drawable.corners_personal_coach_blue);
            tv.setTextColor(getResources().getColor(R.color.personal_course_blue));
        }
        return tv;
    }

    /**
     * 拉取私教列表失败，显示网络连接失败UI
     */
    private void fetchCoachFailed() {
        // Posted through the handler, like the other view changes in this class, before the retry
        // layout is shown.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                showNetFailedUI(true);
            }
        });
    }

    /**
     * 拉取当前私教的套餐课项目
     */
    private void fetchCoachPlan(final PersonalCoach pc) {
        // A cache hit renders synchronously, with no dialog and no request. The cached list is
        // copied into plans, so later clears leave the cache intact.
        if (fetchedPlans.get(String.valueOf(pc.getId())) != null) {			//从本地去取上次拉取回来的套餐，必须和当前私教的id号对应
            plans.clear();
            plans.addAll(fetchedPlans.get(String.valueOf(pc.getId())));		//取当前私教的套餐
            updateCoachPlanItemLayout();
        } else {
            ((BaseActivity) getActivity()).showLoadingDialog();
            HashMap<String, Object> params = new HashMap<>();
            params.put(COACH_PLAN_GYM_ID, mCardMerchantID);				//商家id
            params.put(COACH_PLAN_COACH_ID, pc.getId());				//私教id

            UrlRequest r = new UrlRequest(COACH_PLAN_URL, params);

            r.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                    // Failures are not cached, so selecting this coach again sends a new request.
                    // The retry button reloads the whole coach list rather than this request.
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have lost its activity by the time this runs. In
                            // that case the dialog cast and the view changes are skipped.
                            if (getActivity() == null) {
                                return;
                            }
                            ((BaseActivity) getActivity()).dismissLoadingDialog();
                            showNetFailedUI(true);
                        }
                    });
                }

                @Override
                public void requestFinished(UrlRequest request) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            ((BaseActivity) getActivity()).dismissLoadingDialog();
                            // The dialog is dismissed even when the coach is no longer selected.
                            // The visibility switch applies only to the current coach.
                            if (!isChoosedCoach(pc)) {
                                return;
                            }
                            showNetFailedUI(false);
                        }
                    });

                    // Parsing and caching happen for every successful response, whether or not its
                    // coach is still selected, so switching back later uses the cache.
                    JSONObject data = request.getJsonData();
                    JSONArray courses = data == null ? null : WebUtils.getJsonArray(data,
                        "courses");			//所有课程容器

                    // plans is changed in the posted runnable below, only for the selected coach.
                    // A separate list is cached so that a later plans.clear() does not empty the
                    // cache entry.
                    final List<PersonalCoachPlan> coachPlanList = new ArrayList<>();
                    for (int i = 0; courses != null && i < courses.size(); ++i) {			//解析取出所有课程
                        JSONObject j = (JSONObject) courses.get(i);
                        coachPlanList.add(PersonalCoachPlan.fromJson(j));
                    }
                    // An empty list is cached too, so a coach with no plans is not requested
                    // again.
                    fetchedPlans.put(String.valueOf(pc.getId()), coachPlanList);		//id对应上

                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, select coach A and then tap coach B before A's response
                            // arrives. A's plans are cached above, but plans keeps B's content.
                            if (getActivity() == null || !isChoosedCoach(pc)) {
                                return;
                            }
                            plans.clear();
                            plans.addAll(coachPlanList);
                            updateCoachPlanItemLayout();
                        }
                    });
                }
            });
            r.start();
        }
    }

    /**
     * Compares by id rather than index, so a response matches its own coach even after row
     * rebuilds. The size check guards a selection that lies beyond a shorter list.
     */
    private boolean isChoosedCoach(PersonalCoach pc) {
        return choosedPosition < personalCoaches.size()
            && personalCoaches.get(choosedPosition).getId() == pc.getId();
    }

    /**
     * 根据参数显示网络失败UI
     */
    private void showNetFailedUI(boolean isFailed) {
        // On failure, hides the coach row, plan list and empty layout, and wires the retry button
        // to onClick. On success, clears that listener and makes emptyLayout visible; the empty
        // helpers set emptyLayout again when they run.
        loadAgainLayout.setVisibility(isFailed ? View.VISIBLE : View.GONE);

        scrollView.setVisibility(isFailed ? View.GONE : View.VISIBLE);
        coachPlanItemLayout.setVisibility(isFailed ? View.GONE : View.VISIBLE);
        horizontalScrollView.setVisibility(isFailed ? View.GONE : View.VISIBLE);
        selectCoach.setVisibility(isFailed ? View.GONE : View.VISIBLE);
        emptyLayout.setVisibility(isFailed ? View.GONE : View.VISIBLE);
        loadAgainBtn.setOnClickListener(isFailed ? this : null);
    }

    /**
     * 根据参数显示空UI
     */
    private void showTotalEmptyUI(boolean isEmpty) {
        // Used after the coach list loads. An empty list shows only emptyLayout. In either case
        // the retry and plan-empty layouts are hidden.
        scrollView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        coachPlanItemLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        loadAgainLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        horizontalScrollView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        selectCoach.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        planEmptyLayout.setVisibility(View.GONE);
    }

    /**
     * 根据参数显示套餐项目空UI
     */
    private void showPlanEmptyUI(boolean isEmpty) {
        // Used after plans load. Keeps the coach row visible and chooses between the plan list and
        // planEmptyLayout.
        coachPlanItemLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        loadAgainLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        horizontalScrollView.setVisibility(View.VISIBLE);
        selectCoach.setVisibility(View.VISIBLE);
        planEmptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // A retry restarts from the coach list, not the plan request. Plans already in
        // fetchedPlans stay cached.
        if (v == loadAgainBtn) {
            fetchPersonalCoach();
        }
    }
}
