/*
 * Shows the details of one purchase order, which arrives as a serializable intent extra. onCreate
 * binds the views, reads the order, then fills them in updateUI. The order's status picks the tip
 * text, the row labels and which fee to show. Its type picks the header and detail lines, and
 * onClick uses the type to choose which screen the order-type row opens. Fees are held in cents
 * and shown with at most two decimals.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.activity.pay.BuyCardActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.model.MyPurchaseOrder;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class MyPurchaseOrderDetailActivity extends BaseActivity {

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
	 * Set once in onCreate. While it is null, updateUI leaves every view as laid out and onClick
	 * does nothing.
	 */
	private MyPurchaseOrder mPurchaseOrder;

	/**
	 * Keeps at most two decimals and drops trailing zeros, so 19.90 prints as "19.9" and 20.00 as
	 * "20".
	 */
	private NumberFormat doubleFormatter = new DecimalFormat("0.##");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_purchase_order_detail);
		setTitle(getString(R.string.text_purchase_order_detail), true);

		// Must run before updateUI, because updateUI writes into the view fields assigned here.
		initUI();

		if (getIntent() != null) {
			mPurchaseOrder = (MyPurchaseOrder) getIntent().getExtras().getSerializable("my_purchase_order_item");
		}

		updateUI();
	}

	private void initUI() {
		tvSuccessTip = (TextView) findViewById(R.id.tv_success_tip);
		tvPrice = (TextView) findViewById(R.id.tv_order_detail_price);
		layoutOrderType = (RelativeLayout) findViewById(R.id.layout_order_type);
		// Taps on the order-type row are routed to this activity's onClick.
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

			// 日期
			if (mPurchaseOrder.getTime() != null) {
				tvBuyTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(mPurchaseOrder.getTime()));
			}

			// 支付明细和price显示
			double showFee = (double)mPurchaseOrder.getTotleFee(); // 支付明细显示的值，单位：分
			tvPriceSource.setText(mPurchaseOrder.getPayTypeDesc());
			// 订单号
			tvOrderNumber.setText(mPurchaseOrder.getId());

			// For status 1, a payFee of -1 means it was never set, so the total fee is shown
			// instead. For example, a total of 2000 with payFee -1 shows 2000 cents.
			if (mPurchaseOrder.getStatus() == 1) {
				tvSuccessTip.setText(R.string.text_tip_buy_success);
				tvPriceName.setText(R.string.text_order_buy_detail);
				tvBuyTimeName.setText(R.string.text_order_buy_time);
				showFee = mPurchaseOrder.getPayFee() != -1 ? mPurchaseOrder.getPayFee() : showFee;  // 设置过payFee才显示payFee，否者显示总金额

			} else if (mPurchaseOrder.getStatus() == 3) {
				// Statuses 3 and 4 share the cancel labels and the returnFee fallback, and differ
				// only in the tip text.
				tvSuccessTip.setText(R.string.text_purchase_order_has_return_ing);
				tvPriceName.setText(R.string.text_order_cancel_detail);
				tvBuyTimeName.setText(R.string.text_order_cancel_time);
				showFee = mPurchaseOrder.getReturnFee() != -1 ? mPurchaseOrder.getReturnFee() : showFee;  // 设置过returnFee才显示returnFee，否者显示支付金额

			} else if (mPurchaseOrder.getStatus() == 4) {
				tvSuccessTip.setText(R.string.text_tip_cancel_success);
				tvPriceName.setText(R.string.text_order_cancel_detail);
				tvBuyTimeName.setText(R.string.text_order_cancel_time);
				showFee = mPurchaseOrder.getReturnFee() != -1 ? mPurchaseOrder.getReturnFee() : showFee;  // 设置过returnFee才显示returnFee，否者显示支付金额

			} else {
				// Any other status clears the tip, keeps the labels from the layout and shows the
				// total fee.
				tvSuccessTip.setText("");
			}

			// showFee is a double, so the division keeps cents: 1999 becomes 19.99 before
			// formatting. The same string fills both price views.
			String strPrice = getResources().getString(R.string.format_money, doubleFormatter.format(showFee/100));
			tvPrice.setText(strPrice);
			tvPriceDetail.setText(strPrice);

			// Details
			String strOrderType = "";
			String strDetailInfo = "";
			// Picks a header and a fallback detail line per order type. A non-empty order
			// description replaces the detail line below.
			switch (mPurchaseOrder.getType()) {
			case XIAO_XIONG_MEMBER: {

				strOrderType = getString(R.string.order_detail_type_xiaoxiong);

				// Details
				if (mPurchaseOrder.getNum() == 1) {
					strDetailInfo = getString(R.string.order_detail_type_xiaoxiong_month);
				} else if (mPurchaseOrder.getNum() == 3) {
					strDetailInfo = getString(R.string.order_detail_type_xiaoxiong_season);
				} else if (mPurchaseOrder.getNum() == 6) {
					strDetailInfo = getString(R.string.order_detail_type_xiaoxiong_half_year);
				} else {
					strDetailInfo = "";
				}
				break;
			}

			case TEDDY_CARD:
				strOrderType = mPurchaseOrder.getTeddyCardName();
				strDetailInfo = getString(R.string.order_detail_type_year);
				break;

			case GYM_YEAR_CARD:
				strOrderType = mPurchaseOrder.getGymName();
				strDetailInfo = getString(R.string.order_detail_type_year);
				break;

			case CLASS_SINGLE_CARD:
				strOrderType = mPurchaseOrder.getGymName();
				strDetailInfo = mPurchaseOrder.getClassName();
				break;

			case SPECIAL_CARD:
				// Uses the same header as XIAO_XIONG_MEMBER but sets no detail line.
				strOrderType = getString(R.string.order_detail_type_xiaoxiong);
				break;

			case TEDDY_SHOWER:
				strOrderType = mPurchaseOrder.getGymName();
				break;

			case TEDDY_PERSONAL_COURSE:
				strOrderType = mPurchaseOrder.getGymName();
				strDetailInfo = mPurchaseOrder.getClassName();
				break;

			default:
				break;

			}

			// Names taken from the order can be null, so they are replaced with "" before display.
			tvOrderType.setText(strOrderType != null ? strOrderType : "");
			tvDetailInfo.setText(LangUtils.isNotEmpty(mPurchaseOrder.getDesc()) ? mPurchaseOrder.getDesc()
					: (strDetailInfo != null ? strDetailInfo : ""));
		}
	}

	@Override
	public void onClick(View v) {
		// The order-type row is the only view this handler reacts to.
		if (v.equals(layoutOrderType)) {
			if (mPurchaseOrder == null) {
				return;
			}
			
			switch (mPurchaseOrder.getType()) {
			case XIAO_XIONG_MEMBER: // 我买的小雄卡
				JumpCenter.Jump2Activity(this, BuyCardActivity.class, 4, null);
				break;

			case SPECIAL_CARD: // 我买的特权卡，实际是小雄卡
				// Only item ID "1" opens the card screen, with the class-list flag set. Every
				// other special card does nothing on tap.
				if ("1".equals(mPurchaseOrder.getItemID())) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("jump_to_classlist_from_special_card", true);
					JumpCenter.Jump2Activity(this, BuyCardActivity.class, 4, bundle);
				}
				break;
				
			case TEDDY_CARD: // 年卡
				Bundle bundleYearCard = new Bundle();
				// The card ID is passed as a string, together with a flag marking it as this card
				// kind.
				bundleYearCard.putString("activity_card_year_id", String.valueOf(mPurchaseOrder.getTeddyCardID()));
				bundleYearCard.putBoolean("is_teddy_card", true);
				JumpCenter.Jump2Activity(this, YearCardActivity.class, -1, bundleYearCard);
				break;

			case GYM_YEAR_CARD: // 年卡
			case CLASS_SINGLE_CARD: // 单次团课
			case TEDDY_PERSONAL_COURSE: // 期初的私教课
				// 进入单次团课或者年卡
			{
				Bundle bundle1 = new Bundle();
				// These three types all open the merchant page, keyed by the order's gym ID.
				bundle1.putSerializable("single_card_merchant_id", mPurchaseOrder.getGymId());
				JumpCenter.Jump2Activity(this, MerchantActivity.class, -1, bundle1);
			}
				break;
				
			default:
				break;
				
			}
		}
	}
}
