package com.dorbeza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.BindingMerchantActivity;
import com.dorbeza.activity.GymCardManagerActivity;
import com.dorbeza.activity.HowToBindMerchantActivity;
import com.dorbeza.activity.MerchantActivity;
import com.dorbeza.activity.MerchantOpenDoorActivity;
import com.dorbeza.activity.MerchantTimeCountActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.YearCardActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.eventbus.StateOfMerchantEvent;
import com.dorbeza.eventbus.UserInfoUpdatedEvent;
import com.dorbeza.eventbus.WebMerchantCardsEvent;
import com.dorbeza.eventbus.WebMerchantUnreadEvent;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.MerchantCard;
import com.dorbeza.model.WebBindMerchant;
import com.dorbeza.model.WebUnBindMerchant;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Home card for the user's first bound merchant card. It shows the name, days left, and shortcuts
 * for buying, opening the door and topics, plus an unread-topics badge. Event bus events drive the
 * refreshes.
 */
public class FragmentHomeMerchant extends BaseFragment implements View.OnClickListener {

    /**
     * The "%s" receives the merchant ID of the current card.
     */
    private static final String FETCH_USER_STATE_IN_MERCHANT = "client/gym/%s/user-status ";

    private RelativeLayout layoutContent;

    private RelativeLayout layoutNoBinding;
    private RelativeLayout layoutHasBinding;
    private RelativeLayout layoutTopicsUnreadNum;
    private TextView tvGoToBind;
    private TextView btnTopRight;
    private TextView tvManage;
    private TextView tvMerchantName;
    private TextView tvMerchantInfo;
    private TextView tvLeftDays;
    private TextView tvLeftDaysTip;
    private TextView tvTopicsUnreadNum;

    /**
     * state为1代表用户处于商户中
     * state为0代表用户没有进入会所
     * state为2 代表没有网络
     */

    private LinearLayout buyLayout;
    private LinearLayout layoutOpenDoor;
    private LinearLayout layoutTopics;
    private RelativeLayout bgLayout;

    /**
     * Stays at 2 until the status request or a StateOfMerchantEvent replaces it. It is passed on
     * to the open-door screens.
     */
    private int state = 2;


    private MerchantCard mCurrentCard;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutContent = (RelativeLayout) inflater.inflate(R.layout.home_fragment_merchant, container, false);
        initUI();
        updateUI();
        if(CardSessionManager.getSessionManager().isLogin()){
            fetchMerchantCards();
        }
        layoutContent.setOnClickListener(this);
        return layoutContent;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.d("v3030 FragmentHomeMerchant isVisibleToUser=%s",isVisibleToUser);
        if (isVisibleToUser) {
            updateMerchantTopicsUnreadCount();
        }
    }

    private void initUI() {
        bgLayout = (RelativeLayout) layoutContent.findViewById(R.id.merchant_card_bg_layout);
        layoutNoBinding = (RelativeLayout) layoutContent.findViewById(R.id.layout_no_binding_merchant);
        tvGoToBind = (TextView) layoutContent.findViewById(R.id.tv_home_merchant_bind);
        tvGoToBind.setOnClickListener(this);
        btnTopRight = (TextView) layoutContent.findViewById(R.id.tv_home_merchant_top_right);
        btnTopRight.setOnClickListener(this);
        layoutHasBinding = (RelativeLayout) layoutContent.findViewById(R.id.layout_has_merchant_card);
        tvManage = (TextView) layoutContent.findViewById(R.id.tv_home_merchant_card_manage);
        tvManage.setOnClickListener(this);
        tvMerchantName = (TextView) layoutContent.findViewById(R.id.tv_home_merchant_name);
        tvMerchantInfo = (TextView) layoutContent.findViewById(R.id.tv_home_merchant_card_online_or_location);
        buyLayout = (LinearLayout) layoutContent.findViewById(R.id.layout_go_to_buy_vip);
        buyLayout.setOnClickListener(this);
        tvLeftDays = (TextView) layoutContent.findViewById(R.id.tv_home_merchant_card_left_days);
        tvLeftDaysTip = (TextView) layoutContent.findViewById(R.id.tv_home_merchant_card_left_days_tip);
        layoutOpenDoor = (LinearLayout) layoutContent.findViewById(R.id.layout_go_to_open_door);
        layoutOpenDoor.setOnClickListener(this);
        layoutOpenDoor.setVisibility(View.GONE);
        layoutTopics = (LinearLayout) layoutContent.findViewById(R.id.layout_go_to_topics);
        layoutTopics.setOnClickListener(this);
        layoutTopicsUnreadNum = (RelativeLayout) layoutContent.findViewById(R.id.layout_merchant_topics_count);
        tvTopicsUnreadNum = (TextView) layoutContent.findViewById(R.id.tv_merchant_topics_count);
        initLogStateUI();

    }

    /**
     * Only the first locally stored card is shown. When the user is logged out or has no cards,
     * mCurrentCard is cleared, which turns off topic jumps and the status request.
     */
    private void updateUI() {
        List<MerchantCard> merchantCards=CardSessionManager.getSessionManager().getLocalMerchantCards();
        if (CardSessionManager.getSessionManager().isLogin() && LangUtils.isNotEmpty(merchantCards) ) {
            layoutNoBinding.setVisibility(View.GONE);
            layoutHasBinding.setVisibility(View.VISIBLE);
            mCurrentCard = merchantCards.get(0);
            tvMerchantName.setText(mCurrentCard.getTitle());

            // The days-left text and its tip are hidden when the count is zero or negative.
            if (mCurrentCard.getDaysLeft() > 0) {
                tvLeftDaysTip.setVisibility(View.VISIBLE);
                tvLeftDays.setVisibility(View.VISIBLE);
                tvLeftDays.setText(LangUtils.parseString(mCurrentCard.getDaysLeft()));
            } else {
                tvLeftDays.setVisibility(View.GONE);
                tvLeftDaysTip.setVisibility(View.GONE);
            }

            if (mCurrentCard.isSupportBuy()) {
                buyLayout.setVisibility(View.VISIBLE);
            } else {
                buyLayout.setVisibility(View.GONE);
            }

            if (mCurrentCard.isSupportOnlineNum()) {
                tvMerchantInfo.setText(getString(R.string.home_merchant_card_online_num, mCurrentCard.getOnLineNum()));
            } else {
                tvMerchantInfo.setText(mCurrentCard.getLocation());
            }
        } else {
            mCurrentCard = null;
            layoutNoBinding.setVisibility(View.VISIBLE);
            layoutHasBinding.setVisibility(View.GONE);
        }
        // Must come after mCurrentCard is set, because the badge query reads it.
        updateMerchantTopicsUnreadCount();
    }

    /**
     * Chooses the background and layout from login state alone. A logged-in user with no cards
     * sees the bound layout until updateUI runs on the cards event.
     */
    private void initLogStateUI() {
        if (CardSessionManager.getSessionManager().isLogin()) {
            bgLayout.setBackgroundResource(R.drawable.pic_bg_merchant_card_login);
            layoutHasBinding.setVisibility(View.VISIBLE);
            layoutNoBinding.setVisibility(View.GONE);
            fetchMerchantCards();
        } else {
            bgLayout.setBackgroundResource(R.drawable.pic_bg_merchant_card_logout);
            layoutHasBinding.setVisibility(View.GONE);
            layoutNoBinding.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoUpdatedEventMainThread(UserInfoUpdatedEvent event){
        LogUtils.d("v3030 FragmentHomeXX onUserInfoUpdatedEventMainThread event.cardUserInfo=%s",event!=null?event.cardUserInfo:null);
        initLogStateUI();
    }

    private void fetchMerchantCards(){
        CardDataManager.fetchMerchantCards();
    }

    /**
     * Redraws first, then queries the status for the card just chosen. fetchMerchantInState reads
     * mCurrentCard, so the order matters.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebMerchantCardsEventMainThread(WebMerchantCardsEvent event){
        LogUtils.d("v3030 FragmentHomeMerchant onWebMerchantCardsEventMainThread");
        updateUI();
        fetchMerchantInState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebBindMerchantMainThread(final WebBindMerchant event){
        LogUtils.d("v3030 BindingMemberInfoActivity onWebBindMerchantMainThread");
        fetchMerchantCards();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebUnBindMerchantMainThread(WebUnBindMerchant event){
        fetchMerchantCards();
    }

    /**
     * Takes the state from the event, then refetches the cards.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStateOfMerchantMainThread(StateOfMerchantEvent event){
        state = event.getStateOfMerchant();
        fetchMerchantCards();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(tvGoToBind)) {
            if(CardSessionManager.getSessionManager().isLogin()){
                JumpCenter.Jump2Activity(getActivity(), BindingMerchantActivity.class, -1, null);
            }else{
                Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
                getActivity().startActivity(i);
            }
        } else if (v.equals(btnTopRight)) {
            JumpCenter.Jump2Activity(getActivity(), HowToBindMerchantActivity.class, -1, null);
        } else if (v.equals(tvManage)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_from_binding", false);
            JumpCenter.Jump2Activity(getActivity(), GymCardManagerActivity.class, -1, bundle);
        } else if (v.equals(buyLayout)) {
            CardManager.logUmengEvent("card_buy_month_one_click");
            Bundle bundle = new Bundle();
            bundle.putString("single_card_merchant_id", String.valueOf(mCurrentCard.getMerchantID()));
            bundle.putBoolean("member_renewal", true);
            JumpCenter.Jump2Activity(getActivity(), YearCardActivity.class, -1, bundle);
        } else if (v.equals(layoutOpenDoor)) {
            CardManager.logUmengEvent("card_open_door_click");
            // State 1, inside the merchant, opens the time-count screen. Any other value, such as
            // 0 or the default 2, opens the QR open-door screen with action 1.
            if (state != 1) {
                Bundle bundle = new Bundle();
                bundle.putLong("merchant_open_door_merchant_id", mCurrentCard.getMerchantID());
                bundle.putInt("state_in_or_out_merchant", state);
                bundle.putInt("action_of_using_qr_code", 1);
                JumpCenter.Jump2Activity(getActivity(), MerchantOpenDoorActivity.class, -1, bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("state_in_or_out_merchant", state);
                bundle.putLong("merchant_open_door_merchant_id", mCurrentCard.getMerchantID());
                JumpCenter.Jump2Activity(getActivity(), MerchantTimeCountActivity.class, -1, bundle);
            }
        } else if(v.equals(layoutTopics) || v.equals(layoutContent)){
            CardManager.logUmengEvent("card_newsfeed_click");
            jumpToMerchantActivity();
        }
    }

    private void jumpToMerchantActivity(){
        // A negative merchant ID skips the jump.
        if(mCurrentCard!=null && mCurrentCard.getMerchantID()>=0){
            Bundle bundle = new Bundle();
            bundle.putSerializable("card_merchant_select_date",new Date());
            bundle.putSerializable("single_card_merchant_id",mCurrentCard.getMerchantID());
            JumpCenter.Jump2Activity(getActivity(), MerchantActivity.class, -1, bundle);
        }
    }

    private void updateMerchantTopicsUnreadCount(){
        // Queried only while a card is set and the bound layout is shown, or not yet bound. A
        // non-positive last-read ID hides the badge without making a request.
        if(mCurrentCard!=null && (layoutHasBinding==null || layoutHasBinding.getVisibility()==View.VISIBLE)){
            int lastReadMsgID= CardDataManager.getMerchantTopicsLastReadMsgID(mCurrentCard.getMerchantID());
            LogUtils.d("v3030 FragHomeMerchant updateMerchantTopicsUnreadCount() lastReadMsgID=%s",lastReadMsgID);
            if(lastReadMsgID<=0){
                layoutTopicsUnreadNum.setVisibility(View.GONE);
            }else{
                CardDataManager.fetchMerchantUnreadTopicsCount(mCurrentCard.getMerchantID(),lastReadMsgID);
            }
        }else{
            if(layoutTopicsUnreadNum !=null)
                layoutTopicsUnreadNum.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebMerchantUnreadEventMainThread(WebMerchantUnreadEvent event){
        LogUtils.d("v3030 FragmentHomeMerchant onWebMerchantUnreadEventMainThread");
        // The count is applied only when it belongs to the card still shown. Any other reply,
        // including a zero count or a failed one, hides the badge.
        if(event.bResult && event.unReadTopicsCount>0 && mCurrentCard!=null && event.merchantID==mCurrentCard.getMerchantID()){
            layoutTopicsUnreadNum.setVisibility(View.VISIBLE);
            String strDigit=LangUtils.parseString(event.unReadTopicsCount);
            // Counts of 100 or more show "...", so 99 is the largest number displayed.
            if(event.unReadTopicsCount>=100) strDigit="...";
            tvTopicsUnreadNum.setText(LangUtils.parseString(strDigit));
        }else{
            layoutTopicsUnreadNum.setVisibility(View.GONE);
        }
    }

    private void fetchMerchantInState() {
        if (mCurrentCard != null) {
            UrlRequest r = new UrlRequest(String.format(FETCH_USER_STATE_IN_MERCHANT, mCurrentCard.getMerchantID()));
            r.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    JSONObject json = request.getJsonData();
                    int code = WebUtils.getJsonInt(json, "code", -1);
                    if (code == 0) {
                        JSONObject data = WebUtils.getJsonObject(json, "data");
                        if (data != null) {
                            // A missing "status" falls back to 2, the same as the initial value.
                            state = WebUtils.getJsonInt(data, "status", 2);
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The open-door shortcut appears only after a successful
                                    // status reply for a card that supports it. A non-zero code or
                                    // a failed request hides it, and initUI starts it hidden.
                                    if(mCurrentCard.isSupportOpenDoor()) {
                                        layoutOpenDoor.setVisibility(View.VISIBLE);
                                    }else{
                                        layoutOpenDoor.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }else{
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutOpenDoor.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void requestFailed(UrlRequest request, int statusCode) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutOpenDoor.setVisibility(View.GONE);
                        }
                    });
                }
            });
            r.start();
        }
    }

}
