/*
 * Result event for one merchantID, with an unread topic count and a last read message id that both
 * stay 0 until set.
 */
package com.dorbeza.model.event;

public class WebMerchantUnreadEvent extends WebBaseEvent {
	// output
	public int unReadTopicsCount = 0;
	public long lastReadMsgID = 0;
	public long merchantID;

	public WebMerchantUnreadEvent(boolean bResult) {
		super(bResult);
	}

	public WebMerchantUnreadEvent() {
		this(false);
	}
}
