/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

public class UnreadLastIDChangedEvent extends WebBaseEvent {

	public UnreadLastIDChangedEvent(boolean bResult) {
		super(bResult);
	}
}
