/*
 * Shows two privilege cards, VIP and swim, each styled as active (highlight colour, light icon,
 * green renew badge) or inactive (gray, dark icon, red badge). vipState comes from the cached
 * CardUser in setState; swimState is never assigned in the code shown, so the swim card always
 * uses its inactive styling. setState must run before the views are built because updateUI reads
 * both flags. Only the VIP gift and VIP renew taps open another screen.
 */
package com.dorbeza.card;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.CardUser;
import com.dorbeza.manager.CardManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;

public class PrivilegeActivity extends BaseActivity implements View.OnClickListener {

    private boolean vipState = false;
    private boolean swimState = false;
    private ImageView vipImg;
    private ImageView swimImg;
    private TextView vipTitle;
    private TextView swimTitle;
    private TextView vipGift;
    private TextView swimGift;
    private TextView vipRenew;
    private TextView swimRenew;
    private ArrayList<Integer> mPrivileges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Computes the flags first, because initPrivilegeViews ends by calling updateUI.
        setState();
        initPrivilegeViews();
    }

    /**
     * vipState becomes true only when a card user exists and has more than zero days remaining.
     * With no user it stays false.
     */
    private void setState() {
        CardUser user = CardManager.getCardUser();
        if (user != null) {
            int remainDays = user.getRamainDays();
            vipState = remainDays > 0;
        }
    }

    private void initPrivilegeViews() {
        // The layout is set here rather than in onCreate, so every view lookup below must follow
        // it.
        setContentView(R.layout.activity_privilege);
        setLeft("");
        setTitle(getString(R.string.user_privileges_tip));

        vipImg = (ImageView) ViewUtils.find(this, R.id.xx_vip_img);
        swimImg = (ImageView) ViewUtils.find(this, R.id.xx_swim_img);
        vipTitle = (TextView) ViewUtils.find(this, R.id.xx_vip_title);
        swimTitle = (TextView) ViewUtils.find(this, R.id.xx_swim_title);
        vipGift = (TextView) ViewUtils.find(this, R.id.xx_vip_present);
        swimGift = (TextView) ViewUtils.find(this, R.id.xx_swim_present);
        vipRenew = (TextView) ViewUtils.find(this, R.id.xx_vip_renew);
        swimRenew = (TextView) ViewUtils.find(this, R.id.xx_swim_renew);

        vipGift.setOnClickListener(this);
        swimGift.setOnClickListener(this);
        vipRenew.setOnClickListener(this);
        swimRenew.setOnClickListener(this);

        // Styles everything once; nothing in the code shown refreshes it later.
        updateUI();
    }

    /**
     * 根据会员的状态进行UI调整
     */
    private void updateUI() {
        // Title text, colour, icon and renew badge are all picked from the same flag, so one card
        // is always styled consistently.
        SpannableString ss_vip = new SpannableString(getString(vipState ? R.string.usr_info_xx_vip_title_y : R.string.usr_info_xx_vip_title_n));
        SpannableString ss_swim = new SpannableString(getString(swimState ? R.string.usr_info_swimming_coach_y : R.string.usr_info_swimming_coach_n));
        ForegroundColorSpan span_vip = new ForegroundColorSpan(getResources().getColor(vipState ? R.color.papaya_primary_color : R.color.text_color_gray));
        ForegroundColorSpan span_swim = new ForegroundColorSpan(getResources().getColor(swimState ? R.color.papaya_primary_color : R.color.text_color_gray));
        // The spans cover characters 7–12 of the VIP title and 4–9 of the swim title. Each chosen
        // string must be at least that long, or setSpan throws IndexOutOfBoundsException.
        ss_vip.setSpan(span_vip, 7, 12, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // 14 with dip=true sizes the highlighted part in density-independent pixels.
        ss_vip.setSpan(new AbsoluteSizeSpan(14, true), 7, 12, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ss_swim.setSpan(span_swim, 4, 9, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ss_swim.setSpan(new AbsoluteSizeSpan(14, true), 4, 9, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        vipTitle.setText(ss_vip);
        swimTitle.setText(ss_swim);
        vipImg.setImageResource(vipState ? R.drawable.ic_vip_privilege_light : R.drawable.ic_vip_privilege_dark);
        swimImg.setImageResource(swimState ? R.drawable.ic_swim_privilege_light : R.drawable.ic_swim_privilege_dark);
        // With an active flag the badge shows the renew text on green; otherwise it shows the
        // other text on red.
        vipRenew.setText(getString(vipState ? R.string.usr_info_renewval : R.string.usr_info_not_renewval));
        vipRenew.setBackgroundResource(vipState ? R.drawable.circle_green_bg : R.drawable.circle_red_bg);
        swimRenew.setText(getString(swimState ? R.string.usr_info_renewval : R.string.usr_info_not_renewval));
        swimRenew.setBackgroundResource(swimState ? R.drawable.circle_green_bg : R.drawable.circle_red_bg);
    }

    @Override
    public void onClick(View v) {
        // Compares by identity against the stored views. Taps on swimGift and swimRenew reach here
        // but match neither branch.
        if (v == vipGift) {
            JumpCenter.Jump2Activity(this, BuyCardForFriendActivity.class, -1, null);
        } else if (v == vipRenew) {
            JumpCenter.Jump2Activity(this, BuyCardActivity.class, -1, null);
        }
    }
}
