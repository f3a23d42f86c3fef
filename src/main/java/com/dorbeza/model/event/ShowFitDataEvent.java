/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

public class ShowFitDataEvent extends WebBaseEvent {

	public ShowFitDataEvent(boolean bResult) {
		super(bResult);
	}

}
