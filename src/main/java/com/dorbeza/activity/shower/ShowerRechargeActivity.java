/*
 * Lets the user pick a number of shower minutes, shows unit and total price, and starts an Alipay
 * or WeChat payment for them. The unit price and gym id come from the intent extras; chooseValue
 * holds the minutes and is changed by the preset grid or the plus and minus icons. After each
 * change updateUI recomputes the total and turns the recharge button on or off, depending on
 * whether the count is zero. The pay list picks the provider: position 0 is Alipay, any other
 * WXPay. A successful Alipay payment posts a BuySuccEvent and closes the screen; the right title
 * opens ShowerBuyWarnActivity.
 */
package com.dorbeza.activity.shower;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbeza.adapter.DefaultMinutesAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.dialog.PaySelectAdapter;
import com.dorbeza.model.event.BuySuccEvent;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.pay.PayResultListener;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * 淋浴购买界面
 */
public class ShowerRechargeActivity extends BaseActivity {

    @From(R.id.shower_buy_unit_price)
    private TextView unitPriceTv;      //单价
    /**
     * Held in the unit the extra uses and divided by 100 for display: an extra of 50 shows as 0.5
     * in the unit price format.
     */
    private double unitPrice = 0;

    @From(R.id.shower_buy_total_price)
    private TextView totalPriceTv;    //总价

    @From(R.id.time_grid_view)
    private GridView defaultMinutesGrid;    //分钟默认列表

    @From(R.id.account_add_btn)
    private Button rechargeBtn;     //充值按钮

    @From(R.id.pay_way_list)
    private ListView listView;      //支付方式选择

    @From(R.id.shower_buy_minute_add_icon)
    private ImageView addIcon;
    @From(R.id.shower_buy_minute_dec_icon)
    private ImageView decIcon;

    @From(R.id.shower_buy_minute)
    private TextView buyMinutes;

    private DefaultMinutesAdapter gridAdapter;

    /**
     * Minutes to buy. It starts at 10 and only changes by 5 or to a grid preset, all multiples of
     * 5, so stepping down from any nonzero value never goes below 0.
     */
    private int chooseValue = 10;

    /**
     * Created lazily on the first WeChat payment and reused for later taps.
     */
    private WXPay wxPay;

    private PaySelectAdapter adapter;
    private long gymID;

    /**
     * Preset minute choices shown in the grid. Being static, the list is filled once per class
     * load and shared by every instance.
     */
    static final ArrayList<Integer> defaultMinutesList = new ArrayList<>();
    static{
        defaultMinutesList.add(30);
        defaultMinutesList.add(60);
        defaultMinutesList.add(100);
        defaultMinutesList.add(300);
        defaultMinutesList.add(500);
        defaultMinutesList.add(1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shower_buy_layout);
        setTitle(getString(R.string.activity_shower_buy_title), true);
        setRight(getString(R.string.activity_shower_buy_right_title));
        Bundle bundle = getIntent().getExtras();
        // finish alone does not stop onCreate, so the else branch is what keeps initUI and
        // updateUI from running without a price or gym id.
        if(bundle == null)
            finish();
        else {
            // A long extra widened to double; a missing key yields 0, which makes every total 0.
            unitPrice = bundle.getLong("key_shower_unit_price");
            gymID = bundle.getLong("key_shower_balance_gy_id");
            initUI();
            updateUI();
        }
    }

    private void initUI(){
        initPayUI();
        iniGridUI();
        // For example a unitPrice of 250 shows 2.5.
        unitPriceTv.setText(this.getString(R.string.shower_buy_unit_price_format, unitPrice/100));
        addIcon.setOnClickListener(this);
        decIcon.setOnClickListener(this);
        // updateUI runs right after this and sets or clears the listener again based on
        // chooseValue.
        rechargeBtn.setOnClickListener(this);
    }

    private void iniGridUI(){
        gridAdapter = new DefaultMinutesAdapter(this,defaultMinutesList);
        gridAdapter.setChooseValue(chooseValue);
        defaultMinutesGrid.setAdapter(gridAdapter);
        defaultMinutesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Integer value = gridAdapter.getItem(position);
                // A null item keeps the previous choice, but the view is still refreshed.
                if(value != null)
                    chooseValue = value;
                updateUI();
            }
        });
    }

    private void initPayUI(){
        adapter = new PaySelectAdapter(this);
        listView.setAdapter(adapter);
    }

    private void updateUI(){
        // Zero minutes disables purchase by removing the click listener, not by disabling the
        // view, and grays the button and minus icon.
        if(chooseValue == 0){
            rechargeBtn.setBackgroundResource(R.drawable.login_input_btn_gray);
            rechargeBtn.setOnClickListener(null);
            decIcon.setImageResource(R.drawable.minus_gray);
        }else{
            decIcon.setImageResource(R.drawable.shower_minus);
            rechargeBtn.setOnClickListener(this);
            rechargeBtn.setBackgroundResource(R.drawable.btn_account_add);
        }
        // Keeps the grid highlight in step with values set through the plus and minus icons as
        // well as grid taps.
        gridAdapter.setChooseValue(chooseValue);
        buyMinutes.setText(String.valueOf(chooseValue));
        // Total is unitPrice * minutes / 100: a unitPrice of 50 with 30 minutes gives 15.0.
        totalPriceTv.setText(String.valueOf(getString(R.string.shower_buy_total_price_format,unitPrice*chooseValue/100)));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v == addIcon){
            // No upper limit is applied when adding.
            chooseValue += 5;
            updateUI();
        }else if(v == decIcon){
            // The guard stops at 0; since chooseValue is always a multiple of 5, it cannot go
            // negative.
            if(chooseValue != 0)
                chooseValue -= 5;
            updateUI();
        }else if(v == rechargeBtn){
            // Selected position 0 of the PaySelectAdapter list picks Alipay; every other position
            // goes to WeChat Pay.
            if(adapter.getSelectedPosition() == 0) {
                // unitPrice times 100, cut to int, is passed with the minutes and gym id: 50
                // becomes 5000.
                int buyCharge = (int) (unitPrice*100);
                AlipayPay.payShower(this, buyCharge,chooseValue,gymID, new PayResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if(success) {
                            // buySuccLogic is handed to ViewUtils.runInHandlerThread, not called
                            // directly inside the payment callback.
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    buySuccLogic();
                                }
                            });
                        }
                    }
                });
            }else{
                if (wxPay == null) {
                    wxPay = new WXPay(this);
                }
                int buyCharge = (int) (unitPrice*100);
                wxPay.payShower(this, buyCharge,chooseValue,gymID, new PayResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if(success) {
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                });
            }
        }else if(v == this.getRightTv()){
            startActivity(ShowerBuyWarnActivity.class);
        }
    }

    /**
     * The event is posted before finish so subscribers, such as the personal screen, refresh their
     * data.
     */
    public void buySuccLogic() {
        //通知个人界面刷新
        EventBus.getDefault().post(new BuySuccEvent(true));
        finish();
    }
}
