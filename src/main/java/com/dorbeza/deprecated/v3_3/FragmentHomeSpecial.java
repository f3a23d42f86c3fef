/*
 * Shows a home tab whose content depends on session and purchase state. A logged-in user whose
 * card user reports a bought space gets a login layout with remaining days, expiry date and
 * shortcut rows; anyone else gets a logout layout with info, buy and merchant-list links.
 * onCreateView and switchLogState inflate the chosen layout into one RelativeLayout container,
 * initUI binds that layout's views with this fragment as click listener, and updateLoginData fills
 * in the day count and date. A user-info update delivered by EventBus on the main thread rebuilds
 * the tree and then refreshes the data, and onClick routes each bound view to its screen, often
 * flagging the special card as the source.
 */
package com.dorbeza.deprecated.v3_3;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.CustomQuestionsDetailsActivity;
import com.dorbeza.activity.HowToUseXXCardActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.card.CardLeftDaysActivity;
import com.dorbeza.activity.gym.MerchantWithClassesListActivity;
import com.dorbeza.activity.pay.BuyCardActivity;
import com.dorbeza.activity.pay.OrderListActivity;
import com.dorbeza.activity.user.UserFavoriteGymsActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.event.UserInfoUpdatedEvent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentHomeSpecial extends BaseFragment implements View.OnClickListener {

    private LinearLayout layoutBuy;
    private LinearLayout layoutGoToOrderList;
    private LinearLayout layoutGoToMerchantList;
    private LinearLayout layoutGotoFavoriteList;
    private TextView tvHowToUse;
    private TextView tvValidDaysCount;
    private TextView tvValidDaysCountTip;
    private TextView tvValidDate;

    private TextView tvSearchMerchant;

    private TextView tvKnowDetailLogout;
    private TextView tvBuyLogout;

    /**
     * Set from the plain login check, not from the purchase condition that picks the layout. A
     * logged-in user without a bought space therefore sees the logout layout while this is true,
     * and onClick uses it to route the buy tap.
     */
    private volatile boolean isInLoginState = false;

    /**
     * Root returned from onCreateView; its single child is the inflated login or logout layout,
     * and every view lookup goes through it.
     */
    private RelativeLayout layoutContent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        layoutContent = new RelativeLayout(getActivity());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        CardUser cardUser = CardManager.getCardUser();
        // Login and a bought space are both needed for the login layout; a null card user, for
        // example before user info has loaded, falls back to the logout layout.
        if (CardSessionManager.getSessionManager().isLogin() && cardUser != null && cardUser.isHasBuyedO2Space()) {
            layoutContent.addView(View.inflate(getActivity(), R.layout.home_fragment_special_login, null), params);
        } else {
            layoutContent.addView(View.inflate(getActivity(), R.layout.home_fragment_special_logout, null), params);
        }
        isInLoginState = CardSessionManager.getSessionManager().isLogin();

        // Must come after inflation: initUI re-evaluates the same condition and looks up ids of
        // the layout just added, so the two checks have to stay in step.
        initUI();

        // Runs after initUI so tvValidDaysCount is bound when the login layout was chosen; on a
        // first creation with the logout layout it is still null and the update does nothing.
        updateLoginData();

        return layoutContent;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoUpdatedEventMainThread(com.dorbeza.model.event.UserInfoUpdatedEvent event) {
        LogUtils.d("v3030 FragmentHomeSpecial onUserInfoUpdatedEventMainThread event.cardUserInfo=%s",
                event != null ? event.cardUserInfo : null);
        // Rebuilds first so the views for the current state are bound, then writes the text; in
        // the other order the text would go to the previous layout's views.
        switchLogState(CardSessionManager.getSessionManager().isLogin());
        updateLoginData();
    }

    @Override
    public void onClick(View v) {

        // Fields that initUI has not bound are null, and v.equals(null) is false, so branches for
        // views outside the shown layout cannot match.
        if (v.equals(tvKnowDetailLogout)) {
            Intent intent = new Intent(getActivity(), CustomQuestionsDetailsActivity.class);
            // Passes position 5 to the questions screen; the XX tab passes 4.
            intent.putExtra("activity_questions_chose_pos", 5);
            startActivity(intent);
        }

        else if (v.equals(tvBuyLogout)) {
            // Routed by login alone: a logged-in user on this logout layout goes straight to
            // purchase with a custom title and the source flag, while a logged-out user goes to
            // phone confirmation with im_buy and the same flag.
            if (isInLoginState) {
                Bundle b = new Bundle();
                b.putString("title_key", getString(R.string.buy_card_now));
                CardManager.logUmengEvent("space_buy_click");
                b.putBoolean("jump_to_classlist_from_special_card", true);
                JumpCenter.Jump2Activity(getActivity(), BuyCardActivity.class, 4, b);
            } else {
                Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
                i.putExtra("im_buy", true);
                i.putExtra("jump_to_classlist_from_special_card", true);
                getActivity().startActivity(i);
            }
        }

        else if (v.equals(tvHowToUse)) {
            Bundle b = new Bundle();
            b.putBoolean("jump_to_classlist_from_special_card", true);
            JumpCenter.Jump2Activity(getActivity(), HowToUseXXCardActivity.class, -1, b);
        }

        else if (v.equals(tvValidDaysCount) || v.equals(tvValidDaysCountTip)) {
            // Login is checked again at tap time; without a session the phone confirmation screen
            // opens instead of the remaining-days screen.
            if (CardSessionManager.getSessionManager().isLogin()) {
                Bundle bundle=new Bundle();
                bundle.putBoolean("jump_to_left_day_from_special_card", true);
                JumpCenter.Jump2Activity(getActivity(), CardLeftDaysActivity.class, -1, bundle);
            } else {
                Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
                getActivity().startActivity(i);
            }
        }

        else if (v.equals(layoutBuy)) {
            CardManager.logUmengEvent("space_buy_click");
            Bundle b = new Bundle();
            b.putBoolean("jump_to_classlist_from_special_card", true);
            JumpCenter.Jump2Activity(getActivity(), BuyCardActivity.class, 4, b);
        }

        else if (v.equals(layoutGoToOrderList)) {
            CardManager.logUmengEvent("card_my_order_click");
            JumpCenter.Jump2Activity(getActivity(), OrderListActivity.class, -1, null);
        }

        else if (v.equals(layoutGoToMerchantList)) {
            CardManager.logUmengEvent("space_order_class_click");
            Bundle b = new Bundle();
            b.putBoolean("jump_to_classlist_from_special_card", true);
            JumpCenter.Jump2Activity(getActivity(), MerchantWithClassesListActivity.class, -1, b);
        }

        else if (v.equals(layoutGotoFavoriteList)) {
            // Takes the user from the session manager rather than CardManager; with no user the
            // tap is ignored and no event is logged.
            CardUser cu = CardSessionManager.getSessionManager().getCardUser();
            if (cu != null) {
                CardManager.logUmengEvent("card_my_favor_click");
                Bundle b = new Bundle();
                b.putInt("follow_user_id", cu.getUserID());
                JumpCenter.Jump2Activity(getActivity(), UserFavoriteGymsActivity.class, -1, b);
            }
        }

        else if (v.equals(tvSearchMerchant)) {
            Bundle b = new Bundle();
            b.putBoolean("jump_to_classlist_from_special_card", true);
            JumpCenter.Jump2Activity(getActivity(), MerchantWithClassesListActivity.class, -1, b);
        }
    }

    private void initUI() {
        CardUser cardUser = CardManager.getCardUser();
        if (CardSessionManager.getSessionManager().isLogin() && cardUser != null && cardUser.isHasBuyedO2Space()) {
            initLoginUI();
        } else {
            initLogoutUI();
        }
    }

    private void initLogoutUI() {
        tvKnowDetailLogout = (TextView) layoutContent.findViewById(R.id.tv_home_special_know);
        tvKnowDetailLogout.setOnClickListener(this);

        tvBuyLogout = (TextView) layoutContent.findViewById(R.id.tv_home_special_buy);
        tvBuyLogout.setOnClickListener(this);

        tvSearchMerchant = (TextView) layoutContent.findViewById(R.id.tv_home_special_list);
        // setFlags replaces the whole paint flag set with underline alone, so anti-aliasing has to
        // be switched back on afterwards.
        tvSearchMerchant.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvSearchMerchant.getPaint().setAntiAlias(true);
        tvSearchMerchant.setOnClickListener(this);

    }

    private void initLoginUI() {

        tvHowToUse = (TextView) layoutContent.findViewById(R.id.tv_home_special_how_to_use);
        tvHowToUse.setOnClickListener(this);

        tvValidDaysCount = (TextView) layoutContent.findViewById(R.id.tv_home_special_card_left_days);
        tvValidDaysCount.setOnClickListener(this);

        tvValidDaysCountTip = (TextView) layoutContent.findViewById(R.id.tv_home_special_card_left_days_tip);
        tvValidDaysCountTip.setOnClickListener(this);

        tvValidDate = (TextView) layoutContent.findViewById(R.id.tv_home_special_card_valid_date);

        layoutBuy = (LinearLayout) layoutContent.findViewById(R.id.layout_go_to_buy_vip);
        layoutBuy.setOnClickListener(this);

        layoutGoToOrderList = (LinearLayout) layoutContent.findViewById(R.id.layout_go_to_orders);
        layoutGoToOrderList.setOnClickListener(this);

        layoutGoToMerchantList = (LinearLayout) layoutContent.findViewById(R.id.layout_go_to_merchants);
        layoutGoToMerchantList.setOnClickListener(this);

        layoutGotoFavoriteList = (LinearLayout) layoutContent.findViewById(R.id.layout_go_to_attention);
        layoutGotoFavoriteList.setOnClickListener(this);
    }

    private void updateLoginData() {
        // Only initLoginUI binds tvValidDaysCount, so this check skips the update whenever the
        // login layout was never bound.
        if (CardSessionManager.getSessionManager().isLogin() && tvValidDaysCount != null) {
            CardUser cardUser = CardManager.getCardUser();
            // With no card user yet, both views show the loading tip, the date view inserting it
            // into the valid-date template.
            if (cardUser == null) {
                tvValidDaysCount.setText(R.string.getting_tip);
                tvValidDate.setText(getString(R.string.home_xx_card_valid_date, getString(R.string.getting_tip)));
            } else {
                // The count is written before the branch below, so it shows even when no expiry
                // date is available.
                tvValidDaysCount.setText(LangUtils.parseString(cardUser.getO2SpaceRemainDays()));
                tvValidDate.setVisibility(View.VISIBLE);
                // A count of 0 or less, e.g. 0, shows the no-valid-date text; a positive count,
                // e.g. 12, shows the expiry date formatted by LangUtils inside the valid-date
                // template.
                if (cardUser.getO2SpaceRemainDays() <= 0) {
                    tvValidDate.setText(String.format(getString(R.string.home_special_card_no_valid_date)));
                } else {
                    SimpleDateFormat df = new SimpleDateFormat(getString(R.string.format_year_month_day_1));
                    tvValidDate.setText(String.format(getString(R.string.home_xx_card_valid_date),
                            LangUtils.formatAlldayTime(cardUser.getO2ExpiredDate())));
                }
            }

        }
    }

    /**
     *
     * 切换不同状态
     * 
     * @param isLogin
     */
    private void switchLogState(boolean isLogin) {
        // Skips the rebuild when the fragment is not attached, because getActivity and the
        // resource lookups in initUI need a host.
        if (isAdded()) {
            CardUser cardUser = CardManager.getCardUser();
            // Drops the old layout so the container keeps exactly one child before the new one is
            // added.
            layoutContent.removeAllViews();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            if (isLogin && cardUser != null && cardUser.isHasBuyedO2Space()) {
                layoutContent.addView(View.inflate(getActivity(), R.layout.home_fragment_special_login, null), params);
            } else {
                layoutContent.addView(View.inflate(getActivity(), R.layout.home_fragment_special_logout, null), params);
            }
            // Updated before initUI so the buy tap on the new layout routes by the new login
            // state.
            isInLoginState = isLogin;
            initUI();
        }
    }
}
