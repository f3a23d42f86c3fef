/*
 * Result event carrying a list of MerchantCard, where the empty constructor starts with bResult
 * false.
 */
package com.dorbeza.model.event;

import com.dorbeza.model.MerchantCard;

import java.util.List;

public class WebMerchantCardsEvent extends WebBaseEvent {
	// output
	public List<MerchantCard> merchantCards;

	public WebMerchantCardsEvent(boolean bRes) {
		super(bRes);
	}

	public WebMerchantCardsEvent() {
		this(false);
	}
}
