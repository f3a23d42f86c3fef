package com.dorbeza.eventbus;

/**
 * 类 名 称：WebMerchantUnreadEvent <br>
 * 类 描 述：获取商家是否有未读，及其未读数目
 * 
 */
public class WebMerchantUnreadEvent extends WebBaseEvent  {
	
	// 商家ID
	public long merchantID;
	// 未读数目
	public  int unReadTopicsCount = 0;
	// 最后已读的消息ID
	public long lastReadMsgID = 0;
	/**
	 * The counts default to 0, so an unfilled event reports no unread topics and a last read ID of
	 * 0.
	 */
	public WebMerchantUnreadEvent(boolean bRes) {
		super(bRes);
	}
	
	//一般情况下，不传参数，则该事件总为失败
	public WebMerchantUnreadEvent() {
		this(false);
	}
	

}
