/*
 * A home-screen card view for one gym membership. It inflates a layout, injects its child views,
 * and then redraws itself each time `updateUI` is given a `MerchantCard`. That redraw rebuilds a
 * grid of function shortcuts, shows renewal, class and inactive-card reminders from stored
 * preferences, and starts network requests for the coach list, the unread topic count and the
 * open-door state. Request callbacks post their UI changes through `ViewUtils.runInHandlerThread`.
 * Taps on the grid and on the buttons open other activities, with the current card's merchant ID
 * passed in a `Bundle`. The `isXXCard` flag, set from the card, chooses the grid contents, the
 * reminder source and most click behaviour.
 */
package com.dorbeza.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.BookClassListActivity;
import com.dorbeza.activity.JumpCenterActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.QRCodeScanningActivity;
import com.dorbeza.activity.card.CardLeftDaysActivity;
import com.dorbeza.activity.coach.CoachDetailActivity;
import com.dorbeza.activity.coach.CoachListsActivity;
import com.dorbeza.activity.gym.MerchantCardBuyCardActivity;
import com.dorbeza.activity.gym.MerchantMomentsActivity;
import com.dorbeza.activity.gym.MerchantOpenDoorActivity;
import com.dorbeza.activity.gym.MerchantTimeCountActivity;
import com.dorbeza.activity.gym.MerchantWithClassesListActivity;
import com.dorbeza.activity.pay.BuyCardActivity;
import com.dorbeza.activity.pay.OrderListActivity;
import com.dorbeza.activity.promotion.PromotionActivity;
import com.dorbeza.activity.shower.ShowerBalanceActivity;
import com.dorbeza.activity.treadmill.TreadmillStartActivity;
import com.dorbeza.activity.treadmill.TreadmillUserInfoActivity;
import com.dorbeza.activity.user.UserCoachCourseListActivity;
import com.dorbeza.activity.user.UserFavoriteGymsActivity;
import com.dorbeza.activity.user.UserPhysicalRecordActivity;
import com.dorbeza.adapter.CoachGridAdapter;
import com.dorbeza.adapter.UsrServiceItemAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardOrder;
import com.dorbeza.model.CardSimpleClass;
import com.dorbeza.model.CardSimpleMerchant;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.FitDataToday;
import com.dorbeza.model.MerchantCard;
import com.dorbeza.model.PersonalCoach;
import com.dorbeza.model.UsrServiceItem;
import com.dorbeza.model.beans.UnactivedCard;
import com.dorbeza.model.response.NearOrdersResponseItem;
import com.dorbeza.model.response.XXNearOrdersResponseItem;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MerchantCardView extends RelativeLayout implements View.OnClickListener{
    private Context context;

    @From(R.id.merchant_card_view_title_layout)
    private RelativeLayout titleLayout;

    @From(R.id.fragment_home_card_title)
    private TextView cardTitleTv;

    @From(R.id.fragment_home_card_online_num_title)
    private TextView onlineNumTitle;
    @From(R.id.fragment_home_card_online_num)
    private TextView onlineNumTv;

    @From(R.id.fragment_home_card_left_day_title)
    private TextView leftDayTitle;
    @From(R.id.fragment_home_card_left_day)
    private TextView leftDayTv;

    @From(R.id.layout_gym_coach_container)
    private GridView coachGrid;
    @From(R.id.merchant_card_view_layout_gym_coach)
    private RelativeLayout coachContainer;
    @From(R.id.iv_gym_coach_icon)
    private ImageView coachIcon;
    private CoachGridAdapter mCoachAdapter;

    /**
     * Loaded once when the view is built, from the application context. Each name pairs by index
     * with the icon at the same position in `funcMerchantIconArray`.
     */
    private String[] funcMerchantNameArray = CardManager.getApplicationContext().getResources().getStringArray(R.array.merchant_card_function_type);
    /**
     * Index order matters. `initFuncData` drops index 4 (shower), 5 (report) and 6 (treadmill)
     * when the gym lacks that feature. `doJump` dispatches on these resource IDs, so each icon in
     * one grid must be distinct.
     */
    private int[] funcMerchantIconArray = {
        R.drawable.func_my_order,
        R.drawable.func_order_project,
        R.drawable.func_gym_talk,
        R.mipmap.ic_my_coach,
        R.drawable.func_shower,
        R.mipmap.tc_report_icon,
        R.mipmap.running_icon,
    };

    /**
     * Names for the XX-card grid. They pair by index with `funcXXIconArray`, and `initFuncData`
     * never emits indexes 4 or 5 for XX cards.
     */
    private String []funcXXNameArray = CardManager.getApplicationContext().getResources().getStringArray(R.array.xx_special_card_function_type);
    private int []funcXXIconArray = {
        R.drawable.func_my_order,
        R.drawable.func_order_project,
        R.drawable.func_my_attention,
        R.drawable.func_buy,
    };

    /**
     * Active name and icon arrays, pointed at the merchant or XX set by `initFuncArray` whenever
     * `isXXCard` changes.
     */
    private String []funcNameArray;
    private int []funcIconArray;
    @From(R.id.fragment_home_card_function_item_grid)
    private GridView funcGridView;

    @From(R.id.fragment_home_card_fit_data_layout)
    private FitDataTodayView todayView;

    private List<UsrServiceItem> funcData;
    private UsrServiceItemAdapter funcAdapter;

    /**
     * Set from the card in `updateUI`. It switches the grid, the reminder key, the click targets
     * and the left-day behaviour between the two card kinds.
     */
    private boolean isXXCard = false;

    private MerchantCard mCurrentCard;

    @From(R.id.sensitize_renew_btn)
    private Button activeCardBtn;

    @From(R.id.merchant_card_view_buy_coach_layout)
    private LinearLayout buyCoachLayout;

    @From(R.id.merchant_card_view_buy_vip_layout)
    private LinearLayout buyVipLayout;

    @From(R.id.open_door_floating_btn)
    private TextView openDoorBtn;

    private static final String MERCHANT_TOPIC_UNREAD_COUNT_URL = "client/gym/%s/message-count";
    private static final String FETCH_USER_STATE_IN_MERCHANT = "client/gym/%s/user-status";
    /**
     * `isSupportOpenDoor` is filled in by `initDataForOpenDoor` and `fetchMerchantInState`, not by
     * `updateUI`. It only drives the open-door button's visibility.
     */
    private boolean isSupportOpenDoor = false;
    private boolean isSupportedShower = false;
    private boolean isSupportedTreadmill = false;

    @From(R.id.merchant_card_view_vip_reminder_layout)
    private RelativeLayout renewWarnLayout;
    @From(R.id.vip_renew_btn)
    private Button renewWarnBtn;
    @From(R.id.vip_reminder_close_icon)
    private ImageView renewWarnCloseIcon;
    @From(R.id.merchant_card_view_class_reminder_layout)
    private LinearLayout classContainer;
    @From(R.id.merchant_card_view_sensitize_reminder_layout)
    private LinearLayout unActivedCardLayout;
    private BaseFragment mFragment;
    /**
     * Status reported by the user-status request, defaulting to 2 when the response has no
     * "status". Until a reply arrives it stays 2, so a tap on the open-door button goes to the
     * open-door screen rather than the time-count screen.
     */
    private int state = 2;

    private static final String FETCH_MERCHANT_COACH = "client/gym/%s/coach-with-erp";
    /**
     * Filled by `fetchMerchantCoach` on the handler thread and read by both `initCoachLayout` and
     * `GridClickListener`. Grid positions therefore index straight into this list.
     */
    private ArrayList<PersonalCoach> coaches = new ArrayList<PersonalCoach>();
    private List<NearOrdersResponseItem> nearOrders = new ArrayList<NearOrdersResponseItem>();
    public MerchantCardView(Context context){
        this(context, null);
    }

    /**
     * `initUI` must run before `initData`, because the injected `funcGridView` and the other
     * fields are null until `InjectUtils.autoInject` has run.
     */
    public MerchantCardView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        initUI();
        initData();
    }

    /**
     * Builds the grid before any card is known: `isXXCard` is false, `mCurrentCard` is null and
     * shower and treadmill are unsupported. So the merchant set appears without indexes 4 and 6,
     * but with index 5, because the ERP check needs a non-null card.
     */
    private void initData() {
        funcData = new ArrayList<UsrServiceItem>();
        funcAdapter = new UsrServiceItemAdapter(context, funcData);

        initVirtualFuncData();
        funcGridView.setAdapter(funcAdapter);
        funcGridView.setOnItemClickListener(new OnSrvItemClickListener());
    }

    /**
     * The fragment is optional. When it is set and valid, `doJump` starts the moments screen
     * through it, so the result returns to that fragment.
     */
    public void setFragment(BaseFragment fragment){
        this.mFragment = fragment;
    }
    private void initVirtualFuncData() {
        initFuncArray();
        initFuncData();
    }

    private void initUI() {
        inflate(context, R.layout.fragment_home_card_xx, this);
        InjectUtils.autoInject(this);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        // Places the title a fifth of the way down the screen, less the base title height. For
        // example, a height of 1920 and a title of 144 give 384 − 144 = 240 pixels.
        params.topMargin = SysUtils.HEIGHT/5 - context.getResources().getDimensionPixelSize(R.dimen.base_title_height);
        titleLayout.setLayoutParams(params);

        RelativeLayout.LayoutParams vipParams = (RelativeLayout.LayoutParams) buyVipLayout.getLayoutParams();
        RelativeLayout.LayoutParams coachParams = (RelativeLayout.LayoutParams) buyCoachLayout.getLayoutParams();
        // Splits the width into two equal boxes with three margins: left, middle and right. For
        // example, a width of 1080 and a margin of 30 give (1080 − 90) / 2 = 495 pixels each,
        // shared by the VIP and coach boxes.
        vipParams.width = (SysUtils.WIDTH - context.getResources().getDimensionPixelSize(R.dimen.fragment_card_common_margin_left_right) * 3)/2;
        coachParams.width = vipParams.width;
        buyCoachLayout.setLayoutParams(coachParams);
        buyVipLayout.setLayoutParams(vipParams);
        buyVipLayout.setOnClickListener(this);
        buyCoachLayout.setOnClickListener(this);
        openDoorBtn.setOnClickListener(this);
    }

    /**
     * Entry point for each card shown. It stores the card and its feature flags, rebuilds the
     * grid, kicks off the unread-count, open-door and coach requests, redraws the reminders, and
     * then sets the header counters. It dereferences `merchantCard` at once, so null is not
     * accepted.
     */
    public void updateUI(MerchantCard merchantCard, FitDataToday today){
        mCurrentCard = merchantCard;
        isXXCard = merchantCard.isXXMerchantCard();
        isSupportedShower = merchantCard.isSupportShower();
        isSupportedTreadmill = merchantCard.isSupportTreadMill();
        // The flags above must be set first, because `initFuncArray`, `initFuncData` and the
        // reminder methods all read `isXXCard`, the shower and treadmill flags, and
        // `mCurrentCard`.
        initFuncArray();
        initFuncData();
        fetchMerchantUnreadNum();
        checkVipReminder();
        initClassReminderLayout();
        fetchMerchantCoach(merchantCard.getMerchantID());
        initUnActiveCardLayout();
        cardTitleTv.setText(merchantCard.getTitle());

        // Hides all four header counters before each redraw, so values from a previously shown
        // card never linger. Each one is shown again only when its value is 0 or more.
        onlineNumTv.setVisibility(View.GONE);
        onlineNumTitle.setVisibility(View.GONE);
        leftDayTitle.setVisibility(View.GONE);
        leftDayTv.setVisibility(View.GONE);

        if (!isXXCard){
            if(merchantCard.getOnLineNum() >= 0){
                onlineNumTitle.setVisibility(View.VISIBLE);
                onlineNumTv.setVisibility(View.VISIBLE);
                onlineNumTitle.setText(context.getString(R.string.fragment_home_card_online_num));
                onlineNumTv.setText(LangUtils.parseString(merchantCard.getOnLineNum()));
            }

            if(merchantCard.getDaysLeft() >= 0){
                leftDayTitle.setVisibility(View.VISIBLE);
                leftDayTv.setVisibility(View.VISIBLE);
                leftDayTv.setCompoundDrawables(null, null, null, null);
                leftDayTv.setText(LangUtils.parseString(merchantCard.getDaysLeft()));
            }
        }

        // The session user decides the buy boxes and, for XX cards, the remaining-day counter.
        // With no user, the today-data view is not refreshed.
        CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
        if(cardUser == null){
            // Sets the text even though the counter may be hidden, so it shows "--" instead of a
            // stale number if it becomes visible.
            leftDayTv.setText("--");
        }else{
            if(isXXCard){
                buyVipLayout.setVisibility(View.GONE);
                buyCoachLayout.setVisibility(View.GONE);
            // For XX cards the day count comes from the user, not the card. The tap listeners
            // exist only while days remain, so `onClick` sees taps on these views only in that
            // case.
            if(cardUser.getRamainDays() > 0){
                leftDayTitle.setVisibility(View.VISIBLE);
                leftDayTv.setVisibility(View.VISIBLE);
                leftDayTitle.setOnClickListener(this);
                leftDayTv.setOnClickListener(this);
                leftDayTv.setText(LangUtils.parseString(cardUser.getRamainDays()));
            }else{
                leftDayTitle.setOnClickListener(null);
                leftDayTv.setOnClickListener(null);
            }
            }else{
                buyVipLayout.setVisibility(View.VISIBLE);
                buyCoachLayout.setVisibility(View.VISIBLE);
            }
            todayView.updateTodayView(today);
        }
    }


    /**
     * Called only from the coach request callbacks on the handler thread. An empty list hides the
     * section. Otherwise a fresh adapter is bound to the current list.
     */
    private void initCoachLayout() {
        if(LangUtils.isEmpty(coaches)){
            coachContainer.setVisibility(View.GONE);
        }else{
            coachContainer.setVisibility(View.VISIBLE);

            mCoachAdapter = new CoachGridAdapter(context, coaches);
            coachGrid.setAdapter(mCoachAdapter);
            coachGrid.setOnItemClickListener(new GridClickListener());
            coachIcon.setOnClickListener(this);
        }

    }


    /**
     * Always hides first, then shows only for non-XX cards that have order history, 0 to 3 days
     * left and no stored close mark. For example, 3 days shows the reminder, while 4 days or −1
     * does not.
     */
    private void checkVipReminder() {
        renewWarnLayout.setVisibility(View.GONE);
        if(!isXXCard && mCurrentCard != null && mCurrentCard.isHasOrderHistory() &&
                mCurrentCard.getDaysLeft() >= 0
                && mCurrentCard.getDaysLeft() <= 3
                && !CardManager.isVipReminderClosed(getVipReminderMark())
                ){
            renewWarnLayout.setVisibility(View.VISIBLE);
            // The renewal button opens the single-card purchase screen for this gym without a
            // buy-function extra, unlike the two buy boxes in `onClick`.
            renewWarnBtn.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putLong("single_card_merchant_id", mCurrentCard.getMerchantID());
                    JumpCenter.Jump2Activity((BaseActivity) context, MerchantCardBuyCardActivity.class, -1, b);
                }
            });

            // Closing goes through `onClick`, which stores the mark from `getVipReminderMark` so
            // this reminder stays hidden for that card key.
            renewWarnCloseIcon.setOnClickListener(this);
        }
    }

    private void initClassReminderLayout() {
        // XX cards read the XX order list and other cards read the ERP list. That key also decides
        // which item subclass `getPreferenceArraysByKey` builds.
        nearOrders = getPreferenceArraysByKey(isXXCard ? "xx_near_orders" : "erp_near_orders");
        if(LangUtils.isEmpty(nearOrders)){
            classContainer.setVisibility(View.GONE);
        } else{
            classContainer.setVisibility(View.VISIBLE);
            // Clears rows from an earlier call so that repeated `updateUI` calls do not stack
            // duplicate reminders.
            if(classContainer != null && classContainer.getChildCount() > 0){
                classContainer.removeAllViews();
            }
            for (final NearOrdersResponseItem item : nearOrders) {
                // The stored closed flag filters all reminders; ERP reminders are also filtered by
                // merchant ID.
                boolean isClosed = CardManager.isClassReminderClosed(getClassReminderMark(item));
                if(isClosed){
                    continue;
                }
                if(!isXXCard && item.merchantID != mCurrentCard.getMerchantID()){
                    continue;
                }
                final View view = View.inflate(context, R.layout.ui_class_near_reminder, null);
                OvalView op = ViewUtils.find(view, R.id.iv_class_type);
                op.setColor(context.getResources().getColor(CardClass.getClassTypeColorRGB(item.classType)));
                // The scan button is shown only for XX cards. Its handler casts to
                // `XXNearOrdersResponseItem`, which holds because the XX key makes the parser
                // build that subclass. It passes the order code, course and gym name to the QR
                // screen.
                Button btn = ViewUtils.find(view, R.id.class_scan_btn);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CardOrder cardOrder = new CardOrder();
                        CardSimpleClass cardSimpleClass = new CardSimpleClass();
                        CardSimpleMerchant cardSimpleMerchant = new CardSimpleMerchant();
                        cardSimpleMerchant.setName(item.merchantName);
                        cardSimpleClass.setName(item.courseName);
                        cardOrder.setOrderCode(((XXNearOrdersResponseItem)item).orderCode);
                        cardOrder.setCardClass(cardSimpleClass);
                        cardOrder.setCardMerchant(cardSimpleMerchant);
                        Bundle b = new Bundle();
                        b.putSerializable("qr_code_order", cardOrder);
                        JumpCenter.Jump2Activity((Activity) getContext(), QRCodeScanningActivity.class, -1, b);
                    }
                });
                btn.setVisibility(isXXCard? View.VISIBLE : View.GONE);
                TextView tv = ViewUtils.find(view, R.id.tv_class_time);
                // XX rows show the time alone and fill the separate course-name view. ERP rows
                // append two spaces and the course name to the time and hide that view.
                tv.setText(item.time + (isXXCard ? "" : "  "+ item.courseName));
                if(!isXXCard){
                    ViewUtils.find(view, R.id.tv_class_name).setVisibility(View.GONE);
                }else{
                    ViewUtils.find(view, R.id.tv_class_name).setVisibility(View.VISIBLE);
                    ((TextView) ViewUtils.find(view, R.id.tv_class_name)).setText(item.courseName);
                }
                ((TextView) ViewUtils.find(view, R.id.tv_gym_name)).setText(item.merchantName);
                ((ImageView)ViewUtils.find(view, R.id.class_reminder_close_icon)).setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Stores the close mark before removing the row, so the row stays
                                // filtered out on the next rebuild.
                                CardManager.putClassReminderClosed(getClassReminderMark(item));
                                classContainer.removeView(view);
                            }
                        });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.class_near_reminder_tp_margin);
                classContainer.addView(view, params);
            }
        }
    }

    /**
     * Shows one hint naming up to three inactive cards that the session has not dismissed. It
     * always starts hidden and returns early when the card has no inactive cards or no session
     * manager is available.
     */
    public void initUnActiveCardLayout(){
        unActivedCardLayout.setVisibility(View.GONE);
        if (mCurrentCard != null) {
            if (mCurrentCard != null && LangUtils.isEmpty(mCurrentCard.getUnactivedCards())) {
                return;
            }

            // Drops any earlier hint before rebuilding, so a repeated call leaves at most one.
            unActivedCardLayout.removeAllViews();

            if(CardSessionManager.getSessionManager() == null){
                return;
            }

            final ArrayList<UnactivedCard> unactivedCards = mCurrentCard.getUnactivedCards();
            // `cardCount` keeps counting past three even though names stop being added. The suffix
            // check below can then tell whether any were left out.
            int cardCount = 0;
            StringBuilder cardNames = null;
            for (UnactivedCard card : unactivedCards) {
                boolean hasClosed = false;
                for (long l : CardSessionManager.getSessionManager().closedActiveCard){
                    if(card.id == l){
                        hasClosed = true;
                        break;
                    }
                }
                if(hasClosed){
                    continue;
                }
                if (++cardCount > 3) {
                    // 最多显示3张这样的提示
                    continue;
                }

                if (cardNames == null) {
                    cardNames = new StringBuilder(card.name);
                } else {
                    cardNames.append("、" + card.name);
                }

            }
            if(LangUtils.isNotEmpty(cardNames)) {
                // With five open cards A to E, the text becomes "A、B、C...". With two cards, A and
                // B, it becomes "A、B，". If every card was dismissed, `cardNames` stays null and
                // nothing is shown.
                cardNames.append(cardCount > 3 ? "..." : "，");

                unActivedCardLayout.setVisibility(View.VISIBLE);
                final View view = View.inflate(context, R.layout.unactivied_card_layout, null);
                final TextView tv = ViewUtils.find(view, R.id.sensitize_renew_desc);
                tv.setText(String.format(ViewUtils.getString(R.string.sensitize_card_desc), cardNames));

                final ImageView closeIcon = ViewUtils.find(view, R.id.sensitize_reminder_close_icon);
                closeIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses every inactive card of this merchant, including those past the
                        // third and those already closed. The skip loop above therefore hides them
                        // all on later rebuilds.
                        for (UnactivedCard card : unactivedCards) {
                            CardSessionManager.getSessionManager().addClosedActiveID(card.id);
                        }
                        unActivedCardLayout.removeView(view);
                    }
                });


                Button btn = ViewUtils.find(view, R.id.sensitize_renew_btn);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JumpCenterActivity.JumpPageParam pageParam = new JumpCenterActivity.JumpPageParam();
                        pageParam.gymId = mCurrentCard.getMerchantID();
                        // Opens `JumpCenterActivity` with this gym and `jumpType` 1.
                        pageParam.jumpType = 1;
                        BaseActivity activity = (BaseActivity) context;
                        activity.startActivity(JumpCenterActivity.class, pageParam);
                    }
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.class_near_reminder_tp_margin);
                unActivedCardLayout.addView(view, params);
            }

        }
    }

    /**
     * Returns null when the preference is empty or holds no array elements. Otherwise it returns
     * the parsed items, silently dropping any element whose `fromJson` gives null. The list can
     * therefore be empty but never contains nulls.
     */
    public static List<NearOrdersResponseItem> getPreferenceArraysByKey(String key) {
        String arrays = IOUtils.getPreferenceValue(key);

        if (LangUtils.isNotEmpty(arrays)) {
            JSONArray msgArray = WebUtils.parseJsonArray(arrays);

            if (msgArray != null && msgArray.size() > 0) {
                ArrayList<NearOrdersResponseItem> list = new ArrayList<NearOrdersResponseItem>();
                for (int i = 0; i < msgArray.size(); ++i) {
                    JSONObject msgJson = WebUtils.getJsonObject(msgArray, i);

                    // Only the exact key "xx_near_orders" yields the XX subclass, which carries
                    // the order code needed by the scan button.
                    NearOrdersResponseItem mc = "xx_near_orders".equals(key)?
                            XXNearOrdersResponseItem.fromJson(msgJson) : NearOrdersResponseItem.fromJson(msgJson);
                    if (mc != null) {
                        list.add(mc);
                    }
                }
                return list;
            }
        }

        return null;
    }

    /**
     * Orders the network steps. When a last-read message ID is stored, the unread-count request
     * runs first and triggers the open-door check itself on success or failure. Otherwise the
     * open-door check runs at once.
     */
    private void fetchMerchantUnreadNum() {
        long lastReadMsgID = CardDataManager.getMerchantTopicsLastReadMsgID(mCurrentCard.getMerchantID());
        if(lastReadMsgID > 0){
            fetchMerchantUnreadTopicsCount(mCurrentCard.getMerchantID(), lastReadMsgID);
        }else{
            initDataForOpenDoor();
        }
    }

    private class OnSrvItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // The position indexes `funcData`, which matches the adapter's data because
            // `initFuncData` hands that same list to the adapter.
            doJump(funcData.get(position));
        }

    }

    private class GridClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards against a tap arriving after the coach list was cleared by a new fetch.
            if(LangUtils.isEmpty(coaches)){
                return;
            }
            PersonalCoach personalCoach = coaches.get(position);
            if (personalCoach != null){
                Bundle bundle = new Bundle();
                bundle.putLong("coach_id", personalCoach.getId());
                bundle.putLong("msg_gym_id", mCurrentCard.getMerchantID());
                JumpCenter.Jump2Activity((Activity) context, CoachDetailActivity.class, -1, bundle);
            }
        }
    }

    public MerchantCard getMerchantCard(){
        return mCurrentCard;
    }

    /**
     * Shared listener for the left-day views, the renewal close icon, the buy boxes, the open-door
     * button and the coach icon. Most branches need `mCurrentCard`, so they rely on `updateUI`
     * having run.
     */
    public void onClick(View v) {
        if (v == leftDayTitle || v == leftDayTv){
            // The listeners are registered only for XX cards, and the check here ignores a tap
            // otherwise.
            if(isXXCard){
                Bundle bundle = new Bundle();
                bundle.putBoolean("jump_to_left_day_from_special_card", false);
                JumpCenter.Jump2Activity((Activity) context, CardLeftDaysActivity.class, -1, bundle);
            }
        }else if (v == renewWarnCloseIcon){
                // The visibility check means the close mark is stored only while the reminder is
                // actually shown.
                if (renewWarnLayout != null && renewWarnLayout.getVisibility() == View.VISIBLE) {
                    CardManager.putVipReminderClosed(getVipReminderMark());
                    renewWarnLayout.setVisibility(View.GONE);
                }
        } else if (v == buyCoachLayout){
            CardManager.logUmengEvent("card_buy_month_one_click");
            Bundle b = new Bundle();
            b.putLong("single_card_merchant_id", mCurrentCard.getMerchantID());
            // Both buy boxes open the same screen and log the same event. They differ only in
            // `card_merchant_buy_func`: 1 for the coach box and 0 for the VIP box.
            b.putInt("card_merchant_buy_func", 1);
            JumpCenter.Jump2Activity((BaseActivity) context, MerchantCardBuyCardActivity.class,  -1, b );
        } else if (v == buyVipLayout){
            CardManager.logUmengEvent("card_buy_month_one_click");
            Bundle b = new Bundle();
            b.putLong("single_card_merchant_id", mCurrentCard.getMerchantID());
            b.putInt("card_merchant_buy_func", 0);
            JumpCenter.Jump2Activity((BaseActivity) context, MerchantCardBuyCardActivity.class,  -1, b );
        } else if (v == openDoorBtn) {
            CardManager.logUmengEvent("card_open_door_click");
            Bundle b = new Bundle();
            // Any state other than 1, including the default 2, opens the open-door screen. State 1
            // opens the time-count screen instead and passes the state along.
            if(state != 1){
                b.putLong("merchant_open_door_merchant_id", mCurrentCard.getMerchantID());
                b.putInt("bundle_jump_to_open_door_action", 0);
                JumpCenter.Jump2Activity((BaseActivity) context, MerchantOpenDoorActivity.class, -1, b);
            } else {
                b.putBoolean("intent_open_merchant_door_from_home", true);
                b.putInt("state_in_or_out_merchant",state);
                b.putLong("merchant_open_door_merchant_id", mCurrentCard.getMerchantID());
                JumpCenter.Jump2Activity((BaseActivity) context, MerchantTimeCountActivity.class, -1, b);
            }
        } else if (v == coachIcon){
            Bundle b = new Bundle();
            b.putLong("single_card_merchant_id", mCurrentCard.getMerchantID());
            JumpCenter.Jump2Activity((Activity) context, CoachListsActivity.class, -1 , b);
        } else if (v == activeCardBtn){

        }
    }

    /**
     * Builds the key under which a closed renewal reminder is stored. The special-card check wins
     * over the XX check, giving "vipspecial_merchant", "vipxx_card" or, for a gym with ID 42,
     * "vip42". It returns null with no card.
     */
    private String getVipReminderMark(){
        return mCurrentCard == null? null : "vip" +
                (mCurrentCard.isSpecialMerchantCard()? "special_merchant" : (mCurrentCard.isXXMerchantCard() ? "xx_card" : LangUtils.parseString(mCurrentCard.getMerchantID())));
    }

    /**
     * Per-order key for a closed class reminder. An item with ID 17 gives "class17".
     */
    private String getClassReminderMark(NearOrdersResponseItem item){
        return item == null? null : "class" + LangUtils.parseString(item.id);
    }

    /**
     * Dispatches a grid tap by the item's icon resource ID rather than its position. Dropped
     * indexes therefore do not shift the target.
     */
    private void doJump(UsrServiceItem item) {
        if(item == null){
            return;
        }

        BaseActivity activity = null;
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
        }
        // Needs a live `BaseActivity` as context, because every branch starts a screen through it.
        // Taps are ignored while it is finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Bundle b = new Bundle();
        if(isXXCard) {
            // XX-card targets: order list with `card_type` 0, favourites for the logged-in user,
            // the class list, or card purchase.
            switch (item.getIconResourceID()) {
                case R.drawable.func_my_order:
                    CardManager.logUmengEvent("card_my_order_click");
                    b.clear();
                    b.putInt("card_type", 0);
                    JumpCenter.Jump2Activity(activity, OrderListActivity.class, -1, b);
                    break;
                case R.drawable.func_my_attention:
                    CardUser cu = CardSessionManager.getSessionManager().getCardUser();
                    if(cu != null){
                        CardManager.logUmengEvent("card_my_favor_click");
                        b.clear();
                        b.putInt("follow_user_id", cu.getUserID());
                        JumpCenter.Jump2Activity(activity, UserFavoriteGymsActivity.class, -1,  b);
                    }
                    break;
                case R.drawable.func_order_project://预约相关
                    CardManager.logUmengEvent("card_order_class_click");
                    JumpCenter.Jump2Activity(activity, MerchantWithClassesListActivity.class, -1,  null);
                    break;
                case R.drawable.func_buy:
                // Logged-in users go to purchase with request code 4. Others are sent to phone
                // confirmation with the `im_buy` flag.
                if(CardSessionManager.getSessionManager().isLogin()) {
                    CardManager.logUmengEvent("card_buy_month_all_click");
                    JumpCenter.Jump2Activity(activity, BuyCardActivity.class, 4, null);
                }else{
                    Intent i = new Intent(context, PhoneConfirmActivity.class);
                    i.putExtra("im_buy", true);
                    context.startActivity(i);
                }
                    break;
                default:
                    break;
            }

        }else{
            switch (item.getIconResourceID()){
                case R.drawable.func_my_order:
                    CardManager.logUmengEvent("card_my_order_click");
                    b.clear();
                    b.putInt("card_type", 1);
                    JumpCenter.Jump2Activity(activity, OrderListActivity.class, -1,  b);
                    break;
                case R.drawable.func_order_project:
                    // The course type encodes gym support: ERP plus XX gives 3, ERP only gives 2,
                    // and XX only gives 1. A gym with neither gets no course-type extra.
                    Bundle bundle = new Bundle();
                    bundle.putLong("single_card_merchant_id", mCurrentCard.getMerchantID());
                    if (mCurrentCard.isErpMerchant() && mCurrentCard.isSupportXX()){
                        bundle.putInt("gym_support_course_type", 3);
                    } else if (mCurrentCard.isErpMerchant() && !mCurrentCard.isSupportXX()){
                        bundle.putInt("gym_support_course_type", 2);
                    } else if (!mCurrentCard.isErpMerchant() && mCurrentCard.isSupportXX()){
                        bundle.putInt("gym_support_course_type", 1);
                    }
                    // User type 1 marks a Teddy gym. Otherwise a session user is required, with 2
                    // when days remain and 3 when none do. With no user, the method returns
                    // without opening anything.
                    if(mCurrentCard.isTeddyMerchant()){
                        bundle.putInt("the_user_type_of_gym", 1);
                    } else {
                        CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
                        if(cardUser == null){
                            return;
                        }
                        if(cardUser.getRamainDays() > 0){
                            bundle.putInt("the_user_type_of_gym", 2);
                        } else {
                            bundle.putInt("the_user_type_of_gym", 3);
                        }
                    }
                    JumpCenter.Jump2Activity(activity, BookClassListActivity.class, -1,  bundle);
                    break;
                case R.drawable.func_gym_talk:
                    if(mCurrentCard != null){
                        b.clear();
                        b.putLong("single_card_merchant_id", mCurrentCard.getMerchantID());
                        // Going through a valid fragment uses request code 308, so that fragment
                        // receives the result. Otherwise the screen opens from the activity with
                        // no result code.
                        if(null!=mFragment &&mFragment.isValidFragment()){
                            mFragment.startActivity(MerchantMomentsActivity.class, b , 308);
                        }else{
                            JumpCenter.Jump2Activity(activity, MerchantMomentsActivity.class, -1 , b);
                        }
                        CardManager.logUmengEvent("Venue_dynamics");
                    }

                    break;
                case R.mipmap.ic_my_coach:
                    b.clear();
                    final BasePageParam pageParam = new BasePageParam();
                    pageParam.gymId = mCurrentCard.getMerchantID();
                    b.putSerializable("PageParam", pageParam);
                    JumpCenter.Jump2Activity(activity, UserCoachCourseListActivity.class, -1 , b);
                    CardManager.logUmengEvent("My_Private_education");
                    break;
                case R.drawable.func_shower:
                    b.clear();
                    b.putLong("single_card_merchant_id", mCurrentCard.getMerchantID());
                    JumpCenter.Jump2Activity(activity, ShowerBalanceActivity.class, -1 , b);
                    CardManager.logUmengEvent("My_Shower_");

                    break;
                case R.mipmap.tc_report_icon:
                    b.clear();
                    BasePageParam param = new BasePageParam();
                    param.gymId = mCurrentCard.getMerchantID();
                    b.putSerializable("PageParam", param);
                    JumpCenter.Jump2Activity(activity , UserPhysicalRecordActivity.class , -1 , b);
                    CardManager.logUmengEvent("My_Private_education");
                    break;
                case R.mipmap.running_icon:
                    // Navigation for running data is decided by the treadmill request's outcome,
                    // not here.
                    checkTreadmillUserInfo();
                    CardManager.logUmengEvent("Running_data");
                    break;
                // This case matches the extra item that `initFuncData` appends for non-XX cards.
                case R.mipmap.invite_cash_bicon:
                    BasePageParam mParam = new BasePageParam();
                    mParam.gymId = mCurrentCard.getMerchantID();
                    activity.startActivity(PromotionActivity.class,mParam);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must run before `initFuncData`, which reads these arrays' lengths and entries.
     */
    private void initFuncArray() {
        funcNameArray = isXXCard? funcXXNameArray : funcMerchantNameArray;
        funcIconArray = isXXCard? funcXXIconArray : funcMerchantIconArray;
    }

    /**
     * Rebuilds the grid list in place and reuses the same list object the adapter and
     * `OnSrvItemClickListener` hold.
     */
    private void initFuncData(){
        if(funcData != null){
            funcData.clear();
        }
        // The name array's length drives the loop and icons are read by the same index. So every
        // index that is not skipped needs an entry in the paired icon array.
        int len = funcNameArray.length;
        for(int i = 0; i < len; i++){
            // skip entries the current gym doesn't support (shower, physical report, treadmill)
            if((!isXXCard && i == 4 && !isSupportedShower) ||
                    (!isXXCard && mCurrentCard != null && !mCurrentCard.isErpMerchant() && i == 5) ||
                    (!isXXCard && i == 6 && !isSupportedTreadmill)
                    || (isXXCard && (i == 4 || i == 5))){
                continue;
            }
            UsrServiceItem item = new UsrServiceItem(funcIconArray[i], funcNameArray[i], -1);
            item.setPositionTag(i);
            // Only the moments entry at index 2 gets a badge. It reads the card's unread count at
            // build time, so a count fetched later shows only after the next rebuild.
            if(!isXXCard && (i == 2) && (mCurrentCard != null)){
                item.setUnreadNum(mCurrentCard.getUnreadNum());
            }
            funcData.add(item);
        }

        if (!isXXCard) {
            // Appended after the indexed items for non-XX cards only. It uses a fixed label and ID
            // 100 instead of an entry from the resource arrays.
            UsrServiceItem item = new UsrServiceItem(R.mipmap.invite_cash_bicon, "邀请返现", 100);
            funcData.add(item);
        }
        funcAdapter.setData(funcData);
    }

    private void fetchMerchantInState(){
        if(mCurrentCard != null){
            // Asks the server for the user's status in this gym. It runs only when the card
            // supports opening the door.
            UrlRequest r = new UrlRequest(String.format(FETCH_USER_STATE_IN_MERCHANT, mCurrentCard.getMerchantID()));
            r.setDelegate(new UrlRequest.RequestDelegate(){
                @Override
                public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                    ViewUtils.runInHandlerThread(new Runnable(){
                        public void run(){
                            // A failed request hides the button.
                            isSupportOpenDoor = false;
                            openDoorBtn.setVisibility(View.GONE);
                        }
                    });
                }
                @Override
                public void requestFinished(UrlRequest request) {
                    JSONObject data = request.getJsonData();
                    if(data != null){
                        // A response with data keeps the server status for `onClick` and re-reads
                        // support from the card. A response without data hides the button.
                        state = WebUtils.getJsonInt(data, "status", 2);
                        isSupportOpenDoor = mCurrentCard.isSupportOpenDoor();
                    }else{
                        isSupportOpenDoor = false;
                    }

                    ViewUtils.runInHandlerThread(new Runnable(){
                        public void run(){
                            openDoorBtn.setVisibility(isSupportOpenDoor? View.VISIBLE: View.GONE);
                        }
                    });
                }
            });
            r.start();
        }
    }

    /**
     * Runs on the handler thread because it can hide the button directly. Support comes from the
     * card, and only a supporting gym goes on to the status request.
     */
    private void initDataForOpenDoor() {
        ViewUtils.runInHandlerThread(new Runnable(){
            public void run(){
                isSupportOpenDoor = mCurrentCard.isSupportOpenDoor();
                if(isSupportOpenDoor){
                    fetchMerchantInState();
                }else{
                    openDoorBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Skipped for a negative merchant ID or a non-positive last-read ID. In that case,
     * `initDataForOpenDoor` is not reached through this path.
     */
    public void fetchMerchantUnreadTopicsCount(final long merchantID, final long lastReadMsgID) {
        if (merchantID < 0 || lastReadMsgID <= 0) {
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The server counts topics after this message ID, sent as `offset`.
        params.put("offset", lastReadMsgID);

        UrlRequest r = new UrlRequest(LangUtils.format(MERCHANT_TOPIC_UNREAD_COUNT_URL, merchantID), params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                initDataForOpenDoor();
            }

            @Override
            public void requestFinished(UrlRequest request) {
                final JSONObject data = request.getJsonData();
                // A count from the response is stored on the card on the handler thread.
                if (data != null) {
                    final int count = WebUtils.getJsonInt(data, "count");

                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            mCurrentCard.setUnreadNum(count);
                        }
                    });
                }
                // Runs whether or not data came back, keeping the open-door check chained after
                // the unread step.
                initDataForOpenDoor();
            }
        });
        r.start();
    }

    /**
     * Fetches only for a positive merchant ID. For any other ID the coach section keeps whatever
     * state it had before.
     */
    private void fetchMerchantCoach(long merchantID){
        if(merchantID > 0){
            UrlRequest r = new UrlRequest(LangUtils.format(FETCH_MERCHANT_COACH, merchantID));
            r.setDelegate(new UrlRequest.RequestDelegate(){
                @Override
                public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            initCoachLayout();
                        }
                    });
                }

                @Override
                public void requestFinished(UrlRequest request) {
                    final JSONObject data = request.getJsonData();
                    if (data != null) {
                        ViewUtils.runInHandlerThread(new Runnable() {
                            public void run() {
                                JSONArray coachesArray = WebUtils.getJsonArray(data, "coach");
                                // The list is cleared and refilled on the handler thread, the same
                                // thread the grid clicks read it on. The grid therefore never sees
                                // a half-built list.
                                coaches.clear();
                                if (LangUtils.isNotEmpty(coachesArray)) {
                                    for (int i = 0; i < coachesArray.size(); i++) {
                                        JSONObject coachObject = WebUtils.getJsonObject(coachesArray, i);
                                        if (coachObject != null) {
                                            coaches.add(PersonalCoach.fromJson(coachObject));
                                        }
                                    }
                                }
                                initCoachLayout();
                            }
                        });
                    }
                }
            });
            r.start();
        }
    }

    private void checkTreadmillUserInfo(){
        // Sent at once. Success opens the treadmill start screen, and failure either asks for user
        // info or warns about the network.
        UrlRequest r = new UrlRequest("/client/treadmill/userinfo");
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                // Status 26001 opens the treadmill user-info screen for this gym. Any other
                // failure shows the no-network toast.
                if (statusCode == 26001){
                    Bundle bundle = new Bundle();
                    bundle.putLong("gym_id", mCurrentCard.getMerchantID());
                    JumpCenter.Jump2Activity((Activity)context, TreadmillUserInfoActivity.class,-1, bundle);
                } else {
                    ViewUtils.showToast(ViewUtils.getString(R.string.no_network_warn), 0);
                }
            }

            @Override
            public void requestFinished(UrlRequest request) {
                Bundle bundle = new Bundle();
                bundle.putLong("gym_id", mCurrentCard.getMerchantID());
                JumpCenter.Jump2Activity((Activity)context, TreadmillStartActivity.class, -1, bundle );
            }
        });
        r.startImmediate();
    }

}
