/*
 * Purchase-success event carrying only the inherited bResult flag.
 */
package com.dorbeza.eventbus;

public class BuySuccEvent extends WebBaseEvent {

	public BuySuccEvent(boolean bResult) {
		super(bResult);
	}

}
