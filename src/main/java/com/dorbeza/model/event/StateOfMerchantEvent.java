/*
 * Result event adding an int state that stays 0 until setStateOfMerchant is called, and the getter
 * returns it unchanged.
 */
package com.dorbeza.model.event;

public class StateOfMerchantEvent extends WebBaseEvent {

	private int state = 0;

	public StateOfMerchantEvent(boolean bResult) {
		super(bResult);
	}

	public int getStateOfMerchant() {
		return state;
	}

	public void setStateOfMerchant(int state) {
		this.state = state;
	}
}
