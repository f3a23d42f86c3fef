/*
 * Event carrying a success flag and a card id that defaults to 0.
 */
package com.dorbeza.model.event;

public class ActiveCardSuccessEvent extends WebBaseEvent {
	
	public long cardId;

	public ActiveCardSuccessEvent(boolean bResult) {
		super(bResult);
	}

}
