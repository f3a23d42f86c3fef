/*
 * Home gym-list fetch event carrying only the inherited bResult flag.
 */
package com.dorbeza.eventbus;

/**
 * 首页场馆列表拉取事件
 *
 */
public class HomeCardMerchantAttachEvent extends WebBaseEvent {

	public HomeCardMerchantAttachEvent(boolean bResult) {
		super(bResult);
	}
}
