/*
 * Fragment-attach event carrying only the inherited bResult flag.
 */
package com.dorbeza.eventbus;

/**
 * 
 * 类 名 称：FragmentAttachEvent 
 *
 */
public class FragmentAttachEvent extends WebBaseEvent {

	public FragmentAttachEvent(boolean bResult) {
		super(bResult);
	}
}
