/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

public class CardImgChangeEvent extends WebBaseEvent {
	public  CardImgChangeEvent(boolean bResult){
		super(bResult);
	}
	
}
