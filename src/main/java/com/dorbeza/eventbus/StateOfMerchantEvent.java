/*
 * Web result event plus an int gym state, which stays 0 until setStateOfMerchant is called.
 */
package com.dorbeza.eventbus;

/**
 * 场馆状态的Event
 *
 */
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
