/*
 * Guide-logo event carrying only the inherited bResult flag.
 */
package com.dorbeza.eventbus;

public class ShowGuideLogoEvent extends WebBaseEvent {

	public ShowGuideLogoEvent(boolean bResult) {
		super(bResult);
	}
}
