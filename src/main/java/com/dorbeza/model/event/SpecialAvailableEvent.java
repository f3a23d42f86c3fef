/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

public class SpecialAvailableEvent extends WebBaseEvent {

	public SpecialAvailableEvent(boolean bResult) {
		super(bResult);
	}

}
