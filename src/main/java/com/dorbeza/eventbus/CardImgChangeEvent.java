/*
 * Card-image change event carrying only the inherited bResult flag.
 */
package com.dorbeza.eventbus;

public class CardImgChangeEvent extends WebBaseEvent {
	public CardImgChangeEvent(boolean bResult) {
		super(bResult);
	}
}
