/*
 * Shows how many days remain on the user's card and, for the city card only, its expiry date, with
 * a button that opens BuyCardActivity. The isSpecialCard flag from the extras decides which
 * remaining-days value updateUI reads. The same flag is passed on as
 * "jump_to_classlist_from_special_card", so a renewal buys the same kind of card.
 */
package com.dorbeza.activity.card;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorbeza.activity.pay.BuyCardActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

/**
 * 健身卡剩余天数页面：显示当前用户健身卡的剩余天数和到期日，可去续费（BuyCardActivity）。
 * extra "jump_to_left_day_from_special_card" 为 true 时显示专享卡（O2 空间）的剩余天数，续费也买专享卡。
 */
public class CardLeftDaysActivity extends BaseActivity {

    /**
     * False when the extra or the whole extras bundle is missing, which selects the city card.
     */
    private boolean isSpecialCard;

    private TextView tvLeftDays;
    private TextView tvExpireDate;
    private Button btnRenew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_left_days);
        setTitle(getString(R.string.activity_card_left_days_title), true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isSpecialCard = extras.getBoolean("jump_to_left_day_from_special_card", false);
        }

        tvLeftDays = ViewUtils.find(this, R.id.tv_card_left_days);
        tvExpireDate = ViewUtils.find(this, R.id.tv_card_left_days_expire_date);
        btnRenew = ViewUtils.find(this, R.id.btn_card_left_days_renew);
        btnRenew.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so days bought on the renew page show on return.
        updateUI(CardSessionManager.getSessionManager().getCardUser());
    }

    private void updateUI(CardUser user) {
        if (user == null) {
            // With no user in the session, the count shows "--" and the expiry line is hidden.
            tvLeftDays.setText("--");
            tvExpireDate.setVisibility(View.GONE);
            return;
        }
        int days = isSpecialCard ? user.getO2SpaceRemainDays() : user.getRemainDays();
        // Negative remaining days are shown as 0; for example, -3 displays "0".
        tvLeftDays.setText(getString(R.string.activity_gym_card_manager_left_days, LangUtils.parseString(Math.max(days, 0))));
        // Only the city card has an expiry date.
        if (!isSpecialCard && user.getExpiredDate() != null) {
            tvExpireDate.setVisibility(View.VISIBLE);
            tvExpireDate.setText(getString(R.string.activity_card_left_days_expire_date,
                    LangUtils.formatAlldayTime(user.getExpiredDate())));
        } else {
            tvExpireDate.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnRenew) {
            Bundle b = new Bundle();
            b.putBoolean("jump_to_classlist_from_special_card", isSpecialCard);
            // The flag is forwarded, so the purchase page offers the same kind of card this page
            // shows.
            JumpCenter.Jump2Activity(this, BuyCardActivity.class, -1, b);
        } else {
            // Any other view's click goes to the base class.
            super.onClick(v);
        }
    }
}
