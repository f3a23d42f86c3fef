/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

public class HomeCardMerchantAttachEvent extends WebBaseEvent {

	public HomeCardMerchantAttachEvent(boolean bResult) {
		super(bResult);
	}

}
