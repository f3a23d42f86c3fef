/*
 * Holds an order id and passes it to addParam under the key order.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

public class UnBookMembershipCourseRequestParam extends BaseRequestParam {
	
	public String orderId;

	@Override
	protected void addRequestParams() {
		addParam("order", orderId);
	}
}
