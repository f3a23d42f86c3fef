/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

public class FragmentAttachEvent extends WebBaseEvent {

	public FragmentAttachEvent(boolean bResult) {
		super(bResult);
	}

}
