/*
 * Shows one membership card's name, description and prices, with the regular price struck through
 * beside the promotion price. Both setData overloads fill the same injected views; they differ in
 * the model they read and in how a missing original price is handled.
 */
package com.dorbeza.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.model.CardYear;
import com.dorbeza.model.beans.MembershipCard;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

public class MembershipCardView extends RelativeLayout {

	@From(R.id.tv_card_name)
	private TextView tvName;

	@From(R.id.tv_card_description)
	private TextView tvDescription;

	@From(R.id.tv_promotion_price)
	private TextView tvPromotionPrice;
	
	@From(R.id.tv_common_price)
	private TextView tvCommonPrice;

	@From(R.id.iv_card_icon)
	private ImageView ivLogo;

	public MembershipCardView(Context context) {
		super(context);
		init();
	}

	public MembershipCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The background is set before inflating, and injection follows inflation so the @From
		// fields resolve.
		setBackgroundColor(getResources().getColor(R.color.layout_background));
		inflate(getContext(), R.layout.membership_card_view, this);
		InjectUtils.autoInject(this);
	}

	public void setData(MembershipCard card) {
		if (card != null) {
			tvName.setText(card.title);
			tvDescription.setText(card.description);
			formatPrice(tvCommonPrice, card.commonPrice);
			formatPrice(tvPromotionPrice, card.promotionPrice);
			// setFlags replaces the paint's existing flags with strike-through and anti-aliasing
			// only.
			tvCommonPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG	| Paint.ANTI_ALIAS_FLAG);
		}
	}
	
	public void setData(CardYear card) {
		if (card != null) {
			tvName.setText(card.getTitle());
			tvDescription.setText(card.getShortDesc());			
			// An original price of -1 hides the regular price and shows only the sell price.
			if (card.getOrgPrice() == -1) {				
				tvCommonPrice.setVisibility(GONE);
				formatPrice(tvPromotionPrice, card.getSellPrice());	
			} else {
				formatPrice(tvCommonPrice, card.getOrgPrice());
				formatPrice(tvPromotionPrice, card.getSellPrice());
				// Visibility is set explicitly because an earlier card may have hidden this view.
				tvCommonPrice.setVisibility(VISIBLE);
				tvCommonPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			}
			
		}
	}
	
	/**
	 * Hides the view when LangUtils.formatPrice returns empty text and otherwise shows the
	 * formatted price; a null view is ignored.
	 */
	private void formatPrice(TextView textView, int price){
		if (textView != null) {
			String text = LangUtils.formatPrice(price);
			textView.setVisibility(LangUtils.isEmpty(text) ? GONE : VISIBLE);
			textView.setText(LangUtils.formatPrice(price));
		}
	}
}
