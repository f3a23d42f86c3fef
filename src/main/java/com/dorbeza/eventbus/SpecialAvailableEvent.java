/*
 * Special-offer availability event carrying only the inherited bResult flag.
 */
package com.dorbeza.eventbus;

public class SpecialAvailableEvent  extends WebBaseEvent {

	public SpecialAvailableEvent(boolean bResult) {
		super(bResult);
	}

}
