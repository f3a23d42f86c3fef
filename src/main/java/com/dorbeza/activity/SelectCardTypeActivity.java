/*
 * Lets the user pick one of three card kinds before entering the main screen. Tapping a card calls
 * updateUI, which records the choice in selectCardType, highlights that card, grays the other two
 * and only then enables the confirm button. Confirming stores the choice in preferences, opens
 * MainActivity and closes this screen. The activity is the click listener for every view, and
 * onClick tells the views apart by reference.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.fragment.home.FragmentHomeCardMerchant.CardType;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.view.SelectableRoundedImageView0;
import com.dorbeza.xx.R;

/**
 * 选择卡类型的 页面
 *
 */
public class SelectCardTypeActivity extends BaseActivity {
    @From(R.id.tv_confirm_card_type)
    private TextView confirmBtn;
    @From(R.id.select_xx_card_layout)
    private FrameLayout xxCardBg;
    @From(R.id.select_special_card_layout)
    private FrameLayout specialCardBg;
    @From(R.id.select_merchant_card_layout)
    private FrameLayout merchantCardBg;
    @From(R.id.select_xx_card)
    private SelectableRoundedImageView0 xxImg;
    @From(R.id.select_special_card)
    private SelectableRoundedImageView0 specialImg;
    @From(R.id.select_merchant_card)
    private SelectableRoundedImageView0 merchantImg;

    /**
     * Null until the first card tap. The confirm button stays disabled while it is null.
     */
    private CardType selectCardType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_card_type);
        // initUI uses the annotated view fields, so it runs after the layout is set.
        initUI();

    }

    /**
     * 初始化
     */
    private void initUI() {
        xxCardBg.setOnClickListener(this);
        specialCardBg.setOnClickListener(this);
        merchantCardBg.setOnClickListener(this);
        // At creation selectCardType is still null, so the confirm button starts unclickable with
        // no listener. Only updateUI turns it on.
        if (selectCardType == null) {
            confirmBtn.setClickable(false);
            confirmBtn.setOnClickListener(null);
        }
    }

    /**
     * Each case sets all three images and all three frames, so moving from one card to another
     * leaves exactly one highlighted.
     */
    private void updateUI(CardType type) {
        selectCardType = type;
        switch (type) {
            case CARD_OF_XX:
                xxImg.setImageResource(R.drawable.tk_select_bg);
                specialImg.setImageResource(R.drawable.yoga_select_bg_gray);
                merchantImg.setImageResource(R.drawable.gym_select_bg_gray);

                xxCardBg.setBackgroundResource(R.drawable.corners_select_card_type_bg);
                merchantCardBg.setBackgroundResource(R.color.white);
                specialCardBg.setBackgroundResource(R.color.white);
                break;
            case CARD_OF_MERCHANT:
                xxImg.setImageResource(R.drawable.tk_select_bg_gray);
                specialImg.setImageResource(R.drawable.yoga_select_bg_gray);
                merchantImg.setImageResource(R.drawable.gym_select_bg);

                xxCardBg.setBackgroundResource(R.color.white);
                merchantCardBg.setBackgroundResource(R.drawable.corners_select_card_type_bg);
                specialCardBg.setBackgroundResource(R.color.white);
                break;
            case CARD_OF_SPECIAL:
                xxImg.setImageResource(R.drawable.tk_select_bg_gray);
                specialImg.setImageResource(R.drawable.yoga_select_bg);
                merchantImg.setImageResource(R.drawable.gym_select_bg_gray);

                xxCardBg.setBackgroundResource(R.color.white);
                merchantCardBg.setBackgroundResource(R.color.white);
                specialCardBg.setBackgroundResource(R.drawable.corners_select_card_type_bg);

                break;
        }
        // Reached after any card tap, so from then on confirm stays enabled even if the user taps
        // a different card.
        confirmBtn.setBackgroundResource(R.drawable.btn_orange_bg);
        confirmBtn.setClickable(true);
        confirmBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v == xxCardBg) {
            updateUI(CardType.CARD_OF_XX);
        } else if (v == specialCardBg) {
            updateUI(CardType.CARD_OF_SPECIAL);
        } else if (v == merchantCardBg) {
            updateUI(CardType.CARD_OF_MERCHANT);
        } else if (v == confirmBtn) {
            // Both flags are stored as the strings "true" or "false". The second flag is "true"
            // only when the merchant card was chosen.
            IOUtils.savePreferenceValue("has_choosed_card_type","true");
            IOUtils.savePreferenceValue("need_jump_to_gym_card_manager_auto",selectCardType==CardType.CARD_OF_MERCHANT ? "true":"false");
            JumpCenter.Jump2Activity(this, MainActivity.class, -1, null);
            // Closing this screen keeps it from staying underneath MainActivity.
            finish();
        }
    }
}
