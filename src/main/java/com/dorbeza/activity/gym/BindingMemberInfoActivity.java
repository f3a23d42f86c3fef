/*
 * Collects a membership start date and validity period for a merchant being bound, then asks
 * CardDataManager to bind it and waits for the result. onCreate reads the merchant id and origin
 * flag from the intent. initUI wires the date picker and the validity wheel to two text views, and
 * onClick reads those text views back to build the bind request. The WebBindMerchant result
 * arrives on the main thread through EventBus, registered in onCreate and unregistered in
 * onDestroy, and closes the screen after either forwarding the outcome to GymCardManagerActivity
 * or showing a toast.
 */
package com.dorbeza.activity.gym;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.model.WebBindMerchant;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.ChooseDatePicker;
import com.dorbeza.view.WheelViewInBindingMember;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BindingMemberInfoActivity extends BaseActivity {

    private TextView tvStartDate, tvValidDate;
    private WheelViewInBindingMember wvValidDate;
    private ChooseDatePicker chooseDatePicker;
    private LinearLayout layoutNext;

    /**
     * A negative id means no merchant: -1 is the intent default, onCreate finishes the activity on
     * it, and onClick refuses any negative value.
     */
    private long merchantID = -1;
    private boolean isFromMerchantActivity = false;//若从商家界面过来，由于点击新增时，商家已尝试绑定，故在该页面，点击下一步时，只需要显示绑定完成的提示即可。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_binding_member_info);
        setTitle(getString(R.string.activity_binding_member_info_title), true);

        if (getIntent() != null) {
            merchantID = getIntent().getLongExtra("try_binding_merchant_id", -1);
            isFromMerchantActivity = getIntent().getBooleanExtra("bind_from_activity_merchant", false);
        }

        if (merchantID == -1) {
            //有误，直接返回
            finish();
        }

        initUI();

        EventBus.getDefault().register(this);
    }

    private void initUI() {
        tvStartDate = (TextView) findViewById(R.id.tv_binding_member_info_start_date);
        // onClick sends this text as the start date, so it is seeded with today in the same format
        // the picker callback writes.
        tvStartDate.setText(new SimpleDateFormat(getString(R.string.format_year_month_day_1)).format(new Date()));

        chooseDatePicker = (ChooseDatePicker) findViewById(R.id.binding_member_info_choose_date_picker);
        chooseDatePicker.setDate(new Date());
        chooseDatePicker.setOnTimeChangedListener(new ChooseDatePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(int year, int month, int day) {
                // The Calendar starts at the current moment, so only year, month and day come from
                // the picker; the time fields keep the current time, which the date-only format
                // hides.
                Calendar calendarSelected = Calendar.getInstance();
                calendarSelected.set(Calendar.YEAR, year);
                calendarSelected.set(Calendar.MONTH, month - 1);//month的范围为0-11
                calendarSelected.set(Calendar.DAY_OF_MONTH, day);

                tvStartDate.setText(new SimpleDateFormat(getString(R.string.format_year_month_day_1)).format(calendarSelected.getTime()));
            }
        });

        tvValidDate = (TextView) findViewById(R.id.tv_binding_member_info_valid);
        wvValidDate = (WheelViewInBindingMember) findViewById(R.id.wv_valid_date);
        // Index 2 is preselected both on the wheel and in the label, so onClick has a month count
        // even if the user never scrolls.
        int defaultIndex = 2;
        wvValidDate.setSeletion(defaultIndex);
        final String[] validDates = getResources().getStringArray(R.array.binding_member_info_valid_dates);
        tvValidDate.setText(validDates[defaultIndex]);
        wvValidDate.setItems(Arrays.asList(validDates));
        wvValidDate.setOnWheelViewListener(new WheelViewInBindingMember.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // The wheel reports positions one higher than the array index, so a reported 3
                // shows validDates[2].
                tvValidDate.setText(validDates[selectedIndex - 1]);
            }
        });

        layoutNext = (LinearLayout) findViewById(R.id.layout_binding_member_info_next);
        layoutNext.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so EventBus stops calling this activity once
        // it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebBindMerchantMainThread(WebBindMerchant event) {
        LogUtils.d("v3030 BindingMemberInfoActivity onWebBindMerchantMainThread");

        // Closes the loading dialog opened in onClick.
        dismissLoadingDialog();

        // Outside the merchant flow, the id, success flag and message go to the card manager; the
        // message is the localized success text or the event's msg. From the merchant flow, only
        // the success toast is shown, whatever bResult holds.
        if (!isFromMerchantActivity) {
            Bundle bundle = new Bundle();
            bundle.putLong("try_binding_merchant_id", event.merchantID);

            if (event.bResult) {
                //绑定成功
                bundle.putBoolean("try_binding_merchant_success", true);
                bundle.putString("try_binding_merchant_msg", getString(R.string.activity_binding_merchant_success));
            } else {
                //绑定失败
                bundle.putBoolean("try_binding_merchant_success", false);
                bundle.putString("try_binding_merchant_msg", event.msg);
            }

            JumpCenter.Jump2Activity(this, GymCardManagerActivity.class, -1, bundle);
        } else {
            ViewUtils.showSquareToast(getString(R.string.activity_binding_merchant_success), 1);
        }

        // Both branches reach this call, so any result event closes this screen.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(layoutNext)) {
            if (merchantID < 0) {
                finish();
            } else {
                //显示loading上车进度条
                showLoadingDialog();

                // Only a label that contains the month-plus suffix gives a count. For a label of
                // "6" followed by the suffix, the text before the suffix is parsed to 6; a label
                // without the suffix leaves months at 0.
                int months = 0;
                final String strMonthPlus = getString(R.string.activity_binding_member_valid_date_plus);
                final String strMonth = tvValidDate.getText().toString();
                if (strMonth.contains(strMonthPlus)) {
                    final String month = strMonth.substring(0, strMonth.indexOf(strMonthPlus));
                    months = LangUtils.parseInt(month);
                }
                // The start date is sent as the displayed formatted string. The outcome comes back
                // later as a WebBindMerchant event, handled in onWebBindMerchantMainThread.
                CardDataManager.bindMerchant(merchantID, tvStartDate.getText().toString(), months);
            }
        }
    }
}
