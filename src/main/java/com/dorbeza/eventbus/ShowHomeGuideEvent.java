/*
 * Home-guide event carrying only the inherited bResult flag.
 */
package com.dorbeza.eventbus;

public class ShowHomeGuideEvent extends WebBaseEvent {
	public ShowHomeGuideEvent(boolean bResult) {
		super(bResult);
	}
}
