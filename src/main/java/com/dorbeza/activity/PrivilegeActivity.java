/*
 * Shows the user's privilege status for the VIP card and the swimming-coach item, styling each
 * row's icon, title and renew button by whether it is active. onCreate computes the states in
 * setState before initPrivilegeViews finds the views and applies them through updateUI, so that
 * order must be kept. The VIP state comes from CardManager's current card user and counts as
 * active only when the remaining days are positive. The VIP gift and renew buttons open the
 * purchase screens for a friend or for the user.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.activity.pay.BuyCardActivity;
import com.dorbeza.activity.pay.BuyCardForFriendActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;

/**
 * 我的特权的Activity
 */
public class PrivilegeActivity extends BaseActivity {


    private ImageView vipImg, swimImg;//VIP和游泳教练的特权图标
    private TextView vipTitle, swimTitle;//VIP和游泳教练的特权标题
    private TextView vipGift, swimGift;//VIP和游泳教练的赠送按钮
    private TextView vipRenew, swimRenew;//VIP和游泳教练的续费按钮

    private boolean vipState = false;//VIP是否有效
    private boolean swimState = false;//教练是否有效

    private ArrayList<Integer> mPrivileges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privilege);
        setState();
        initPrivilegeViews();
    }

    private void setState() {
        CardUser mCardUser = CardManager.getCardUser();
        int leftDay = 0;
        // Without a card user, vipState keeps its default false; with one, zero or negative
        // remaining days also mean inactive.
        if (mCardUser != null) {
            leftDay = mCardUser.getRamainDays();
            if (leftDay <= 0) {
                vipState = false;
            } else {
                vipState = true;
            }
        }
    }


    private void initPrivilegeViews() {
        setTitle(getString(R.string.user_privileges_tip), true);
        vipImg = ViewUtils.find(this, R.id.xx_vip_img);
        swimImg = ViewUtils.find(this, R.id.xx_swim_img);
        vipTitle = ViewUtils.find(this, R.id.xx_vip_title);
        swimTitle = ViewUtils.find(this, R.id.xx_swim_title);
        vipGift = ViewUtils.find(this, R.id.xx_vip_present);
        swimGift = ViewUtils.find(this, R.id.xx_swim_present);
        vipRenew = ViewUtils.find(this, R.id.xx_vip_renew);
        swimRenew = ViewUtils.find(this, R.id.xx_swim_renew);

        vipGift.setOnClickListener(this);
        swimGift.setOnClickListener(this);
        vipRenew.setOnClickListener(this);
        swimRenew.setOnClickListener(this);

        updateUI();
    }

    private void updateUI() {
        // Each title string is chosen by its row's state before the spans below are applied to it.
        SpannableString vipStr = new SpannableString( getString(vipState ? R.string.usr_info_xx_vip_title_y
                : R.string.usr_info_xx_vip_title_n));
        SpannableString swimStr = new SpannableString(getString(swimState ? R.string.usr_info_swimming_coach_y
                : R.string.usr_info_swimming_coach_n));

        // Active rows use the primary color and inactive rows use gray.
        ForegroundColorSpan vipColor = new ForegroundColorSpan(
                getResources().getColor(vipState ? R.color.papaya_primary_color : R.color.text_color_gray));
        ForegroundColorSpan swimColor = new ForegroundColorSpan(
                getResources().getColor(swimState ? R.color.papaya_primary_color : R.color.text_color_gray));

        // Colors characters 7 through 11 of the VIP title (end index 12 is exclusive); setSpan
        // throws if the chosen string has fewer than 12 characters.
        vipStr.setSpan(vipColor, 7, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The true flag makes 14 density-independent pixels rather than raw pixels.
        AbsoluteSizeSpan vipSize = new AbsoluteSizeSpan(14, true);
        vipStr.setSpan(vipSize, 7, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Same styling for characters 4 through 8 of the swim title, which needs at least 9
        // characters.
        swimStr.setSpan(swimColor, 4, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AbsoluteSizeSpan swimSize = new AbsoluteSizeSpan(14, true);
        swimStr.setSpan(swimSize, 4, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        vipTitle.setText(vipStr);
        swimTitle.setText(swimStr);

        // The light icon marks an active privilege and the dark icon an inactive one.
        vipImg.setImageResource(vipState ? R.drawable.ic_vip_privilege_light : R.drawable.ic_vip_privilege_dark);
        swimImg.setImageResource(swimState ? R.drawable.ic_swim_privilege_light : R.drawable.ic_swim_privilege_dark);



        // Renew buttons change both label and background: green when active, red when not.
        vipRenew.setText(getString(vipState ? R.string.usr_info_renewval : R.string.usr_info_not_renewval));
        vipRenew.setBackgroundResource(vipState ? R.drawable.circle_green_bg : R.drawable.circle_red_bg);
        swimRenew.setText(getString(swimState ? R.string.usr_info_renewval : R.string.usr_info_not_renewval));
        swimRenew.setBackgroundResource(swimState ? R.drawable.circle_green_bg : R.drawable.circle_red_bg);
    }

    // 监听器
    @Override
    public void onClick(View v) {
        // Each handled button opens one purchase screen through JumpCenter.
        if (v == vipGift) {

            JumpCenter.Jump2Activity(this, BuyCardForFriendActivity.class, -1, null);

        } else if (v == vipRenew) {

            JumpCenter.Jump2Activity(this, BuyCardActivity.class, -1, null);
        }
    }

}
