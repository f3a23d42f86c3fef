/*
 * Asks why the user is binding a merchant, offers two choices, and routes from there. Choice 1
 * passes the merchant id and origin flag to BindingMemberInfoActivity to collect membership
 * details. Choice 2 binds at once through CardDataManager with an empty start date and zero
 * months. mSelectedItemIndex is the shared state: onClick sets it, updateSelect redraws both rows
 * and the Next label from it, and the Next handler branches on it. Bind results arrive as
 * WebBindMerchant events on the main thread while the activity is registered with EventBus,
 * between onCreate and onDestroy.
 */
package com.dorbeza.activity.gym;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.model.WebBindMerchant;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BindingReasonActivity extends BaseActivity {

    private RelativeLayout layoutItemA, layoutItemB;
    private ImageView ivItemSelectedA, ivItemSelectedB;
    /**
     * 0 means nothing is chosen, 1 the first row, 2 the second; only 1 or 2 lets Next proceed.
     */
    private int mSelectedItemIndex = 0;
    private LinearLayout layoutNext;
    private TextView tvNext;

    private long merchantID = -1;
    private boolean isFromMerchantActivity = false;//若从商家界面过来，由于点击新增时，商家已尝试绑定，故在该页面，点击下一步时，只需要显示绑定完成的提示即可。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_binding_reason);
        setTitle(getString(R.string.activity_binding_reason_title), true);

        if (getIntent() != null) {
            merchantID = getIntent().getLongExtra("try_binding_merchant_id", -1);
            isFromMerchantActivity = getIntent().getBooleanExtra("bind_from_activity_merchant", false);
        }

        if (merchantID == -1) {
            //有误，直接返回
            finish();
        }

        initUI();

        // Redraws from the index set by the default click in initUI, so the first row already
        // shows as selected when the screen opens.
        updateSelect();

        EventBus.getDefault().register(this);
    }

    private void initUI() {
        layoutItemA = (RelativeLayout) findViewById(R.id.layout_binding_reason_a);
        layoutItemA.setOnClickListener(this);
        ivItemSelectedA = (ImageView) findViewById(R.id.iv_binding_reason_a_selected);

        layoutItemB = (RelativeLayout) findViewById(R.id.layout_binding_reason_b);
        layoutItemB.setOnClickListener(this);

        ivItemSelectedB = (ImageView) findViewById(R.id.iv_binding_reason_b_selected);

        layoutNext = (LinearLayout) findViewById(R.id.layout_binding_reason_bottom);
        layoutNext.setOnClickListener(this);

        // tvNext must be looked up before the default click below, because that click runs
        // onClick, which calls updateSelect, which colours tvNext.
        tvNext = (TextView) findViewById(R.id.tv_binding_reason_next);

        //初始化默认选中第一项
        layoutItemA.performClick();
    }

    /**
     * Resets both rows and the Next colour to the unselected look, then highlights only the chosen
     * row. With index 0, neither row is highlighted and Next turns hint grey.
     */
    private void updateSelect() {
        layoutItemA.setBackgroundResource(R.drawable.corners_5_solid_white_stroke_gray_c7);
        layoutItemB.setBackgroundResource(R.drawable.corners_5_solid_white_stroke_gray_c7);

        ivItemSelectedA.setImageResource(R.drawable.pay_select_checkbox_normal);
        ivItemSelectedB.setImageResource(R.drawable.pay_select_checkbox_normal);

        tvNext.setTextColor(getResources().getColor(R.color.papaya_primary_color));

        if (mSelectedItemIndex == 1) {
            layoutItemA.setBackgroundResource(R.drawable.corners_5_solid_white_stroke_orange);
            ivItemSelectedA.setImageResource(R.drawable.pay_select_checkbox_pressed);
        } else if (mSelectedItemIndex == 2) {
            layoutItemB.setBackgroundResource(R.drawable.corners_5_solid_white_stroke_orange);
            ivItemSelectedB.setImageResource(R.drawable.pay_select_checkbox_pressed);
        } else {
            tvNext.setTextColor(getResources().getColor(R.color.hint_gray));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebBindMerchantMainThread(WebBindMerchant event) {
        LogUtils.d("v3030 BindingMemberInfoActivity onWebBindMerchantMainThread");

        // Closes the dialog shown when choice 2 started the bind.
        dismissLoadingDialog();

        Bundle bundle = new Bundle();
        bundle.putLong("try_binding_merchant_id", event.merchantID);

        // On success the message is the localized success text; on failure it is the event's msg.
        if (event.bResult) {
            //绑定成功
            bundle.putBoolean("try_binding_merchant_success", true);
            bundle.putString("try_binding_merchant_msg", getString(R.string.activity_binding_merchant_success));
        } else {
            //绑定失败
            bundle.putBoolean("try_binding_merchant_success", false);
            bundle.putString("try_binding_merchant_msg", event.msg);
        }

        // From the merchant flow the outcome is not forwarded; the screen just closes.
        if (!isFromMerchantActivity) {
            JumpCenter.Jump2Activity(this, GymCardManagerActivity.class, -1, bundle);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(layoutItemA)) {
            mSelectedItemIndex = 1;
            updateSelect();
        } else if (v.equals(layoutItemB)) {
            mSelectedItemIndex = 2;
            updateSelect();
        } else if (v.equals(layoutNext)) {
            // Until a row is chosen, Next only shows a warning toast.
            if (mSelectedItemIndex >= 1) {
                if (merchantID < 0) {
                    finish();
                }

                if (mSelectedItemIndex == 2) {
                    //绑定无会籍卡的商家
                    //显示loading上车进度条
                    showLoadingDialog();
                    // The result returns through onWebBindMerchantMainThread, which dismisses this
                    // dialog and finishes the screen.
                    CardDataManager.bindMerchant(merchantID, "", 0);
                } else if (mSelectedItemIndex == 1) {
                    //跳转到填写信息界面
                    Bundle bundle = new Bundle();
                    bundle.putLong("try_binding_merchant_id", merchantID);
                    // The origin flag is passed on, so the info screen makes the same
                    // toast-or-forward choice when its own bind finishes.
                    bundle.putBoolean("bind_from_activity_merchant", isFromMerchantActivity);
                    JumpCenter.Jump2Activity(this, BindingMemberInfoActivity.class, 273, bundle);
                }
            } else {
                ViewUtils.showToast(getString(R.string.activity_binding_reason_next_must_select), 0);
            }
        }
    }
}
