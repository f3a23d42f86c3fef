/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

public class ShowHomeGuideEvent extends WebBaseEvent {

	public ShowHomeGuideEvent(boolean bResult) {
		super(bResult);
	}

}
