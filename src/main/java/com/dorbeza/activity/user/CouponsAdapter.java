/*
 * Renders coupon rows, one per CouponListResponse.Coupon, reusing row views through a ViewHolder
 * kept in the view tag and filling them in setData. setData sets the icon, the value and its unit,
 * the colours for usable or unusable coupons, the status and expiry texts, and a collapsed
 * description. It then posts a check that adds an expand/collapse toggle only when the one-line
 * description is ellipsized. The row at mSelectNum shows a check mark, and setItemSelected moves
 * it.
 */
package com.dorbeza.activity.user;

import android.content.Context;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.adapter.XSimpleAdapter;
import com.dorbeza.base.view.XRoundImageView;
import com.dorbeza.model.response.CouponListResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 我的优惠券列表
 *
 */
public class CouponsAdapter extends XSimpleAdapter<CouponListResponse.Coupon> {

	/**
	 * Values of coupon.type; within this class only YEAR_CARD_TYPE is tested, to choose the
	 * fallback icon.
	 */
	public static final int COMMON_TYPE = 0;//普通券
	public static final int THREE_TIMES_CARD_TYPE = 1;//三次体验卡
	public static final int SPECIAL_CARD_TYPE = 2;//单项特殊卡卡
	public static final int YEAR_CARD_TYPE = 3;//会员折扣卡

	//优惠券状态
	public static final int UNUSED_STATUS = 0;//未使用
	public static final int USING_STATUS = 1;//使用中
	public static final int USED_STATUS = 2;//已使用
	public static final int EXPIRED_STATUS = 3;//已过期


	private Context context;
	/**
	 * Position of the row drawn with ivSelected visible; it starts at 0, so the first row carries
	 * the check mark until setItemSelected is called.
	 */
	private int mSelectNum = 0;

	public CouponsAdapter(Context con, List<CouponListResponse.Coupon> list) {
		super(con, list);
		this.context = con;
	}

	/**
	 * Stores the position and calls notifyDataSetChanged so rows are rebuilt and both the old and
	 * the new row redraw their check mark.
	 */
	public void setItemSelected(int position) {
		mSelectNum = position;
		notifyDataSetChanged();
	}

	public int getSelectNum(){
		return mSelectNum;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.my_coupons_item, null);
			holder.ivIcon = (XRoundImageView) convertView.findViewById(R.id.iv_coupons_icon);
			holder.tvRMB = (TextView) convertView.findViewById(R.id.tv_money_icon);
			holder.tvMoney = (TextView) convertView.findViewById(R.id.tv_money);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvRules = (TextView) convertView.findViewById(R.id.tv_rules);
			holder.tvUsed = (TextView) convertView.findViewById(R.id.tv_coupons_used);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_checked);
			holder.rlContent = (RelativeLayout) convertView.findViewById(R.id.item_layout);
			holder.tvSupport = (TextView) convertView.findViewById(R.id.tv_support);
			holder.llSupport = (LinearLayout) convertView.findViewById(R.id.ll_support);
			holder.ivExpand = (ImageView) convertView.findViewById(R.id.iv_expand);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.ivIcon.setImageUri(null);
		setData(holder, getItem(position), position == mSelectNum, position);
		return convertView;
	}

	/*展开的view*/
	private boolean isExpandUp = false;

	private void setData(final ViewHolder holder,
						 final CouponListResponse.Coupon coupon,
						 boolean isSelected,
						 final int position) {
		// Without an imageUrl the icon falls back by type: the album placeholder for
		// YEAR_CARD_TYPE and the sancitongka drawable for every other type.
		if (LangUtils.isEmpty(coupon.imageUrl)) {
			switch (coupon.type) {
				case YEAR_CARD_TYPE://默认会员折扣卡
					holder.ivIcon
							.setImageResource(R.drawable.default_pic_album);
					break;
				default:
					holder.ivIcon
							.setImageResource(R.drawable.sancitongka);
			}
		} else {
			holder.ivIcon.setImageUri(coupon.imageUrl);
		}
		//如果是折扣卡
		if(coupon.valueType == 3){
			holder.tvMoney.setText(getDiscountValue(coupon.discountValue));
			holder.tvRMB.setText("折");
		}else {
			holder.tvRMB.setText(mContext.getResources().getString(
					R.string.coupons_money_icon));
			holder.tvMoney.setText(String.valueOf(coupon.price));
		}
		// Usable and unusable coupons differ in icon graying, background, the colour of the money,
		// status, date and unit texts, and an extra not-usable note after the minimum-spend rule.
		if (coupon.usable) {
			holder.ivIcon.setGray(false);
			holder.rlContent.setBackgroundResource(R.drawable.bg_coupons_valid);
			holder.tvMoney.setTextColor(context.getResources().getColor(R.color.papaya_primary_color));
			holder.tvUsed.setTextColor(context.getResources().getColor(R.color.papaya_primary_color));
			holder.tvDate.setTextColor(context.getResources().getColor(R.color.papaya_primary_color));
			holder.tvRMB.setTextColor(context.getResources().getColor(R.color.papaya_primary_color));
			//消费满最低金额才能用
			holder.tvRules.setText(String.format(context.getString(R.string.coupons_rules),coupon.minConsume));
		} else {
			holder.ivIcon.setGray(true);
			holder.rlContent.setBackgroundResource(R.drawable.bg_coupons_invalid);
			holder.tvMoney.setTextColor(context.getResources().getColor(R.color.text_color_gray));
			holder.tvUsed.setTextColor(context.getResources().getColor(R.color.text_color_gray));
			holder.tvDate.setTextColor(context.getResources().getColor(R.color.text_color_gray));
			holder.tvRMB.setTextColor(context.getResources().getColor(R.color.text_color_gray));
			String text = String.format(context.getString(R.string.coupons_rules),coupon.minConsume);
			if(!coupon.usable){
				holder.tvRules.setText(text + context.getString(R.string.coupons_cannot_use));
			}else {
				holder.tvRules.setText(text);
			}
		}
		//是否显示说明
		holder.llSupport.setVisibility(LangUtils.isEmpty(coupon.description)?View.GONE:View.VISIBLE);
		holder.ivExpand.setVisibility(View.GONE);
		holder.llSupport.setOnClickListener(null);
		holder.llSupport.setClickable(false);
		holder.isExpandUp = false;
		expandDownTextView(holder, coupon.description);
		// Tagging tvSupport with the coupon lets the posted Runnable compare by identity and give
		// up if the row has been rebound to another coupon before it runs.
		holder.tvSupport.setTag(coupon);
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				if (holder.tvSupport.getTag() != coupon) {
					return;
				}
				// getLayout() is null until the TextView has been laid out, which is why this
				// check is posted; if it is still null, or the last line has no ellipsized
				// characters, the row gets no arrow and no click handler.
				Layout l = holder.tvSupport.getLayout();
				if (l != null) {
					int lines = l.getLineCount();
					if (lines > 0) {
						if (l.getEllipsisCount(lines - 1) > 0) {
							//设置可以展开
							holder.ivExpand.setVisibility(View.VISIBLE);
							holder.llSupport.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(holder!=null){
										if(holder.isExpandUp){
											expandDownTextView(holder,coupon.description);
										}else{
											expandUpTextView(holder,coupon.description);
										}
										// isExpandUp is kept in the holder, so each row has its
										// own toggle.
										holder.isExpandUp = !holder.isExpandUp;
									}

								}
							});
						}
					}
				}
			}
		});

		holder.tvName.setText(coupon.name);
		// Status 0, 2 and 3 map to their own texts; 1 and any other value fall into the last
		// branch and show the "using" text.
		if (coupon.status == UNUSED_STATUS){//未使用
			holder.tvUsed.setText(context.getString(R.string.coupons_unused));
		}else if (coupon.status == USED_STATUS){//已使用
			holder.tvUsed.setText(context.getString(R.string.coupons_already_used));
		}else if (coupon.status == EXPIRED_STATUS){//已过期
			holder.tvUsed.setText(context.getString(R.string.coupons_expired));
		}else {//使用中
			holder.tvUsed.setText(context.getString(R.string.coupons_using));
		}
		holder.tvDate.setText("有效期至：" +coupon.endTime);
		holder.ivSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
	}

	//向上展开
	private void expandUpTextView(ViewHolder holder,String text){
		// Lets the description wrap over as many lines as it needs and points the arrow up; the
		// click handler flips holder.isExpandUp after this call.
		holder.tvSupport.setSingleLine(false);
		holder.tvSupport.setText(text);
		holder.ivExpand.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_business_zone_up));
	}
	//向下收缩
	private void expandDownTextView(ViewHolder holder,String text){
		// One line with the arrow pointing down, which is how setData leaves every row after a
		// bind.
		holder.tvSupport.setSingleLine(true);
		holder.tvSupport.setText(text);
		holder.ivExpand.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_business_zone_down));
	}


	//获取折扣卡的折扣
	private String getDiscountValue(int discount){
		// Converts tenths to a one-decimal string: 85 gives "8.5", 80 gives "8.0", and 5 gives
		// "0.5" because the #0.0 pattern keeps the leading zero.
		Double value = Double.valueOf(discount/10.0);
		DecimalFormat decimalFormat = new DecimalFormat("#0.0");
		return decimalFormat.format(value);
	}


	/**
	 * Holds the row's child views, found once when the row is inflated, and the row's own expand
	 * state, which setData resets to collapsed on every bind.
	 */
	private static class ViewHolder {
		/**
		 * 优惠券图标
		 */
		private XRoundImageView ivIcon;
		/**
		 * 优惠券RMB
		 */
		private TextView tvRMB;
		/**
		 * 面值
		 */
		private TextView tvMoney;
		/**
		 * 优惠券名字
		 */
		private TextView tvName;

		/**
		 * 优惠券使用规则
		 */
		private TextView tvRules;

		/**
		 * 优惠券是否使用
		 */
		private TextView tvUsed;
		/**
		 * 有效期
		 */
		private TextView tvDate;
		/**
		 * 是否被选择
		 */
		private ImageView ivSelected;

		/**
		 * item 的布局
		 */
		private RelativeLayout rlContent;
		/**
		 * 优惠券说明
		 */
		private TextView tvSupport;
		/**
		 * 优惠券说明布局
		 */
		private LinearLayout llSupport;

		//展开或收缩
		private ImageView ivExpand;

		//说明是否已展开
		private boolean isExpandUp;

	}
}
