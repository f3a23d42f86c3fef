/*
 * Result event carrying only the inherited success flag and failure type.
 */
package com.dorbeza.model.event;

public class MerchantMomentsUploadEvents extends WebBaseEvent {

	public MerchantMomentsUploadEvents(boolean bResult) {
		super(bResult);
	}

}
