/*
 * Result event that adds one CardMerchant, which stays null until setMerchant is called after
 * construction.
 */
package com.dorbeza.model.event;

import com.dorbeza.model.CardMerchant;

public class CardMerchantWebEvent extends WebBaseEvent {
	
	private CardMerchant merchant;

	public CardMerchantWebEvent(boolean bResult) {
		super(bResult);
	}

	public void setMerchant(CardMerchant merchant) {
		this.merchant = merchant;
	}

	public CardMerchant getMerchant() {
		return merchant;
	}

}
