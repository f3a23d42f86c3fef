/*
 * Builds the add-coupon request by passing the code field to addParam under the key code.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

public class AddCouponRequestParam extends BaseRequestParam {
	public String code;
	
	@Override
	protected void addRequestParams() {
		addParam("code", code);
	}
}
