/*
 * Result event adding a card id that stays -1 unless assigned.
 */
package com.dorbeza.model.event;

public class PayShowerSucc extends WebBaseEvent {

	public long cardID = -1;
	
	public PayShowerSucc(boolean bResult) {
		super(bResult);
	}

}
