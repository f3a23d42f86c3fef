/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

public class FansFollowStateChangeEvent extends WebBaseEvent {

	public FansFollowStateChangeEvent(boolean bResult) {
		super(bResult);
	}

}
