/*
 * Shows the detail of one purchase order that the launching intent carries as the serializable
 * extra "my_purchase_order_item". onCreate binds the views in initUI first, because updateUI
 * writes into those fields. updateUI then picks the tip, labels and displayed fee from the order
 * status, and the type and detail texts from the order type. Tapping the order-type row opens a
 * follow-up screen, again chosen by the order type.
 */
package com.dorbeza.card;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.MyPurchaseOrder;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class MyPurchaseOrderDetailActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView tvSuccessTip;
	private TextView tvPrice;
	private RelativeLayout layoutOrderType;
	private TextView tvOrderType;
	private TextView tvDetailInfo;
	private TextView tvOrderNumber;
	private TextView tvPriceName;
	private TextView tvPriceSource;
	private TextView tvPriceDetail;
	private TextView tvBuyTimeName;
	private TextView tvBuyTime;
	/**
	 * Stays null when the intent is missing; updateUI and onClick then do nothing.
	 */
	private MyPurchaseOrder mPurchaseOrder;
	
	/**
	 * Keeps at most two decimals and drops trailing zeros: 1250 hundredths gives 12.5 → "12.5",
	 * and 1200 gives "12".
	 */
	private NumberFormat doubleFormatter = new DecimalFormat("0.##");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_purchase_order_detail);
		setLeft("");
		setTitle(getString(R.string.text_purchase_order_detail));
		initUI();
		if (getIntent()!=null) {
			mPurchaseOrder = (MyPurchaseOrder) getIntent().getExtras().getSerializable("my_purchase_order_item");
		}
		// Must run after initUI, since every setText here goes through views bound there.
		updateUI();
	}
	
	private void initUI() {
		tvSuccessTip = (TextView) findViewById(R.id.tv_success_tip);
		tvPrice = (TextView) findViewById(R.id.tv_order_detail_price);
		layoutOrderType = (RelativeLayout) findViewById(R.id.layout_order_type);
		layoutOrderType.setOnClickListener(this);
		tvOrderType = (TextView) findViewById(R.id.tv_order_type_text);
		tvDetailInfo = (TextView) findViewById(R.id.tv_info_center);
		tvOrderNumber = (TextView) findViewById(R.id.tv_number_center);
		tvPriceName = (TextView) findViewById(R.id.tv_price_left);
		tvPriceSource = (TextView) findViewById(R.id.tv_price_center);
		tvPriceDetail = (TextView) findViewById(R.id.tv_price_right);
		tvBuyTimeName = (TextView) findViewById(R.id.tv_buy_time_left);
		tvBuyTime = (TextView) findViewById(R.id.tv_buy_time_center);
	}
	
	private void updateUI() {
		if (mPurchaseOrder != null) {
			if (mPurchaseOrder.getTime()!=null) {
				tvBuyTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(mPurchaseOrder.getTime()));
			}
			// Starts from the total fee. Statuses 1, 3 and 4 may replace it with the pay or return
			// fee unless that value is -1, which leaves the total in place. For example, status 3
			// with return fee 800 shows 8.
			double showFee = mPurchaseOrder.getTotleFee();
			tvPriceSource.setText(mPurchaseOrder.getPayTypeDesc());
			tvOrderNumber.setText(mPurchaseOrder.getId());
			// Status 1 uses the purchase labels, and statuses 3 and 4 share the cancel labels but
			// use different tips. Any other status only clears the tip, keeps the total fee and
			// leaves the name labels as the layout sets them.
			if (mPurchaseOrder.getStatus()==1) {
				tvSuccessTip.setText(R.string.text_tip_buy_success);
				tvPriceName.setText(R.string.text_order_buy_detail);
				tvBuyTimeName.setText(R.string.text_order_buy_time);
				if (mPurchaseOrder.getPayFee()!=-1) {
					showFee = mPurchaseOrder.getPayFee();
				}
			}else if (mPurchaseOrder.getStatus()==3) {
				tvSuccessTip.setText(R.string.text_purchase_order_has_return_ing);
				tvPriceName.setText(R.string.text_order_cancel_detail);
				tvBuyTimeName.setText(R.string.text_order_cancel_time);
				if (mPurchaseOrder.getReturnFee()!=-1) {
					showFee = mPurchaseOrder.getReturnFee();
				}
			}else if (mPurchaseOrder.getStatus()==4) {
				tvSuccessTip.setText(R.string.text_tip_cancel_success);
				tvPriceName.setText(R.string.text_order_cancel_detail);
				tvBuyTimeName.setText(R.string.text_order_cancel_time);
				if (mPurchaseOrder.getReturnFee()!=-1) {
					showFee = mPurchaseOrder.getReturnFee();
				}
			}else {
				tvSuccessTip.setText("");
			}
			// Fees are held in hundredths. The same formatted string fills both the header price
			// and the detail row.
			String strPrice = getResources().getString(R.string.format_money, doubleFormatter.format(showFee/100.0));
			tvPrice.setText(strPrice);
			tvPriceDetail.setText(strPrice);
			
			String strOrderType = "";
			String strDetailInfo = "";
			// Any type not listed here leaves both texts empty.
			switch (mPurchaseOrder.getType()) {
				case XIAO_XIONG_MEMBER:
					strOrderType = getString(R.string.order_detail_type_xiaoxiong);
					// Only counts 1, 3 and 6 have a detail string; any other count shows nothing.
					if (mPurchaseOrder.getNum()==1) {
						strDetailInfo = getString(R.string.order_detail_type_xiaoxiong_month);
					}else if (mPurchaseOrder.getNum()==3) {
						strDetailInfo = getString(R.string.order_detail_type_xiaoxiong_season);
					}else if (mPurchaseOrder.getNum()==6) {
						strDetailInfo = getString(R.string.order_detail_type_xiaoxiong_half_year);
					}else {
						strDetailInfo = "";
					}
					break;
				case GYM_YEAR_CARD:
					strOrderType = mPurchaseOrder.getGymName();
					strDetailInfo = getString(R.string.order_detail_type_year);
					break;
				case CLASS_SINGLE_CARD:
					strOrderType = mPurchaseOrder.getGymName();
					strDetailInfo = mPurchaseOrder.getClassName();
					break;
			}
			// Gym and class names come straight from the order and may be null, so null becomes an
			// empty string.
			tvOrderType.setText(strOrderType==null?"":strOrderType);
			tvDetailInfo.setText(strDetailInfo==null?"":strDetailInfo);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the order-type row registers this listener.
		if (v.equals(layoutOrderType)) {
			if (mPurchaseOrder==null) {
				return;
			}
			switch (mPurchaseOrder.getType()) {
				case XIAO_XIONG_MEMBER:
					JumpCenter.Jump2Activity(this, BuyCardActivity.class, 4, null);
					break;
				case GYM_YEAR_CARD:{
					Bundle bundle = new Bundle();
					// The class branch below reuses this merchant key and adds the class id.
					bundle.putSerializable("single_card_merchant_id", mPurchaseOrder.getGymId());
					JumpCenter.Jump2Activity(this, MerchantInfoActivity.class, -1, bundle);
				}
					break;
				case CLASS_SINGLE_CARD:{
					Bundle bundle = new Bundle();
					bundle.putSerializable("single_card_merchant_id", mPurchaseOrder.getGymId());
					bundle.putSerializable("single_card_class_id", mPurchaseOrder.getClassId());
					// The date is passed only when present, so the class screen gets no date key
					// otherwise.
					if (mPurchaseOrder.getTime()!=null) {
						bundle.putSerializable("card_merchant_select_date", mPurchaseOrder.getTime());
					}
					JumpCenter.Jump2Activity(this, ClassInfoActivity.class, -1, bundle);
				}
					break;
			}
		}
	}

}
