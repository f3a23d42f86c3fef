/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

public class ShowGuideLogoEvent extends WebBaseEvent {

	public ShowGuideLogoEvent(boolean bResult) {
		super(bResult);
	}

}
