package com.dorbeza.eventbus;

import com.dorbeza.model.MerchantCard;

import java.util.List;

/**
 * 类 名 称：WebMerchantCardsEvent <br>
 * 类 描 述：获取商家的卡列表的Event,（须对其进行处理）
 * 
 */
public class WebMerchantCardsEvent  extends WebBaseEvent  {

	// 获取到的Home商家卡列表,需要处理
	public List<MerchantCard> merchantCards;

	/**
	 * merchantCards stays null until it is filled, even when bRes is true.
	 */
	public WebMerchantCardsEvent(boolean bRes) {
		super(bRes);
	}
	
	//一般情况下，不传参数，则该事件总为失败
	public WebMerchantCardsEvent() {
		this(false);
	}
}
