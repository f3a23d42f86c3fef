/*
 * Binds each MembershipCard to a row showing its name, short description, a struck-through regular
 * price and a promotional price. getView reuses a recycled row when one is given and otherwise
 * builds a new item view. Either way, setData then overwrites the row's texts and price visibility
 * for the current card.
 */
package com.dorbeza.fragment.gym;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.adapter.XSimpleAdapter;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.model.beans.MembershipCard;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.util.List;

/**
 * 实体店会员卡列表适配器
 */
public class MembershipCardListAdapter extends XSimpleAdapter<MembershipCard>{

	public MembershipCardListAdapter(Context context,List<MembershipCard> dataList) {
		super(context, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MembershipCardItemView itemView;
		if(convertView != null){
			// The cast assumes every recycled view came from this adapter, which holds because
			// getView only ever returns MembershipCardItemView instances.
			itemView = (MembershipCardItemView) convertView;
		} else {
			itemView = new MembershipCardItemView(mContext);
		}
		itemView.setData(getItem(position));
		return itemView;
	}


	private static class MembershipCardItemView extends RelativeLayout {
		
		/**
		 * 显示logo的ImageView
		 */
		@From(R.id.iv_card_icon)
		private ImageView ivCardIcon;
		
		/*
		 * 显示名字的TextView
		 */
		@From(R.id.tv_card_name)
		private TextView tvName;
		/**
		 * 显示短描述的TextView
		 */
		@From(R.id.tv_card_description)
		private TextView tvDescription;
		
		/*
		 * 显示普通价格的textView
		 */
		@From(R.id.tv_common_price)
		private TextView tvCommonPrice;
		
		/*
		 * 显示优惠价的textView
		 */
		@From(R.id.tv_promotion_price)
		private TextView tvPromotionPrice;

		
		public MembershipCardItemView(Context context) {
			super(context);
			inflate(context, R.layout.memebership_card_list_item, this);
			// Injection runs after inflate so that the @From ids already exist in the row's view
			// hierarchy when the fields are bound.
			InjectUtils.autoInject(this);
		}
		

		public void setData(MembershipCard membershipCard) {
			// A null card leaves whatever a recycled row showed before. The strike-through flag is
			// added with OR, which is idempotent, so rebinding a recycled row never turns it off.
			if (membershipCard != null) {
				// 设置名字
				tvName.setText(membershipCard.title);
				// 设置简要描述
				tvDescription.setText(membershipCard.shortDesc);
				// 设置价格
				setPrice(tvCommonPrice, membershipCard.commonPrice);
				// 设置优惠价
				setPrice(tvPromotionPrice, membershipCard.promotionPrice);
				// 设置中画线
				tvCommonPrice.setPaintFlags(tvCommonPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}

		/**
		 * 设置价格，价格不大于0时隐藏
		 * @param textView 显示价格的TextView
		 * @param price 价格
		 */
		private void setPrice(TextView textView, int price) {
			if(textView != null) {
				// Zero or negative prices hide the view. For example, promotionPrice 0 hides the
				// promotional price while a positive commonPrice is still shown, struck through.
				if(price <= 0) {
					textView.setVisibility(View.GONE);
					return;
				}
				textView.setVisibility(View.VISIBLE);
				textView.setText(LangUtils.formatPrice(price));
			}
		}

	}
}
