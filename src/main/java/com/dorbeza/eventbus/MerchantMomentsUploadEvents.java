/*
 * Gym moments upload event carrying only the inherited bResult flag.
 */
package com.dorbeza.eventbus;

public class MerchantMomentsUploadEvents  extends WebBaseEvent {

	public MerchantMomentsUploadEvents(boolean bResult) {
		super(bResult);
	}

}
