/*
 * Renders promotion-card rows: an amount, card and gym names, a formatted start time, a line built
 * from the member's phone tail, and a colored status label. getView inflates a row once and caches
 * its text views in a ViewHolder stored as the row's tag. Recycled rows reuse those cached views,
 * and setData fills them from the item at that position.
 */
package com.dorbeza.activity.promotion;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbeza.base.adapter.XSimpleAdapter;
import com.dorbeza.model.UserPromotionCardsResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.util.List;

public class PromotionCardAdapter extends
		XSimpleAdapter<UserPromotionCardsResponse.PromotionCard> {

	public PromotionCardAdapter(Context context,
			List<UserPromotionCardsResponse.PromotionCard> dataList) {
		super(context, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views are looked up just once.
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.promotion_card_list_item, null);
			holder = new ViewHolder();
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvStatus = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.tvGym = (TextView) convertView.findViewById(R.id.tv_gym);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvPhoneTip = (TextView) convertView.findViewById(R.id.tv_phone_tip);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		setData(holder, getItem(position));
		return convertView;
	}

	private void setData(ViewHolder holder,
			UserPromotionCardsResponse.PromotionCard item) {
		// A null item returns early, so a recycled row keeps showing its previous values.
		if (holder == null || item == null) {
			return;
		}
		holder.tvPrice.setText("" + item.amount);
		holder.tvName.setText(item.cardName);
		holder.tvGym.setText(item.gymName);
		// The start time is shown to the minute, with date and time separated by a space.
		holder.tvTime.setText(LangUtils.formatDate(item.beginTime,
				"yyyy-MM-dd HH:mm"));
		// phoneTail is inserted where the %s placeholder stands.
		holder.tvPhoneTip.setText(String.format("来自手机尾号%s的会员", item.phoneTail));
		// Statuses 1 and 2 use the primary color, 3 and 4 use gray; any other value shows the same
		// label and color as status 1.
		switch (item.status) {
		// 【1、未审核2、未提现3、已提现4、审核不通过】
		case 1:
			holder.tvStatus.setText("未确认");
			holder.tvStatus.setTextColor(mContext.getResources().getColor(
					R.color.papaya_primary_color));
			break;
		case 2:
			holder.tvStatus.setText("未提现");
			holder.tvStatus.setTextColor(mContext.getResources().getColor(
					R.color.papaya_primary_color));
			break;
		case 3:
			holder.tvStatus.setText("已支付");
			holder.tvStatus.setTextColor(mContext.getResources().getColor(
					R.color.text_color_gray));
			break;
		case 4:
			holder.tvStatus.setText("未通过");
			holder.tvStatus.setTextColor(mContext.getResources().getColor(
					R.color.text_color_gray));
			break;
		default:
			holder.tvStatus.setText("未确认");
			holder.tvStatus.setTextColor(mContext.getResources().getColor(
					R.color.papaya_primary_color));
			break;
		}
	}

	private static class ViewHolder {
		TextView tvPrice;
		TextView tvName;
		TextView tvStatus;
		TextView tvTime;
		TextView tvGym;
		TextView tvPhoneTip;
	}
}
