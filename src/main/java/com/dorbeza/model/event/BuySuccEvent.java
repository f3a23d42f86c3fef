/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

public class BuySuccEvent extends WebBaseEvent {

	public BuySuccEvent(boolean bResult) {
		super(bResult);
	}
}
