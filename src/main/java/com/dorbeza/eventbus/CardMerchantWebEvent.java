/*
 * Web result event that also carries a CardMerchant. The merchant is null until setMerchant is
 * called after construction.
 */
package com.dorbeza.eventbus;

import com.dorbeza.model.CardMerchant;

public class CardMerchantWebEvent extends WebBaseEvent {

	public CardMerchantWebEvent(boolean bResult) {
		super(bResult);
	}

	private CardMerchant merchant;

	public void setMerchant(CardMerchant merchant) {
		this.merchant = merchant;
	}
	
	public CardMerchant getMerchant() {
		return merchant;
	}

}
