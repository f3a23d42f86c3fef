/*
 * Asks for one page of coupons; page and the erpDiscount flag are passed to addParam under the
 * keys page and erp_discount.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

public class CouponListRequestParam extends BaseRequestParam {
	public int page;
	
	public boolean erpDiscount;

	@Override
	protected void addRequestParams() {
		addParam("page", page);
		addParam("erp_discount", erpDiscount);
	}
}
