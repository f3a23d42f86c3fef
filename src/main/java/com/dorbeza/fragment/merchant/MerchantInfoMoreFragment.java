/*
 * Shows extra information about one merchant: up to three personal courses for a chosen date, up
 * to three year cards, and a row of feature tiles. initData reads the merchant id and date from
 * the arguments and, for a positive id, starts three independent loads. Personal courses come back
 * through a CardDataManager callback, year cards arrive as a MerchantCardYear EventBus event, and
 * features come from a UrlRequest. Every feature other than a shown live count triggers a second
 * user-status request, which writes the shared state field and then adds its tile. Results from
 * the request threads are moved onto the UI thread with ViewUtils.runInHandlerThread before any
 * view is touched.
 */
package com.dorbeza.fragment.merchant;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.YearCardActivity;
import com.dorbeza.activity.coach.PersonalCourseActivity;
import com.dorbeza.activity.gym.MerchantOpenDoorActivity;
import com.dorbeza.activity.gym.MerchantTimeCountActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.CardMerchantInfo;
import com.dorbeza.model.CardYear;
import com.dorbeza.model.MerchantCardYear;
import com.dorbeza.model.PersonalCourse;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MerchantInfoMoreFragment extends BaseFragment implements View.OnClickListener {
    private static final String FETCH_MERCHANT_MORE_FUNCTION = "client/gym/%s/feature";
    private static final String FETCH_USER_STATE_IN_MERCHANT = "client/gym/%s/user-status";
    private static final String[] usrNameArray = CardManager.getApplicationContext().getResources().getStringArray(R.array.merchant_more_function_name);
    /**
     * Holds -1 until an id arrives from the arguments or from a CardMerchantInfo event. The fetch
     * methods test it before requesting, and the request URLs and opened screens use it.
     */
    private long mCardMerchantID = -1;
    private View layoutContent;
    private ProgressBar pgb;
    private ImageView personalCourseImg;
    private RelativeLayout coachPlanLayout;
    private LinearLayout coachPlanContainer;
    private LinearLayout moreFunctionLayout;
    private CardMerchantInfo mCardMerchant;
    private TextView tvNoCourse;
    private RelativeLayout yearCardLayout;
    private LinearLayout yearCardContainer;
    private TextView yearCardMoreTv;
    private Date mSelectDateCoach;
    private TextView tvNoYearCard;
    /**
     * Last year-card answer from the event bus; updateUI reads its list, so updateUI only runs
     * after this is set.
     */
    private MerchantCardYear cardYear;
    private static final int YEAR_CARD_LIMIT_NUM = 3;
    private static final int PERSONAL_COURSE_LIMIT_NUM = 3;
    ImageView yearCardArrowIcon;
    ImageView personalCourseArrowIcon;
    private LinearLayout personalCourseLoadFailedLayout;
    private LinearLayout yearCardLoadFailedLayout;
    private Button personalCourseLoadBtn;
    private Button yearCardLoadBtn;
    /**
     * User status at this merchant, taken from the last user-status answer and defaulting to 2
     * when the field is missing. The door tile's click reads it to choose the screen it opens.
     */
    private int state = 2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutContent = inflater.inflate(R.layout.fragment_merchant_info_more, container, false);
        initUI();
        // Registered only after initUI, because both subscribers touch views found there, and
        // before initData fetches, as the answers are posted from the request's thread. It is
        // unregistered in onDetach.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initData();
        return layoutContent;
    }

    /**
     * getArguments() is dereferenced directly, so the fragment must be created with an arguments
     * bundle. Without a positive merchant id, nothing is fetched and every section keeps its
     * layout defaults.
     */
    private void initData() {
        Bundle bundle = getArguments();
        // Without a chosen date, courses are looked up for the current moment.
        if (bundle.get("card_merchant_select_date") != null) {
            mSelectDateCoach = (Date) bundle.get("card_merchant_select_date");
        } else {
            mSelectDateCoach = new Date();
        }
        if (bundle.get("single_card_merchant_id")!= null)
            mCardMerchantID = (long) bundle.get("single_card_merchant_id");
        // The three loads are not ordered against each other, and each one updates only its own
        // section.
        if (mCardMerchantID > 0) {
            fetchPersonalCourse();
            fetchYearCard();
            fetchMerchantFunction();
        }
    }

    private void initUI() {
        pgb = (ProgressBar) ViewUtils.find(layoutContent, R.id.coach_plan_pb);
        personalCourseImg =  (ImageView) ViewUtils.find(layoutContent,R.id.iv_personal_course_icon);
        coachPlanLayout = (RelativeLayout) ViewUtils.find(layoutContent, R.id.personal_coach_plan_layout);
        coachPlanContainer = (LinearLayout) ViewUtils.find(layoutContent, R.id.tv_coach_plan_item_layout);
        moreFunctionLayout = (LinearLayout) ViewUtils.find(layoutContent, R.id.merchant_more_function_layout);
        tvNoCourse = (TextView) ViewUtils.find(layoutContent, R.id.tv_no_plan);
        yearCardLayout = (RelativeLayout) ViewUtils.find(layoutContent, R.id.layout_year_card);
        yearCardContainer = (LinearLayout) ViewUtils.find(layoutContent, R.id.layout_year_card_container);
        yearCardMoreTv = (TextView) ViewUtils.find(layoutContent, R.id.tv_year_card_more);
        tvNoYearCard = (TextView) ViewUtils.find(layoutContent, R.id.tv_no_year_card_plan);
        yearCardArrowIcon = (ImageView) ViewUtils.find(layoutContent,R.id.iv_year_card_icon);
        personalCourseArrowIcon = (ImageView) ViewUtils.find(layoutContent,R.id.iv_personal_course_icon);
        personalCourseLoadFailedLayout = (LinearLayout) ViewUtils.find(layoutContent,R.id.load_personal_course_failed_layout);
        yearCardLoadFailedLayout = (LinearLayout) ViewUtils.find(layoutContent,R.id.load_year_card_failed_layout);
        personalCourseLoadBtn = (Button) ViewUtils.find(layoutContent,R.id.btn_personal_course_load_again);
        yearCardLoadBtn = (Button) ViewUtils.find(layoutContent,R.id.btn_year_card_load_again);

        // Set here so the year-card header is clickable before any data arrives.
        // updateyearCardContainer removes it again when the loaded list is empty.
        yearCardLayout.setOnClickListener(this);
    }

    /**
     * Keeps the merchant so a course click can check isBanned, and replaces the id so later
     * retries and tile clicks use this merchant.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantReceiveMainThread(CardMerchantInfo event) {
        mCardMerchant = event;
        if (mCardMerchant != null)
            mCardMerchantID = mCardMerchant.getId();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantYearCardReceiveMainThread(MerchantCardYear event) {
        cardYear = event;
        // The failure or success layout is applied first, so the visibility choices in updateUI
        // win for the list, the arrow and the empty text.
        yearCardFailed(event.bResult);
        updateUI();
        // An empty list on failure must not bring the empty text back over the retry layout.
        if (!event.bResult) {
            tvNoYearCard.setVisibility(View.GONE);
        }
    }

    private void updateUI() {
        updateyearCardContainer(cardYear.getCardYearList());
    }

    /**
     * Rebuilds the year-card list from scratch each time, so repeated events or retries do not
     * stack items.
     */
    private void updateyearCardContainer(List<CardYear> yearCards) {
        if (yearCardContainer != null) {
            yearCardContainer.removeAllViews();
        }
        // An empty or missing list hides the arrow and the container, shows the empty text and
        // removes the header click, because there is nothing to open.
        if (LangUtils.isEmpty(yearCards)) {
            yearCardArrowIcon.setVisibility(View.GONE);
            yearCardLayout.setOnClickListener(null);
            yearCardContainer.setVisibility(View.GONE);
            tvNoYearCard.setVisibility(View.VISIBLE);
        } else {
            yearCardArrowIcon.setVisibility(View.VISIBLE);
            yearCardContainer.setVisibility(View.VISIBLE);
            tvNoYearCard.setVisibility(View.GONE);
            yearCardLayout.setOnClickListener(this);
            boolean beyond3yearCard = false;
            // The "all" text appears only when the list is longer than what is drawn. For example,
            // five cards give the formatted title with 5, while three cards hide it.
            if (yearCards.size() > YEAR_CARD_LIMIT_NUM) {
                beyond3yearCard = true;
            }
            if (beyond3yearCard) {
                yearCardMoreTv.setVisibility(View.VISIBLE);
                yearCardMoreTv.setText(getString(R.string.merchant_year_card_title_all, yearCards.size()));
            } else {
                yearCardMoreTv.setVisibility(View.GONE);
            }
            // At most three items are drawn. The last-item flag compares against the full list
            // size, so a list of 2 hides the line under item 1. A list of 5 hides no line, because
            // index 4 is never drawn.
            for (int i = 0; i < Math.min(yearCards.size(), YEAR_CARD_LIMIT_NUM) && null != yearCardContainer; i++) {
                yearCardContainer.addView(generateYearCardItemView(yearCards.get(i), i==yearCards.size() - 1));
            }
        }
    }
    /**
     * Used by a course item's click when the merchant is banned. The positive button's listener
     * has an empty body.
     */
    private void showConflictDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity()).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        CustomDialog dialog = builder.create();
        CustomDialogHelper.setIconDialogMessage(dialog,R.drawable.ic_book_failed,getString(R.string.merchant_is_banned));
        dialog.show();
    }
    @Override
    public void onClick(View v) {
        // The year-card screen gets the merchant id as a String here. The course screen below gets
        // it as a long, together with the selected date.
        if (v  == yearCardLayout) {
            Bundle bundle = new Bundle();
            bundle.putString("single_card_merchant_id", LangUtils.parseString(mCardMerchantID));
            JumpCenter.Jump2Activity(getActivity(), YearCardActivity.class, -1, bundle);
        }else if (v == coachPlanLayout){
            Bundle bundle = new Bundle();
            bundle.putLong("single_card_merchant_id", mCardMerchantID);
            bundle.putSerializable("card_merchant_select_date",mSelectDateCoach);
            JumpCenter.Jump2Activity(getActivity(), PersonalCourseActivity.class, -1, bundle);
        }
    }

    /**
     * On failure, the list and empty text are hidden and the retry button starts a fresh year-card
     * fetch. The result comes back through the event bus again, not through a callback. On
     * success, the retry listener is removed and the arrow is hidden until updateUI decides from
     * the list.
     */
    private void yearCardFailed(boolean bResult) {
        if (!bResult) {
            yearCardContainer.setVisibility(View.GONE);
            tvNoYearCard.setVisibility(View.GONE);
            yearCardLoadFailedLayout.setVisibility(View.VISIBLE);
            yearCardLoadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchYearCard();
                }
            });
        } else {
            yearCardArrowIcon.setVisibility(View.GONE);
            yearCardContainer.setVisibility(View.VISIBLE);
            tvNoYearCard.setVisibility(View.GONE);
            yearCardLoadFailedLayout.setVisibility(View.GONE);
            yearCardLoadBtn.setOnClickListener(null);
        }
    }
    /**
     * Builds the live-count tile in code: a 36-unit box with the count inside and a label beneath
     * it. Its width is a quarter of SysUtils.WIDTH, the same width fetchMerchantInState gives the
     * other tiles.
     */
    private View initRealTimeMerchantUserNumView(int userNum) {
        RelativeLayout realTimeLayout = new RelativeLayout(getActivity());
        realTimeLayout.setBackgroundResource(R.drawable.item_white_to_alpha);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        realTimeLayout.setPadding(0, ViewUtils.rp(20), 0, ViewUtils.rp(20));
        layoutParams.width = SysUtils.WIDTH/4;
        realTimeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        realTimeLayout.setLayoutParams(layoutParams);
        TextView title = new TextView(getActivity());
        RelativeLayout.LayoutParams rippleparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        title.setBackgroundResource(R.drawable.shape_real_time_people_num_merchant);
        title.setTextSize(16);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // The id is assigned so the label below can be placed with RelativeLayout.BELOW against
        // this view.
        title.setId(R.id.merchant_function_title_icon);
        title.setTextColor(getResources().getColor(R.color.brown_real_time_bg));
        title.setGravity(Gravity.CENTER);
        title.setText(String.valueOf(userNum));
        rippleparam.height = ViewUtils.rp(36);
        rippleparam.width = ViewUtils.rp(36);
        rippleparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        realTimeLayout.addView(title, rippleparam);

        TextView intro = new TextView(getActivity());
        RelativeLayout.LayoutParams textparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        intro.setTextColor(getResources().getColor(R.color.text_color_net_btn));
        intro.setTextSize(13);
        intro.setSingleLine(true);
        intro.setEllipsize(TextUtils.TruncateAt.END);
        intro.setText(getString(R.string.merchant_more_function_num_of_in_merchant));
        textparam.addRule(RelativeLayout.BELOW, R.id.merchant_function_title_icon);
        textparam.topMargin = ViewUtils.rp(8);
        textparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        realTimeLayout.addView(intro, textparam);
        return realTimeLayout;
    }
    /**
     * Inflates a generic feature tile. Only feature 2 gets a click handler; tiles for any other
     * feature number are shown but do nothing when tapped.
     */
    private View initOtherMerchantFunctionView(int function) {
        View functionView = View.inflate(getActivity(), R.layout.ui_merchant_info_function_layout, null);
        RelativeLayout contentLayout = (RelativeLayout) ViewUtils.find(functionView,R.id.function_content_view);
        ImageView topIcon = (ImageView) ViewUtils.find(functionView,R.id.merchant_function_top_icon);
        TextView title = (TextView) ViewUtils.find(functionView,R.id.merchant_function_name);
        if (function == 2) {
            functionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // state is read at click time, so it reflects the latest user-status answer.
                    // Any value other than 1, including the default 2, opens the door screen with
                    // QR action 1. A state of 1 opens the time-count screen.
                    if (state != 1) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("merchant_open_door_merchant_id",mCardMerchantID);
                        bundle.putInt("state_in_or_out_merchant",state);
                        bundle.putInt("action_of_using_qr_code", 1);
                        JumpCenter.Jump2Activity(getActivity(), MerchantOpenDoorActivity.class, -1, bundle);
                    }else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("state_in_or_out_merchant",state);
                        bundle.putLong("merchant_open_door_merchant_id",mCardMerchantID);
                        JumpCenter.Jump2Activity(getActivity(), MerchantTimeCountActivity.class, -1, bundle);
                    }

                }
            });
        }

        return functionView;
    }

    /**
     * Can be called from the request's thread, so all view changes are posted to the UI thread. It
     * hides the progress, icon and empty text, removes the header click, and wires the retry
     * button to run the whole course fetch again.
     */
    private void showFetchPersonalCourseFailedUI() {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                personalCourseImg.setVisibility(View.GONE);
                pgb.setVisibility(View.GONE);
                tvNoCourse.setVisibility(View.GONE);
                coachPlanLayout.setOnClickListener(null);
                //显示重新加载布局
                personalCourseLoadFailedLayout.setVisibility(View.VISIBLE);
                personalCourseLoadBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fetchPersonalCourse();
                            }
                        });
            }
        });
    }

    /**
     * Inflates one year-card row. The caller decides whether its bottom divider is hidden.
     */
    private View generateYearCardItemView(final CardYear yearCard, boolean bHideBottomLine) {
        final View convertView = View.inflate(getActivity(), R.layout.merchant_info_year_card_item, null);
        View viewCallBottomLine = convertView.findViewById(R.id.year_card_item_bottom_line);
        if (bHideBottomLine) {
            viewCallBottomLine.setVisibility(View.INVISIBLE);
        } else {
            viewCallBottomLine.setVisibility(View.VISIBLE);
        }
        TextView tvRealPrice = (TextView) convertView.findViewById(R.id.tv_year_card_price);
        TextView tvOldPrice = (TextView) convertView.findViewById(R.id.tv_year_card_price_old);
        // Sets the paint flags so the original price is drawn struck through and anti-aliased.
        tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_year_card_title);
        TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_year_card_tip);
        tvTitle.setText(yearCard.getTitle());
        tvDesc.setText(yearCard.getShortDesc());
        tvRealPrice.setText(getString(R.string.format_money,yearCard.getSellPriceDesc()));
        // An original price of -1 means there is no original price, so the struck-through field is
        // hidden.
        if (yearCard.getOrgPrice() == -1) {
            tvOldPrice.setVisibility(View.GONE);
        } else {
            tvOldPrice.setVisibility(View.VISIBLE);
            tvOldPrice.setText(getString(R.string.format_money,yearCard.getOrgPriceDesc()));
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The clicked card is passed as its group id, its card id and its full JSON
                // dictionary, so the next screen can show it without looking it up first.
                bundle.putString("single_card_merchant_id", String.valueOf(yearCard.getGID()));
                bundle.putString("activity_card_year_id", yearCard.getCardID());
                bundle.putString("activity_year_card", yearCard.jsonDict().toString());
                JumpCenter.Jump2Activity(getActivity(), YearCardActivity.class, -1, bundle);
            }
        });
        return convertView;
    }



    /**
     * Clears and refills the row of type tags. Each tag is green by default with an 8-unit left
     * margin. A tag whose text starts with "1V" is recoloured blue after the default is set.
     */
    private void generateCourseTypeTips(List<String> types,LinearLayout layoutTypes) {
        layoutTypes.removeAllViews();
        for (String type : types) {
            TextView tv = new TextView(getActivity());
            tv.setText(type);
            tv.setPadding(ViewUtils.rp(4), ViewUtils.rp(2), ViewUtils.rp(4), ViewUtils.rp(2));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setTextColor(getResources().getColor(R.color.personal_course_green));
            tv.setBackgroundResource(R.drawable.corners_personal_coach_green);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = ViewUtils.rp(8);
            if (type.startsWith("1V")) {
                tv.setTextColor(getResources().getColor(R.color.personal_course_blue));
                tv.setBackgroundResource(R.drawable.corners_personal_coach_blue);
            }
            layoutTypes.addView(tv,lp);
        }
    }

    /**
     * Builds one course row. The time is shown only when both ends are known, and the status/price
     * text follows a fixed order of checks.
     */
    private View generatePersonalCourseView(final PersonalCourse personalCourse) {
        View convertView = View.inflate(getActivity(), R.layout.item_personal_course, null);
        TextView tvCourseName = (TextView) convertView.findViewById(R.id.tv_course_name);
        LinearLayout layoutCourseType = (LinearLayout) convertView.findViewById(R.id.layout_course_types);
        TextView tvTime = (TextView) convertView.findViewById(R.id.tv_course_time);
        TextView tvCoursePrice = (TextView) convertView.findViewById(R.id.tv_course_price);
        TextView tvCoachName = (TextView) convertView.findViewById(R.id.tv_course_coach_name);
        RoundLazyImageView ivCoachAvator = (RoundLazyImageView) convertView.findViewById(R.id.iv_coach_avator);
        tvCourseName.setText(personalCourse.getName());
        /*
        格式化金额
         */
        NumberFormat doubleFormatter = new DecimalFormat("0.##");
    /*
    组装课程时间
     */
        if (personalCourse.getStartTime() != null && personalCourse.getEndTime() != null) {
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
            String strTime = timeFormatter.format(personalCourse.getStartTime()) + "-" + timeFormatter.format(personalCourse.getEndTime());
            tvTime.setText(strTime);
        }

    /*
    设置Item价格
     */
        int nRemaining = personalCourse.getRemaining();
        String coursePrice;
        // Earlier checks win: an already booked course shows "booked" even if it is not bookable
        // or has no places left.
        if (personalCourse.isOrdered()) {
            coursePrice = getResources().getString(R.string.already_book);
            tvCoursePrice.setText(coursePrice);
            tvCoursePrice.setTextColor(getResources().getColor(R.color.papaya_primary_color));
        } else if (!personalCourse.isClassBookable()) {
            coursePrice = getResources().getString(R.string.not_bookable);
            tvCoursePrice.setText(coursePrice);
            tvCoursePrice.setTextColor(getResources().getColor(R.color.text_color_gray));
        } else if (nRemaining <= 0 && nRemaining != -1) {
            coursePrice = getResources().getString(R.string.no_remaining);
            tvCoursePrice.setText(coursePrice);
            tvCoursePrice.setTextColor(getResources().getColor(R.color.text_color_gray));
        } else {
            // The amount is divided by 100 and printed with at most two decimals, dropping
            // trailing zeros. For example, 12550 becomes "125.5" and 9900 becomes "99".
            String strSinglePrice = doubleFormatter.format(personalCourse.getAmount() / 100.0);
            String strSinglePriceKey = getResources().getString(R.string.format_money, strSinglePrice);
            tvCoursePrice.setText(strSinglePriceKey);
            tvCoursePrice.setTextColor(getResources().getColor(R.color.papaya_primary_color));
        }

    /*
    设置教练信息
     */
        ivCoachAvator.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
        // A null image key sets the default picture directly. An empty key switches the
        // placeholder to the default picture before the key is handed to the lazy loader.
        if (personalCourse.getCoachImg() != null) {
            if (personalCourse.getCoachImg().equals("")) {
                ivCoachAvator.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
            }
            ivCoachAvator.setImageKey(personalCourse.getCoachImg());
        } else {
            ivCoachAvator.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
        }
        List<String> typesList = personalCourse.getTypeTips();
        if (LangUtils.isEmpty(typesList)) {
            layoutCourseType.setVisibility(View.GONE);
        } else {
            layoutCourseType.setVisibility(View.VISIBLE);
            generateCourseTypeTips(typesList,layoutCourseType);
        }
        tvCoachName.setText(personalCourse.getCoachName());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Booking from a banned merchant is stopped here with a dialog, but only once a
                // CardMerchantInfo event has supplied the merchant. Before that, the click always
                // opens the class screen.
                if (mCardMerchant != null && mCardMerchant.isBanned()) {
                    showConflictDialog();
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("single_card_class_id",personalCourse.getCourseID());
                bundle.putSerializable("card_merchant_select_date",mSelectDateCoach);
                JumpCenter.Jump2Activity(getActivity(),ClassInfoActivity.class,-1,bundle);
            }
        });
        return convertView;
    }

    /**
     * Loads the merchant's feature list and fills the tile row.
     */
    private void fetchMerchantFunction() {
        UrlRequest request = new UrlRequest(String.format(FETCH_MERCHANT_MORE_FUNCTION, mCardMerchantID));
        request.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject results = request.getJsonData();
                // The live count is read before the null check and falls back to -1, which later
                // stops the live-count tile from being shown.
                final int onlineNum = WebUtils.getJsonInt(results, "online_num", -1);
                if (results != null) {
                    JSONArray array = WebUtils.getJsonArray(results, "features");
                    if (array != null) {
                        final int count = array.size();
                        // An empty feature list hides the whole tile row. A missing or unparsable
                        // features array changes nothing and leaves the row as laid out.
                        if (count == 0) {
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    moreFunctionLayout.setVisibility(View.GONE);
                                }
                            });

                        } else {
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    moreFunctionLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            // Each feature is posted separately. A live-count tile is added as its
                            // runnable runs. Every other feature waits for its own status request,
                            // so those tiles are appended when each answer returns and may not
                            // follow the array order.
                            for (int i = 0; i < count; i++) {
                                final int feature = WebUtils.getJsonInt(array,i);
                                ViewUtils.runInHandlerThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Feature 1 with an unknown count (-1) is not skipped. It
                                        // goes through the status request and becomes a plain tile
                                        // like any other feature.
                                        if (feature == 1 && onlineNum != -1) {
                                            moreFunctionLayout.addView(initRealTimeMerchantUserNumView(onlineNum));
                                        }else {
                                            fetchMerchantInState(feature);
                                        }
                                    }
                                });

                            }
                        }
                    }
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int status, String error) {

                // On a failed request the whole tile row is hidden, with no retry.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        moreFunctionLayout.setVisibility(View.GONE);
                    }
                });
            }
        });
        request.start();
    }
    /**
     * Used both for the first load and by the retry button. The answer is delivered as a
     * MerchantCardYear event to onMerchantYearCardReceiveMainThread.
     */
    private void fetchYearCard() {
        if (mCardMerchantID >= 0) {
            CardDataManager.fetchMerchantYearCard(mCardMerchantID);
        }
    }

    /**
     * Must run on the UI thread, since it changes the progress bar and icon directly before the
     * request starts. A missing list in a successful result is treated the same as a failure.
     */
    private void fetchPersonalCourse() {
        if (mCardMerchantID >= 0) {
            pgb.setVisibility(View.VISIBLE);
            personalCourseImg.setVisibility(View.GONE);
            CardDataManager.fetchPersonalCourseOfMerchant(mCardMerchantID, mSelectDateCoach, new CardDataManager.DataResultListener() {
                @Override
                public void onFinish(boolean bResult, Object... objects) {
                    if (bResult) {
                        if (objects != null && objects.length > 0) {
                            // objects[0] is cast without a check, so the data manager must put an
                            // ArrayList of PersonalCourse first.
                            final ArrayList<PersonalCourse> list = (ArrayList<PersonalCourse>) objects[0];
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    //隐藏重新加载布局
                                    personalCourseLoadFailedLayout.setVisibility(View.GONE);
                                    personalCourseLoadBtn.setOnClickListener(null);
                                    personalCourseImg.setVisibility(View.VISIBLE);
                                    if (LangUtils.isEmpty(list)) {
                                        personalCourseImg.setVisibility(View.GONE);
                                        coachPlanContainer.setVisibility(View.GONE);
                                        coachPlanLayout.setOnClickListener(null);
                                        pgb.setVisibility(View.GONE);
                                        tvNoCourse.setVisibility(View.VISIBLE);
                                    } else {
                                        pgb.setVisibility(View.GONE);
                                        // Rows are appended without clearing coachPlanContainer
                                        // first. The container is shown and the header made
                                        // clickable as soon as one course exists, and at most
                                        // three rows are added.
                                        for (int i = 0; i < Math.min(list.size(), PERSONAL_COURSE_LIMIT_NUM); i++) {
                                            coachPlanContainer.setVisibility(View.VISIBLE);
                                            coachPlanLayout.setOnClickListener(MerchantInfoMoreFragment.this);
                                            coachPlanContainer.addView(generatePersonalCourseView(list.get(i)));
                                        }
                                    }
                                }
                            });
                        } else {
                            showFetchPersonalCourseFailedUI();
                        }
                    } else {
                        showFetchPersonalCourseFailedUI();
                    }
                }
            });
        }
    }
    /**
     * Asks for the user's status at the merchant once per feature that needs a plain tile. Each
     * answer overwrites the shared state before its tile is added, so the last answer to arrive
     * decides the door tile's action.
     */
    private void fetchMerchantInState(final int feature) {
        UrlRequest request = new UrlRequest(String.format(FETCH_USER_STATE_IN_MERCHANT,mCardMerchantID));
        request.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject results = request.getJsonData();
                // The tile is added only when the answer has JSON. A failed request or an empty
                // body adds no tile for that feature.
                if (results != null) {
                    state = WebUtils.getJsonInt(results,"status",2);
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams rippleparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
                            // Each plain tile is a quarter of the screen width wide and fills the
                            // row's height.
                            rippleparam.width = SysUtils.WIDTH/4;
                            moreFunctionLayout.addView(initOtherMerchantFunctionView(feature),rippleparam);
                        }
                    });
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int status, String error) {

            }
        });
        request.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }
}
