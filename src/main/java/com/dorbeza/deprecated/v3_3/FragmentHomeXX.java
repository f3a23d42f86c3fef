/*
 * Builds a card home tab that switches between two layouts. A logged-in user whose card user has
 * an order gets the login layout with remaining days, expiry date and shortcuts, while anyone else
 * gets the logout layout with info, buy and merchant-list links. onCreateView and switchLogState
 * inflate the chosen layout into one RelativeLayout container, then initUI binds that layout's
 * views with this fragment as click listener and updateLoginUI writes the day count and expiry
 * date. A user-info update event, handled on the main thread, rebuilds and refreshes in that
 * order, and onClick maps each bound view to its screen, several of them with no bundle.
 */
package com.dorbeza.deprecated.v3_3;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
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

public class FragmentHomeXX extends BaseFragment implements View.OnClickListener {

    private LinearLayout layoutBuy;
    private LinearLayout layoutGoToOrderList;
    private LinearLayout layoutGoToMerchantList;
    private LinearLayout layoutFollowGYM;
    private TextView tvHowToUse;
    private TextView tvValidDaysCount;
    private TextView tvValidDaysCountTip;
    private TextView tvValidDate;

    private TextView tvSearchMerchant;

    private TextView tvKnowDetailLogout;
    private TextView tvBuyLogout;

    /**
     * Holds the plain login result, not the order condition used for the layout; onClick reads it
     * to decide where the logout layout's buy link leads.
     */
    private volatile boolean isInLoginState = false;

    private RelativeLayout layoutContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutContent = new RelativeLayout(getActivity());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        CardUser cardUser = CardManager.getCardUser();
        // An existing order, not a bought space, selects the login layout here; a null card user
        // falls back to the logout layout.
        if (CardSessionManager.getSessionManager().isLogin() && cardUser != null && cardUser.hasOrder()) {
            layoutContent.addView(View.inflate(getActivity(), R.layout.home_fragment_xx_login, null), params);
        } else {
            layoutContent.addView(View.inflate(getActivity(), R.layout.home_fragment_xx_logout, null), params);
        }
        isInLoginState = CardSessionManager.getSessionManager().isLogin();

        // Must follow inflation, since initUI repeats this condition and looks up ids from the
        // layout just added.
        initUI();

        // On a first creation with the logout layout tvValidDaysCount is still null, so this call
        // does nothing.
        updateLoginUI();

        return layoutContent;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoUpdatedEventMainThread(com.dorbeza.model.event.UserInfoUpdatedEvent event) {
        LogUtils.d("v3030 FragmentHomeXX onUserInfoUpdatedEventMainThread event.cardUserInfo=%s",
                event != null ? event.cardUserInfo : null);
        // Rebuild before refresh, so the new text lands in the views of the layout now shown.
        switchLogState(CardSessionManager.getSessionManager().isLogin());
        updateLoginUI();
    }

    private void initLogoutUI() {
        tvKnowDetailLogout = (TextView) layoutContent.findViewById(R.id.tv_home_xx_know);
        tvKnowDetailLogout.setOnClickListener(this);

        tvBuyLogout = (TextView) layoutContent.findViewById(R.id.tv_home_xx_buy);
        tvBuyLogout.setOnClickListener(this);

        tvSearchMerchant = (TextView) layoutContent.findViewById(R.id.tv_home_xx_merchant_list);
        // setFlags overwrites all paint flags, leaving only underline, so anti-aliasing is
        // restored on the next line.
        tvSearchMerchant.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvSearchMerchant.getPaint().setAntiAlias(true);
        tvSearchMerchant.setOnClickListener(this);

    }

    private void initLoginUI() {

        tvHowToUse = (TextView) layoutContent.findViewById(R.id.tv_home_xx_how_to_use);
        tvHowToUse.setOnClickListener(this);

        tvValidDaysCount = (TextView) layoutContent.findViewById(R.id.tv_home_xx_card_left_days);
        tvValidDaysCount.setOnClickListener(this);

        tvValidDaysCountTip = (TextView) layoutContent.findViewById(R.id.tv_home_xx_card_left_days_tip);
        tvValidDaysCountTip.setOnClickListener(this);

        tvValidDate = (TextView) layoutContent.findViewById(R.id.tv_home_xx_card_valid_date);

        layoutBuy = (LinearLayout) layoutContent.findViewById(R.id.layout_go_to_buy_vip);
        layoutBuy.setOnClickListener(this);

        layoutFollowGYM = (LinearLayout) layoutContent.findViewById(R.id.layout_go_to_attention);
        layoutFollowGYM.setOnClickListener(this);

        layoutGoToOrderList = (LinearLayout) layoutContent.findViewById(R.id.layout_go_to_orders);
        layoutGoToOrderList.setOnClickListener(this);

        layoutGoToMerchantList = (LinearLayout) layoutContent.findViewById(R.id.layout_go_to_merchants);
        layoutGoToMerchantList.setOnClickListener(this);
    }

    private void initUI() {
        CardUser cardUser = CardManager.getCardUser();
        if (CardSessionManager.getSessionManager().isLogin() && cardUser != null && cardUser.hasOrder()) {
            initLoginUI();
        } else {
            initLogoutUI();
        }
    }

    private void updateLoginUI() {
        // The null check limits the update to a bound login layout.
        if (CardSessionManager.getSessionManager().isLogin() && tvValidDaysCount != null) {
            final SimpleDateFormat df;
            CardUser cardUser = CardManager.getCardUser();
            // No card user yet: the count and the date template both show the loading tip.
            if (cardUser == null) {
                tvValidDaysCount.setText(R.string.getting_tip);
                tvValidDate.setText(getString(R.string.home_xx_card_valid_date, getString(R.string.getting_tip)));
            } else {
                tvValidDaysCount.setText(LangUtils.parseString(cardUser.getRamainDays()));
                tvValidDate.setVisibility(View.VISIBLE);
                // A count of 0 or less, e.g. -1, shows the expiry warning; a positive count, e.g.
                // 30, formats getExpiredDate with a pattern read from string resources.
                if (cardUser.getRamainDays() <= 0) {
                    tvValidDate.setText(String.format(getString(R.string.home_xx_card_no_valid_date_warning)));
                } else {
                    df = new SimpleDateFormat(getString(R.string.format_year_month_day_1));
                    tvValidDate.setText(String.format(getString(R.string.home_xx_card_valid_date),
                            df.format(cardUser.getExpiredDate())));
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
        // Without an attached host, getActivity and getString cannot be used, so the rebuild is
        // skipped.
        if (isAdded()) {
            CardUser cardUser = CardManager.getCardUser();
            // Clears the old layout so only the newly inflated one remains.
            layoutContent.removeAllViews();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            if (isLogin && cardUser != null && cardUser.hasOrder()) {
                layoutContent.addView(View.inflate(getActivity(), R.layout.home_fragment_xx_login, null), params);
            } else {
                layoutContent.addView(View.inflate(getActivity(), R.layout.home_fragment_xx_logout, null), params);
            }
            isInLoginState = isLogin;
            initUI();
        }
    }

    @Override
    public void onClick(View v) {

        // Unbound fields are null and v.equals(null) is false, so only branches for the shown
        // layout's views can match.
        if (v.equals(tvKnowDetailLogout)) {
            Intent intent = new Intent(getActivity(), CustomQuestionsDetailsActivity.class);
            // Position 4 is passed to the questions screen; the special tab passes 5.
            intent.putExtra("activity_questions_chose_pos", 4);
            startActivity(intent);
        }

        else if (v.equals(tvBuyLogout)) {
            // Uses the stored login flag: logged in goes to purchase with a custom title, logged
            // out goes to phone confirmation with im_buy set.
            if (isInLoginState) {
                Bundle b = new Bundle();
                b.putString("title_key", getString(R.string.buy_card_now));
                CardManager.logUmengEvent("card_buy_month_all_click");
                JumpCenter.Jump2Activity(getActivity(), BuyCardActivity.class, 4, b);
            } else {
                Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
                i.putExtra("im_buy", true);
                getActivity().startActivity(i);
            }
        }

        else if (v.equals(tvHowToUse)) {
            JumpCenter.Jump2Activity(getActivity(), HowToUseXXCardActivity.class, -1, null);
        }

        else if (v.equals(tvValidDaysCount) || v.equals(tvValidDaysCountTip)) {
            // Re-reads login at tap time and falls back to phone confirmation when there is no
            // session.
            if (CardSessionManager.getSessionManager().isLogin()) {
                JumpCenter.Jump2Activity(getActivity(), CardLeftDaysActivity.class, -1, null);
            } else {
                Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
                getActivity().startActivity(i);
            }
        }

        else if (v.equals(layoutBuy)) {
            CardManager.logUmengEvent("card_buy_month_all_click");
            JumpCenter.Jump2Activity(getActivity(), BuyCardActivity.class, 4, null);
        }

        else if (v.equals(layoutGoToOrderList)) {
            CardManager.logUmengEvent("card_my_order_click");
            JumpCenter.Jump2Activity(getActivity(), OrderListActivity.class, -1, null);
        }

        else if (v.equals(layoutGoToMerchantList)) {
            CardManager.logUmengEvent("card_order_class_click");
            JumpCenter.Jump2Activity(getActivity(), MerchantWithClassesListActivity.class, -1, null);
        }

        else if (v.equals(layoutFollowGYM)) {
            // Uses the session manager's user; when it is null the tap does nothing and no event
            // is logged.
            CardUser cu = CardSessionManager.getSessionManager().getCardUser();
            if (cu != null) {
                CardManager.logUmengEvent("card_my_favor_click");
                Bundle b = new Bundle();
                b.putInt("follow_user_id", cu.getUserID());
                JumpCenter.Jump2Activity(getActivity(), UserFavoriteGymsActivity.class, -1, b);
            }
        }

        else if (v.equals(tvSearchMerchant)) {
            JumpCenter.Jump2Activity(getActivity(), MerchantWithClassesListActivity.class, -1, null);
        }

    }

}
